/*
 * Turns a pushed JSON payload into a system notification on the application executor, always
 * posted under one fixed id, so each new push replaces the previous notification. Each message is
 * first handed to the application; once more than one title and content are held there, the
 * notification switches to an inbox list of every stored title under a counted summary title.
 * Tapping opens the app's launch intent with a flag marking the notification as the source, and
 * dismissing sends a delete broadcast.
 */
package com.bravano.vvportal.filecache;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v7.app.NotificationCompat;
import android.support.v7.graphics.Palette;

import com.bravano.vvportal.R;

import com.bravano.vvportal.VVPApplication;

import java.util.ArrayList;

import org.json.JSONObject;

public final class PushNotifier {

    /**
     * A missing key becomes "" through optString. Malformed JSON is printed and dropped, so no
     * notification is shown.
     */
    public static void showPushPayload(final String payloadJson) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(payloadJson);
                    String title = json.optString("title");
                    String content = json.optString("content");
                    showNotification(title, content);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void showNotification(String title, String content) {
        // Called before pushTitles and pushContents are read, so whatever it records shows up in
        // the summary and the badge count.
        VVPApplication.instance.addPushMessage(title, content);

        NotificationCompat.Builder nb = new NotificationCompat.Builder(VVPApplication.instance);
        Intent intent = new Intent();
        VVPApplication.instance.setupLaunchIntent(intent);
        intent.putExtra("START_FROM_NOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(VVPApplication.instance, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent delIntent = new Intent("com.bravano.vvportal.notification.del");
        PendingIntent delPendingIntent = PendingIntent.getBroadcast(VVPApplication.instance, 0, delIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        ArrayList<String> listTitle = VVPApplication.instance.pushTitles;
        ArrayList<String> listPayload = VVPApplication.instance.pushContents;
        android.support.v4.app.NotificationCompat.InboxStyle style = null;
        // Both lists need more than one entry. With 3 titles, the title becomes sts_20011
        // formatted with 3, this message's title becomes the body text, and all 3 stored titles
        // are listed as lines.
        if (listTitle != null && listTitle.size() > 1 && listPayload != null && listPayload.size() > 1) {
            int size = listTitle.size();

            // 多条消息时以汇总文字为标题，原标题作为正文
            content = title;
            title = VVPApplication.instance.getString(R.string.sts_20011, size);
            style = new android.support.v4.app.NotificationCompat.InboxStyle();
            style.setBigContentTitle(title);

            for (int i = 0; i< size; i++) {
                style.addLine(listTitle.get(i));
            }
        }

        if (style != null) {
            nb.setStyle(style);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            nb.setSmallIcon(R.mipmap.ic_launcher);
        } else {
            nb.setSmallIcon(R.mipmap.ic_notification);
        }

        // The accent colour comes from the launcher icon: the light vibrant swatch first, then the
        // dark vibrant one; if neither exists, no colour is set.
        Bitmap bitmap = BitmapFactory.decodeResource(VVPApplication.instance.getResources(), R.mipmap.ic_launcher);
        nb.setLargeIcon(bitmap);
        Palette palette = Palette.from(bitmap).generate();
        Palette.Swatch swatchDark = palette.getDarkVibrantSwatch();
        Palette.Swatch swatchLight = palette.getLightVibrantSwatch();
        if (swatchLight != null) {
            nb.setColor(swatchLight.getRgb());
        } else if (swatchDark != null){
            nb.setColor(swatchDark.getRgb());
        }

        // The full-screen intent is added only when the app is in the background.
        if (!VVPApplication.isForeground()) {
            nb.setFullScreenIntent(pendingIntent, true);
        }
        // -1 is Notification.DEFAULT_ALL, which turns on the default sound, vibration and lights.
        nb.setContentTitle(title).setContentText(content).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pendingIntent).setDeleteIntent(delPendingIntent).setDefaults(-1);
        NotificationManager manager = (NotificationManager) VVPApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = nb.build();
        VVPApplication.setBadgeCount(VVPApplication.instance.pushTitles.size(), notification);
        manager.notify(R.id.push_notification_id, notification);
    }
}
