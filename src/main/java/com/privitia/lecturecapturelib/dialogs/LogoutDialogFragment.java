/*
 * Shows a title-less dialog that asks the user to confirm logging out. Cancel just closes it. OK
 * shows a progress dialog, logs a "LogOut" analytics event and asks NetworkUtils to log out on the
 * server. Whether that call succeeds or fails, the same local cleanup follows: preferences are
 * cleared, the database is opened, cleared and closed, the Freshchat user is reset, and
 * LoginActivity starts in a fresh task. The success path also closes this dialog, while the error
 * path closes only the progress dialog.
 */
package com.privitia.lecturecapturelib.dialogs;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;

import com.android.volley.VolleyError;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.android.LoginActivity;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

public class LogoutDialogFragment extends DialogFragment {

    String TAG = "LogoutDialogFragment";

    FirebaseAnalytics mFirebaseAnalytics;

    public LogoutDialogFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The analytics instance comes from the application object rather than the activity, so
        // creating it does not need getActivity().
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        View view = inflater.inflate(R.layout.dlg_logout, container, false);
        // Window features must be requested before the dialog's content is added, which is why
        // this runs while the view is still being built.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        PrivitiaButton cnclBtn = view.findViewById(R.id.cancel);
        PrivitiaButton submitBtn = view.findViewById(R.id.ok);
        cnclBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        submitBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declared final so that both network callbacks below can dismiss the same
                // progress dialog when the request ends.
                final ProgressDialog progressDialog = ProgressUtils.createProgressDialog(getString(R.string.logging_out), getActivity());
                progressDialog.show();
                Bundle bundleLogout = new Bundle();
                // The event is logged before the network request is made, so it is recorded even
                // if the logout request later fails.
                mFirebaseAnalytics.logEvent("LogOut",bundleLogout);
                NetworkUtils.getInstance().logout(new VolleyResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // By the time a response arrives, the dialog may already be gone and
                        // getDialog() may return null. Any exception thrown here is only logged,
                        // so the local cleanup below still runs.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            getDialog().dismiss();
                        }catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }

                        // The response can arrive after the fragment is detached, when
                        // getActivity() returns null; the application context is used so cleanup
                        // and navigation still run.
                        final Context appContext = AppController.getInstance();
                        SharedPrefsUtils.clearPrefs(appContext);
                        // The adapter is opened before clearDb and closed right after it, so the
                        // database is not left open once the user is sent to the login screen.
                        DBAdapter db = new DBAdapter();
                        db.createDb();
                        db.clearDb();
                        db.closeDb();
                        Freshchat.resetUser(appContext.getApplicationContext());
                        Intent intent = new Intent(appContext, LoginActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes the existing activities, so
                        // Back cannot return to signed-in screens. NEW_TASK is also required when
                        // starting an activity from a non-activity context such as the
                        // application.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);

                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Only the progress dialog is dismissed here. The local logout below still
                        // runs, so a failed server call still signs the user out on the device.
                        try {
                            if (progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }catch (Exception ex) {
                            Log.e(TAG, ex.getMessage());
                        }

                        final Context appContext = AppController.getInstance();
                        SharedPrefsUtils.clearPrefs(appContext);
                        DBAdapter db = new DBAdapter();
                        db.createDb();
                        db.clearDb();
                        db.closeDb();
                        Freshchat.resetUser(appContext.getApplicationContext());
                        Intent intent = new Intent(appContext, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    }
                });

            }
        });
        return view;
    }

}
