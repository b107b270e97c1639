/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer;

import java.io.IOException;

/**
 * Thrown when loaded data cannot be parsed.
 */
public class ParserException extends IOException {

    public ParserException(String message) {
        super(message);
    }
}
