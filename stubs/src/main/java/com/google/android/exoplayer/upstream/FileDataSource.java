/*
 * Stand-in for ExoPlayer v1 (r1.5.2), with only the members this app calls.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads local files: file URIs and plain paths.
 */
public final class FileDataSource implements UriDataSource {

    /** Thrown when the file cannot be opened or read. */
    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private final TransferListener listener;
    private RandomAccessFile file;
    private String uri;

    public FileDataSource(TransferListener listener) {
        this.listener = listener;
    }

    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        try {
            uri = dataSpec.uri.toString();
            file = new RandomAccessFile(dataSpec.uri.getPath(), "r");
            // The whole file's length is returned because this DataSpec has no position or length;
            // the library's source seeks to the spec's position and returns the bytes left from
            // there.
            long length = file.length();
            if (listener != null) {
                listener.onTransferStart();
            }
            return length;
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws FileDataSourceException {
        int read;
        try {
            read = file.read(buffer, offset, readLength);
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
        if (read > 0 && listener != null) {
            listener.onBytesTransferred(read);
        }
        return read;
    }

    @Override
    public void close() throws FileDataSourceException {
        uri = null;
        if (file == null) {
            return;
        }
        try {
            file.close();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
            if (listener != null) {
                listener.onTransferEnd();
            }
        }
    }

    @Override
    public String getUri() {
        return uri;
    }
}
