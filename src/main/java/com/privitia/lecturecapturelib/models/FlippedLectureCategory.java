/*
 * Groups flipped lectures under a category id and title. getLectures returns the list object
 * itself, so changes made through it reach this category, and it is null if never filled.
 */
package com.privitia.lecturecapturelib.models;

import java.util.ArrayList;

public class FlippedLectureCategory {

    private int categoryId;
    private String categoryTitle;
    private ArrayList<FlippedLecture> lectures;

    public FlippedLectureCategory() {
    }

    public int getCategoryId() {
        return categoryId;
    }

    public String getCategoryTitle() {
        return categoryTitle;
    }

    public ArrayList<FlippedLecture> getLectures() {
        return lectures;
    }
}
