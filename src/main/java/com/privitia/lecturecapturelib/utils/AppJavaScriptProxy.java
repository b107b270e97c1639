/*
 * Exposes one method to JavaScript running in a WebView, which answers each call with a short
 * toast shown through the held activity's application context.
 */
package com.privitia.lecturecapturelib.utils;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Class to expose java methods for communication with javascript
 *
 */

public class AppJavaScriptProxy {
    /**
     * Set only by the constructor and dereferenced on every JavaScript call, so it must be
     * non-null.
     */
    private Activity activity =null;

    public AppJavaScriptProxy(Activity activity){
        this.activity = activity;
    }

    /**
     * Dummy Method Which is called from the JavaScript Code
     */
    @JavascriptInterface
    public void doAudioOutFix(){
        Toast.makeText(activity.getApplicationContext(), "Yay!", Toast.LENGTH_SHORT).show();
    }
}
