/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.util;

import android.net.Uri;

import java.net.MalformedURLException;
import java.net.URL;

public final class UriUtil {

    private UriUtil() {
    }

    /**
     * Resolves a playlist entry against the playlist's URI, which may also be a plain local path
     * ("/dir/1.m3u8" and "000002.ts" give "/dir/000002.ts").
     */
    public static String resolve(String baseUri, String referenceUri) throws MalformedURLException {
        if (Uri.parse(referenceUri).getScheme() != null) {
            return referenceUri;
        }
        if (Uri.parse(baseUri).getScheme() != null) {
            return new URL(new URL(baseUri), referenceUri).toString();
        }
        if (referenceUri.startsWith("/")) {
            return referenceUri;
        }
        return baseUri.substring(0, baseUri.lastIndexOf('/') + 1) + referenceUri;
    }
}
