package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * Shows the HTML of a discussion question or answer. Relative links and images resolve against
 * the stored server address.
 */
public class DiscoPostView extends WebView {

    public DiscoPostView(Context context) {
        super(context);
    }

    public DiscoPostView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisplayText(String html) {
        loadDataWithBaseURL(SharedPrefsUtils.getIP(getContext()), html, "text/html", "UTF-8", null);
    }
}
