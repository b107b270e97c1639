/*
 * Holds one follower's id, full name, department name, picture reference and a list of
 * NotepadKarma entries. The fields have getters only, and getKarma returns the list object itself.
 */
package com.privitia.lecturecapturelib.models;

import java.util.ArrayList;

public class Follower {

    private int userId;
    private String fullname;
    private String departmentName;
    private String pic;
    private ArrayList<NotepadKarma> karma;

    public Follower() {
    }

    public int getUserId() {
        return userId;
    }

    public String getFullname() {
        return fullname;
    }

    public String getDepartmentName() {
        return departmentName;
    }

    public String getPic() {
        return pic;
    }

    public ArrayList<NotepadKarma> getKarma() {
        return karma;
    }
}
