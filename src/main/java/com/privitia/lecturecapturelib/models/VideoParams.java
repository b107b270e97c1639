/*
 * One lecture video as the server sends it, plus this device's download state for it. It holds
 * ids, subject and professor names, two remote paths, start and end positions, a local path,
 * download id, file length and key. It also carries the notes, bookmarks, slides, backpacks,
 * rating and editing coordinates attached to the video. Every scalar field except liveStream has a
 * setter; the lists and the rating are read-only.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * A video's details. Parsed with excludeFieldsWithoutExposeAnnotation, so every field, and every
 * field of the nested models, carries @Expose. startpos and endpos are in seconds; liveStream 3
 * means a live lecture.
 */
public class VideoParams {

    @Expose
    private int ttid;
    /**
     * vid and subjectid are longs, while Subject.subjectId is an int. Comparing the two widens the
     * int to a long.
     */
    @Expose
    private long vid;
    @Expose
    private int fcid;
    @Expose
    private long subjectid;
    @Expose
    private int sessionId;
    @Expose
    private String subject;
    @Expose
    private String filepath;
    @Expose
    private String filepath2;
    /**
     * A span is endpos minus startpos, in seconds. For example, 60 to 3783 gives 3723, which
     * DateUtils.millisToHHMMSS(3723 * 1000) shows as 01:02:03.
     */
    @Expose
    private int startpos;
    @Expose
    private int endpos;
    @Expose
    private int tapntoggle;
    @Expose
    private int isDownloaded;
    @Expose
    private String filePathLocal;
    @Expose
    private long downloadId;
    @Expose
    private String lecturetopic;
    @Expose
    private String professor;
    @Expose
    private long fileLength;
    @Expose
    private String filekey;
    @Expose
    private int liveStream;
    /**
     * notes and bookmarks both hold Notepad, so an entry's kind follows from the list it is in.
     * Notepad.compareTo orders either list by updatedDate.
     */
    @Expose
    private ArrayList<Notepad> notes;
    @Expose
    private ArrayList<Notepad> bookmarks;
    @Expose
    private ArrayList<Slides> slides;
    @Expose
    private ArrayList<Backpack> backpacks;
    @Expose
    private Rating rating;
    /**
     * The lists and the rating stay null when the JSON lacks them, since no constructor fills
     * them. The getters return the held objects, so changes a caller makes show here.
     */
    @Expose
    private ArrayList<EditingCoord> editingcoords;

    /**
     * Leaves every field at 0 or null. Gson creates the object through this constructor, then
     * fills the exposed fields.
     */
    public VideoParams() {
    }

    public int getTtid() {
        return ttid;
    }

    public void setTtid(int ttid) {
        this.ttid = ttid;
    }

    public long getVid() {
        return vid;
    }

    public void setVid(long vid) {
        this.vid = vid;
    }

    public int getFcid() {
        return fcid;
    }

    public void setFcid(int fcid) {
        this.fcid = fcid;
    }

    public long getSubjectid() {
        return subjectid;
    }

    public void setSubjectid(long subjectid) {
        this.subjectid = subjectid;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getFilepath() {
        return filepath;
    }

    public void setFilepath(String filepath) {
        this.filepath = filepath;
    }

    public String getFilepath2() {
        return filepath2;
    }

    public void setFilepath2(String filepath2) {
        this.filepath2 = filepath2;
    }

    public int getStartpos() {
        return startpos;
    }

    public void setStartpos(int startpos) {
        this.startpos = startpos;
    }

    public int getEndpos() {
        return endpos;
    }

    public void setEndpos(int endpos) {
        this.endpos = endpos;
    }

    public int getTapntoggle() {
        return tapntoggle;
    }

    public void setTapntoggle(int tapntoggle) {
        this.tapntoggle = tapntoggle;
    }

    public int getIsDownloaded() {
        return isDownloaded;
    }

    public void setIsDownloaded(int isDownloaded) {
        this.isDownloaded = isDownloaded;
    }

    public String getFilePathLocal() {
        return filePathLocal;
    }

    public void setFilePathLocal(String filePathLocal) {
        this.filePathLocal = filePathLocal;
    }

    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public String getLecturetopic() {
        return lecturetopic;
    }

    public void setLecturetopic(String lecturetopic) {
        this.lecturetopic = lecturetopic;
    }

    public String getProfessor() {
        return professor;
    }

    public void setProfessor(String professor) {
        this.professor = professor;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public String getFilekey() {
        return filekey;
    }

    public void setFilekey(String filekey) {
        this.filekey = filekey;
    }

    public int getLiveStream() {
        return liveStream;
    }

    public ArrayList<Notepad> getNotes() {
        return notes;
    }

    public ArrayList<Notepad> getBookmarks() {
        return bookmarks;
    }

    public ArrayList<Slides> getSlides() {
        return slides;
    }

    public ArrayList<Backpack> getBackpacks() {
        return backpacks;
    }

    public Rating getRating() {
        return rating;
    }

    public ArrayList<EditingCoord> getEditingcoords() {
        return editingcoords;
    }
}
