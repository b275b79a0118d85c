/*
 * Shows the login-method chooser: up to three button slots for QQ, Weixin and the app's own
 * account login. Rows are hidden, and icons, labels and tags are assigned, according to how many
 * methods are on. QQ sign-in goes through the Tencent SDK, whose result returns through
 * onActivityResult to ThirdPartyLoginListener, and Weixin sends an auth request through IWXAPI.
 * Later outcomes arrive as broadcasts handled by LoginResultReceiver, which is registered in
 * onCreate and unregistered in onDestroy. Each choice or outcome is passed up to the
 * ActionListener, which must be set before the view is touched or a broadcast arrives.
 */
package com.bravano.vvportal.account.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.api.ServerApi;
import com.bravano.vvportal.customview.PopupFragmentTitle;
import com.bravano.vvportal.entity.KickMemberData;
import com.bravano.vvportal.helper.BroadcastHelper;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.worker.LoginConfig;
import com.bravano.vvportal.worker.QqLoginHelper;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.UUID;

public class MainLoginDialog extends BaseFragment implements View.OnClickListener, PopupFragmentTitle.OnBackClickListener {

    private BaseActivity2 activity;

    private Tencent mTencent;

    private boolean qqEnabled;
    private boolean weixinEnabled;
    private IWXAPI api;
    /**
     * Lives from onCreate to onDestroy, so it can receive broadcasts while the fragment's view is
     * not there.
     */
    private LoginResultReceiver loginResultReceiver;

    /**
     * Created once in initTencentApi and reused both for mTencent.login and for
     * Tencent.handleResultData.
     */
    private ThirdPartyLoginListener qqLoginListener;

    private View dismissButton;
    private ImageView thirdLoginButton1;
    private ImageView thirdLoginButton2;
    private ImageView thirdLoginButton3;
    private TextView thirdLoginLabel1;
    private TextView thirdLoginLabel2;
    private TextView thirdLoginLabel3;
    private PopupFragmentTitle titleBar;
    private View thirdLoginRow2;
    private View thirdLoginRow3;

    private ActionListener listener;

    public static MainLoginDialog newInstance() {
        return new MainLoginDialog();
    }

