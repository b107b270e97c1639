/*
 * Declares whether video is full screen, toggles it at a position, and reports controller
 * visibility.
 */
package com.privitia.lecturecapturelib.play;

public interface VideoFullScreenControl {

    boolean isFullScreen();

    void toggleFullScreen(int position);

    void onVideoControllerVisibilityChanged(boolean show);

}
