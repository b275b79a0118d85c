/*
 * Subclasses get the host context through the onContextAttached hook, which runs after the
 * framework attach, so they never need to override onAttach.
 */
package com.bravano.vvportal;

import android.app.Fragment;
import android.content.Context;

/**
 * Base of the app's framework fragments. It hands the host to the subclass through
 * onContextAttached, and takes the host as its FragmentListener when the host is one.
 */
public abstract class BaseFragment extends Fragment {

    /** Told when a fragment has been created; set from the host. */
    public interface FragmentListener {
        void onFragmentCreated(Fragment fragment);
    }

    protected FragmentListener fragmentListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stays null when the host does not implement the interface. It is assigned before
        // onContextAttached so the hook can already use it.
        if (context instanceof FragmentListener) fragmentListener = (FragmentListener) context;
        onContextAttached(context);
    }

    /** Called from onAttach with the host. */
    protected void onContextAttached(Context context) {
    }

    /** Reloads the fragment's content, for example when its tab is chosen again. */
    public void refreshContent() {
    }
}
