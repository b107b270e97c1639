/*
 * Mutable record of how one content item was used: its contentid, duration, position, view count,
 * dttm string and audioSpeed, plus a synced flag and a rowId. The getters and setters read and
 * write each field with no checks. The position field is reached only through getPos and setPos.
 */
package com.privitia.lecturecapturelib.models;

public class ContentUsage{

    private long contentid;
    private float duration;
    private int position;
    private int viewNum;
    private String dttm;
    private boolean synced;
    private int rowId;
    private float audioSpeed;

    /**
     * Leaves every number at 0, synced false and dttm null until the setters run.
     */
    public ContentUsage()
    {

    }

    /**
     * Fills six fields; synced stays false and rowId stays 0, so those two must be set separately.
     */
    public ContentUsage(long contentid, float duration, int position, int viewNum, String dttm, float audioSpeed)
    {
        this.contentid = contentid;
        this.duration = duration;
        this.position = position;
        this.viewNum = viewNum;
        this.dttm = dttm;
        this.audioSpeed = audioSpeed;
    }

    public float getAudioSpeed() {
        return audioSpeed;
    }

    public void setAudioSpeed(float audioSpeed) {
        this.audioSpeed = audioSpeed;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    /**
     * Exposes the position field under the shorter name pos.
     */
    public int getPos() {
        return position;
    }

    public void setPos(int pos) {
        this.position = pos;
    }

    public int getViewNum() {
        return viewNum;
    }

    public void setViewNum(int viewNum) {
        this.viewNum = viewNum;
    }

    public long getContentid() {
        return contentid;
    }

    public void setContentid(long contentid) {
        this.contentid = contentid;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public String getDttm() {
        return dttm;
    }

    public void setDttm(String dttm) {
        this.dttm = dttm;
    }

}
