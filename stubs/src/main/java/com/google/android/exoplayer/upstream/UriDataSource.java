/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

/**
 * A {@link DataSource} that reads from a URI.
 */
public interface UriDataSource extends DataSource {

    /**
     * @return The URI being read (after any redirect), or null if none is open.
     */
    String getUri();
}
