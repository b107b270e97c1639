package com.privitia.lecturecapturelib.models;

import com.bignerdranch.expandablerecyclerview.Model.ParentObject;

import java.util.List;

/**
 * A lesson plan unit; its children are the unit's CourseChild rows.
 */
public class CourseParent implements ParentObject {

    private int unitId;
    private String unitName;
    private List<Object> childObjectList;

    public CourseParent() {
    }

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public String getUnitName() {
        return unitName;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    @Override
    public List<Object> getChildObjectList() {
        return childObjectList;
    }

    // The raw List parameter lets the lesson plan hand over its ArrayList<CourseChild> directly.
    @Override
    @SuppressWarnings("unchecked")
    public void setChildObjectList(List childObjectList) {
        this.childObjectList = childObjectList;
    }
}
