/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. Nothing is
 * buffered, so nothing is allocated.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
