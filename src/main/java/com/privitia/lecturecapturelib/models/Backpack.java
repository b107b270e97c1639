/*
 * Holds one shared file linked to a videoId. The server part covers name, description, remote
 * path, length, creator, date, MIME type, thumbnail and a timepoint; the local part tracks a copy
 * downloaded to the device. Because the parser skips unexposed fields, the local fields start at
 * 0, null and false on each parsed object until the download code sets them.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

/**
 * Parsed with excludeFieldsWithoutExposeAnnotation, so only the @Expose fields come from the
 * server; ttid, filepathLocal, downloadId and isDownloaded are local download state.
 */
public class Backpack {

    @Expose
    private int id;
    @Expose
    private String fileName;
    @Expose
    private String description;
    @Expose
    private String filePath;
    /**
     * Stored as a long, so values above Integer.MAX_VALUE (2,147,483,647) still fit.
     */
    @Expose
    private long fileLength;
    /**
     * A nested UserProfile parsed from the same reply; it stays null when the reply has no
     * creator.
     */
    @Expose
    private UserProfile createdBy;
    @Expose
    private String fileDate;
    @Expose
    private String mimetype;
    @Expose
    private String thumbnail;
    @Expose
    private double timepoint;
    /**
     * videoId has only a getter, so it is filled by parsing alone and cannot be changed through
     * this class.
     */
    @Expose
    private long videoId;
    private int ttid;
    private String filepathLocal;
    /**
     * downloadId stays 0 until setDownloadId stores one, and isDownloaded stays false until
     * setIsDownloaded(true) is called, on new and parsed objects alike.
     */
    private long downloadId;
    private boolean isDownloaded;

    public Backpack() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public UserProfile getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(UserProfile createdBy) {
        this.createdBy = createdBy;
    }

    public String getFileDate() {
        return fileDate;
    }

    public void setFileDate(String fileDate) {
        this.fileDate = fileDate;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public double getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(double timepoint) {
        this.timepoint = timepoint;
    }

    public long getVideoId() {
        return videoId;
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

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(boolean isDownloaded) {
        this.isDownloaded = isDownloaded;
    }
}
