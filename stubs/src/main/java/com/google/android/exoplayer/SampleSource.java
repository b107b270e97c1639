/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes and
 * renders nothing: a source only loads what a player needs before it can start.
 */
package com.google.android.exoplayer;

import android.os.Handler;

/**
 * A source of media for one or more {@link TrackRenderer}s.
 */
public interface SampleSource {

    /** Receives the result of {@link #prepare}. */
    interface Callback {

        void onPrepared(long durationUs);

        void onPrepareError(Exception e);
    }

    /**
     * Loads on a background thread what playback needs to start, and posts the result to
     * {@code handler}. A duration of -1 means it is not known.
     */
    void prepare(Handler handler, Callback callback);
}
