/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.audio;

import android.content.Context;

/**
 * The device's audio output capabilities. Nothing is played, so every device has the default
 * ones (PCM only, no passthrough).
 */
public final class AudioCapabilities {

    private static final AudioCapabilities DEFAULT_AUDIO_CAPABILITIES = new AudioCapabilities();

    private AudioCapabilities() {
    }

    public static AudioCapabilities getCapabilities(Context context) {
        return DEFAULT_AUDIO_CAPABILITIES;
    }
}
