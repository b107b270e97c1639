/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes nothing.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

/**
 * A source for an HLS stream. Preparing it loads, on a background thread, what its
 * {@link HlsChunkSource} loads before playback starts; a failed load is also reported to its
 * listener.
 */
public final class HlsSampleSource implements SampleSource {

    public interface EventListener {

        void onLoadError(int sourceId, IOException e);
    }

    private final HlsChunkSource chunkSource;
    private final Handler eventHandler;
    private final EventListener eventListener;
    private final int eventSourceId;

    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl,
            int bufferSizeContribution, Handler eventHandler, EventListener eventListener,
            int eventSourceId) {
        this.chunkSource = chunkSource;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.eventSourceId = eventSourceId;
    }

    @Override
    public void prepare(final Handler handler, final Callback callback) {
        Thread loader = new Thread(() -> {
            try {
                long durationUs = chunkSource.load();
                handler.post(() -> callback.onPrepared(durationUs));
            } catch (IOException e) {
                if (eventHandler != null && eventListener != null) {
                    eventHandler.post(() -> eventListener.onLoadError(eventSourceId, e));
                }
                handler.post(() -> callback.onPrepareError(e));
            } catch (ExoPlaybackException e) {
                handler.post(() -> callback.onPrepareError(e));
            }
        }, "HlsSampleSource");
        loader.setDaemon(true);
        loader.start();
    }
}
