/*
 * Keeps DownloadInfo rows that link a download id to a backpack item, subject, session and
 * timetable id, with a local file path and a downloaded flag. save inserts a row,
 * updateDownloadInfo marks rows as downloaded, and removeDownloadedBackpack deletes them, the last
 * two matching on the downloadid column. The three readers fill only downloadid, backpackId,
 * filepathlocal and isdownloaded into each DownloadInfo, leaving subject, session and video ids
 * unset. Each reader returns null, not an empty result, when no row matches.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.DownloadInfo;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class DownloadInfoHelper {

    private static final String SQL_GET_BY_ID = "select * from DownloadInfo"
            + " where downloadid=?"; // 1 = downloadId
    /**
     * Matches on timetableId, the column that add fills from getVideoId, so this query takes a
     * video id.
     */
    private static final String SQL_GET_BY_VIDEO_ID = "select * from DownloadInfo"
            + " where timetableId=?"; // 1 = timetableId
    private static final String SQL_GET_BY_SUBJECT_ID = "select * from DownloadInfo"
            + " where subjectId=? and sessionId=?";
    private static final String SQL_INSERT = "insert into DownloadInfo("
            + "backpackId, "
            + "subjectId, "
            + "sessionId, "
            + "timetableId, "
            + "downloadid, "
            + "filepathlocal, "
            + "isdownloaded  "
            + ") values ("
            + "?, " // 1 backpackId
            + "?, " // 2 subjectId
            + "?, " // 3 sessionId
            + "?, " // 4 videoId
            + "?, " // 5 download Id
            + "?, " // 6 filepath
            + "?)"; // 7 isdownloaded
    /**
     * Parameter 1 is the new isdownloaded value and parameter 2 is the downloadid to match.
     */
    private static final String SQL_UPDATE_DOWNLOAD_INFO = "update DownloadInfo set "
            + "isdownloaded=? "
            + " where downloadid=?"; // 2 = downloadId
    // 1 = downloadId
    private static final String SQL_DELETE_DOWNLOAD_INFO = "delete from DownloadInfo"
            + " where downloadid=?";


    /**
     * save DownloadInfo.
     * @param db  : {@link SQLiteDatabase}
     * @param info : info {@link DownloadInfo} to add
     */
    public static void save(SQLiteDatabase db, DownloadInfo info) {
        // Always inserts and never checks for an existing row, so saving the same download id
        // twice leaves two rows.
        add(db, info);
    }

    /**
     * add a DownloadInfo.
     * @param db  : {@link SQLiteDatabase}
     * @param info : info {@link DownloadInfo} to add
     */
    private static void add(SQLiteDatabase db, DownloadInfo info) {

        // The flag is stored as 1 or 0; the readers treat only 1 as downloaded.
        db.execSQL(SQL_INSERT,
                new Object[] {
                info.getBackpackId(),
                info.getSubjectId(),
                info.getSessionId(),
                info.getVideoId(),
                info.getDownloadId(),
                StringUtils.prepare(info.getFilepathLocal()),
                info.isDownloaded() ? 1 : 0
                });


    }

    /**
     * mark a download as downloaded.
     * @param db  : {@link SQLiteDatabase}
     * @param downloadId : DownloadId of download
     */
    public static void updateDownloadInfo(SQLiteDatabase db, long downloadId) {
        // Sets isdownloaded to 1 on every row whose downloadid matches; no row changes if none
        // match.
        final Object[] bindArgs = new Object[] { Integer.toString(1),
            Long.toString(downloadId) };
        db.beginTransaction();
        try {
            db.execSQL(SQL_UPDATE_DOWNLOAD_INFO, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }


    /**
     * get DownloadInfo by downloadId
     * @param db  : {@link SQLiteDatabase}
     * @param downloadId : DownloadId of download
     */
    public static DownloadInfo getDownloadInfoById(SQLiteDatabase db, long downloadId) {
        final Cursor c = db.rawQuery(SQL_GET_BY_ID,
                                new String[] { Long.toString(downloadId) });
        // Returns null when no row has this download id.
        if (c.getCount() < 1) {
            c.close();
            return null;
        }
        DownloadInfo info =  new DownloadInfo();
        c.moveToFirst();
        // The same object is filled for each row, so when several rows share a download id the
        // last row's values are returned.
        while (!c.isAfterLast()) {
            info.setDownloadId(c.getInt(c.getColumnIndex("downloadid")));
            info.setBackpackId(c.getInt(c.getColumnIndex("backpackId")));
            info.setFilepathLocal(c.getString(c.getColumnIndex("filepathlocal")));
            // Any stored value other than 1 reads as not downloaded.
            info.setIsDownloaded(c.getInt(c.getColumnIndex("isdownloaded")) == 1 ? true : false);
            c.moveToNext();
        }
        c.close();
        return info;
    }

    /**
     * get DownloadInfo by videoId
     * @param db  : {@link SQLiteDatabase}
     * @param videoId : videoId of download
     */
    public static ArrayList<DownloadInfo> getDownloadInfoByVideoId(SQLiteDatabase db,
                                                                   long videoId) {
        DownloadInfo info = null;
        final Cursor c = db.rawQuery(SQL_GET_BY_VIDEO_ID,
                new String[] { Long.toString(videoId) });
        // Returns null instead of an empty list when nothing matches, so callers must check for
        // null.
        if (c.getCount() < 1) {
            c.close();
            return null;
        }
        c.moveToFirst();
        ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
        while (!c.isAfterLast()) {
            info =  new DownloadInfo();
            info.setBackpackId(c.getInt(c.getColumnIndex("backpackId")));
            info.setDownloadId(c.getInt(c.getColumnIndex("downloadid")));
            info.setFilepathLocal(c.getString(c.getColumnIndex("filepathlocal")));
            info.setIsDownloaded(c.getInt(c.getColumnIndex("isdownloaded")) == 1 ? true : false);
            // The cursor moves on before the add, which is harmless because info already holds
            // this row's values.
            c.moveToNext();
            infos.add(info);
        }
        c.close();
        return infos;
    }

    /**
     * get DownloadInfo by subjectId and sessionId
     * @param db  : {@link SQLiteDatabase}
     * @param subjectId : id of subject
     * @param sessionId : id of session
     */
    public static ArrayList<DownloadInfo> getDownloadInfoBySubjectId(SQLiteDatabase db,
                                                                     int subjectId, int sessionId) {
        DownloadInfo info = null;
        final Cursor c = db.rawQuery(SQL_GET_BY_SUBJECT_ID,
                new String[] {
                Integer.toString(subjectId),
                Integer.toString(sessionId) });
        // Both subject and session must match; with no rows this returns null, not an empty list.
        if (c.getCount() < 1) {
            c.close();
            return null;
        }
        c.moveToFirst();
        ArrayList<DownloadInfo> infos = new ArrayList<DownloadInfo>();
        while (!c.isAfterLast()) {
            info =  new DownloadInfo();
            info.setBackpackId(c.getInt(c.getColumnIndex("backpackId")));
            info.setDownloadId(c.getInt(c.getColumnIndex("downloadid")));
            info.setFilepathLocal(c.getString(c.getColumnIndex("filepathlocal")));
            info.setIsDownloaded(c.getInt(c.getColumnIndex("isdownloaded")) == 1 ? true : false);
            c.moveToNext();
            infos.add(info);
        }
        c.close();
        return infos;
    }

    public static void removeDownloadedBackpack(SQLiteDatabase db, long downloadId) {
        // Deletes every row whose downloadid matches, including duplicates left by repeated saves.
        final Object[] delBindArgs = new Object[] { downloadId };
        db.beginTransaction();
        try {
            db.execSQL(SQL_DELETE_DOWNLOAD_INFO, delBindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
