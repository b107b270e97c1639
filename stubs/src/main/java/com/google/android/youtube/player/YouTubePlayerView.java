/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), with only the
 * members this app calls.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * An empty view that provides a player. initialize() hands the listener a player on the main
 * thread; when the view sits in a YouTubeBaseActivity, that activity pauses and releases it.
 * Every listener call is posted to the main thread, as the real player reports asynchronously.
 */
public class YouTubePlayerView extends View implements YouTubePlayer.Provider {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        final Player player = new Player();
        if (getContext() instanceof YouTubeBaseActivity)
            ((YouTubeBaseActivity) getContext()).addPlayer(player);
        handler.post(() -> listener.onInitializationSuccess(this, player, false));
    }

    /** Plays nothing: loading a video makes it playing until it is paused or released. */
    class Player implements YouTubePlayer {
        private PlaybackEventListener playbackEventListener;
        private boolean showFullscreenButton = true;
        private PlayerStyle playerStyle = PlayerStyle.DEFAULT;
        private String videoId;
        private boolean playing;

        @Override
        public void setShowFullscreenButton(boolean show) {
            showFullscreenButton = show;
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            playerStyle = style;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackEventListener = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
            playing = true;
            report(() -> playbackEventListener.onPlaying());
        }

        void pause() {
            if (!playing)
                return;
            playing = false;
            report(() -> playbackEventListener.onPaused());
        }

        void release() {
            if (playing) {
                playing = false;
                report(() -> playbackEventListener.onStopped());
            }
            videoId = null;
        }

        private void report(Runnable call) {
            if (playbackEventListener != null)
                handler.post(call);
        }
    }
}
