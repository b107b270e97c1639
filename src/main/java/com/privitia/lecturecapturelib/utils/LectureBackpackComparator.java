/*
 * Sorts backpacks largest timepoint first. Both values are cut to int before subtracting, so 12.9
 * and 12.1 compare equal and keep their existing order under a stable sort.
 */
package com.privitia.lecturecapturelib.utils;

import com.privitia.lecturecapturelib.models.Backpack;

import java.util.Comparator;

public class LectureBackpackComparator implements Comparator<Backpack> {
    // Orders by descending whole-number timepoint
    @Override
    public int compare(Backpack backpack1, Backpack backpack2) {
        Double timepoint1 = backpack1.getTimepoint();
        return Double.valueOf(backpack2.getTimepoint()).intValue() - timepoint1.intValue();

    }
}
