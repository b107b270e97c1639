package com.privitia.lecturecapturelib.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.drm.MediaDrmCallback;

/**
 * DASH cannot be played here: building reports the failure to the player, after the call has
 * returned, as a failed manifest load would be.
 */
public class DashRendererBuilder implements DemoPlayer.RendererBuilder {

    private final String url;
    private boolean canceled;

    public DashRendererBuilder(Context context, String userAgent, String url,
            MediaDrmCallback drmCallback) {
        this.url = url;
    }

    @Override
    public void buildRenderers(final DemoPlayer player) {
        canceled = false;
        player.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!canceled) {
                    player.onRenderersError(new ExoPlaybackException("DASH is not supported: " + url));
                }
            }
        });
    }

    @Override
    public void cancel() {
        canceled = true;
    }
}
