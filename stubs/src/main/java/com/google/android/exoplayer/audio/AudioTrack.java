/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. Nothing is played.
 */
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    /** Thrown when the audio track cannot be initialized. */
    public static final class InitializationException extends Exception {
    }

    /** Thrown when writing to the audio track fails. */
    public static final class WriteException extends Exception {
    }
}
