/*
 * Wraps FragmentManager calls that show, look up, refresh and pop fragments by tag in the
 * frameLayout container. getFragment and the helpers built on it cast to BaseCursorFragment, so
 * they expect the tagged fragment to be of that type.
 */
package com.privitia.lecturecapturelib.utils;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.fragments.BaseCursorFragment;

public class FragmentUtils {

    /**
     * Replaces whatever sits in frameLayout and tags the fragment with its class's simple name, so
     * later lookups must pass that name. The transaction adds nothing to the back stack, and a
     * null fragment does nothing.
     */
    public static void showFragment(FragmentManager fm, Fragment fragment,
                                    ActionBar actionBar, String tag) {
        if (fragment != null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frameLayout, fragment, fragment.getClass()
                    .getSimpleName());
            // Commits even after the host state has been saved; the change can then be lost if the
            // activity is restored.
            ft.commitAllowingStateLoss();
        }

    }

    public static boolean isFragmentShown(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment != null;
    }

    public static boolean isFragmentVisible(FragmentManager fm, String tag) {
        Fragment fragment = fm.findFragmentByTag(tag);
        // getFragment casts to BaseCursorFragment, so a visible fragment of another type with this
        // tag throws ClassCastException.
        return fragment != null && getFragment(fm, tag).isVisible();
    }

    public static void refreshFragment(FragmentManager fm, String tag) {
        if (isFragmentVisible(fm, tag)) {
            BaseCursorFragment fragment = getFragment(fm, tag);
            // Runs only for a visible fragment, so hidden or detached ones are left unrefreshed.
            fragment.refresh();
        }
    }

    public static boolean isBaseFragmentShown(FragmentManager fm, String tag) {

        Fragment fragment = fm.findFragmentByTag(tag);
        return fragment != null;

    }

    public static BaseCursorFragment getFragment(FragmentManager fm, String tag) {
        return (BaseCursorFragment) fm.findFragmentByTag(tag);
    }

    public static Fragment getBaseFragment(FragmentManager fm, String tag) {
        return fm.findFragmentByTag(tag);
    }

    public static void removeFragmentFromBackStack(FragmentManager fm, String fragmentTag) {
        // POP_BACK_STACK_INCLUSIVE pops the named entry along with everything above it; if no
        // entry has that name, nothing is popped.
        fm.popBackStack(fragmentTag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }
}
