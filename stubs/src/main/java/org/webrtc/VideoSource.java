// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

import android.util.Log;

public class VideoSource {
    private final boolean isScreencast;
    private final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            Log.v("VideoSource", "capturer started, screencast=" + isScreencast);
        }

        @Override
        public void onCapturerStopped() {
            Log.v("VideoSource", "capturer stopped");
        }
    };

    VideoSource(boolean isScreencast) {
        this.isScreencast = isScreencast;
    }

    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }
}
