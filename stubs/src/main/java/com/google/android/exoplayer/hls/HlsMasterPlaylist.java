/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

/**
 * A master playlist: the variants, in the order the playlist lists them.
 */
public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Variant> variants;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
        super(baseUri);
        this.variants = variants;
    }
}
