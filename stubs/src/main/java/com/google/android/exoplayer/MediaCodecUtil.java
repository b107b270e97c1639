/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer;

import java.io.IOException;

public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    /** Thrown when the device's decoders cannot be queried. */
    public static class DecoderQueryException extends IOException {
    }
}
