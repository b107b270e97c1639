package com.privitia.lecturecapturelib.exoplayer;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * The DRM callback for PlayReady-protected SmoothStreaming content. SmoothStreaming is not played
 * here, so no request is made through it.
 */
public class SmoothStreamingTestMediaDrmCallback implements MediaDrmCallback {
}
