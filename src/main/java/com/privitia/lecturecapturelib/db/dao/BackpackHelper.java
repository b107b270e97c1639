package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Backpack;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

/**
 * Static SQL helpers for the subjectBackpack table; every method works on the caller's open
 * database, and only clear wraps its own work in a transaction.
 */
public class BackpackHelper {

    /**
     * Newest rows come first because rows are ordered by id descending.
     */
    private static final String SQL_GET_BY_ID = "select * from subjectBackpack where subjectId=? " +
            " and sessionId=? " + " order by id desc";
    private static final String SQL_DELETE = "delete from subjectBackpack"
                + " where subjectId=? and sessionId=?";
    private static final String SQL_INSERT = "insert into subjectBackpack("
                + "subjectId, "
                + "sessionId, "
                + "ttId, "
                + "videoId, "
                + "fileName, "
                + "description, "
                + "filePath, "
                + "fileLength, "
                + "createdBy, "
                + "fileDate, "
                + "mimetype, "
                + "id, "
                + "thumbnail, "
                + "timepoint, "
                + "filepathlocal"
                + ") values ("
                + "?, " // 1 subjectId
                + "?, " // 2 sessionId
                + "?, " // 3 ttId
                + "?, " // 4 videoId
                + "?, " // 5 fileName
                + "?, " // 6 description
                + "?, " // 7 filePath
                + "?, " // 8 fileLength
                + "?, " // 9 createdBy
                + "?, " // 10 fileDate
                + "?, " // 11 mimetype
                + "?, " // 12 id
                + "?, " // 13 thumbnail
                + "?, " // 14 timepoint
                + "?" // 15 filepathLocal
                + ")";
    private static final String SQL_GET_BY_DOWNLOAD_ID = "select * from subjectBackpack"
            + " where downloadId=?"; // 1 = downloadId
    /**
     * The positive subject and session filter leaves out rows saved with zero or negative ids, so
     * only backpack items attached to a real subject and session are returned.
     */
    private static final String SQL_GET_BY_VIDEOID = "select * from subjectBackpack"
            + " where subjectId>0 and sessionId>0 and videoId=? " + " order by id desc";
    /**
     * Matches by downloadId rather than id, so every row sharing that download id is marked
     * downloaded.
     */
    private static final String SQL_UPDATE_DOWNLOADED_INFO = "update subjectBackpack set"
            + " isdownloaded=1 " + " where downloadId=?";
    private static final String SQL_UPDATE = "update subjectBackpack set isdownloaded=1, "
            + "filepathlocal=?" + " where id=?";
    /**
     * Sets downloadId back to -1 so that a later download with the old id no longer matches this
     * row.
     */
    private static final String SQL_DELETE_DOWNLOAD_INFO = "update subjectBackpack set "
            + "isdownloaded=0, downloadId=-1" + " where downloadId=?";
    private static final String SQL_UPDATE_LARGE_FILE_INFO = "update subjectBackpack set"
            + " downloadId=?, filepathlocal=? " + " where id=?";

    private static final String SQL_GET_ALL = "select * from subjectBackpack";

    /**
     * add all backpack items to db.
     * @param db  : {@link SQLiteDatabase}
     * @param subjectId : id of subject
     * @param sessionId : id of session
     * @param backpackItems : List Of {@link Backpack}
     */
    public static void save(SQLiteDatabase db, ArrayList<Backpack> backpackItems,
                            int subjectId, int sessionId) {
        // A null or empty list writes nothing.
        if (backpackItems != null && backpackItems.size() > 0) {
            int count = backpackItems.size();
            for (int i = 0; i < count; i++) {
                // A videoId of 0 is passed, so an item keeps its own video id or is stored with 0.
                add(db, backpackItems.get(i), subjectId, sessionId, 0L);
            }
        }
    }

    public static void save(SQLiteDatabase db, Backpack item,
                                      int subjectId, int sessionId, long videoId) {
        add(db, item, subjectId, sessionId, videoId);
    }

