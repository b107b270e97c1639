/*
 * Mutable holder for one video download: videoid, ttid, local file path, downloadId, a downloaded
 * indicator, a percentage and a view count. The accessors read and write the fields with no range
 * checks.
 */
package com.privitia.lecturecapturelib.models;

public class VideoDownloadInfo {
    private long videoid;
    private int ttid;
    private String filepathLocal;
    private long downloadId;
    /**
     * Held as an int, and isDownloaded() returns that int, not a boolean as in DownloadInfo.
     */
    private int isDownloaded;
    private int percentage = 0;
    /**
     * Starts at 1, so a new object reports one view until setViews runs; percentage starts at 0.
     */
    private int views = 1;

    public long getVideoid() {
        return videoid;
    }

    public void setVideoid(long videoid) {
        this.videoid = videoid;
    }

    public int getTtid() {
        return ttid;
    }

    public void setTtid(int ttid) {
        this.ttid = ttid;
    }

    public String getFilepathLocal() {
        return filepathLocal;
    }

    public void setFilepathLocal(String filepathLocal) {
        this.filepathLocal = filepathLocal;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public int isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }
}
