/*
 * Keeps Lecture objects in the Lectures table, together with three list flags: recently watched,
 * new content and live. save calls add once for each lecture and gives every lecture in the call
 * the same flags. The other methods read, delete or update rows. clear and update run inside their
 * own transaction. The download id written by update is what getDownloadedLectures filters on.
 * saveCurrentPosition records playback progress, matching rows by ttid.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class LectureHelper {

    /**
     * The 29 columns match add's 29 values in order. The last three are the flags, which are
     * stored as 1 or 0.
     */
    private static final String SQL_INSERT = "insert into Lectures(ttid, active, status, videoId, subjectId, " +
            "subjectName, sessionId, sessionName, topic, professorId, professorName, professorImageUrl, " +
            "departmentId, department, instituteId, institute, startTime, endTime, actualDuration, " +
            "tapNToggle, slideCount, noaudio, views, documentCount, seqNo, lastPosition, recentlyWatched, newContent, live) " +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_GET_ALL = "select * from Subjects";

    private static final String SQL_GET_BY_ID = "select * from Lectures where subjectId=? and sessionId=?";

    private static final String SQL_DELETE = "delete from Lectures where subjectId=? and sessionId=?";

    /**
     * Both update statements match rows by ttid, so every row sharing a ttid is changed.
     */
    private static final String SQL_UPDATE = "update Lectures set downloadId=?  where ttid=?";
    private static final String SQL_GET_BY_VIDEOID = "select * from Lectures where videoId=?";
    private static final String SQL_GET_BY_DOWNLOAD_ID = "select * from Lectures where downloadId=?";
    /**
     * A downloadId of zero or less, or a null one, counts as not downloaded.
     */
    private static final String SQL_GET_DOWNLOADED_LECTURES = "select * from Lectures where downloadId > 0";
    private static final String SQL_UPDATE_INFO = "update Lectures set lastPosition=?  where ttid=?";



    /**
     * A null or empty list returns at once. The three flags apply to the whole list, so save(db,
     * list, true, false, false) marks every lecture in it as recently watched only.
     */
    public static void save(SQLiteDatabase db, ArrayList<Lecture> lectures, boolean lastwatched, boolean newcontent, boolean live) {

        if (lectures == null || lectures.size() == 0) {
            return;
        }

        for (int i=0; i<lectures.size(); i++) {
            Lecture lecture = lectures.get(i);
            LectureHelper.add(db, lecture, lastwatched, newcontent, live);
        }
    }

    private static void add(SQLiteDatabase db, Lecture lecture, boolean lastwatched, boolean newcontent, boolean live) {

        // Booleans are written as 1 or 0 so they can be bound as integers.
        db.execSQL(SQL_INSERT, new Object[]{
                lecture.getTtid(),
                lecture.getActive(),
                lecture.getStatus(),
                lecture.getVideoId(),
                lecture.getSubjectId(),
                StringUtils.prepare(lecture.getSubjectName()),
                lecture.getSessionId(),
                StringUtils.prepare(lecture.getSessionName()),
                StringUtils.prepare(lecture.getTopic()),
                lecture.getProfessorId(),
                StringUtils.prepare(lecture.getProfessorName()),
                StringUtils.prepare(lecture.getProfessorImageUrl()),
                lecture.getDepartmentId(),
                StringUtils.prepare(lecture.getDepartment()),
                lecture.getInstituteId(),
                StringUtils.prepare(lecture.getInstitute()),
                StringUtils.prepare(lecture.getStartTime()),
                StringUtils.prepare(lecture.getEndTime()),
                lecture.getActualDuration(),
                lecture.getTapNToggle(),
                lecture.getSlideCount(),
                lecture.getNoaudio(),
                lecture.getViews(),
                lecture.getDocumentCount(),
                lecture.getSeqNo(),
                lecture.getLastPosition(),
                lastwatched ? 1 : 0,
                newcontent ? 1 : 0,
                live ? 1 : 0,
        });
    }

    /**
     * Returns an open cursor over every row of the Subjects table, and the caller must close it.
     */
    public static Cursor getAll(SQLiteDatabase db) {
        return db.rawQuery(SQL_GET_ALL, null);
    }

    /**
     * Returns an open cursor over this subject and session's lectures, and the caller must close
     * it.
     */
    public static Cursor getById(SQLiteDatabase db, int subjectId, int sessionId) {
        return db.rawQuery(SQL_GET_BY_ID, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId)
        });
    }

    /**
     * Returns null when no row has this video id. Otherwise each matching row overwrites the same
     * Lecture, so the last row's values win. Only the columns read below are filled in.
     */
    public static Lecture getByVideoId(SQLiteDatabase db, long videoId) {

        Cursor cursor = db.rawQuery(SQL_GET_BY_VIDEOID, new String[]{
                Long.toString(videoId),
        });

        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }

        Lecture lecture = new Lecture();
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            String topic = cursor.getString(cursor.getColumnIndex("topic"));
            String professorName = cursor.getString(cursor.getColumnIndex("professorName"));
            String startTime = cursor.getString(cursor.getColumnIndex("startTime"));

            int dSubjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
            String dSubjectName = cursor.getString(cursor.getColumnIndex("subjectName"));

            int dSessionId = cursor.getInt(cursor.getColumnIndex("sessionId"));
            String dSessionName = cursor.getString(cursor.getColumnIndex("sessionName"));
            String department = cursor.getString(cursor.getColumnIndex("department"));
            String endTime = cursor.getString(cursor.getColumnIndex("endTime"));

            int ttid = cursor.getInt(cursor.getColumnIndex("ttid"));
            int seqNo = cursor.getInt(cursor.getColumnIndex("seqNo"));

            lecture.setTopic(topic);
            lecture.setProfessorName(professorName);
            lecture.setDepartment(department);
            lecture.setSubjectName(dSubjectName);
            lecture.setSessionName(dSessionName);
            lecture.setStartTime(startTime);
            lecture.setEndTime(endTime);
            lecture.setTtid(ttid);
            // The video id is taken from the argument, not from the row.
            lecture.setVideoId(videoId);
            lecture.setSessionId(dSessionId);
            lecture.setSubjectId(dSubjectId);
            lecture.setSeqNo(seqNo);
            cursor.moveToNext();
        }
        cursor.close();

        return lecture;
    }

    /**
     * Returns null instead of an empty cursor, so callers must check for null. A cursor that is
     * returned stays open for the caller to close.
     */
    public static Cursor getDownloadedLectures(SQLiteDatabase db) {

        Cursor cursor = db.rawQuery(SQL_GET_DOWNLOADED_LECTURES, null);

        if (cursor.getCount() < 1) {
            cursor.close();
            return null;
        }

        return cursor;
    }


    /**
     * endTransaction commits only if setTransactionSuccessful was reached. If execSQL throws, the
     * delete is rolled back.
     */
    public static void clear(SQLiteDatabase db,int subjectId, int sessionId) {
        db.beginTransaction();
        try {
            db.execSQL(SQL_DELETE, new String[]{
                    Integer.toString(subjectId),
                    Integer.toString(sessionId)
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }



    /**
     * Writes the download id to the rows with this ttid, using the same commit-or-rollback pattern
     * as clear.
     */
    public static void update(SQLiteDatabase db, int ttid, long downloadId) {
        db.beginTransaction();
        try {
            db.execSQL(SQL_UPDATE, new String[]{
                    Long.toString(downloadId),
                    Integer.toString(ttid)
            });

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Unlike the other two tables, this one is keyed by ttid, and it runs without a transaction.
     */
    public static void saveCurrentPosition(SQLiteDatabase db,long startPosition, long ttid) {

        db.execSQL(SQL_UPDATE_INFO, new String[]{
                Long.toString(startPosition),
                Long.toString(ttid),
        });
    }



}
