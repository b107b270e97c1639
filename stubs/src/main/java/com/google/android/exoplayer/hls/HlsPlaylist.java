/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.hls;

/**
 * An HLS playlist; its entries are relative to {@link #baseUri}.
 */
public abstract class HlsPlaylist {

    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
