/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. The app passes none.
 */
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
