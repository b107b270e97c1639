/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.chunk;

/**
 * Something that has a media format, such as an HLS variant.
 */
public interface FormatWrapper {
}
