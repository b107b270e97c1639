package com.privitia.vclib.core;

import android.util.Log;

import org.webrtc.EglBase;

/**
 * Holds the one root EGL context shared by the video encoder factory and the screen capturer.
 */
public class EglUtils {
    private static final String TAG = "EglUtils";
    private static EglBase rootEglBase;

    /**
     * Returns null when no EGL context could be created.
     */
    public static synchronized EglBase.Context getRootEglBaseContext() {
        if (rootEglBase == null) {
            try {
                rootEglBase = EglBase.create();
            } catch (RuntimeException e) {
                Log.e(TAG, "EglBase.create failed: " + e);
                return null;
            }
        }
        return rootEglBase.getEglBaseContext();
    }
}
