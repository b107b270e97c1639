/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public final class UriLoadable {

    private UriLoadable() {
    }

    /** Parses the object loaded from a URI. */
    public interface Parser<T> {

        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}
