/*
 * Stand-in for ExoPlayer v1 (r1.5.2): the player behind ExoPlayer.Factory. Package-private. It
 * decodes and renders nothing.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Prepares the renderers' sources, then is ready. While ready and playing, the position follows
 * the media clock: the audio renderer's if there is one, else the elapsed real time. Events are
 * delivered on the main thread.
 */
final class ExoPlayerImpl implements ExoPlayer {

    /**
     * Events always go to the main looper, whichever thread built the player; ExoPlayer's own
     * player posts them to the looper of the thread that created it.
     */
    private final Handler eventHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();

    private MediaClock clock = new StandaloneMediaClock();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long durationUs = -1;
    private int pendingSources;
    private boolean released;

    ExoPlayerImpl(int rendererCount) {
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        List<SampleSource> sources = new ArrayList<>();
        for (TrackRenderer renderer : renderers) {
            if (renderer.source == null) {
                continue;
            }
            if (renderer instanceof MediaClock) {
                long positionUs = currentPositionUs();
                clock = (MediaClock) renderer;
                clock.setPositionUs(positionUs);
            }
            if (!sources.contains(renderer.source)) {
                sources.add(renderer.source);
            }
        }
        setState(STATE_PREPARING);
        pendingSources = sources.size();
        for (SampleSource source : sources) {
            source.prepare(eventHandler, new SampleSource.Callback() {
                @Override
                public void onPrepared(long sourceDurationUs) {
                    if (released || playbackState != STATE_PREPARING) {
                        return;
                    }
                    durationUs = Math.max(durationUs, sourceDurationUs);
                    pendingSources--;
                    if (pendingSources == 0) {
                        setState(STATE_READY);
                        updateClock();
                    }
                }

                @Override
                public void onPrepareError(Exception e) {
                    if (released || playbackState == STATE_IDLE) {
                        return;
                    }
                    onError(e instanceof ExoPlaybackException ? (ExoPlaybackException) e
                            : new ExoPlaybackException(e));
                }
            });
        }
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        updateClock();
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void seekTo(long positionMs) {
        long positionUs = durationUs == -1 ? positionMs * 1000 : Math.min(positionMs * 1000, durationUs);
        clock.setPositionUs(Math.max(0, positionUs));
        if (playbackState == STATE_ENDED && positionMs * 1000 < durationUs) {
            setState(STATE_READY);
            updateClock();
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Unlike ExoPlayer, where this queues the message for its playback thread and returns at
        // once, the stub delivers it right away on the calling thread, exactly as the blocking
        // call does.
        blockingSendMessage(target, messageType, message);
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    @Override
    public void release() {
        // Unlike ExoPlayer, which releases every renderer on its playback thread before returning,
        // this only stops the clock and marks the player idle; renderers and sources are left as
        // they are.
        released = true;
        clock.stop();
        playbackState = STATE_IDLE;
    }

    @Override
    public long getDuration() {
        return durationUs == -1 ? UNKNOWN_TIME : durationUs / 1000;
    }

    @Override
    public long getCurrentPosition() {
        return currentPositionUs() / 1000;
    }

    /**
     * Nothing is buffered ahead of the position.
     */
    @Override
    public int getBufferedPercentage() {
        if (durationUs <= 0) {
            return 0;
        }
        return (int) (currentPositionUs() * 100 / durationUs);
    }

    private long currentPositionUs() {
        long positionUs;
        try {
            positionUs = clock.getPositionUs(durationUs);
        } catch (ExoPlaybackException e) {
            clock.stop();
            eventHandler.post(() -> onError(e));
            return 0;
        }
        if (durationUs != -1 && positionUs >= durationUs) {
            positionUs = durationUs;
            if (playbackState == STATE_READY) {
                clock.stop();
                clock.setPositionUs(durationUs);
                playbackState = STATE_ENDED;
                eventHandler.post(() -> {
                    for (Listener listener : listeners) {
                        listener.onPlayerStateChanged(playWhenReady, STATE_ENDED);
                    }
                });
            }
        }
        return positionUs;
    }

    private void updateClock() {
        if (playWhenReady && playbackState == STATE_READY) {
            clock.start();
        } else {
            // Brings the clock up to now before it stops.
            currentPositionUs();
            clock.stop();
        }
    }

    private void setState(int state) {
        playbackState = state;
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private void onError(ExoPlaybackException error) {
        if (released) {
            return;
        }
        clock.stop();
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }
}
