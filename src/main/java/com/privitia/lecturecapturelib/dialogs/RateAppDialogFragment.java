/*
 * Asks the user to rate the app and offers three choices. Each button records the choice through
 * SharedPrefsUtils and then dismisses the dialog. OK also opens the app's store page, Never
 * records a refusal, and Later records a postponement together with a second value saved by its
 * own call. onResume stretches the dialog window to full width.
 */
package com.privitia.lecturecapturelib.dialogs;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

public class RateAppDialogFragment extends DialogFragment {

    PrivitiaButton btnOk;
    PrivitiaButton btnNever;
    PrivitiaButton btnLater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dlg_rate_app, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
                                     @Override
                                     public void onClick(View view) {
                                         // The rating is recorded as done before any store page is
                                         // opened.
                                         SharedPrefsUtils.saveAppRatingDone(getActivity());
                                         Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                                         String packageName = getActivity().getApplication().getPackageName();
                                         try {
                                             rateIntent.setData(Uri.parse("market://details?id=" + packageName));
                                             startActivity(rateIntent);
                                         }catch (ActivityNotFoundException e) {
                                             rateIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                                             startActivity(rateIntent);
                                         }

                                         // dismiss() is called after either branch, so the dialog
                                         // closes once a store target has been launched.
                                         dismiss();
                                     }
                                 }
        );

        btnNever = view.findViewById(R.id.btnNever);
        btnNever.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            SharedPrefsUtils.saveAppRatingNever(getActivity());
                                            dismiss();
                                        }
                                    }
        );

        btnLater = view.findViewById(R.id.btnLater);
        btnLater.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            SharedPrefsUtils.saveAppRatingLater(getActivity());
                                            // Later makes two saves, one for the choice itself and
                                            // one through saveAppRatingLaterWhen, and both use the
                                            // activity as their context.
                                            SharedPrefsUtils.saveAppRatingLaterWhen(getActivity());
                                            dismiss();
                                        }
                                    }
        );

        return view;
    }

    @Override
    public void onResume() {
        // The window attributes are changed after super.onResume(), when the dialog and its window
        // already exist, so the new size applies to the window that is on screen.
        super.onResume();
        // full width, height wrapping the content
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }
}
