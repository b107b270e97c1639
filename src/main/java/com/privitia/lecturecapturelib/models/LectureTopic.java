/*
 * A topic with the lectures filed under it. There are no setters, so only reflection, such as Gson
 * parsing, fills the fields; an unset list reads null.
 */
package com.privitia.lecturecapturelib.models;

import java.util.ArrayList;

public class LectureTopic {

    private int topicId;
    private String topic;
    private ArrayList<Lecture> lectures;

    public LectureTopic() {
    }

    public int getTopicId() {
        return topicId;
    }

    public String getTopic() {
        return topic;
    }

    public ArrayList<Lecture> getLectures() {
        // Returns the held list itself rather than a copy, so changes a caller makes show in this
        // topic.
        return lectures;
    }
}
