/*
 * Builds the settings screen from R.xml.preferences and wires its rows to actions. The logout row
 * opens a logout dialog, and the password row opens a change-password dialog whose outcome appears
 * as a snackbar. The network row's summary shows the stored connection type plus the refresh time.
 * Download quality is read from SharedPrefsUtils and written back to it when the user picks a new
 * value.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.dialogs.ChangePasswordDialogFragment;
import com.privitia.lecturecapturelib.dialogs.LogoutDialogFragment;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The keys used here must match entries in R.xml.preferences, since findPreference returns
        // null for an unknown key.
        getPreferenceScreen().findPreference("isLoggedout").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                LogoutDialogFragment fragment = new LogoutDialogFragment();
                fragment.show(getFragmentManager(),LogoutDialogFragment.class.getSimpleName());
                // Returning true marks the click as handled.
                return true;
            }
        });

        getPreferenceScreen().findPreference("password").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                ChangePasswordDialogFragment fragment = new ChangePasswordDialogFragment();
                fragment.setOnPasswordChangedListener(passwordChangedListener);
                fragment.show(getFragmentManager(),ChangePasswordDialogFragment.class.getSimpleName());
                return true;
            }
        });

        Preference pref = getPreferenceScreen().findPreference("refreshNetwork");
        String type = SharedPrefsUtils.getConnectionType(AppController.getInstance());
        String timeLeft = SharedPrefsUtils.getNetworkRefreshTime(AppController.getInstance());
        // The summary is a label for the connection type followed by the refresh time. A type
        // other than "cloud", "local" or "none" leaves the summary unchanged.
        if(type.equals("cloud"))
            pref.setSummary(getActivity().getString(R.string.internet) + timeLeft);
        else if(type.equals("local"))
            pref.setSummary(getActivity().getString(R.string.local_network) + timeLeft);
        else if(type.equals("none"))
            pref.setSummary(getActivity().getString(R.string.no_network) + timeLeft);

        final ListPreference pref2 = (ListPreference)getPreferenceScreen().findPreference("download_preference_quality");

        // The stored quality is an index that is used both to pick the summary text from
        // download_qualities and, as a string, as the list value. For example, a stored 1 gives
        // the value "1" and the summary arr[1].
        final int pos = SharedPrefsUtils.getDownloadQuality(AppController.getInstance());
        final String[] arr = getResources().getStringArray(R.array.download_qualities);
        pref2.setSummary(arr[pos]);
        pref2.setValue(String.valueOf(pos));
        pref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                SharedPrefsUtils.setDownloadQuality(AppController.getInstance(), Integer.valueOf(newValue.toString()));
                pref2.setValue(newValue.toString());
                pref2.setSummary(arr[Integer.valueOf(newValue.toString())]);
                // Returning false tells the framework not to update the preference itself; the
                // value is stored through SharedPrefsUtils, and the value and summary are set by
                // hand above.
                return false;
            }
        });
    }

    /**
     * Used by every change-password dialog opened from this screen; it shows the success text or
     * the server message, and passes the success flag on to showSnackbar.
     */
    ChangePasswordDialogFragment.OnPasswordChangedListener passwordChangedListener = new ChangePasswordDialogFragment.OnPasswordChangedListener() {
        @Override
        public void onSubmitSuccess(boolean success) {
            SnackbarUtils.showSnackbar(getString(R.string.psswd_changed),getView(),success);
        }
        @Override
        public void onSubmitError(boolean success,String message) {
            SnackbarUtils.showSnackbar(message, getView(),success);
        }
    };
}
