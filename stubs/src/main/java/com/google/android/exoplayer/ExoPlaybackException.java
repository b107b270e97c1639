/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer;

/**
 * A non-recoverable playback failure. When it wraps a cause, its message is the cause's
 * {@code toString()}.
 */
public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(String message) {
        super(message);
    }

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
