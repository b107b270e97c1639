/*
 * Stand-in for ExoPlayer v1 (r1.5.2): the clock used when there is no audio renderer.
 * Package-private.
 */
package com.google.android.exoplayer;

import android.os.SystemClock;

/**
 * Follows the elapsed real time while started.
 */
final class StandaloneMediaClock implements MediaClock {

    private boolean started;
    private long positionUs;
    private long startRealtimeMs;

    @Override
    public void start() {
        if (!started) {
            started = true;
            startRealtimeMs = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void stop() {
        if (started) {
            positionUs = getPositionUs(-1);
            started = false;
        }
    }

    @Override
    public void setPositionUs(long positionUs) {
        this.positionUs = positionUs;
        startRealtimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public long getPositionUs(long durationUs) {
        if (!started) {
            return positionUs;
        }
        return positionUs + (SystemClock.elapsedRealtime() - startRealtimeMs) * 1000;
    }
}
