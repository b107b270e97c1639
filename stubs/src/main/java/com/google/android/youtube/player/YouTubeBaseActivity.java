/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), with only the
 * members this app calls.
 */
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity that hosts YouTubePlayerViews: pausing it pauses their players, destroying it
 * releases them.
 */
public class YouTubeBaseActivity extends Activity {
    private final List<YouTubePlayerView.Player> players = new ArrayList<>();

    void addPlayer(YouTubePlayerView.Player player) {
        players.add(player);
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (YouTubePlayerView.Player player : players)
            player.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        for (YouTubePlayerView.Player player : players)
            player.release();
        players.clear();
    }
}
