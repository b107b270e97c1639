/*
 * Holds one slide entry's timepoint, fileid, embed_id, end_point and editcount. Each field is
 * marked @Expose, so it is read and written even by a Gson instance that skips unannotated fields.
 * With default naming the JSON keys are the field names as written, underscores included. The
 * accessors copy those names.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

public class Slides {
    @Expose
    private int timepoint;
    @Expose
    private String fileid;
    @Expose
    private int embed_id;
    @Expose
    private int end_point;
    @Expose
    private int editcount;

    public int getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(int timepoint) {
        this.timepoint = timepoint;
    }

    public String getFileid() {
        return fileid;
    }

    public void setFileid(String fileid) {
        this.fileid = fileid;
    }

    public int getEmbed_id() {
        return embed_id;
    }

    public void setEmbed_id(int embed_id) {
        this.embed_id = embed_id;
    }

    public int getEnd_point() {
        return end_point;
    }

    public void setEnd_point(int end_point) {
        this.end_point = end_point;
    }

    public int getEditcount() {
        return editcount;
    }

    public void setEditcount(int editcount) {
        this.editcount = editcount;
    }
}