    /**
     * add a backpack item to db.
     * @param db  : {@link SQLiteDatabase}
     * @param item : item {@link Backpack} to add
     * @param subjectId  : id of subject
     * @param sessionId : id of session
     * @param videoId : video id used when the item has none
     */
    private static void add(SQLiteDatabase db, Backpack item,
                                    int subjectId, int sessionId, long videoId) {
        // Bind values must stay in the same order as the column list in SQL_INSERT; the trailing
        // numbers tie each value to its placeholder.
        db.execSQL(SQL_INSERT,
                new Object[] {
                    subjectId, // 1
                    sessionId, // 2
                    0, // 3
                    (item.getVideoId() != 0 ? item.getVideoId() : videoId), // 4
                    StringUtils.prepare(item.getFileName()), // 5
                    StringUtils.prepare(item.getDescription()), // 6
                    StringUtils.prepare(item.getFilePath()), // 7
                    item.getFileLength(), // 8
                    (item.getCreatedBy() != null ? StringUtils.prepare(
                    item.getCreatedBy().getFullname()) : StringUtils.prepare(null)), // 9
                    StringUtils.prepare(item.getFileDate()), // 10
                    StringUtils.prepare(item.getMimetype()), // 11
                    (item.getId()), // 12
                    StringUtils.prepare(item.getThumbnail()), // 13
                    item.getTimepoint(), // 14
                    StringUtils.prepare(null)// 15, filepathlocal
                });
    }

    /**
     * returns cursor with backpack filds.
     * @param db  : {@link SQLiteDatabase}
     * @param subjectId  : id of subject
     * @param sessionId : id of session
     * @return  cursor : {@link Cursor} with backpack fields
     */
    public static Cursor getById(SQLiteDatabase db, int subjectId, int sessionId) {
        return db.rawQuery(SQL_GET_BY_ID, new String[] { Integer.toString(subjectId),
                    Integer.toString(sessionId) });
    }

    /**
     * returns cursor with backpack in a video.
     * @param db  : {@link SQLiteDatabase}
     * @param videoId  : id of video
     * @return  cursor : {@link Cursor} with backpack fields
     */
    public static Cursor getByVideoId(SQLiteDatabase db, long videoId) {
        return db.rawQuery(SQL_GET_BY_VIDEOID,
                new String[] { Long.toString(videoId)});
    }

    /**
     * The ids are joined into the where clause as text rather than bound, which is workable only
     * because all three are ints.
     */
    public static void deleteBackpackById(SQLiteDatabase db, int subjectId, int sessionId, int id) {
        String sql = "subjectId= " + subjectId + " and " + "sessionId= " + sessionId
                + " and " + "id= " + id;
        db.delete("subjectBackpack", sql, null);
    }

    /**
     * delete all backpack items for a Subject.
     * @param db  : {@link SQLiteDatabase}
     * @param subjectId  : id of subject
     * @param sessionId : id of session
     */
    public static void clear(SQLiteDatabase db, int subjectId, int sessionId) {
        // Both ids are bound as strings, in the order subjectId then sessionId, to match
        // SQL_DELETE.
        final String[] bindArgs = { Integer.toString(subjectId), Integer.toString(sessionId) };
        // The delete runs in a transaction, so it is either applied in full or not at all.
        db.beginTransaction();
        try {
            db.execSQL(SQL_DELETE, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * updates the downloaded backpack with filepathlocal after successful download.
     * @param db  : {@link SQLiteDatabase}
     * @param backpack : backpack to update file path
     */
    public static void updateBackpack(SQLiteDatabase db, Backpack backpack) {
        // Bind order is filepathlocal then id, matching the placeholders in SQL_UPDATE.
        db.execSQL(SQL_UPDATE, new String[] {
                        backpack.getFilepathLocal(), Integer.toString(backpack.getId()) });
    }

    /**
     * updates the large downloaded backpack with filepathlocal after successful download.
     * @param db  : {@link SQLiteDatabase}
     * @param backpack : backpack to update file path and downloadId
     */
    public static void updateBackpackForLargeFiles(SQLiteDatabase db, Backpack backpack) {
        // Bind order is downloadId, filepathlocal, id. Unlike SQL_UPDATE, this statement leaves
        // isdownloaded unchanged.
        db.execSQL(SQL_UPDATE_LARGE_FILE_INFO,
                        new String[] { Long.toString(backpack.getDownloadId()),
                                backpack.getFilepathLocal(), Integer.toString(backpack.getId()) });
    }
    public static void updateBackpackDownloadInfo(SQLiteDatabase db, long downloadId) {
        db.execSQL(SQL_UPDATE_DOWNLOADED_INFO, new String[] { Long.toString(downloadId) });

    }

    /**
     * Edit downloaded backpack and reset all the downloaded infos of the
     * backpack file.
     */
    public static void editDownloadedBackpack(SQLiteDatabase db, long downloadId) {
        // Called with the old download id, this clears the downloaded flag on every backpack row
        // that still carries it.
        db.execSQL(SQL_DELETE_DOWNLOAD_INFO, new Object[] { downloadId });
    }
}
