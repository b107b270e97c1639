/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls. It decodes nothing.
 */
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ParserException;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.util.UriUtil;
import com.google.android.exoplayer.util.Util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads, through the {@link DataSource} it is given, what playback of an HLS stream starts with:
 * the media playlist (of the first selected variant, when given a master playlist), the first
 * segment's key and the first segment.
 */
public class HlsChunkSource {

    public static final int ADAPTIVE_MODE_SPLICE = 1;

    private static final byte TS_SYNC_BYTE = 0x47;

    private final DataSource dataSource;
    private final HlsPlaylist playlist;
    private final int[] variantIndices;
    private final HlsPlaylistParser playlistParser = new HlsPlaylistParser();

    /**
     * @param variantIndices The variants of a master playlist that may be played, or null for all.
     */
    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist,
            BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode) {
        this.dataSource = dataSource;
        this.playlist = playlist;
        this.variantIndices = variantIndices;
    }

    /**
     * Loads the media playlist, the first segment's key and the first segment, and checks that the
     * segment, decrypted with AES-128-CBC, is an MPEG-TS stream. Called on a loading thread.
     *
     * @return The duration of the stream, in microseconds.
     * @throws IOException If a load fails.
     * @throws ExoPlaybackException If the segment does not decrypt to MPEG-TS.
     */
    long load() throws IOException, ExoPlaybackException {
        HlsMediaPlaylist mediaPlaylist;
        if (playlist instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) playlist;
            Variant variant = masterPlaylist.variants.get(variantIndices == null ? 0 : variantIndices[0]);
            String url = UriUtil.resolve(masterPlaylist.baseUri, variant.url);
            HlsPlaylist variantPlaylist = playlistParser.parse(url, new ByteArrayInputStream(load(url)));
            if (!(variantPlaylist instanceof HlsMediaPlaylist)) {
                throw new ParserException("The variant is not a media playlist: " + url);
            }
            mediaPlaylist = (HlsMediaPlaylist) variantPlaylist;
        } else {
            mediaPlaylist = (HlsMediaPlaylist) playlist;
        }
        if (mediaPlaylist.segments.isEmpty()) {
            throw new ParserException("The media playlist has no segments: " + mediaPlaylist.baseUri);
        }

        HlsMediaPlaylist.Segment segment = mediaPlaylist.segments.get(0);
        byte[] key = null;
        if (segment.encryptionKeyUri != null) {
            key = load(UriUtil.resolve(mediaPlaylist.baseUri, segment.encryptionKeyUri));
        }
        String segmentUrl = UriUtil.resolve(mediaPlaylist.baseUri, segment.url);
        byte[] data = load(segmentUrl);
        if (key != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                        new IvParameterSpec(iv(segment)));
                data = cipher.doFinal(data);
            } catch (GeneralSecurityException | IllegalArgumentException e) {
                throw new ExoPlaybackException(e);
            }
        }
        if (data.length == 0 || data[0] != TS_SYNC_BYTE) {
            throw new ExoPlaybackException("The segment is not an MPEG-TS stream: " + segmentUrl);
        }
        return mediaPlaylist.durationUs;
    }

    private byte[] load(String url) throws IOException {
        return Util.toByteArray(new DataSourceInputStream(dataSource, new DataSpec(Uri.parse(url))));
    }

    /**
     * The IV given in the playlist, else the segment's media sequence number, as 16 big-endian
     * bytes.
     */
    private static byte[] iv(HlsMediaPlaylist.Segment segment) {
        BigInteger value;
        if (segment.encryptionIV != null) {
            String hex = segment.encryptionIV.toLowerCase().startsWith("0x")
                    ? segment.encryptionIV.substring(2) : segment.encryptionIV;
            value = new BigInteger(hex, 16);
        } else {
            value = BigInteger.valueOf(segment.mediaSequenceNumber);
        }
        byte[] bytes = value.toByteArray();
        byte[] iv = new byte[16];
        int length = Math.min(bytes.length, 16);
        System.arraycopy(bytes, bytes.length - length, iv, 16 - length, length);
        return iv;
    }
}
