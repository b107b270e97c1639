package com.privitia.vclib.core;

import android.media.AudioPlaybackCaptureConfiguration;

/**
 * Events of a screen share: started (with the playback capture configuration, null below
 * Android 10), stopped, and the publisher's connection state.
 */
public interface ScreenPublishEvents {
    void onScreenShareStart(AudioPlaybackCaptureConfiguration playbackCaptureConfiguration);
    void onScreenShareStop();
    void onConnectionChange(Boolean state);
}
