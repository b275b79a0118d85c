/*
 * Turns hardware media-button presses into app-local broadcasts. Only the key-up half of a press
 * is acted on, so each press fires once. Play/pause and the headset hook both map to one
 * lesson_remote_switch_play action, while next and previous each send their own action.
 */
package com.bravano.vvportal.viewer.course;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.bravano.vvportal.helper.BroadcastHelper;

public class AudioRemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            boolean actionUp = event != null && event.getAction() == KeyEvent.ACTION_UP;
            if (actionUp) {
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        BroadcastHelper.sendBroadcast(new Intent("lesson_remote_switch_play"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        BroadcastHelper.sendBroadcast(new Intent("lesson_remote_next_play"));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        BroadcastHelper.sendBroadcast(new Intent("lesson_remote_prev_play"));
                        break;
                }
                // The broadcast is aborted on every key-up, including keys not mapped above, so
                // lower-priority receivers of the ordered broadcast do not get it.
                abortBroadcast();
            }
        }
    }
}
