/*
 * Carries avgrating, userrating and nStudents for one videoid. Every field is marked @Expose, so a
 * Gson instance built to skip unannotated fields still maps all four to and from JSON keys of the
 * same names. Gson reads the fields by reflection, not through these accessors.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

public class Rating {

    @Expose
    private double avgrating;
    @Expose
    private double userrating;
    @Expose
    private int nStudents;
    @Expose
    private long videoid;

    public double getAvgrating() {
        return avgrating;
    }

    public void setAvgrating(double avgrating) {
        this.avgrating = avgrating;
    }

    public double getUserrating() {
        return userrating;
    }

    public void setUserrating(double userrating) {
        this.userrating = userrating;
    }

    public int getnStudents() {
        return nStudents;
    }

    public void setnStudents(int nStudents) {
        this.nStudents = nStudents;
    }

    public long getVideoid() {
        return videoid;
    }

    public void setVideoid(long videoid) {
        this.videoid = videoid;
    }
}
