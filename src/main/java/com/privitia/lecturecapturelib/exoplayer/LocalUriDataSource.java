/*
 * Serves a downloaded lecture's local files to the player. A path not ending in .key goes straight
 * to a FileDataSource. A key file is read whole and decrypted in open(), and read() then hands it
 * out from memory. Whether key is null decides which path read() takes, and close() resets it.
 */
package com.privitia.lecturecapturelib.exoplayer;

import android.content.Context;

import com.google.android.exoplayer.upstream.DataSourceInputStream;
import com.google.android.exoplayer.upstream.DataSpec;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.Util;
import com.privitia.lecturecapturelib.play.CipherUtils;
import com.privitia.lecturecapturelib.utils.MacUtils;

import java.io.IOException;

/**
 * Reads a downloaded lecture's files. Segments are read as they are; a .key file is stored
 * encrypted with the device's secret (see DownloadService) and is served decrypted, as the 16-byte
 * AES key.
 */
public class LocalUriDataSource implements UriDataSource {

    private final Context context;
    private final FileDataSource fileDataSource;
    private String uri;
    private byte[] key;
    private int keyPosition;

    public LocalUriDataSource(Context context, DefaultBandwidthMeter bandwidthMeter, String userAgent) {
        this.context = context;
        this.fileDataSource = new FileDataSource(bandwidthMeter);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri.toString();
        // The test uses the URI's path, so a query string does not hide the extension.
        if (!dataSpec.uri.getPath().endsWith(".key")) {
            return fileDataSource.open(dataSpec);
        }
        // The encrypted file is read in full through the same FileDataSource, using the caller's
        // DataSpec.
        byte[] encryptedKey = Util.toByteArray(new DataSourceInputStream(fileDataSource, dataSpec));
        // The passphrase joins this device's id with a fixed suffix, so the result depends on the
        // device the code runs on.
        key = CipherUtils.Decrypt(encryptedKey, MacUtils.getDeviceId(context) + "1mp@rtusleccharcapchar");
        keyPosition = 0;
        // The length reported is that of the decrypted key, not of the file on disk.
        return key.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A null key means a plain file is open, so reads go straight to it.
        if (key == null) {
            return fileDataSource.read(buffer, offset, readLength);
        }
        // For a 16-byte key read 10 bytes at a time, the calls return 10, then 6, then -1.
        if (keyPosition == key.length) {
            return -1;
        }
        int length = Math.min(readLength, key.length - keyPosition);
        System.arraycopy(key, keyPosition, buffer, offset, length);
        keyPosition += length;
        return length;
    }

    @Override
    public void close() throws IOException {
        // Clearing the key makes the next open of a segment read from the file again.
        uri = null;
        key = null;
        fileDataSource.close();
    }

    @Override
    public String getUri() {
        return uri;
    }
}