    @Override
    protected void onContextAttached(Context c) {
        activity = (BaseActivity2) getActivity();
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Called when a QQ or Weixin sign-in starts. The SDK listener's error and cancel and several
     * receiver cases turn the buttons back on.
     */
    public void disableThirdLoginButtons() {
        thirdLoginButton1.setClickable(false);
        thirdLoginButton3.setClickable(false);
    }

    public void enableThirdLoginButtons() {
        thirdLoginButton1.setClickable(true);
        thirdLoginButton3.setClickable(true);
    }

    @Override
    public void onBackClick() {
        listener.onCloseRequested();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is passed to the Tencent SDK together with qqLoginListener.
        // requestCode and resultCode are not checked here.
        Tencent.handleResultData(data, qqLoginListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login_main, container, false);
        // Both flags are set before setupLoginButtons, which counts buttons from them. With
        // weixinEnabled fixed to false here, the count is 1 or 2.
        qqEnabled = LoginConfig.isQqLoginEnabled();
        weixinEnabled = false;
        bindViews(v);
        setupLoginButtons();
        // SDK objects are created only for enabled methods. initTencentApi keeps an existing
        // instance, so recreating the view does not build a second one.
        if (qqEnabled) initTencentApi();
        if (weixinEnabled) initWeixinApi();
        // Touches on empty space are consumed and reported, so the host can hide the keyboard.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                listener.onBlankTouch();
                return true;
            }
        });
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here rather than with the view, to pair with the unregister in onDestroy.
        registerLoginReceiver();
    }

    private void bindViews(View v) {
        titleBar = (PopupFragmentTitle) v.findViewById(R.id.pft_main_login);
        dismissButton = v.findViewById(R.id.btn_login_dismiss_dialog);
        thirdLoginButton1 = (ImageView) v.findViewById(R.id.btn_third_login_1);
        thirdLoginButton2 = (ImageView) v.findViewById(R.id.btn_third_login_2);
        thirdLoginButton3 = (ImageView) v.findViewById(R.id.btn_third_login_3);
        thirdLoginLabel1 = (TextView) v.findViewById(R.id.tv_third_login_1);
        thirdLoginLabel2 = (TextView) v.findViewById(R.id.tv_third_login_2);
        thirdLoginLabel3 = (TextView) v.findViewById(R.id.tv_third_login_3);
        thirdLoginRow2 = v.findViewById(R.id.rl_third_login_2);
        thirdLoginRow3 = v.findViewById(R.id.rl_third_login_3);
    }

    // button tags: 1 = VVP login, 2 = QQ login, 3 = Weixin login
    private void bindThirdLoginButtons(int buttonCount, boolean qq) {
        // Example: QQ on and Weixin off give buttonCount 2 and qq true, so slot 1 becomes QQ with
        // tag 2 and slot 2 becomes the app login with tag 1.
        if (buttonCount == 1) {
            thirdLoginButton1.setTag(1);
            thirdLoginButton1.setImageResource(R.mipmap.btn_login_vvp);
            thirdLoginLabel1.setText(R.string.sts_12048);
        } else if (buttonCount == 2) {
            if (qq) {
                thirdLoginButton1.setTag(2);
                thirdLoginButton1.setImageResource(R.mipmap.btn_login_qq);
                thirdLoginLabel1.setText(R.string.sts_12001);
            } else {
                thirdLoginButton1.setTag(3);
                thirdLoginButton1.setImageResource(R.mipmap.btn_login_weixin);
                thirdLoginLabel1.setText(R.string.sts_19015);
            }
            thirdLoginButton2.setTag(1);
            thirdLoginButton2.setImageResource(R.mipmap.btn_login_vvp);
            thirdLoginLabel2.setText(R.string.sts_12048);
        } else {
            thirdLoginButton1.setTag(2);
            thirdLoginButton1.setImageResource(R.mipmap.btn_login_qq);
            thirdLoginLabel1.setText(R.string.sts_12001);
            thirdLoginButton2.setTag(3);
            thirdLoginButton2.setImageResource(R.mipmap.btn_login_weixin);
            thirdLoginLabel2.setText(R.string.sts_19015);
            thirdLoginButton3.setTag(1);
            thirdLoginButton3.setImageResource(R.mipmap.btn_login_vvp);
            thirdLoginLabel3.setText(R.string.sts_12048);
        }
    }

    private void initWeixinApi() {
        // The same app id string is used to create the API object and to register the app.
        api = WXAPIFactory.createWXAPI(VVPApplication.instance, "-1", true);
        api.registerApp("-1");
    }

    private void initTencentApi() {
        if (mTencent == null) mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", VVPApplication.instance);
        if (qqLoginListener == null) qqLoginListener = new ThirdPartyLoginListener();
    }

    public class ThirdPartyLoginListener implements IUiListener {

        @Override
        public void onComplete(Object response) {
            // A completed QQ authorisation is handed to QqLoginHelper with the SDK instance. The
            // buttons are not re-enabled on this path; only onError, onCancel and the receiver's
            // kick, fail and set_btn_true cases do that.
            QqLoginHelper.handleQqLogin(mTencent);
        }

        @Override
        public void onError(UiError uiError) {
            enableThirdLoginButtons();
            listener.setLoginButtonsEnabled(true);
        }

        @Override
        public void onCancel() {
            enableThirdLoginButtons();
            listener.setLoginButtonsEnabled(true);
        }
    }

    private void setupLoginButtons() {
        // Starts at 1 for the app's own login, which is always offered, and adds one per enabled
        // third-party method.
        int buttonCount = 1;
        if (qqEnabled) buttonCount++;
        if (weixinEnabled) buttonCount++;
        if(buttonCount==1){
            thirdLoginRow2.setVisibility(View.GONE);
            thirdLoginRow3.setVisibility(View.GONE);
        }else if(buttonCount==2){
            thirdLoginRow2.setVisibility(View.VISIBLE);
            thirdLoginRow3.setVisibility(View.GONE);
            // Click listeners for slots 2 and 3 are attached only when their rows are shown. Slot
            // 1 always gets one below.
            thirdLoginButton2.setOnClickListener(this);
        }else{
            thirdLoginRow2.setVisibility(View.VISIBLE);
            thirdLoginRow3.setVisibility(View.VISIBLE);
            thirdLoginButton2.setOnClickListener(this);
            thirdLoginButton3.setOnClickListener(this);
        }
        bindThirdLoginButtons(buttonCount, qqEnabled);
        thirdLoginButton1.setOnClickListener(this);
        // dismissButton may be absent from the layout. When it exists, it replaces the title bar's
        // back button as the way to close.
        if (dismissButton != null) {
            dismissButton.setOnClickListener(this);
            titleBar.hideBackButton();
        }
        titleBar.setPTFLis(this);
    }

    @Override
    public void onClick(View v) {
        if (ClickUtil.isFastClick()) return;
        // All three slots share one path, because the action is chosen by the tag set in
        // bindThirdLoginButtons, not by which slot was tapped.
        switch (v.getId()) {
            case R.id.btn_third_login_1:
            case R.id.btn_third_login_2:
            case R.id.btn_third_login_3:
                handleThirdLoginClick(v.getTag());
                break;
            case R.id.btn_login_dismiss_dialog:
                listener.onCloseRequested();
                break;
            default:
                break;
        }
    }

    private void handleThirdLoginClick(Object o){
        if (o != null) {
            // The tag is an Integer stored by setTag and unboxed here. A view without a tag is
            // ignored.
            int thirdLoginType = (int) o;
            switch (thirdLoginType) {
                case 2:
                    startQqLogin();
                    break;
                case 3:
                    startWeixinLogin();
                    break;
                case 1:
                    // Case 1 falls into default, which only breaks.
                    listener.onVvpLoginSelected();
                default:
                    break;
            }
        }
    }

    private void startWeixinLogin() {
        // Offline, nothing is disabled, so the buttons stay usable and only the network error is
        // shown.
        if (ServerApi.isNetworkAvailable()) {
            disableThirdLoginButtons();
            SendAuth.Req req = new SendAuth.Req();
            //向微信发送请求的唯一性校验码
            final String nonce = UUID.randomUUID().toString() + "examplesoft";

            req.scope = "snsapi_userinfo";
            req.state = nonce;
            api.sendReq(req);
        } else {
            activity.showNetworkError();
        }
    }

    private void startQqLogin() {
        if (ServerApi.isNetworkAvailable()) {
            disableThirdLoginButtons();
            // The result comes back through onActivityResult to qqLoginListener.
            mTencent.login(activity, "all", qqLoginListener);
        } else {
            activity.showNetworkError();
        }
    }

    private void registerLoginReceiver() {
        loginResultReceiver = new LoginResultReceiver();
        IntentFilter filter = new IntentFilter();
        // These five actions cover the outcomes of a third-party sign-in handled in
        // LoginResultReceiver.
        filter.addAction("third_login_success");
        filter.addAction("third_login_fail");
        filter.addAction("third_login_bind_pn");
        filter.addAction("third_login_kick_member");
        filter.addAction("third_login_set_btn_true");
        BroadcastHelper.registerReceiver(loginResultReceiver, filter);
    }

    @Override
    public void onDestroy() {
        BroadcastHelper.unregisterReceiver(loginResultReceiver);
        super.onDestroy();
    }

    class LoginResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after the activity is gone are dropped before any listener or
            // view is touched.
            if (BroadcastHelper.isActivityDestroyed(activity)) return;
            String action = intent.getAction();
            if (action.equals("third_login_success")) {
                handleLoginResult(intent);
            } else if (action.equals("third_login_bind_pn")) {
                listener.onBindPhoneRequired();
            } else if (action.equals("third_login_kick_member")) {
                // Here key_worker_data holds a Serializable KickMemberData, while success
                // broadcasts carry an int under the same key.
                KickMemberData data = (KickMemberData) intent.getSerializableExtra("key_worker_data");
                listener.onThirdKickMember(data);
                enableThirdLoginButtons();
            } else if (action.equals("third_login_fail")) {
                listener.setLoginButtonsEnabled(true);
                enableThirdLoginButtons();
            } else if (action.equals("third_login_set_btn_true")) {
                enableThirdLoginButtons();
            }
        }
    }

    private void handleLoginResult(Intent intent) {
        // The code defaults to -1 when absent. Only broadcasts flagged key_is_third_kick_member
        // are handled: code 1 does nothing, 1110 shows a toast and passes false, and 1216 and
        // every other code pass true, which makes LoginDialog show its toast.
        int workData = intent.getIntExtra("key_worker_data", -1);
        if (intent.getBooleanExtra("key_is_third_kick_member", false)) {
            if (workData != 1) {
                if (workData == 1216) {
                    listener.setLoginButtonsEnabled(true);
                } else if (workData == 1110) {
                    activity.showToast(R.string.sts_12025);
                    listener.setLoginButtonsEnabled(false);
                } else {
                    listener.setLoginButtonsEnabled(true);
                }
            }
        }
    }

    /**
     * Implemented by LoginDialog. Every button, touch and broadcast path here calls into it
     * without a null check.
     */
    public interface ActionListener {
        void onCloseRequested();
        void onVvpLoginSelected();
        void onBlankTouch();
        void onBindPhoneRequired();
        void onThirdKickMember(KickMemberData data);
        void setLoginButtonsEnabled(boolean show);
    }

}
