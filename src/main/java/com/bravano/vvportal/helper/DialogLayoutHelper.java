/*
 * Sizes and places dialog windows. Each method takes the Dialog's Window and does nothing when it
 * is null; otherwise it sets gravity, layout size, animation style or background. Widths come from
 * ScreenUtil on phones and from dimension resources on tablets, and for the left menu dialog also
 * on large screens, while several heights wrap the content. setTransparentDialog has to run before
 * the dialog's content is set.
 */
package com.bravano.vvportal.helper;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;

import com.bravano.vvportal.R;

import com.bravano.vvportal.device.ScreenUtil;

public class DialogLayoutHelper {

    public static void setBottomSheetLayout(Dialog dialog) {
        Window window = dialog.getWindow();
        if (null != window) {
            window.setGravity(Gravity.BOTTOM);
            // Full screen width and 70% of screen height, cut to an int: a 1920 px tall screen
            // gives 1344 px.
            window.setLayout(ScreenUtil.getScreenWidth(), (int) (ScreenUtil.getScreenHeight() * 0.7f));
        }
    }

    public static void setWindowAnimations(Dialog dialog, int resId) {
        Window window = dialog.getWindow();
        if (null != window) {
            // resId is expected to be a style resource holding window enter and exit animations;
            // it is written into the current attributes object.
            window.getAttributes().windowAnimations = resId;
        }
    }

    public static void setLeftDialogLayout(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (null != window) {
            int width;
            // Tablets and large screens get the fixed menu width from viewer_menu_dialog_width;
            // phones get the full screen width. Height is always the full screen height, and the
            // dialog sits at the left edge.
            if (ScreenUtil.isTablet() || ScreenUtil.isLargeScreen()) {
                width = (int) resources.getDimension(R.dimen.viewer_menu_dialog_width);
            } else {
                width = ScreenUtil.getScreenWidth();
            }
            int height = ScreenUtil.getScreenHeight();
            window.setGravity(Gravity.LEFT);
            window.setLayout(width, height);
        }
    }

    public static void setDialogSizeByType(Dialog dialog, Resources resources, int type) {
        setDialogSize(dialog, resources, type, false, false);
    }

    /**
     * Decision order: isFullWidth overrides the device type; only a tablet without full width uses
     * type, where 1 picks the password-dialog size and any other value the login-dialog size, and
     * there isFullHeight is ignored. Otherwise isFullHeight picks screen height over content
     * height, e.g. phone, false, false gives screen width by content height.
     */
    public static void setDialogSize(Dialog dialog, Resources resources, int type, boolean isFullWidth, boolean isFullHeight) {
        Window window = dialog.getWindow();
        if (null != window) {
            float width;
            float height;
            if (isFullWidth) {
                width = ScreenUtil.getScreenWidth();
                height = isFullHeight ? ScreenUtil.getScreenHeight() : ScreenUtil.getContentHeight();
            } else {
                if (ScreenUtil.isTablet()) {
                    switch (type) {
                        case 1:
                            height = resources.getDimension(R.dimen.mod_password_dialog_height);
                            width = resources.getDimension(R.dimen.mod_password_dialog_width);
                            break;
                        default:
                            height = resources.getDimension(R.dimen.login_dialog_height);
                            width = resources.getDimension(R.dimen.login_dialog_width);
                            break;
                    }
                } else {
                    width = ScreenUtil.getScreenWidth();
                    height = isFullHeight ? ScreenUtil.getScreenHeight() : ScreenUtil.getContentHeight();
                }
            }
            // getDimension yields float pixels, so the cast truncates them, e.g. 540.75 becomes
            // 540.
            window.setLayout((int) width, (int) height);
        }
    }

    public static void setTransparentDialog(Dialog dialog, boolean cancelable) {
        // Android only accepts requestWindowFeature before content is added, so this helper must
        // be called before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(cancelable);
        Window window = dialog.getWindow();
        if (null != window) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static void setPayDialogLayout(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (null != window) {
            int width = (int) resources.getDimension(R.dimen.pay_dialog_width);
            int height = (int) resources.getDimension(R.dimen.pay_dialog_height);
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, height);
        }
    }

    public static void setShareDialogLayout(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (null != window) {
            int width = (int) resources.getDimension(R.dimen.share_dialog_width);
            window.setGravity(Gravity.CENTER);
            // Fixed width, height wraps the content, centred.
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setAlertDialogLayout(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (null != window) {
            int width = (int) resources.getDimension(R.dimen.alert_dialog_width);
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setBottomDialogLayout(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (null != window) {
            int width;
            // Only tablets get the fixed width here, unlike setLeftDialogLayout, which also counts
            // large screens.
            if (ScreenUtil.isTablet()) {
                width = (int) resources.getDimension(R.dimen.bottom_dialog_width);
            } else {
                width = ScreenUtil.getScreenWidth();
            }
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public static void setAudioProgressDialogLayout(Dialog dialog, Resources resources) {
        Window window = dialog.getWindow();
        if (null != window) {
            int width = (int) resources.getDimension(R.dimen.viewer_audio_progress_view_width);
            int height = (int) resources.getDimension(R.dimen.viewer_audio_progress_view_height);
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, height);
        }
    }
}
