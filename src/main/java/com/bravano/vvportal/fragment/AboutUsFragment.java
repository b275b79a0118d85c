/*
 * Shows an about page with a company logo, a version line, an email and a telephone number, first
 * from values cached in AppPreferences. When the cache is more than a day old and the network is
 * up, it also fetches fresh values from the server. The fetch runs on the application executor,
 * and the server callback hands the response to a second executor task. That task opens the
 * database session, parses four fields, saves them to preferences and broadcasts
 * get_company_info_success or get_company_info_fail. The inner receiver is registered in onCreate
 * and unregistered in onDestroy; it re-renders the views on success and ignores failure, so the
 * cached values stay on screen.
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
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.android.awsomedemo.DemoTool;
import com.android.volley.toolbox.NetworkImageView;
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
import com.bravano.vvportal.helper.ViewTextHelper;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.imagecache.DeviceUtil;

public class AboutUsFragment extends BaseFragment {
    private PopupFragmentTitle titleBar;
    private Activity hostActivity;
    private BookStoreCallback listener;
    private NetworkImageView logoView;
    private TextView versionView;
    private TextView emailView;
    private TextView telView;
    /**
     * Created in onCreate and unregistered in onDestroy; both calls use this same instance.
     */
    private CompanyInfoReceiver companyInfoReceiver;

    /**
     * These four fields are seeded from AppPreferences in onCreate and replaced by loadCompanyInfo
     * when a fresh response parses; showCompanyInfo reads logoUrl, email and telephone from them.
     */
    private String companyTitle;
    private String logoUrl;
    private String telephone;
    private String email;

    /**
     * 初始化
     */
    public static AboutUsFragment newInstance() {
        return new AboutUsFragment();
    }

    /**
     * 绑定视图
     */
    private void bindViews(View rootView) {
        logoView = (NetworkImageView) rootView.findViewById(R.id.iv_about_us_company_logo);
        versionView = (TextView) rootView.findViewById(R.id.iv_about_us_company_version);
        emailView = (TextView) rootView.findViewById(R.id.iv_about_us_company_mail);
        telView = (TextView) rootView.findViewById(R.id.iv_about_us_company_tel);
        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_about_us);
    }

    /**
     * 读取单位信息
     */
    private void loadCompanyInfo(DbConnection dbConnection, String response) {
        // Runs inside an executor task with a database session already opened by the caller, which
        // closes it afterwards.
        try {
            String[] companyInfo = JsonResponseParser.parseCompanyInfo(dbConnection, response);
            // A null parse result and any exception both end in the fail broadcast.
            if (companyInfo != null) {
                // Index order is title, logo URL, telephone, email, the same mapping onCreate uses
                // when reading the cached array.
                companyTitle = companyInfo[0];
                logoUrl = companyInfo[1];
                telephone = companyInfo[2];
                email = companyInfo[3];

                // Persisted so that later visits start from these values in onCreate.
                AppPreferences.saveCompanyInfo(companyTitle, logoUrl, telephone, email);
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
     * 显示信息
     */
    private void showCompanyInfo() {
        // The back listener is set again on every call, including re-renders from the receiver;
        // the close callback is skipped when no listener was set.
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });

        // 设置logo
        DeviceUtil.loadImage(logoView, logoUrl, -1);

        //设置版本号
        ViewTextHelper.setTextOrEmpty(versionView, String.format(getString(R.string.sts_11004), DemoTool.socialETeemo()));

        //设置邮箱
        ViewTextHelper.setTextOrEmpty(emailView, String.format(getString(R.string.sts_15007), email));

        //设置电话
        ViewTextHelper.setTextOrEmpty(telView, String.format(getString(R.string.sts_15006), telephone));
    }

    /**
     * 检查缓存时间，超时了则自动更新
     */
    private void fetchCompanyInfoIfExpired() {
        // Offline, no request is made and the fail broadcast is sent, which the receiver ignores.
        if (ServerApi.isNetworkAvailable()) {
            long updateTime = AppPreferences.getCompanyTime();
            // Both sides are in seconds because currentTimeMillis is divided by 1000 first. A
            // cache saved 90000 s ago gives differ 90000 > 86400 and triggers a request; one saved
            // 3600 s ago does not.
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
        // The network call is started on the executor; an exception thrown while starting it is
        // logged and reported as a fail broadcast.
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
                            // Parsing and saving run as a separate executor task, which keeps the
                            // shared database session open for its duration.
                            VVPApplication.instance.executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    DbConnection dbConnection = DbSessionManager.getInstance().openDatabase();
                                    try {
                                        loadCompanyInfo(dbConnection, response);
                                    } finally {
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
        // These action strings must match the ones added in registerReceiver, or the receiver
        // never hears them.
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
        // Both outcomes are registered, though only success changes the screen.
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
        // Registered here and unregistered in onDestroy, so the receiver lives across view
        // recreation.
        registerReceiver();
        // Cached values are read before onCreateView, so the first render needs no network.
        String[] companyInfo = AppPreferences.getCompanyInfo();
        companyTitle = companyInfo[0];
        logoUrl = companyInfo[1];
        telephone = companyInfo[2];
        email = companyInfo[3];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(R.layout.fragment_about_us, container, false);
        // 绑定视图
        bindViews(rootView);
        // 显示单位信息
        showCompanyInfo();
        // 检查缓存，获取最新单位信息
        fetchCompanyInfoIfExpired();
        // 禁止穿透事件
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consumes every touch so that taps do not fall through to views under this page.
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A request still in flight can finish and broadcast, but its result no longer reaches
        // this fragment.
        BroadcastHelper.unregisterReceiver(companyInfoReceiver);
    }

    /**
     * 广播接收器
     */
    class CompanyInfoReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Updates are skipped once the host activity is destroyed.
            if (!BroadcastHelper.isActivityDestroyed(hostActivity)) {
                String action = intent.getAction();

                switch (action) {
                case "get_company_info_success": //信息更新成功
                    // Re-renders from the fields that loadCompanyInfo has just replaced.
                    showCompanyInfo();
                    break;
                case "get_company_info_fail": //信息更新失败
                    // On failure, whatever is on screen is kept.
                    break;
                }
            }
        }
    }

}
