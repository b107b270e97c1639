/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a master playlist (#EXT-X-STREAM-INF entries) or a media playlist (#EXT-X-MEDIA-SEQUENCE,
 * #EXT-X-KEY, #EXTINF and segment entries). Other tags are ignored.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final Pattern METHOD_ATTRIBUTE = Pattern.compile("METHOD=([^,]+)");
    private static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");
    private static final Pattern IV_ATTRIBUTE = Pattern.compile("IV=([^,]+)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new ParserException("Input does not start with the #EXTM3U header: " + connectionUrl);
        }
        List<Variant> variants = new ArrayList<>();
        List<HlsMediaPlaylist.Segment> segments = new ArrayList<>();
        boolean expectingVariantUrl = false;
        int mediaSequence = 0;
        double segmentDurationSecs = 0;
        String encryptionKeyUri = null;
        String encryptionIV = null;
        try {
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    expectingVariantUrl = true;
                } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                    mediaSequence = Integer.parseInt(line.substring(line.indexOf(':') + 1).trim());
                } else if (line.startsWith("#EXT-X-KEY:")) {
                    String method = attribute(METHOD_ATTRIBUTE, line);
                    if ("NONE".equals(method)) {
                        encryptionKeyUri = null;
                        encryptionIV = null;
                    } else if ("AES-128".equals(method)) {
                        encryptionKeyUri = attribute(URI_ATTRIBUTE, line);
                        encryptionIV = attribute(IV_ATTRIBUTE, line);
                    } else {
                        throw new ParserException("Unsupported encryption method: " + method);
                    }
                } else if (line.startsWith("#EXTINF:")) {
                    String duration = line.substring(line.indexOf(':') + 1);
                    int comma = duration.indexOf(',');
                    segmentDurationSecs = Double.parseDouble(comma == -1 ? duration : duration.substring(0, comma));
                } else if (!line.startsWith("#")) {
                    if (expectingVariantUrl) {
                        // Only the URI line of a variant is kept; the BANDWIDTH, CODECS and
                        // RESOLUTION attributes on #EXT-X-STREAM-INF, which ExoPlayer's parser
                        // reads into the variant's format, are dropped here.
                        variants.add(new Variant(line));
                        expectingVariantUrl = false;
                    } else {
                        segments.add(new HlsMediaPlaylist.Segment(line, segmentDurationSecs,
                                mediaSequence + segments.size(), encryptionKeyUri, encryptionIV));
                        segmentDurationSecs = 0;
                    }
                }
            }
        } catch (NumberFormatException e) {
            throw new ParserException("Malformed playlist: " + e.getMessage());
        }
        if (!variants.isEmpty()) {
            return new HlsMasterPlaylist(connectionUrl, variants);
        }
        return new HlsMediaPlaylist(connectionUrl, segments);
    }

    private static String attribute(Pattern pattern, String line) {
        Matcher matcher = pattern.matcher(line);
        return matcher.find() ? matcher.group(1) : null;
    }
}
