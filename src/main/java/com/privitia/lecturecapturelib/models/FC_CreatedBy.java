/*
 * Holds only a creator's full name, which code can read but not set.
 */
package com.privitia.lecturecapturelib.models;

public class FC_CreatedBy {

    private String fullname;

    public FC_CreatedBy() {
    }

    public String getFullname() {
        return fullname;
    }
}
