/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * Reads the data of one {@link DataSpec} at a time.
 */
public interface DataSource {

    /**
     * @return The number of bytes that can be read, or -1 if it is not known.
     */
    long open(DataSpec dataSpec) throws IOException;

    /**
     * @return The number of bytes read, or -1 at the end of the data.
     */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;
}
