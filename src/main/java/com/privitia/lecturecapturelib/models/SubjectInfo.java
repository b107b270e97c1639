/*
 * Read-only details of one subject, keyed by subjectId: int flags for subscription and lesson
 * plan, a cover picture reference and a description. It has no setters and is filled only by
 * reflection.
 */
package com.privitia.lecturecapturelib.models;

public class SubjectInfo {

    private int subjectId;
    private int subscribed;
    private String coverpic;
    private int lessonPlanAvailable;
    private String subjectDescription;

    public SubjectInfo() {
    }

    public int getSubjectId() {
        return subjectId;
    }

    public int getSubscribed() {
        return subscribed;
    }

    public String getCoverpic() {
        return coverpic;
    }

    public int getLessonPlanAvailable() {
        return lessonPlanAvailable;
    }

    public String getSubjectDescription() {
        return subjectDescription;
    }
}
