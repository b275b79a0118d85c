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
}
