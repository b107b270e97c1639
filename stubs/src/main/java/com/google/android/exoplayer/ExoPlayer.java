/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes and
 * renders nothing.
 */
package com.google.android.exoplayer;

/**
 * A player of {@link TrackRenderer}s. States and times are those of ExoPlayer v1.
 */
public interface ExoPlayer {

    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** A duration or position that is not known, in ms. */
    long UNKNOWN_TIME = -1;

    final class Factory {

        private Factory() {
        }

        public static ExoPlayer newInstance(int rendererCount) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    /** Events are delivered on the main thread. */
    interface Listener {

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayerError(ExoPlaybackException error);
    }

    /** A component that takes messages sent through the player (for example a surface). */
    interface ExoPlayerComponent {

        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    void addListener(Listener listener);

    void prepare(TrackRenderer... renderers);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void seekTo(long positionMs);

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    void release();

    long getDuration();

    long getCurrentPosition();

    int getBufferedPercentage();
}
