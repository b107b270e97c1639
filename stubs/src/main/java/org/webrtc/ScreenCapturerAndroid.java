// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.util.Log;

/** A screen capturer that captures nothing: it only tells its observer it started and stopped. */
public class ScreenCapturerAndroid {
    private static final String TAG = "ScreenCapturerAndroid";
    private final Intent mediaProjectionPermissionResultData;
    private final MediaProjection.Callback mediaProjectionCallback;
    private CapturerObserver capturerObserver;
    private boolean capturing = false;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionPermissionResultData = mediaProjectionPermissionResultData;
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    /**
     * The permission data and projection callback are stored but never used, and startCapture
     * reports success without opening any projection.
     */
    public void startCapture(int width, int height, int framerate) {
        Log.v(TAG, "startCapture " + width + "x" + height + "@" + framerate);
        capturing = true;
        capturerObserver.onCapturerStarted(true);
    }

    public void stopCapture() {
        if (capturing) {
            capturing = false;
            capturerObserver.onCapturerStopped();
        }
    }

    public void dispose() {
        capturerObserver = null;
    }

    public boolean isScreencast() {
        return true;
    }
}
