/*
 * Flattens one flipped lecture together with its category id and title into a single row, along
 * with the picture URL, professor name, subject and session that go with it. Unlike
 * FlippedLecture, every field has a setter, so a row is built field by field. Values are stored
 * exactly as passed, with no validation or derived fields.
 */
package com.privitia.lecturecapturelib.models;

public class FlippedLectureItem {

    /**
     * These copy the category's values onto the row; nothing here keeps them in step if the
     * category changes later.
     */
    private int categoryId;
    private String categoryTitle;
    private String picUrl;
    private String topic;
    private String professorName;
    private String startTime;
    private int subjectId;
    private int sessionId;
    /**
     * A long, matching FlippedLecture and Lecture, so a copied id is not narrowed.
     */
    private long videoId;
    private int views;
    private int tapNToggle;
    private int status;
    /**
     * Stored as given; no check keeps lastPosition within actualDuration.
     */
    private float actualDuration;
    private float lastPosition;
    /**
     * Starts at 0 on each new item, and the setter accepts any int.
     */
    private int downloadStatus;
    /**
     * Starts false on each new item and becomes true only after setIsFirstElement(true).
     */
    private boolean isFirstElement;

    public FlippedLectureItem() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public void setCategoryTitle(String categoryTitle) {
        this.categoryTitle = categoryTitle;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getProfessorName() {
        return professorName;
    }

    public void setProfessorName(String professorName) {
        this.professorName = professorName;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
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

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getTapNToggle() {
        return tapNToggle;
    }

    public void setTapNToggle(int tapNToggle) {
        this.tapNToggle = tapNToggle;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public float getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(float actualDuration) {
        this.actualDuration = actualDuration;
    }

    public float getLastPosition() {
        return lastPosition;
    }

    public void setLastPosition(float lastPosition) {
        this.lastPosition = lastPosition;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public boolean isFirstElement() {
        return isFirstElement;
    }

    public void setIsFirstElement(boolean isFirstElement) {
        this.isFirstElement = isFirstElement;
    }
}
