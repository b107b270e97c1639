/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes and
 * renders nothing: it only holds the surface it is given.
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.view.Surface;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    /** Listener of video events. Nothing is decoded, so no event is sent. */
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
    }

    /** The message type that sets the output {@link Surface} (null to clear it). */
    public static final int MSG_SET_SURFACE = 1;

    private Surface surface;

    public MediaCodecVideoTrackRenderer(Context context, SampleSource source, int videoScalingMode,
            long allowedJoiningTimeMs, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        super(source);
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            surface = (Surface) message;
        }
    }
}
