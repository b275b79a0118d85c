/*
 * Wraps fragment transactions so that each fragment added by addFragment goes on the back stack,
 * and removeFragment pops the top back-stack entry once a fragment with the given tag is found.
 */
package com.bravano.vvportal.util;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import com.bravano.vvportal.util.check.NonNull;

public class FragmentHelper {
    public static void addFragment(FragmentManager fm, int containerId, Fragment fragment, String tag) {
        NonNull.requireNonNull(fm);
        NonNull.requireNonNull(fragment);
        NonNull.requireNonNull(tag);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.add(containerId, fragment, tag);
        // Recording the add lets the popBackStack call in removeFragment reverse it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public static void removeFragment(FragmentManager fm, String tag) {
        NonNull.requireNonNull(fm);
        NonNull.requireNonNull(tag);

        Fragment fragment = fm.findFragmentByTag(tag);
        if (fragment != null) {
            fm.popBackStack();
        }
    }
}
