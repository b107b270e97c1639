/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;

/**
 * A {@link UriDataSource} that reads over HTTP.
 */
public interface HttpDataSource extends UriDataSource {

    /** Thrown when the connection or a read fails. */
    class HttpDataSourceException extends IOException {

        public HttpDataSourceException(String message) {
            super(message);
        }

        public HttpDataSourceException(String message, IOException cause) {
            super(message, cause);
        }
    }

    /** Thrown when the server answers with a status outside 2xx. */
    final class InvalidResponseCodeException extends HttpDataSourceException {

        public final int responseCode;

        public InvalidResponseCodeException(int responseCode) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
        }
    }
}
