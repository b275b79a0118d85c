/*
 * Declares the callback that decides what back does on the forced login dialog.
 */
package com.bravano.vvportal.activity;

/**
 * An activity that shows the login dialog while login is forced; it decides what back does there,
 * since the dialog itself cannot simply be closed.
 */
public interface ForceLoginHostActivity {
    void onForceLoginBackPressed();
}
