/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.FormatWrapper;

/**
 * A variant of a master playlist: the URI of its media playlist.
 */
public final class Variant implements FormatWrapper {

    public final String url;

    public Variant(String url) {
        this.url = url;
    }
}
