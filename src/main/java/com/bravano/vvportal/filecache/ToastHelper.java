/*
 * Shows short, screen-centred toasts built from custom layouts: one with text only, and one with a
 * success or failure icon. Toast needs a thread with a Looper, so both methods are normally called
 * on the main thread.
 */
package com.bravano.vvportal.filecache;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bravano.vvportal.R;

public final class ToastHelper {

    public static void showPlainToast(Context context, String msg) {
        Toast toast = new Toast(context);
        // Inflating with a null root means the layout's own root layout parameters are ignored.
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.layout_toast_no_img, null);
        TextView tv = (TextView) toastRoot.findViewById(R.id.tv_toast);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        tv.setText(msg);
        toast.show();
    }

    public static void showPayToast(Context context, String msg, boolean success) {
        Toast toast = new Toast(context);
        View toastRoot = LayoutInflater.from(context).inflate(R.layout.layout_toast, null);
        TextView tv = (TextView) toastRoot.findViewById(R.id.tv_toast);
        ImageView iv = (ImageView) toastRoot.findViewById(R.id.iv_toast);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastRoot);
        tv.setText(msg);
        // The success flag only selects the icon; the message text is used as given in both cases.
        if (success) {
            iv.setImageResource(R.mipmap.ic_pay_toast_success);
        } else {
            iv.setImageResource(R.mipmap.ic_pay_toast_fail);
        }
        toast.show();
    }
}
