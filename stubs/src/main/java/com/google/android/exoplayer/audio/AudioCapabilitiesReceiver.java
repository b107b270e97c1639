/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.audio;

public final class AudioCapabilitiesReceiver {

    private AudioCapabilitiesReceiver() {
    }

    public interface Listener {

        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }
}
