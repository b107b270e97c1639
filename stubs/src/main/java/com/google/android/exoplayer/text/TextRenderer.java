/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. No text is decoded,
 * so no cue is sent.
 */
package com.google.android.exoplayer.text;

public interface TextRenderer {
}
