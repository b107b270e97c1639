// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

/** Holds the capture thread's name only; no texture is created. */
public class SurfaceTextureHelper {
    private final String threadName;

    private SurfaceTextureHelper(String threadName) {
        this.threadName = threadName;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName);
    }

    public void dispose() {
        // No texture or thread was created, so there is nothing to free.
    }
}
