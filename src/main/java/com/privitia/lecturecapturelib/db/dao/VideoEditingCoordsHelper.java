/*
 * Stores the start and end positions of editing ranges for a video in VideoEditingCoords, keyed by
 * ttid. save inserts them and getEditingCoordsByVideoId reads them back. This class has no delete,
 * so saving the same list twice for one video leaves duplicate rows.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.EditingCoord;

import java.util.ArrayList;

public class VideoEditingCoordsHelper {
    private static final String SQL_INSERT = "insert into VideoEditingCoords"
                    + "(ttid, startpos, endpos) "
                    + "values (?, ?, ?)";
    private static final String SQL_GET_BY_VIDEOID = "select * from VideoEditingCoords where ttid=?";

    /**
     * A null or empty list does nothing. Each coord is inserted separately, without a transaction.
     */
    public static void save(SQLiteDatabase ttDB, ArrayList<EditingCoord> coords, long videoId) {
        if (coords != null && coords.size() > 0) {
            for (int i = 0, size = coords.size(); i < size; ++i) {
                add(ttDB, coords.get(i), videoId);
            }
        }
    }

    private static void add(SQLiteDatabase ttDB, EditingCoord coord, long videoId) {
        ttDB.execSQL(SQL_INSERT,
                        new Object[] {
                        videoId, coord.getStartpos(), coord.getEndpos()
                        });
    }

    /**
     * Returns null when there are no rows. startpos and endpos are read as ints, and ttid is not
     * copied into the objects.
     */
    public static ArrayList<EditingCoord> getEditingCoordsByVideoId(SQLiteDatabase ttDB, long videoId) {
        Cursor cursor = ttDB.rawQuery(SQL_GET_BY_VIDEOID, new String[] { Long.toString(videoId) });

        ArrayList<EditingCoord> coords;

        if (cursor.getCount() < 1) {
            coords = null;
        } else {
            coords = new ArrayList<EditingCoord>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                EditingCoord editCoord = new EditingCoord();
                editCoord.setStartpos(cursor.getInt(cursor.getColumnIndex("startpos")));
                editCoord.setEndpos(cursor.getInt(cursor.getColumnIndex("endpos")));

                cursor.moveToNext();
                coords.add(editCoord);
            }
        }
        cursor.close();
        return coords;
    }
}
