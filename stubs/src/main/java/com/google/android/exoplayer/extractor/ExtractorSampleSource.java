/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes nothing.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSpec;

import java.io.IOException;

/**
 * A source for a single media file. Preparing it reads the start of the file; its duration is not
 * known.
 */
public final class ExtractorSampleSource implements SampleSource {

    private final Uri uri;
    private final DataSource dataSource;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator,
            int requestedBufferSize, Extractor... extractors) {
        this.uri = uri;
        this.dataSource = dataSource;
    }

    @Override
    public void prepare(final Handler handler, final Callback callback) {
        Thread loader = new Thread(() -> {
            try {
                try {
                    dataSource.open(new DataSpec(uri));
                    if (dataSource.read(new byte[1], 0, 1) == -1) {
                        throw new ParserException("The file is empty: " + uri);
                    }
                } finally {
                    dataSource.close();
                }
                handler.post(() -> callback.onPrepared(-1));
            } catch (IOException e) {
                handler.post(() -> callback.onPrepareError(e));
            }
        }, "ExtractorSampleSource");
        loader.setDaemon(true);
        loader.start();
    }
}
