/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes and
 * renders nothing.
 */
package com.google.android.exoplayer;

/**
 * A renderer for a slot that has nothing to render: it reads from no source.
 */
public final class DummyTrackRenderer extends TrackRenderer {

    public DummyTrackRenderer() {
        super(null);
    }
}
