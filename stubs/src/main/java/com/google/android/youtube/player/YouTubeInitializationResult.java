/*
 * Stand-in for the YouTube Android Player API (com.google.android.youtube.player), with only the
 * members this app calls.
 */
package com.google.android.youtube.player;

/**
 * Why a player could not be initialized. The stand-in always initializes, so it names no reason;
 * the app only shows the result's toString().
 */
public enum YouTubeInitializationResult {
}
