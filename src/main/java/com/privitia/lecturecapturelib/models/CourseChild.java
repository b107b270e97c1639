/*
 * Holds one lesson plan row: its topic, the lecture's name, professor, update text and number,
 * display counters and flags, and the duration, last position and download status. Each field has
 * a plain getter and setter, and the only logic is compareTo, so whoever builds the plan sets
 * every value itself.
 */
package com.privitia.lecturecapturelib.models;

/**
 * One lesson plan row. Natural order is by lectureNum; the lesson plan sorts each topic's run
 * reversed, so the latest lecture of a topic comes first. lectureId 0 marks a topic with no lecture.
 */
public class CourseChild implements Comparable<CourseChild> {

    private int topicId;
    private String topicName;
    private String lectureName;
    private String profName;
    private String lastUpdate;
    private int lectureNum;
    private int tapNToggle;
    private int noaudio;
    private int slideCount;
    private int views;
    private int documentCount;
    private int lectureId;
    private int realLectureId;
    private int status;
    /**
     * The setters store values as given, with no checks, so a rule such as lastPosition staying
     * within actualDuration has to be kept by the caller.
     */
    private float actualDuration;
    private float lastPosition;
    private int downloadStatus;
    /**
     * Starts false on every new row, and only a row whose builder calls setIsFirstElement(true)
     * carries the flag.
     */
    private boolean isFirstElement;

    public CourseChild() {
    }

    /**
     * Integer.compare gives negative, zero or positive without the overflow that lectureNum -
     * other.lectureNum could hit for far-apart values. For example, comparing 2 with 7 gives a
     * negative result, so 2 sorts first and the reversed sort puts 7 first. Rows with equal
     * lectureNum compare as 0 even when their other fields differ, so their order after sorting
     * depends on the sort used.
     */
    @Override
    public int compareTo(CourseChild other) {
        return Integer.compare(lectureNum, other.lectureNum);
    }

    public int getTopicId() {
        return topicId;
    }

    public void setTopicId(int topicId) {
        this.topicId = topicId;
    }

    public String getTopicName() {
        return topicName;
    }

    public void setTopicName(String topicName) {
        this.topicName = topicName;
    }

    public String getLectureName() {
        return lectureName;
    }

    public void setLectureName(String lectureName) {
        this.lectureName = lectureName;
    }

    public String getProfName() {
        return profName;
    }

    public void setProfName(String profName) {
        this.profName = profName;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public int getLectureNum() {
        return lectureNum;
    }

    public void setLectureNum(int lectureNum) {
        this.lectureNum = lectureNum;
    }

    public int getTapNToggle() {
        return tapNToggle;
    }

    public void setTapNToggle(int tapNToggle) {
        this.tapNToggle = tapNToggle;
    }

    public int getNoaudio() {
        return noaudio;
    }

    public void setNoaudio(int noaudio) {
        this.noaudio = noaudio;
    }

    public int getSlideCount() {
        return slideCount;
    }

    public void setSlideCount(int slideCount) {
        this.slideCount = slideCount;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    public int getDocumentCount() {
        return documentCount;
    }

    public void setDocumentCount(int documentCount) {
        this.documentCount = documentCount;
    }

    public int getLectureId() {
        return lectureId;
    }

    public void setLectureId(int lectureId) {
        this.lectureId = lectureId;
    }

    public int getRealLectureId() {
        return realLectureId;
    }

    public void setRealLectureId(int realLectureId) {
        this.realLectureId = realLectureId;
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
