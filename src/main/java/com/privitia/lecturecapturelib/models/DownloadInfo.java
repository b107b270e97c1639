/*
 * Mutable holder for one download: its downloadId, local file path and downloaded flag, plus four
 * related ids: backpackId, subjectId, sessionId and videoId. The accessors read and write the
 * fields directly with no checks.
 */
package com.privitia.lecturecapturelib.models;

public class DownloadInfo {
    private long downloadId;
    private String filepathLocal;
    private boolean isDownloaded;
    private int backpackId;
    /**
     * subjectId, sessionId and videoId start at -1 rather than 0, so -1 is what an unset one reads
     * as; backpackId and downloadId start at 0.
     */
    private int subjectId = -1;
    private int sessionId = -1;
    private long videoId = -1;

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getFilepathLocal() {
        return filepathLocal;
    }

    public void setFilepathLocal(String filepathLocal) {
        this.filepathLocal = filepathLocal;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    /**
     * The setter keeps the Is of the field name, while the getter is isDownloaded.
     */
    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public int getBackpackId() {
        return backpackId;
    }

    public void setBackpackId(int backpackId) {
        this.backpackId = backpackId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }
}
