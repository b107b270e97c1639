/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

/**
 * A media playlist: its segments, and their total duration.
 */
public final class HlsMediaPlaylist extends HlsPlaylist {

    /** A segment, with the key that encrypts it (null when it is not encrypted). */
    public static final class Segment {

        public final String url;
        public final double durationSecs;
        public final int mediaSequenceNumber;
        public final String encryptionKeyUri;
        /** The IV written in the playlist (hexadecimal), or null. */
        public final String encryptionIV;

        public Segment(String url, double durationSecs, int mediaSequenceNumber,
                String encryptionKeyUri, String encryptionIV) {
            this.url = url;
            this.durationSecs = durationSecs;
            this.mediaSequenceNumber = mediaSequenceNumber;
            this.encryptionKeyUri = encryptionKeyUri;
            this.encryptionIV = encryptionIV;
        }
    }

    public final List<Segment> segments;
    public final long durationUs;

    public HlsMediaPlaylist(String baseUri, List<Segment> segments) {
        super(baseUri);
        this.segments = segments;
        long durationUs = 0;
        for (Segment segment : segments) {
            durationUs += (long) (segment.durationSecs * 1000000);
        }
        this.durationUs = durationUs;
    }
}
