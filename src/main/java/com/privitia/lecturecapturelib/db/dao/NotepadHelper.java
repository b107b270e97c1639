/*
 * Stores and loads Notepad rows for one video, keyed by the ttid column, and sorts them into two
 * kinds by endpos. A row whose endpos is exactly 0.0 counts as a note, and any other endpos counts
 * as a bookmark. save writes each item under the caller's videoId. Each getter reads back one kind
 * as a Notepad list, and each delete clears one kind inside its own transaction. Every method
 * works on the SQLiteDatabase passed in and keeps no state between calls.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Notepad;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class NotepadHelper {
    /**
     * The column order here must match the argument array built in add; ttid is taken from the
     * videoId argument, never from the note itself.
     */
    private static final String SQL_INSERT = "insert into Notepad"
                    + "(ttid, startpos, endpos, code, description, shared, updatedDate) "
                    + "values (?, ?, ?, ?, ?, ?, ?)";
    /**
     * The bookmark filter endpos<>0.0 is the complement of the note filter below, so every row
     * with a non-null endpos is returned by exactly one of the two queries.
     */
    private static final String SQL_GET_BOOKMARKS_BY_VIDEOID = "select * from Notepad where ttid=? and endpos<>0.0";
    private static final String SQL_GET_NOTES_BY_VIDEOID = "select * from Notepad where ttid=? and endpos=0.0";
    /**
     * Uses the same endpos=0.0 test as SQL_GET_NOTES_BY_VIDEOID, so it removes exactly the rows
     * that query returns for that ttid.
     */
    private static final String SQL_DELETE_NOTES = "delete from Notepad where ttid=? and endpos=0.0";
    private static final String SQL_DELETE_BOOKMARKS = "delete from Notepad where ttid=? and endpos<>0.0";

    /**
     * Inserts the notes one statement at a time without opening a transaction, so if one insert
     * throws, the earlier ones stay written unless the caller holds a transaction. A null or empty
     * list does nothing. Example: notes with endPos 0.0 and 12.5 saved for video 7 come back
     * later, the first from getNotesByVideoId(7) and the second from getBookmarksByVideoId(7).
     */
    public static void save(SQLiteDatabase ttDB, ArrayList<Notepad> notes, long videoId) {
        if (notes != null && notes.size() > 0) {
            for (int i = 0, size = notes.size(); i < size; ++i) {
                add(ttDB, notes.get(i), videoId);
            }
        }
    }

    private static void add(SQLiteDatabase ttDB, Notepad note, long videoId) {
        ttDB.execSQL(SQL_INSERT,
                        new Object[] {
                        videoId, note.getStartPos(), note.getEndPos(), StringUtils.prepare(note.getCODE()),
                        StringUtils.prepare(note.getDescription()), note.getShared(),
                        StringUtils.prepare(note.getUpdatedDate())
                        });
    }

    /**
     * Returns null rather than an empty list when the video has no bookmark rows, so callers must
     * check for null. Rows become Notepad objects in cursor order, and the cursor is closed before
     * the method returns.
     */
    public static ArrayList<Notepad> getBookmarksByVideoId(SQLiteDatabase ttDB, long videoId) {
        Cursor cursor = ttDB.rawQuery(SQL_GET_BOOKMARKS_BY_VIDEOID, new String[] { Long.toString(videoId) });

        ArrayList<Notepad> notes;

        if (cursor.getCount() < 1) {
            notes = null;
        } else {
            notes = new ArrayList<Notepad>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notepad note = new Notepad();
                note.setVideoId(cursor.getInt(cursor.getColumnIndex("ttid")));
                note.setStartPos(cursor.getFloat(cursor.getColumnIndex("startpos")));
                note.setEndPos(cursor.getFloat(cursor.getColumnIndex("endpos")));
                note.setCODE(cursor.getString(cursor.getColumnIndex("code")));
                note.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                note.setShared(cursor.getInt(cursor.getColumnIndex("shared")));
                note.setUpdatedDate(cursor.getString(cursor.getColumnIndex("updatedDate")));

                // Advancing before the add is harmless because the note is already filled. The
                // loop ends once isAfterLast turns true.
                cursor.moveToNext();
                notes.add(note);
            }
        }
        cursor.close();
        return notes;
    }

    /**
     * Maps rows the same way as getBookmarksByVideoId, but only rows with endpos 0.0. It also
     * returns null when there are none.
     */
    public static ArrayList<Notepad> getNotesByVideoId(SQLiteDatabase ttDB, long videoId) {
        Cursor cursor = ttDB.rawQuery(SQL_GET_NOTES_BY_VIDEOID, new String[] { Long.toString(videoId) });

        ArrayList<Notepad> notes;

        if (cursor.getCount() < 1) {
            notes = null;
        } else {
            notes = new ArrayList<Notepad>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Notepad note = new Notepad();
                note.setVideoId(cursor.getInt(cursor.getColumnIndex("ttid")));
                note.setStartPos(cursor.getFloat(cursor.getColumnIndex("startpos")));
                note.setEndPos(cursor.getFloat(cursor.getColumnIndex("endpos")));
                note.setCODE(cursor.getString(cursor.getColumnIndex("code")));
                note.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                note.setShared(cursor.getInt(cursor.getColumnIndex("shared")));
                note.setUpdatedDate(cursor.getString(cursor.getColumnIndex("updatedDate")));

                cursor.moveToNext();
                notes.add(note);
            }
        }
        cursor.close();
        return notes;
    }

    /**
     * The delete runs in its own transaction. setTransactionSuccessful is reached only if execSQL
     * does not throw, so endTransaction in finally commits on success and rolls back otherwise.
     */
    public static void deleteNotesByVideoId(SQLiteDatabase ttDB, long videoId) {
        Object params[] = { videoId };
        ttDB.beginTransaction();
        try {
            ttDB.execSQL(SQL_DELETE_NOTES, params);
            ttDB.setTransactionSuccessful();
        } finally {
            ttDB.endTransaction();
        }
    }

    /**
     * Follows the same transaction pattern as deleteNotesByVideoId, but removes only the rows with
     * a non-zero endpos.
     */
    public static void deleteBookmarksByVideoId(SQLiteDatabase ttDB, long videoId) {
        Object params[] = { videoId };
        ttDB.beginTransaction();
        try {
            ttDB.execSQL(SQL_DELETE_BOOKMARKS, params);
            ttDB.setTransactionSuccessful();
        } finally {
            ttDB.endTransaction();
        }
    }
}
