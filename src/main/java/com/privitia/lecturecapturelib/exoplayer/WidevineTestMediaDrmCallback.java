package com.privitia.lecturecapturelib.exoplayer;

import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * The DRM callback for Widevine-protected DASH content, keyed by its content id. DASH is not
 * played here, so no request is made through it.
 */
public class WidevineTestMediaDrmCallback implements MediaDrmCallback {

    private final String contentId;

    public WidevineTestMediaDrmCallback(String contentId) {
        this.contentId = contentId;
    }
}
