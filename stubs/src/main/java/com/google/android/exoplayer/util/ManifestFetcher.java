/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;

/**
 * Loads a manifest through a {@link UriDataSource} and parses it.
 */
public class ManifestFetcher<T> {

    /** Receives the result of {@link #singleLoad}. */
    public interface ManifestCallback<T> {

        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String manifestUri;
    private final UriDataSource uriDataSource;
    private final UriLoadable.Parser<T> parser;

    public ManifestFetcher(String manifestUri, UriDataSource uriDataSource, UriLoadable.Parser<T> parser) {
        this.manifestUri = manifestUri;
        this.uriDataSource = uriDataSource;
        this.parser = parser;
    }

    /**
     * Loads the manifest once on a background thread; the result is delivered on
     * {@code callbackLooper}.
     */
    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler callbackHandler = new Handler(callbackLooper);
        Thread loader = new Thread(() -> {
            try {
                DataSourceInputStream inputStream = new DataSourceInputStream(uriDataSource,
                        new DataSpec(Uri.parse(manifestUri)));
                T manifest;
                try {
                    inputStream.open();
                    manifest = parser.parse(uriDataSource.getUri(), inputStream);
                } finally {
                    inputStream.close();
                }
                callbackHandler.post(() -> callback.onSingleManifest(manifest));
            } catch (IOException e) {
                callbackHandler.post(() -> callback.onSingleManifestError(e));
            }
        }, "ManifestFetcher");
        loader.setDaemon(true);
        loader.start();
    }
}
