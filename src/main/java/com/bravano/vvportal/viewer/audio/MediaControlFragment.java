/*
 * Drives the viewer's overlay controls: a header and footer bar that slide in and out, a toggle
 * button that stays for a while after the bars hide, and a download-info banner that slides down
 * and then pulls itself back up. All timed hiding goes through one Handler, whose callback handles
 * three message codes. Each code is removed before it is posted again, so only one of each is
 * pending at a time. The shared flag viewerState.barsVisible decides whether toggling shows or
 * hides the bars, and whether a delayed hide still acts when it fires. onContextAttached must run
 * before anything posts messages, and bindViews must run before bindListeners or any show/hide
 * call; viewerState must be assigned before bindListeners, which reads it.
 */
package com.bravano.vvportal.viewer.audio;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.R;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.filecache.CourseMenuUtil;
import com.bravano.vvportal.helper.ClickUtil;
import com.bravano.vvportal.viewer.ViewerItem;
import com.bravano.vvportal.viewer.activity.ViewerBaseActivity;

public class MediaControlFragment extends BaseFragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Tag for Volley requests, kept across recreation in the saved-state bundle under
     * key_frag_volley_tag.
     */
    public String volleyTag;

    /**
     * Message codes handled by ControlHandlerCallback. Each show method removes its pending code
     * before posting it again, so repeated calls restart the delay instead of stacking.
     */
    protected final int MSG_AUDIO_INFO_HIDE = 1;
    protected final int MSG_TOOL_HIDE = 2;
    protected final int MSG_FOOTER_HIDE = 3;
    protected final long BAR_ANIM_DURATION = 200;

    // 音频下载提示、工具按钮及顶部底部栏的延时与动画时长常量
    private final long AUDIO_INFO_DELAY = 3000;
    private final long AUDIO_ANIM_DURATION = 500;
    private final long TOOL_HIDE_DELAY = 5000;
    /**
     * The footer delay counts from when the bars are shown. Once they hide, the toggle button
     * starts its own 5000 ms timer, so after a show with no touches it disappears at about 5500 +
     * 5000 = 10500 ms.
     */
    private final long FOOTER_HIDE_DELAY = 5500;

    protected Handler handler;
    protected ViewerBaseActivity viewerActivity;

    protected ImageButton btnSearch;
    protected ImageButton btnFooterMenu;
    protected ImageButton btnBookMark;
    protected ImageButton btnQuit;
    protected ImageButton btnLogin;
    protected ImageButton btnBuy;
    protected ImageButton btnShare;
    protected ImageButton btnSwitchTool;

    protected TextView pageNumberView;
    protected TextView bookNameView;
    protected RelativeLayout headerBar;
    protected RelativeLayout footerBar;

    protected ViewerItem viewerState;
    protected MediaControlListener listener;
    protected RelativeLayout rlDownloadAudio;

    @Override
    protected void onContextAttached(Context context) {
        // The cast assumes the host activity is a ViewerBaseActivity, which the login and buy
        // buttons call into. The handler is created here, so no show or hide method may run before
        // attachment.
        viewerActivity = (ViewerBaseActivity) getActivity();
        handler = new Handler(new ControlHandlerCallback());
    }

    protected void initVolleyTag(Bundle savedInstanceState) {
        // A fresh start builds the tag from the current time in milliseconds. A recreation reuses
        // the saved tag, so the same tag survives a rotation; a bundle without the key gives null.
        if (savedInstanceState == null) {
            volleyTag = "tag_viewer_act" + System.currentTimeMillis();
        } else {
            volleyTag = savedInstanceState.getString("key_frag_volley_tag");
        }
    }

    protected void bindViews(View view) {
        btnSwitchTool = (ImageButton) view.findViewById(R.id.btn_switch_tool);

        btnSearch = (ImageButton) view.findViewById(R.id.btn_search);
        btnQuit = (ImageButton) view.findViewById(R.id.btn_quit);
        btnLogin = (ImageButton) view.findViewById(R.id.btn_login);
        btnBuy = (ImageButton) view.findViewById(R.id.btn_buy);
        headerBar = (RelativeLayout) view.findViewById(R.id.rl_header_bar);
        footerBar = (RelativeLayout) view.findViewById(R.id.rl_footer_bar);

        btnFooterMenu = (ImageButton) view.findViewById(R.id.btn_footer_menu);

        btnBookMark = (ImageButton) view.findViewById(R.id.btn_book_mark);

        btnShare = (ImageButton) view.findViewById(R.id.btn_share);

        rlDownloadAudio = (RelativeLayout) view.findViewById(R.id.rl_audio_download_info);

        pageNumberView = (TextView) view.findViewById(R.id.pageNumber);
        bookNameView = (TextView) view.findViewById(R.id.bookName);

        // Every view looked up above must exist in the inflated layout, because the bind and show
        // methods use them without checks.
        CourseMenuUtil.applyShareStyle(btnShare);
    }

    private void showAudioDownloadInfo() {
        // A pending auto-hide is cancelled first, so showing the banner again restarts the 3000 ms
        // window.
        handler.removeMessages(MSG_AUDIO_INFO_HIDE);
        rlDownloadAudio.setVisibility(View.VISIBLE);
        // The banner slides in from one full height above where it rests. Before layout,
        // getHeight() is 0, so the first show can appear with no motion.
        animateTranslationY(rlDownloadAudio, - rlDownloadAudio.getHeight(), 0, AUDIO_ANIM_DURATION, false);
        handler.sendEmptyMessageDelayed(MSG_AUDIO_INFO_HIDE, AUDIO_INFO_DELAY);
    }

    /**
     * 通用 Y 轴位移动画方法
     * @param target  目标 View
     * @param h1      起始位移
     * @param h2      结束位移
     * @param duration 动画时长
     * @param hideWhenEnd 是否在动画结束时隐藏 View
     */
    protected void animateTranslationY(final View target, float h1, float h2, long duration, final boolean hideWhenEnd) {
        // Animates the translationY property by name. The end listener sets the view to GONE only
        // when hideWhenEnd is true; otherwise the view stays where the slide ends.
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, "translationY", h1, h2);
        animator.setDuration(duration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (hideWhenEnd) {
                    target.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }

    private void hideAudioDownloadInfo() {
        // The slide is skipped when the banner is not visible, so a timed hide after a manual hide
        // does not replay it.
        if (rlDownloadAudio.getVisibility() == View.VISIBLE) {
            animateTranslationY(rlDownloadAudio, 0, - rlDownloadAudio.getHeight(), AUDIO_ANIM_DURATION, true);
        }
    }

    private void scheduleFooterHide() {
        // Restarting the timer means each call to showHeaderFooter or restoreBarState pushes the
        // auto-hide a full 5500 ms out.
        handler.removeMessages(MSG_FOOTER_HIDE);
        handler.sendEmptyMessageDelayed(MSG_FOOTER_HIDE, FOOTER_HIDE_DELAY);
    }

    protected void bindListeners() {
        // 顶部底部栏拦截触摸事件
        footerBar.setOnTouchListener(this);
        headerBar.setOnTouchListener(this);

        btnQuit.setOnClickListener(this);

        btnSearch.setOnClickListener(this);

        btnSwitchTool.setOnClickListener(this);
        btnFooterMenu.setOnClickListener(this);

        btnBookMark.setOnClickListener(this);

        // Share is hidden for app types 1, 2 and 4, and gets a click listener only for other
        // types.
        if (VVPApplication.instance.appInfo.type == 1
                || VVPApplication.instance.appInfo.type == 2
                || VVPApplication.instance.appInfo.type == 4) {
            btnShare.setVisibility(View.GONE);
        } else {
            btnShare.setOnClickListener(this);
        }

        // Login is shown only for limited access with charge type 2, and buy only for limited
        // access with charge type 3, so this method shows at most one of them.
        if (viewerState.limitedAccess && viewerState.book.chargeType == 2) {
            btnLogin.setOnClickListener(this);
        } else {
            btnLogin.setVisibility(View.GONE);
        }

        if (viewerState.limitedAccess && viewerState.book.chargeType == 3) {
            btnBuy.setOnClickListener(this);
        } else {
            btnBuy.setVisibility(View.GONE);
        }
    }

    public void setAudioDownloadInfoVisible(boolean visible) {
        if (visible) {
            showAudioDownloadInfo();
        } else {
            hideAudioDownloadInfo();
        }
    }

    // 统一处理工具栏按钮点击事件
    protected boolean handleToolbarClick(View v) {
        // Returns true when the id belongs to a toolbar button, so a caller can handle other ids
        // itself. Quit and bookmark are forwarded only if a listener is set. onClick here is
        // empty, so this runs only where a subclass calls it.
        switch (v.getId()) {
            case R.id.btn_quit:
                if (listener != null) listener.onQuitClicked();
                return true;
            case R.id.btn_login:
                viewerActivity.changeScreenMode(true);
                return true;
            case R.id.btn_buy:
                viewerActivity.openViewerItem(viewerState);
                return true;
            case R.id.btn_switch_tool:
                toggleBars();
                return true;
            case R.id.btn_share:
                onShareClick();
                return true;
            case R.id.btn_search:
                onSearchClick();
                return true;
            case R.id.btn_footer_menu:
                onFooterMenuClick();
                return true;
            case R.id.btn_book_mark:
                if (listener != null) listener.onBookMarkClicked();
                return true;
        }
        return false;
    }

    public void showSwitchTool() {
        // Restarts the 5000 ms timer. When the timer fires, the button is removed only if the bars
        // are still hidden.
        handler.removeMessages(MSG_TOOL_HIDE);
        btnSwitchTool.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(MSG_TOOL_HIDE, TOOL_HIDE_DELAY);
    }

    // 显示或隐藏顶部底部布局
    protected void showHeaderFooter() {
        // Both bars are made visible before the slide, because the previous hide left them GONE.
        // The header slides down from above and the footer slides up from below, each over 200 ms.
        headerBar.setVisibility(View.VISIBLE);
        footerBar.setVisibility(View.VISIBLE);
        animateTranslationY(headerBar, - headerBar.getHeight(), 0, BAR_ANIM_DURATION, false);
        animateTranslationY(footerBar, footerBar.getHeight(), 0, BAR_ANIM_DURATION, false);
        // The flag is set before the auto-hide is scheduled, because the auto-hide checks it when
        // it fires.
        viewerState.barsVisible = true;
        btnSwitchTool.setSelected(true);
        scheduleFooterHide();
    }

    protected void hideHeaderFooter() {
        // The bars become GONE only when their slide ends. The toggle button is then shown with
        // its own hide timer.
        animateTranslationY(headerBar, 0, - headerBar.getHeight(), BAR_ANIM_DURATION, true);
        animateTranslationY(footerBar, 0, footerBar.getHeight(), BAR_ANIM_DURATION, true);
        hideOverlay();
        showSwitchTool();
        viewerState.barsVisible = false;
        btnSwitchTool.setSelected(false);
    }

    protected void onFooterMenuClick() {
    }

    protected void onShareClick() {
    }

    protected void onSearchClick() {
    }

    protected void restoreBarState() {
        // Reapplies the saved bar state without animation. Visible bars get a fresh auto-hide;
        // hidden bars are set INVISIBLE rather than GONE, so they keep their layout space.
        if (viewerState.barsVisible) {
            hideOverlay();
            headerBar.setVisibility(View.VISIBLE);
            footerBar.setVisibility(View.VISIBLE);
            btnSwitchTool.setSelected(true);
            scheduleFooterHide();
        } else {
            headerBar.setVisibility(View.INVISIBLE);
            footerBar.setVisibility(View.INVISIBLE);
            btnSwitchTool.setSelected(false);
        }
    }

    // 隐藏overlay
    private void hideOverlay() {
        ClickUtil.hideOverlay(viewerActivity);
    }

    protected void hideSwitchToolIfHidden() {
        if (!viewerState.barsVisible) btnSwitchTool.setVisibility(View.INVISIBLE);
    }

    public void toggleBars() {
        // Hiding through the toggle also clears keepBarsShown; showing leaves it unchanged.
        if (!viewerState.barsVisible) {
            showHeaderFooter();
        } else {
            hideHeaderFooter();
            viewerState.keepBarsShown = false;
        }
    }

    // 对外提供显示“购买”按钮的方法
    public void showBuyButton() {
        // Swaps login for buy without checking the access state.
        btnLogin.setVisibility(View.GONE);
        btnBuy.setVisibility(View.VISIBLE);
    }

    // 消费触摸事件，不向下层传递
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    @Override
    public void onClick(View v) {
        // 空实现
    }

    /**
     * Returns false, so the Handler also runs its own handleMessage afterwards. MSG_FOOTER_HIDE
     * acts only if the bars are still visible, since the user may already have hidden them.
     */
    class ControlHandlerCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUDIO_INFO_HIDE:
                    hideAudioDownloadInfo();
                    break;
                case MSG_TOOL_HIDE:
                    hideSwitchToolIfHidden();
                    break;
                case MSG_FOOTER_HIDE:
                    if (viewerState.barsVisible) hideHeaderFooter();
                    break;
            }
            return false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every pending timed hide, so none fires against views that are gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("key_frag_volley_tag", volleyTag);
    }
    // 提供按钮点击的监听接口

    public interface MediaControlListener {
        void onQuitClicked();
        void onBookMarkClicked();
        void onMediaControlButtonClicked(View v);
    }
}
