/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. Nothing is
 * buffered, so there is nothing to control.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(Allocator allocator) {
    }
}
