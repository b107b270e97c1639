/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.metadata;

/**
 * An ID3 PRIV frame.
 */
public final class PrivMetadata {

    public final String owner;

    public PrivMetadata(String owner) {
        this.owner = owner;
    }
}
