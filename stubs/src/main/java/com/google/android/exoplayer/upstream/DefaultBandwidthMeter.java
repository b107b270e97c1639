/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Measures each transfer and reports it as a sample to its listener, if it has one.
 */
public class DefaultBandwidthMeter implements BandwidthMeter {

    public interface EventListener {

        void onBandwidthSample(int elapsedMs, long bytes, long bitrate);
    }

    private final Handler eventHandler;
    private final EventListener eventListener;
    private long startTimeMs;
    private long bytes;

    public DefaultBandwidthMeter() {
        this(null, null);
    }

    public DefaultBandwidthMeter(Handler eventHandler, EventListener eventListener) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public synchronized void onTransferStart() {
        startTimeMs = SystemClock.elapsedRealtime();
        bytes = 0;
    }

    @Override
    public synchronized void onBytesTransferred(int bytesTransferred) {
        bytes += bytesTransferred;
    }

    @Override
    public synchronized void onTransferEnd() {
        final int elapsedMs = (int) (SystemClock.elapsedRealtime() - startTimeMs);
        final long sampleBytes = bytes;
        if (eventHandler != null && eventListener != null && elapsedMs > 0) {
            // Reports only this one transfer's rate (1000 bytes in 100 ms gives 80000 bits per
            // second); the library's meter reports its running median estimate instead.
            final long bitrate = sampleBytes * 8000 / elapsedMs;
            eventHandler.post(() -> eventListener.onBandwidthSample(elapsedMs, sampleBytes, bitrate));
        }
    }
}
