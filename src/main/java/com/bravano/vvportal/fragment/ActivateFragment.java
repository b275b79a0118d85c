/*
 * Lets the user type an activation code and submits it through MessageRequests when the code is
 * non-empty and the network is available. The submit call returns nothing; the inner receiver,
 * registered in onCreate for activate_success and activate_fail, handles the result. On success it
 * shows a toast. Then, when the page was opened independently, it closes the page and flips
 * personal mode; otherwise it asks BroadcastHelper to notify a switch to purchase. Alerts appear
 * in an overlay that a Handler hides after a configured delay, and each new alert cancels the
 * previous pending hide.
 */
package com.bravano.vvportal.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.callback.BookStoreCallback;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.worker.MessageRequests;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;

public class ActivateFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Cast from getActivity in onContextAttached, so the host must be a BaseActivity.
     */
    private BaseActivity activity;
    private PopupFragmentTitle titleBar;
    private BookStoreCallback listener;
    // UI模块
    private EditText inputEdit;
    private View commitButton;
    private View alertView;
    private TextView alertText;
    // 广播接收器
    private ActivateResultReceiver resultReceiver;
    // 单独使用激活页面标记
    private boolean independent;

    /**
     * Created in onCreate; every alert timer is posted here, so showAlert and onDestroy can cancel
     * all of them with one call.
     */
    private Handler handler;
    /**
     * Unique per instance, built from the class name plus the creation time; onDestroy cancels
     * application requests under this tag.
     */
    private String tag;

    /**
     * 初始化
     */
    public static ActivateFragment newInstance(boolean independent) {
        ActivateFragment fragment = new ActivateFragment();
        Bundle args = new Bundle();
        // Read back in onCreate; when no arguments are present, independent stays false.
        args.putBoolean("KEY_INDEPENDENT", independent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * 绑定点击事件
     */
    private void bindListeners() {
        titleBar.setPTFLis(new PopupFragmentTitle.OnBackClickListener() {
            @Override
            public void onBackClick() {
                closePage();
            }
        });
        // A single listener for the submit button; onClick does not check which view was tapped.
        commitButton.setOnClickListener(this);
    }

    /**
     * 根据返回码显示激活结果警告
     */
    private void showResultAlert(Intent intent) {
        // A missing extra defaults to 0.
        int apiResult = intent.getIntExtra("bundle_key_api_result", 0);

        // Only 4005 and 5002 get their own messages; every other code, including the default 0,
        // uses the generic failure message.
        if (apiResult == 4005) {
            showAlertAndHide(getString(R.string.sts_13027));
        } else if (apiResult == 5002) {
            showAlertAndHide(getString(R.string.sts_16008));
        } else { // 激活失败
            showAlertAndHide(getString(R.string.sts_16007));
        }
    }

    /**
     * 绑定视图
     */
    private void bindViews(View rootView) {
        inputEdit = (EditText) rootView.findViewById(R.id.et_activate);
        commitButton = rootView.findViewById(R.id.btn_activate_commit);
        alertView = rootView.findViewById(R.id.rl_activate_alert);
        alertText = (TextView) rootView.findViewById(R.id.tv_activate_alert);
        titleBar = (PopupFragmentTitle) rootView.findViewById(R.id.pft_activate);
    }

    /**
     * 显示提示信息
     */
    private void showAlert(String alertMsg) {
        // 先关闭延时提示
        handler.removeCallbacksAndMessages(null);
        // The removal above matters: with delay D, an alert at time 0 followed by another at D/2
        // would otherwise be hidden at D by the first timer.
        alertView.setVisibility(View.VISIBLE);
        alertText.setText(alertMsg);
    }

    /**
     * 关闭页面
     */
    private void closePage() {
        // Does nothing when no listener has been set.
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * 显示警告并延时取消
     */
    private void showAlertAndHide(String alertMsg) {
        // Order matters: showAlert clears pending timers, then a fresh hide is scheduled for this
        // message.
        showAlert(alertMsg);
        hideAlertLater();
    }

    /**
     * 延时关闭提示
     */
    private void hideAlertLater() {
        Resources r = getResources();
        // Used as the postDelayed delay, so the value is in milliseconds.
        int dismissDelayTime = r.getInteger(R.integer.alert_dismiss_time);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // INVISIBLE rather than GONE keeps the alert's space in the layout.
                alertView.setVisibility(View.INVISIBLE);
            }
        }, dismissDelayTime);
    }

    /**
     * 提交激活码
     */
    private void commitActivation() {
        // 读取输入的激活码
        String activationCode = inputEdit.getText().toString();
        // 激活码为空
        if (TextUtils.isEmpty(activationCode)) {
            // Nothing is submitted for an empty code; whitespace-only input is not treated as
            // empty and is sent.
            showAlertAndHide(getString(R.string.sts_16015));
        }
        // 激活码不为空，则检查网络状态
        else {
            // 有网络，提交激活码
            if (ServerApi.isNetworkAvailable()) {
                // No result comes back here; it arrives later through the broadcasts handled by
                // ActivateResultReceiver.
                MessageRequests.activate(activationCode, -1, -1, -1, -1,"","",null);
            }
            // 没有网络
            else {
                // Offline, no request is made and the host activity shows its network error.
                activity.showNetworkError();
            }
        }
    }

    /**
     * 注册广播接收器
     */
    private void registerReceiver() {
        // Created in onCreate and removed in onDestroy using this same instance.
        resultReceiver = new ActivateResultReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("activate_success");
        intentFilter.addAction("activate_fail");
        BroadcastHelper.registerReceiver(resultReceiver, intentFilter);
    }

    /**
     * 刷新激活状态
     */
    private void refreshActivationState() {
        if (independent) {
            // Closes first, then sets the host's personal mode to the opposite of its current
            // value, passing false as the second argument.
            closePage();
            boolean personalMode = activity.isPersonalMode();
            activity.switchPersonalMode(!personalMode, false);
        } else {
            // When embedded, the page stays open and BroadcastHelper is asked to notify a switch
            // to purchase with false.
            BroadcastHelper.notifyPersonalSwitchToPurchase(false);
        }
    }

    @Override
    protected void onContextAttached(Context context) {
        activity = (BaseActivity) getActivity();
    }

    /**
     * 设置关闭监听器
     */
    public void setListener(BookStoreCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps that ClickUtil.isFastClick rejects do not submit.
        if (!ClickUtil.isFastClick()) {
            commitActivation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = this.getClass().getSimpleName() + System.currentTimeMillis();
        // Created during onCreate on the main thread, so hide timers run on the thread that owns
        // the views.
        handler = new Handler();
        registerReceiver();
        // 判断激活页面调用位置
        Bundle args = getArguments();
        if (args != null) {
            independent = args.getBoolean("KEY_INDEPENDENT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        View rootView = inflater.inflate(R.layout.fragment_activate, container, false);
        // 绑定视图
        bindViews(rootView);
        // 绑定点击事件
        bindListeners();
        // 禁止穿透事件
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Pending hide timers are dropped first, so none of them runs against a destroyed view.
        handler.removeCallbacksAndMessages(null);
        VVPApplication.instance.cancelRequests(this.tag);
        // Unregistered before super.onDestroy, so no result broadcast reaches this fragment after
        // it is gone.
        BroadcastHelper.unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    /**
     * 广播接收器
     */
    class ActivateResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Results are ignored once the host activity is destroyed.
            if (!BroadcastHelper.isActivityDestroyed(activity)) {
                String action = intent.getAction();

                if (action.equals("activate_success")) {
                    // 激活成功
                    activity.showToast(R.string.sts_16005);
                    // Toast first, then refreshActivationState; in independent mode that closes
                    // this page.
                    refreshActivationState();
                } else if (action.equals("activate_fail")) {
                    // 激活失败
                    showResultAlert(intent);
                }
            }
        }
    }

}
