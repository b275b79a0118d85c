/*
 * Shows an agreement page bundled with the app in a WebView. Once the page finishes loading, it
 * injects the company display name and the app name through a JavaScript changeName call. The
 * display name starts from cached company info and is refreshed when the cache is more than a day
 * old and the network is up. In that case the server response is parsed on the executor with a
 * database session open, saved to AppPreferences and announced by broadcast. On the success
 * broadcast, the inner receiver runs setupWebView again, reloading the page so that the new name
 * is injected.
 */
package com.bravano.vvportal.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.api.JsonResponseParser;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.ApiCallback;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.database.local.session.DbConnection;
import com.bravano.vvportal.database.local.session.DbSessionManager;
import com.bravano.vvportal.filecache.AppPreferences;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.logs.ErrorLogger;

public class AgreementFragment extends BaseFragment {
    private PopupFragmentTitle titleBar;
    private Activity hostActivity;
    private BookStoreCallback listener;
    private WebView webView;
    private CompanyInfoReceiver companyInfoReceiver;

    /**
     * Seeded from the cache in onCreate and replaced by loadCompanyInfo on an executor thread;
     * read each time a page load finishes.
     */
    private String displayName;

    public static AgreementFragment newInstance() {
        return new AgreementFragment();
    }

    /**
     * 读取单位信息
     */
    private void loadCompanyInfo(DbConnection dbConnection, String response) {
        // Runs inside the executor task with the caller's database session; a null parse result or
        // any exception leads to the fail broadcast.
        try {
            String[] companyInfo = JsonResponseParser.parseCompanyInfo(dbConnection, response);
            if (companyInfo != null) {
                // Only the name is kept in a field; the other three values are passed on to
                // AppPreferences so the cached set stays complete.
                displayName = companyInfo[0];
                String logoUrl = companyInfo[1];
                String telephone = companyInfo[2];
                String email = companyInfo[3];

                AppPreferences.saveCompanyInfo(displayName, logoUrl, telephone, email);
                sendInfoSuccess();
            } else {
                sendInfoFail();
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
            sendInfoFail();
        }
    }

    /**
     * 转义JavaScript字符串中的特殊字符
     */
    private static String escapeJs(String text) {
        // Backslashes are escaped first so that the ones added for quotes and newlines are not
        // doubled again: a\b becomes a\\b and O'Neil becomes O\'Neil. String.valueOf turns a null
        // name into the text "null".
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * 设置WebView
     */
    private void setupWebView() {
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        // A new client is set on each call, so a re-run from the receiver replaces the earlier
        // client.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Both strings sit inside single-quoted JavaScript literals, hence the escaping;
                // displayName is read when the page finishes, so it reflects the latest value.
                webView.loadUrl("javascript:changeName('" + escapeJs(displayName) + "','"
                        + escapeJs(getString(R.string.app_name)) + "')");
            }
        });
        // JavaScript is enabled before the load starts so that the changeName call can run.
        webView.getSettings().setJavaScriptEnabled(true);
        // Every call reloads the page, which is what fires onPageFinished again after a refresh.
        webView.loadUrl("file:///android_asset/about/agreement.html");
    }

    /**
     * 检查缓存时间，超时了则自动更新
     */
    private void fetchCompanyInfoIfExpired() {
        // Offline, nothing is fetched and the fail broadcast is sent.
        if (ServerApi.isNetworkAvailable()) {
            long updateTime = AppPreferences.getCompanyTime();
            // Seconds are compared with seconds: a cache saved 100000 s ago exceeds 86400 and
            // triggers a fetch.
            long differ = System.currentTimeMillis() / 1000 - updateTime;
            if (differ > 24 * 3600) {
                requestCompanyInfo();
            }
        } else {
            sendInfoFail();
        }
    }

    /**
     * 获取单位信息
     */
    private void requestCompanyInfo() {
        // The call is started on the executor; an exception thrown while starting it is logged and
        // broadcast as failure.
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerApi.getCompanyInfo(null, new ApiCallback() {
                        @Override
                        public void onFail() {
                            sendInfoFail();
                        }

                        @Override
                        public void onSuccess(final String response) {
                            // Parsing runs as its own executor task while a database session is
                            // open.
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                                    try {
                                        loadCompanyInfo(dbConnection, response);
                                    } finally {
                                        // Runs even when loading throws, so the session opened
                                        // above is always closed.
                                        DbSessionManager.getInstance().closeDatabase();
                                    }
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    sendInfoFail();
                }
            }
        });
    }

    /**
     * 发送消息：读取单位信息完成
     */
    private void sendInfoSuccess() {
        // These actions must match the ones registered in registerReceiver.
        Intent intent = new Intent("get_company_info_success");
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 发送消息：读取单位信息失败
     */
    private void sendInfoFail() {
        Intent intent = new Intent("get_company_info_fail");
        BroadcastHelper.sendBroadcast(intent);
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        companyInfoReceiver = new CompanyInfoReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("get_company_info_success");
        intentFilter.addAction("get_company_info_fail");
        BroadcastHelper.registerReceiver(companyInfoReceiver, intentFilter);
    }

    @Override
    protected void onContextAttached(Context context) {
        // Kept for the receiver's destroyed-activity check.
        hostActivity = getActivity();
    }

    /**
     * 设置关闭监听器
     */
    public void setListener(BookStoreCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the view is built and unregistered in onDestroy.
        registerReceiver();
        // Only the display name is needed from the cached four-value array.
        displayName = AppPreferences.getCompanyInfo()[0];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(R.layout.fragment_agreement, container, false);
        webView = (WebView) rootView.findViewById(R.id.webview_agreement);
        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_agreement);
        // 设置WebView
        setupWebView();
        // 检查缓存，获取最新单位信息
        fetchCompanyInfoIfExpired();
        // 禁止穿透事件
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes all touches so that they do not pass to views underneath.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops refresh broadcasts from reaching this fragment after it is destroyed.
        BroadcastHelper.unregisterReceiver(companyInfoReceiver);
    }

    /**
     * 广播接收器
     */
    class CompanyInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once the host activity is destroyed.
            if (!BroadcastHelper.isActivityDestroyed(hostActivity)) {
                String action = intent.getAction();

                switch (action) {
                case "get_company_info_success": //信息更新成功
                    // Reloads the page so that onPageFinished injects the name loadCompanyInfo has
                    // just stored.
                    setupWebView();
                    break;
                case "get_company_info_fail": //信息更新失败
                    // On failure, the page keeps the name it already shows.
                    break;
                }
            }
        }
    }

}
