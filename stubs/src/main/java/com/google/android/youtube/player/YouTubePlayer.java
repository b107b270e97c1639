/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), with only the
 * members this app calls.
 */
package com.google.android.youtube.player;

/**
 * A player handed out by a {@link Provider}. Nothing is fetched or rendered: a loaded video reports
 * playing, and the activity's lifecycle pauses and releases it.
 */
public interface YouTubePlayer {

    interface Provider {

        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlaybackEventListener {

        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    enum PlayerStyle {
        DEFAULT
    }

    void setShowFullscreenButton(boolean show);

    void setPlayerStyle(PlayerStyle style);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void loadVideo(String videoId);
}
