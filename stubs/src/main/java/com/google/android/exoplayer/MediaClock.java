/*
 * Stand-in for ExoPlayer v1 (r1.5.2): the player's media clock. Package-private.
 */
package com.google.android.exoplayer;

/**
 * The media time of the player, in microseconds.
 */
interface MediaClock {

    void start();

    /** Stops the clock, keeping its position. */
    void stop();

    void setPositionUs(long positionUs);

    /**
     * @param durationUs The media duration, or -1 if it is not known; the clock does not need to
     *     run past it.
     */
    long getPositionUs(long durationUs) throws ExoPlaybackException;
}
