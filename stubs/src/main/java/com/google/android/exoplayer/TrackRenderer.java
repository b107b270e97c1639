/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes and
 * renders nothing.
 */
package com.google.android.exoplayer;

/**
 * Renders the media of one track type read from a {@link SampleSource}.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;

    protected TrackRenderer(SampleSource source) {
        this.source = source;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // Do nothing.
    }
}
