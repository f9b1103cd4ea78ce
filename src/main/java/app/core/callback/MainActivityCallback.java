/*
 * Lets an activity hand the back key to a fragment: onBackPressed pops one entry of the fragment's
 * child back stack and reports whether it did.
 */
package app.core.callback;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.activity.MainActivity;

/**
 * Registered with the activity by a fragment that keeps its own back stack of child screens, so
 * the activity's back key first steps back inside that fragment.
 */
public class MainActivityCallback {
    private final Fragment fragment;

    public MainActivityCallback(MainActivity activity, Fragment fragment) {
        this.fragment = fragment;
    }

    /** Pops the fragment's child back stack; false when the fragment is gone or has nothing to pop. */
    public boolean onBackPressed() {
        // getChildFragmentManager throws when the fragment is not attached, so a detached fragment
        // declines the key before it is reached.
        if (!fragment.isAdded()) {
            return false;
        }
        FragmentManager children = fragment.getChildFragmentManager();
        if (children.getBackStackEntryCount() == 0) {
            return false;
        }
        // popBackStack is asynchronous, so the key counts as consumed before the pop has run.
        children.popBackStack();
        return true;
    }
}
