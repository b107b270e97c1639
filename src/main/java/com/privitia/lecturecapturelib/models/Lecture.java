/*
 * Holds one recorded lecture: ids for the ttid, video, subject, session, professor, department and
 * institute, the names shown with them, start and end times, counters and flags, and the
 * lastPosition reached. Values are stored exactly as passed, with no validation, and only
 * compareTo holds any logic.
 */
package com.privitia.lecturecapturelib.models;

/**
 * Natural order is by seqNo; the lecture list sorts it reversed, so the latest lecture comes first.
 * downloadStatus (1 downloading, 2 downloaded) and thumbnailUrl are set for display only.
 */
public class Lecture implements Comparable<Lecture> {

    private int ttid;
    /**
     * active has only a getter, as do professorId, professorImageUrl, departmentId, instituteId
     * and institute. Nothing in this class can change them once they are filled.
     */
    private int active;
    private int status;
    /**
     * A long, while the other ids here are ints.
     */
    private long videoId;
    private int subjectId;
    private String subjectName;
    private int sessionId;
    private String sessionName;
    private String topic;
    private int professorId;
    private String professorName;
    private String professorImageUrl;
    private int departmentId;
    private String department;
    private int instituteId;
    private String institute;
    private String startTime;
    private String endTime;
    /**
     * Kept as given; no check ties lastPosition to actualDuration.
     */
    private float actualDuration;
    private int tapNToggle;
    private int slideCount;
    private int noaudio;
    private int views;
    private int documentCount;
    /**
     * compareTo reads only this field, so changing it on a lecture already in a sorted list leaves
     * that list out of order until it is sorted again.
     */
    private int seqNo;
    private float lastPosition;
    /**
     * Starts at 0 on a new lecture, which is neither of the two values named above.
     */
    private int downloadStatus;
    /**
     * Stays null until setThumbnailUrl is called.
     */
    private String thumbnailUrl;

    public Lecture() {
    }

    /**
     * Integer.compare cannot overflow the way seqNo - other.seqNo could for far-apart values. For
     * example, seqNo 3 against 5 gives a negative result, so 3 sorts first and the reversed sort
     * shows 5 first. Lectures with equal seqNo compare as 0, so their relative order depends on
     * the sort used.
     */
    @Override
    public int compareTo(Lecture other) {
        return Integer.compare(seqNo, other.seqNo);
    }

    public int getTtid() {
        return ttid;
    }

    public void setTtid(int ttid) {
        this.ttid = ttid;
    }

    public int getActive() {
        return active;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getVideoId() {
        return videoId;
    }

    public void setVideoId(long videoId) {
        this.videoId = videoId;
    }

    public int getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(int subjectId) {
        this.subjectId = subjectId;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public int getProfessorId() {
        return professorId;
    }

    public String getProfessorName() {
        return professorName;
    }

    public void setProfessorName(String professorName) {
        this.professorName = professorName;
    }

    public String getProfessorImageUrl() {
        return professorImageUrl;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public int getInstituteId() {
        return instituteId;
    }

    public String getInstitute() {
        return institute;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public float getActualDuration() {
        return actualDuration;
    }

    public void setActualDuration(float actualDuration) {
        this.actualDuration = actualDuration;
    }

    public int getTapNToggle() {
        return tapNToggle;
    }

    public void setTapNToggle(int tapNToggle) {
        this.tapNToggle = tapNToggle;
    }

    public int getSlideCount() {
        return slideCount;
    }

    public void setSlideCount(int slideCount) {
        this.slideCount = slideCount;
    }

    public int getNoaudio() {
        return noaudio;
    }

    public void setNoaudio(int noaudio) {
        this.noaudio = noaudio;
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

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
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

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
