/*
 * Writes and reads the Slides rows of one video, keyed by ttid. save inserts each Slides item
 * under the caller's videoId, and getByVideoId maps every row for that id back into Slides
 * objects. deleteByVideoId removes all of them in one transaction.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Slides;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class SlidesHelper {
    /**
     * The argument array in add must follow this column order, with videoId filling ttid.
     */
    private static final String SQL_INSERT = "insert into Slides"
                    + "(ttid, fileid, embed_id, end_point, timepoint, editcount) "
                    + "values (?, ?, ?, ?, ?, ?)";
    private static final String SQL_GET_BY_VIDEOID = "select * from Slides where ttid=?";
    private static final String SQL_DELETE = "delete from Slides where ttid=?";

    /**
     * A null or empty list is a no-op. Inserts run one per item without a transaction of their
     * own, so a failure partway keeps the rows already inserted.
     */
    public static void save(SQLiteDatabase ttDB, ArrayList<Slides> slides, long videoId) {
        if (slides != null && slides.size() > 0) {
            for (int i = 0, size = slides.size(); i < size; ++i) {
                add(ttDB, slides.get(i), videoId);
            }
        }
    }

    private static void add(SQLiteDatabase ttDB, Slides slide, long videoId) {
        ttDB.execSQL(SQL_INSERT,
                        new Object[] {
                                videoId, StringUtils.prepare(slide.getFileid()), slide.getEmbed_id(),
                                slide.getEnd_point(), slide.getTimepoint(), slide.getEditcount()
                        });
    }

    /**
     * Returns null when the video has no slides. Only the five slide fields are copied into each
     * object; the ttid column is not.
     */
    public static ArrayList<Slides> getByVideoId(SQLiteDatabase ttDB, long videoId) {
        Cursor cursor = ttDB.rawQuery(SQL_GET_BY_VIDEOID, new String[] { Long.toString(videoId) });

        ArrayList<Slides> slides;

        if (cursor.getCount() < 1) {
            slides = null;
        } else {
            slides = new ArrayList<Slides>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Slides slide = new Slides();
                slide.setFileid(cursor.getString(cursor.getColumnIndex("fileid")));
                slide.setEmbed_id(cursor.getInt(cursor.getColumnIndex("embed_id")));
                slide.setEnd_point(cursor.getInt(cursor.getColumnIndex("end_point")));
                slide.setTimepoint(cursor.getInt(cursor.getColumnIndex("timepoint")));
                slide.setEditcount(cursor.getInt(cursor.getColumnIndex("editcount")));

                cursor.moveToNext();
                slides.add(slide);
            }
        }
        cursor.close();
        return slides;
    }

    /**
     * If execSQL throws, setTransactionSuccessful is never reached, so endTransaction rolls the
     * delete back.
     */
    public static void deleteByVideoId(SQLiteDatabase ttDB, long videoId) {
        Object params[] = { videoId };
        ttDB.beginTransaction();
        try {
            ttDB.execSQL(SQL_DELETE, params);
            ttDB.setTransactionSuccessful();
        } finally {
            ttDB.endTransaction();
        }
    }
}
