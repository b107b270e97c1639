/*
 * Holds a start and end position for one edit; both fields carry @Expose, so a Gson instance that
 * skips unexposed fields still fills them.
 */
package com.privitia.lecturecapturelib.models;

import com.google.gson.annotations.Expose;

/**
 * An edited-out range of a video, in seconds.
 */
public class EditingCoord {

    @Expose
    private int startpos;
    @Expose
    private int endpos;

    public EditingCoord() {
    }

    public int getStartpos() {
        return startpos;
    }

    public void setStartpos(int startpos) {
        this.startpos = startpos;
    }

    public int getEndpos() {
        return endpos;
    }

    public void setEndpos(int endpos) {
        this.endpos = endpos;
    }
}
