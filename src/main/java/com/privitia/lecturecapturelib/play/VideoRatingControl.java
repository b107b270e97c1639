/*
 * Receives the rating chosen in the video controller, as VideoPlaybackView forwards it.
 */
package com.privitia.lecturecapturelib.play;

public interface VideoRatingControl {
    void onRatingSet(float rating);
}
