/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.List;

public final class VideoFormatSelectorUtil {

    private VideoFormatSelectorUtil() {
    }

    /**
     * Nothing is decoded, so every format can be played: returns the indices of all of them.
     */
    public static int[] selectVideoFormatsForDefaultDisplay(Context context,
            List<? extends FormatWrapper> formatWrappers, String[] allowedContainerMimeTypes,
            boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        int[] indices = new int[formatWrappers.size()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i;
        }
        return indices;
    }
}
