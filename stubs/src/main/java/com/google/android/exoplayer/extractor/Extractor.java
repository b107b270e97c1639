/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. Nothing is
 * extracted.
 */
package com.google.android.exoplayer.extractor;

public interface Extractor {
}
