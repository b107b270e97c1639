package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Connectivity {

    /**
     * Text for the playback reports: "WIFI", "MOBILE-" plus the radio type (e.g. "MOBILE-LTE"),
     * another type's name, or "NONE" when there is no connected network.
     */
    public static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected())
            return "NONE";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return info.getTypeName() + "-" + info.getSubtypeName();
        return info.getTypeName();
    }
}
