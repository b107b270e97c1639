/*
 * A lesson-plan topic: an id, a name and a new flag. All three are settable, so it can be built in
 * code as well as parsed.
 */
package com.privitia.lecturecapturelib.models;

public class LessonPlanTopic {

    private int id;
    private String topic;
    /**
     * The accessor pair is isNew() and setIsNew(). A reflection parser such as Gson matches the
     * JSON key against the field name, isNew.
     */
    private boolean isNew;

    public LessonPlanTopic() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setIsNew(boolean isNew) {
        this.isNew = isNew;
    }
}
