// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

/** An EGL base whose context is a plain token: nothing is rendered. */
public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
