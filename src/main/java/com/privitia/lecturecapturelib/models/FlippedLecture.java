/*
 * Holds one lecture of a flipped-lecture category: video id, fcid, topic, start time, counters,
 * duration, last position, status and a nested FC_CreatedBy. Every field has only a getter, so
 * objects are filled only by code that writes the private fields directly and are read-only to all
 * other code.
 */
package com.privitia.lecturecapturelib.models;

public class FlippedLecture {

    private long videoId;
    private int fcid;
    private String topic;
    private String startTime;
    private int tapNToggle;
    private int views;
    private float actualDuration;
    private float lastPosition;
    private int status;
    private FC_CreatedBy createdBy;

    public FlippedLecture() {
    }

    public long getVideoId() {
        return videoId;
    }

    public int getFcid() {
        return fcid;
    }

    public String getTopic() {
        return topic;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getTapNToggle() {
        return tapNToggle;
    }

    public int getViews() {
        return views;
    }

    public float getActualDuration() {
        return actualDuration;
    }

    public float getLastPosition() {
        return lastPosition;
    }

    public int getStatus() {
        return status;
    }

    public FC_CreatedBy getCreatedBy() {
        return createdBy;
    }
}
