/*
 * Stores content-usage records in the ContentUsage table and hands them out in one batch. save
 * sends a record with row id zero to an insert, and any other record to a replace that deletes the
 * row with that _id and inserts the values again, so the stored row gets a new _id. getPending
 * reads every row into ContentUsage objects and then empties the table in the same transaction, so
 * each stored record is returned by one call only; it returns null when there are no rows.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.ContentUsage;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class ContentUsageHelper {

    private static final String SQL_GET_ALL = "select * from ContentUsage";
    private static final String SQL_INSERT = "insert into ContentUsage("
            + "contentid, " + "duration, " + "POS, " + "viewNum, "+ "speed, " + "dttm)"
            + " values ("
            + "?, " // 1 contentid
            + "?, " // 2 duration
            + "?, " // 3 POS
            + "?, " // 4  viewNum
            + "?, " // 5  speed
            + "?" // 6 dttm
            + ")";

    private static final String SQL_DELETE = "delete from ContentUsage "
            + "where _id = ?";

    private static final String SQL_DELETE_ALL = "delete from ContentUsage";

    public static void save(SQLiteDatabase db, ContentUsage item) {
        if(item == null)
            return;
        // getPending copies _id into the row id, so a record read back from the table carries its
        // row id into update, while a record built fresh with row id zero is inserted as new.
        if(item.getRowId() == 0) {
            add(db, item);
        } else {
            update(db, item);
        }
    }

    private static void add(SQLiteDatabase db, ContentUsage item) {
        Object[] bindArgs = new Object[] { item.getContentid(),
                item.getDuration(), item.getPos(),  item.getViewNum(),
                item.getAudioSpeed(), StringUtils.prepare(item.getDttm()) };
        db.beginTransaction();
        try {
            db.execSQL(SQL_INSERT, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static void update(SQLiteDatabase db, ContentUsage item) {
        Object[] bindArgs = new Object[] { item.getContentid(),
                item.getDuration(), item.getPos(),  item.getViewNum(),
                item.getAudioSpeed(), StringUtils.prepare(item.getDttm()) };
        // The delete and the insert share one transaction, so if either fails the old row is kept;
        // the item's row id is not changed to the new _id.
        Object[] delBindArgs = new Object[] { item.getRowId() };
        db.beginTransaction();
        try {
            db.execSQL(SQL_DELETE, delBindArgs);
            db.execSQL(SQL_INSERT, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public static ArrayList<ContentUsage> getPending(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            ContentUsage item = null;
            final Cursor c = db.rawQuery(SQL_GET_ALL, null);
            if (c != null && c.getCount() >= 1) {
                final ArrayList<ContentUsage> items = new ArrayList<ContentUsage>();
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    item = new ContentUsage();
                    // Each row keeps its _id here, so a record passed back to save goes to update
                    // rather than add.
                    item.setRowId(c.getInt(c.getColumnIndex("_id")));
                    item.setContentid(c.getInt(c.getColumnIndex("contentid")));
                    item.setDuration(c.getFloat(c.getColumnIndex("duration")));
                    item.setPos(c.getInt(c.getColumnIndex("POS")));
                    item.setDttm(c.getString(c.getColumnIndex("dttm")));
                    item.setViewNum(c.getInt(c.getColumnIndex("viewNum")));
                    item.setAudioSpeed(c.getFloat(c.getColumnIndex("speed")));
                    items.add(item);
                    c.moveToNext();
                }
                c.close();
                // The table is cleared only after every row has been copied and inside the same
                // transaction, so if the transaction fails the rows stay for a later call.
                db.execSQL(SQL_DELETE_ALL);
                db.setTransactionSuccessful();
                return items;
            } else {
                c.close();
                db.setTransactionSuccessful();
            }
        } finally {
            db.endTransaction();
        }
        // Reached only when the query found no rows, so callers get null rather than an empty
        // list.
        return null;
    }

}
