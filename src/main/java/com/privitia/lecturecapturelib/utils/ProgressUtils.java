/*
 * Builds a centred, non-cancelable progress dialog with the given message in the library's dialog
 * style, but does not show it. Callers must call show and dismiss themselves.
 */
package com.privitia.lecturecapturelib.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;

import com.privitia.lecturecapturelib.R;

public class ProgressUtils {

    public static ProgressDialog createProgressDialog(String message, Context context) {
        ProgressDialog progress = null;
        progress = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        // Back presses and outside taps cannot close it, so only an explicit dismiss removes it.
        progress.setCancelable(false);
        Window window = progress.getWindow();
        window.setGravity(Gravity.CENTER);
        progress.setMessage(message);
        return progress;

    }


}
