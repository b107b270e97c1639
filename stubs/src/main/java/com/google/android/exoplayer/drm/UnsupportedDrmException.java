/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.drm;

/**
 * Thrown when the requested DRM scheme or the platform's DRM is not supported.
 */
public final class UnsupportedDrmException extends Exception {

    /** 0: the platform has no DRM; 1: the scheme is not supported. */
    public final int reason;

    public UnsupportedDrmException(int reason) {
        this.reason = reason;
    }
}
