/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.metadata;

/**
 * An ID3 GEOB frame.
 */
public final class GeobMetadata {

    public final String mimeType;
    public final String filename;
    public final String description;

    public GeobMetadata(String mimeType, String filename, String description) {
        this.mimeType = mimeType;
        this.filename = filename;
        this.description = description;
    }
}
