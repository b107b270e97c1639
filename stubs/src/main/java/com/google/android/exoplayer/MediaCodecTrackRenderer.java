/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes nothing.
 */
package com.google.android.exoplayer;

/**
 * Base of the renderers that would decode with {@link android.media.MediaCodec}.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    /** Listener of decoder events. Nothing is decoded, so no event is sent. */
    public interface EventListener {
    }

    public static class DecoderInitializationException extends Exception {
    }

    protected MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
