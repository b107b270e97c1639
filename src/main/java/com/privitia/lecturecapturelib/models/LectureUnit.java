/*
 * A unit that holds its topics, which in turn hold lectures. Like LectureTopic it has no setters
 * and is filled only by reflection.
 */
package com.privitia.lecturecapturelib.models;

import java.util.ArrayList;

public class LectureUnit {

    private int unitId;
    private String unitName;
    private ArrayList<LectureTopic> lectureTopics;

    public LectureUnit() {
    }

    public int getUnitId() {
        return unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public ArrayList<LectureTopic> getLectureTopics() {
        return lectureTopics;
    }
}
