package com.bravano.vvportal.activity;

import android.app.Activity;
import android.widget.Toast;

import com.bravano.vvportal.R;

/**
 * Common host of the store screens: it shows messages and routes the screens' requests.
 */
public class BaseActivity extends Activity {

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showNetworkError() {
        showToast(R.string.network_error);
    }

    /** The container of the personal sub-pages (purchases, messages, settings ...). */
    public int containerId = R.id.fl_personal_panel;
    private boolean personalMode;

    public void showNoNetworkDialog() {
        showToast(R.string.sts_14022);
    }

    /** Whether the personal page is the one shown (hosts with a separate personal page). */
    public boolean isPersonalMode() {
        return personalMode;
    }

    public void switchPersonalMode(boolean personal, boolean anim) {
        personalMode = personal;
    }
}
