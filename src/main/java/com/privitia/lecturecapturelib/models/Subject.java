/*
 * A subject as listed for a user: its name and description; its session, professor, department and
 * institute; counts of videos and flipped lectures; and int flags for subscription, lesson plan
 * and sync. Every field has a getter and all but instituteId and institute have setters, so a
 * parsed copy can be edited in code.
 */
package com.privitia.lecturecapturelib.models;

public class Subject {

    private int subjectId;
    private String subjectName;
    private int sessionId;
    private String sessionName;
    private int professorId;
    private String professorName;
    private String professorImageUrl;
    private int departmentId;
    private String department;
    /**
     * instituteId and institute have no setters. They keep the parsed value, or 0 and null if none
     * was given.
     */
    private int instituteId;
    private String institute;
    /**
     * videoCount and flippedLecturesCount are separate counts, and either reads 0 when unset.
     */
    private int videoCount;
    /**
     * subscribed, lessonPlanAvailable and isSynced are held as ints, not booleans. An unset one
     * reads 0.
     */
    private int subscribed;
    private int lessonPlanAvailable;
    private int flippedLecturesCount;
    private int isSynced;
    private String subjectDescription;

    /**
     * The public no-arg constructor lets a reflection parser create the object. Ints start at 0
     * and Strings at null until set.
     */
    public Subject() {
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

    public int getProfessorId() {
        return professorId;
    }

    public void setProfessorId(int professorId) {
        this.professorId = professorId;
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

    public void setProfessorImageUrl(String professorImageUrl) {
        this.professorImageUrl = professorImageUrl;
    }

    public int getDepartmentId() {
        return departmentId;
    }

    public void setDepartmentId(int departmentId) {
        this.departmentId = departmentId;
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

    public int getVideoCount() {
        return videoCount;
    }

    public void setVideoCount(int videoCount) {
        this.videoCount = videoCount;
    }

    public int getSubscribed() {
        return subscribed;
    }

    public void setSubscribed(int subscribed) {
        this.subscribed = subscribed;
    }

    public int getLessonPlanAvailable() {
        return lessonPlanAvailable;
    }

    public void setLessonPlanAvailable(int lessonPlanAvailable) {
        this.lessonPlanAvailable = lessonPlanAvailable;
    }

    public int getFlippedLecturesCount() {
        return flippedLecturesCount;
    }

    public void setFlippedLecturesCount(int flippedLecturesCount) {
        this.flippedLecturesCount = flippedLecturesCount;
    }

    public int getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(int isSynced) {
        this.isSynced = isSynced;
    }

    /**
     * SubjectInfo has fields with the same names (subjectId, subscribed, lessonPlanAvailable,
     * subjectDescription) plus coverpic, all read-only there. Values move into a Subject through
     * these setters.
     */
    public String getSubjectDescription() {
        return subjectDescription;
    }

    public void setSubjectDescription(String subjectDescription) {
        this.subjectDescription = subjectDescription;
    }
}
