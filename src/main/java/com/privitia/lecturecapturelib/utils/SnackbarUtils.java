/*
 * Shows Material Snackbars with white text, on a green background for success or a red one for
 * failure. The ViewGroup overload is chosen at compile time for ViewGroup-typed arguments and
 * returns silently when the view is null or detached. The indefinite variant allows six lines and
 * adds an OK action that dismisses it.
 */
package com.privitia.lecturecapturelib.utils;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.privitia.lecturecapturelib.R;

public class SnackbarUtils {
    public static void showSnackbar(String message, ViewGroup view, boolean success) {

        // A view without a parent is not attached to any layout, so the call returns here instead
        // of reaching Snackbar.make, which throws when it finds no container.
        if (view == null || view.getParent()==null) return;
        final Snackbar snackbar = Snackbar.make(view,message , Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        if (success) {
            snackbarView.setBackgroundColor(view.getResources().getColor(R.color.green300));
        } else {
            snackbarView.setBackgroundColor(view.getResources().getColor(R.color.error_red));
        }
        // snackbar_text is the message TextView inside the Material Snackbar layout, so this cast
        // depends on that id.
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    /**
     * This overload has neither the null or parent guard nor the line limit of the ViewGroup
     * version.
     */
    public static void showSnackbar(String message, View view, boolean success) {

        final Snackbar snackbar = Snackbar.make(view,message , Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        if (success) {
            snackbarView.setBackgroundColor(view.getResources().getColor(R.color.green300));
        } else {
            snackbarView.setBackgroundColor(view.getResources().getColor(R.color.error_red));
        }
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    public static void showSnackbarIndefiniteLength(String message, ViewGroup parent, boolean success) {

        if (parent == null || parent.getParent()==null) return;
        final Snackbar snackbar = Snackbar.make(parent,message , Snackbar.LENGTH_INDEFINITE);
        // The OK action is the only built-in way to close an indefinite snackbar; otherwise it
        // stays until dismissed in code.
        snackbar.setAction(parent.getResources().getString(R.string.dlg_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.setActionTextColor(Color.WHITE);
        View snackbarView = snackbar.getView();
        if (success) {
            snackbarView.setBackgroundColor(parent.getResources().getColor(R.color.green300));
        } else {
            snackbarView.setBackgroundColor(parent.getResources().getColor(R.color.error_red));
        }
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(6);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }
}
