/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

/**
 * Measures the bandwidth of the transfers it is told about.
 */
public interface BandwidthMeter extends TransferListener {
}
