// Stand-in for the WebRTC Android library (org.webrtc), with only the members this app calls.
package org.webrtc;

/** Told when a capturer starts and stops; no frames are delivered. */
public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();
}
