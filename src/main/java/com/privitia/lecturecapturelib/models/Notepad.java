/*
 * Holds one note or bookmark on a video as a bean for Gson, every field marked @Expose, with an
 * ordering by its update text so lists of entries can be sorted.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

/**
 * A note (endPos 0) or a bookmark (a range). Natural order is by updatedDate, a
 * "yyyy-MM-dd HH:mm:ss" string, with a missing date first; the notepad list sorts it reversed
 * so the newest entry comes first.
 */
public class Notepad implements Comparable<Notepad> {

    @Expose
    private float startPos;
    @Expose
    private float endPos;
    @Expose
    private String CODE;
    @Expose
    private String description;
    @Expose
    private int shared;
    @Expose
    private String updatedDate;
    @Expose
    private int videoId;
    @Expose
    private UserProfile createdBy;

    /**
     * Gson builds instances through this no-argument constructor, then fills the exposed fields.
     */
    public Notepad() {
    }

    @Override
    public int compareTo(Notepad other) {
        // A null date becomes the empty string, which compares below any non-empty string, so
        // undated entries sort first.
        String mine = updatedDate == null ? "" : updatedDate;
        String theirs = other.updatedDate == null ? "" : other.updatedDate;
        // Plain lexical order matches time order because the format is fixed-width and
        // zero-padded, most significant field first: "2019-03-12 09:05:00" sorts before
        // "2019-03-12 10:30:00" at the twelfth character, 0 below 1.
        return mine.compareTo(theirs);
    }

    public float getStartPos() {
        return startPos;
    }

    public void setStartPos(float startPos) {
        this.startPos = startPos;
    }

    public float getEndPos() {
        return endPos;
    }

    public void setEndPos(float endPos) {
        this.endPos = endPos;
    }

    public String getCODE() {
        return CODE;
    }

    public void setCODE(String CODE) {
        this.CODE = CODE;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getShared() {
        return shared;
    }

    public void setShared(int shared) {
        this.shared = shared;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }

    public void setVideoId(int videoId) {
        this.videoId = videoId;
    }

    public UserProfile getCreatedBy() {
        return createdBy;
    }
}
