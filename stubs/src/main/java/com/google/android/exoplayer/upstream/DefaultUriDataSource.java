/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;

/**
 * Reads http(s) URIs over HTTP, and anything else (file URIs, plain paths) as a local file.
 */
public final class DefaultUriDataSource implements UriDataSource {

    private final UriDataSource httpDataSource;
    private final UriDataSource fileDataSource;
    private UriDataSource dataSource;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.httpDataSource = new DefaultHttpDataSource(userAgent, listener);
        this.fileDataSource = new FileDataSource(listener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        String scheme = dataSpec.uri.getScheme();
        // Every scheme but http and https is read as a file here; the library gives asset and
        // content URIs their own sources and sends unknown schemes to HTTP.
        dataSource = "http".equals(scheme) || "https".equals(scheme) ? httpDataSource : fileDataSource;
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                dataSource = null;
            }
        }
    }

    @Override
    public String getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }
}
