/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. No DRM session is
 * opened, so no request is made through it.
 */
package com.google.android.exoplayer.drm;

public interface MediaDrmCallback {
}
