/*
 * Orders Backpack items by their parsed file date, newest first.
 */
package com.privitia.lecturecapturelib.utils;

import com.privitia.lecturecapturelib.models.Backpack;

import java.util.Comparator;
import java.util.Date;

public class SubjectBackpackComparator implements Comparator<Backpack> {

    @Override
    public int compare(Backpack backPack1, Backpack backPack2) {
        // The two arguments are read in swapped order, which turns ascending date order into
        // descending.
        String dateTime1 = backPack2.getFileDate();
        String dateTime2 = backPack1.getFileDate();
        Date time1 = DateUtils.parseTime(dateTime1);
        Date time2 = DateUtils.parseTime(dateTime2);
        return time1.compareTo(time2);
    }
}
