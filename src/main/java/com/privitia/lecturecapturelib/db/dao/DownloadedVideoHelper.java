package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Tracks downloaded lecture videos in the VideosService table, including progress percentage and
 * view count.
 */
public class DownloadedVideoHelper {

    private static final String SQL_GET_BY_VIDEOID = "select * from VideosService"
                + " where videoid=?"; // 1 = videoId
    /**
     * Only rows whose isdownloaded value is positive count as downloaded.
     */
    private static final String SQL_GET_ALL = "select * from VideosService"
            + " where isdownloaded > 0";
    private static final String SQL_INSERT = "insert into VideosService("
            + "ttid, "
            + "videoid, "
            + "filepathlocal, "
            + "downloadid, "
            + "isdownloaded, "
            + "percentage, "
            + "views)"
            + " values ("
            + "?, " // 1 ttid
            + "?, " // 2 videoid
            + "?, " // 3 filepathlocal
            + "?, " // 4 downloadId
            + "?, " // 5 isdownloaded
            + "?, " // 6 percentage
            + "?" // 7 views
            + ")";
    private static final String SQL_UPDATE_DOWNLOAD_INFO = "update VideosService set "
                + "isdownloaded=?, views=? "
                + " where downloadid=?"; // 3 = downloadId
    private static final String SQL_UPDATE_DOWNLOAD_PROGRESS = "update VideosService set "
            + "percentage=? "
            + " where downloadid=?"; // 2 = downloadId
    // 1 = videoId
    private static final String SQL_DELETE_DOWNLOAD_INFO = "delete from VideosService"
                + " where videoid=?";

    /**
     * save a VideoDownloadInfo.
     * @param db  : {@link SQLiteDatabase}
     * @param downloadInfo : downloadInfo {@link VideoDownloadInfo} to add
     */
    public static void save(SQLiteDatabase db, VideoDownloadInfo downloadInfo) {
        add(db, downloadInfo);
    }

    /**
     * add a VideoDownloadInfo.
     * @param db  : {@link SQLiteDatabase}
     * @param downloadInfo : downloadInfo {@link VideoDownloadInfo} to add
     */
    private static void add(SQLiteDatabase db, VideoDownloadInfo downloadInfo) {
        // A new row always starts at 0 percent and 1 view, whatever the passed object holds.
        final Object[] bindArgs = new Object[] { downloadInfo.getTtid(),
                downloadInfo.getVideoid(),
                StringUtils.prepare(downloadInfo.getFilepathLocal()),
                downloadInfo.getDownloadId(),
                downloadInfo.isDownloaded(),
                0, // percentage
                1 // views
            };
        db.beginTransaction();
        try {
            db.execSQL(SQL_INSERT, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * returns downloaded videos from db.
     * @param db  : {@link SQLiteDatabase}
     * @return  : {@link Lecture} list of downloaded videos
     */
    public static List<Lecture>  getAllDownloadedVideos(SQLiteDatabase db) {
        List<Lecture> allDownloadeds = new ArrayList<Lecture>();
        final Cursor c = db.rawQuery(SQL_GET_ALL, null);
        if (c.getCount() < 1) {
            c.close();
            return allDownloadeds;
        }
        c.moveToFirst();
        while (!c.isAfterLast()) {
             long videoId = c.getLong(c.getColumnIndex("videoid"));
             // The lecture is looked up in the regular, lesson-plan and flipped lecture tables in
             // that order, and the first match is used. Rows with no match, or with a video id of
             // 0 or less, are skipped.
             Lecture lecture = videoId > 0 ? LectureHelper.getByVideoId(db, videoId) : null;
             if(lecture == null)
                lecture = videoId > 0
                     ? LessonPlanHelper.getLectureByVideoId(db, videoId) : null;
             if(lecture == null)
                 lecture = videoId > 0
                     ? FlippedLectureHelper.getLectureByVideoId(db, videoId) : null;
             if(lecture != null)
                 allDownloadeds.add(lecture);
             c.moveToNext();
        }
        c.close();
        // The list is reversed to present rows opposite to their cursor order, which usually puts
        // the most recently inserted downloads first.
        Collections.reverse(allDownloadeds);
        return allDownloadeds;
    }

    /**
     * returns video by videoid.
     * @param db  : {@link SQLiteDatabase}
     * @param videoId : videoId of video
     * @return {@link VideoDownloadInfo} returns video Downlaod Info downaload by id
     * null if no video exists with videoId
     */
    public static VideoDownloadInfo getByVideoId(SQLiteDatabase db, long videoId) {
        VideoDownloadInfo dowInfo =  null;
        final Cursor c = db.rawQuery(SQL_GET_BY_VIDEOID,
                        new String[] { Long.toString(videoId) });
        // Returns null when no row has this videoId. If several do, the last row's values are the
        // ones returned.
        if (c.getCount() < 1) {
            c.close();
            return null;
        }
        dowInfo =  new VideoDownloadInfo();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            dowInfo.setTtid(c.getInt(c.getColumnIndex("ttid")));
            dowInfo.setVideoid(c.getInt(c.getColumnIndex("videoid")));
            dowInfo.setDownloadId(c.getInt(c.getColumnIndex("downloadid")));
            dowInfo.setIsDownloaded(c.getInt(c.getColumnIndex("isdownloaded")));
            dowInfo.setFilepathLocal(c.getString(c.getColumnIndex("filepathlocal")));
            dowInfo.setPercentage(c.getInt(c.getColumnIndex("percentage")));
            dowInfo.setViews(c.getInt(c.getColumnIndex("views")));
            c.moveToNext();
        }
        c.close();
        return dowInfo;
    }

    /**
     * update a downloaded video's state and views by downloadId.
     * @param db  : {@link SQLiteDatabase}
     * @param downloadInfo : downloadInfo {@link VideoDownloadInfo} to update
     */
    public static void updateDownloadInfo(SQLiteDatabase db,
                                          VideoDownloadInfo downloadInfo) {
        // Bind order is isdownloaded, views, downloadId, matching SQL_UPDATE_DOWNLOAD_INFO. Every
        // row with this downloadId is updated.
        final Object[] bindArgs = new Object[] {
                Integer.toString(downloadInfo.isDownloaded()),
                Integer.toString(downloadInfo.getViews()),
                Long.toString(downloadInfo.getDownloadId()) };
        db.beginTransaction();
        try {
            db.execSQL(SQL_UPDATE_DOWNLOAD_INFO, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

    }

    /**
     * update a Download progress.
     * @param db  : {@link SQLiteDatabase}
     * @param downloadId : DownloadId of download
     * @param percent    : percentage which is downloaded
     */
    public static void updateDownloadProgess(SQLiteDatabase db, long downloadId, int percent) {
        // The percent value is stored exactly as given; this method does not clamp it to 0 through
        // 100.
        final Object[] bindArgs = new Object[] {
                Integer.toString(percent),
                Long.toString(downloadId) };
        db.beginTransaction();
        try {
            db.execSQL(SQL_UPDATE_DOWNLOAD_PROGRESS, bindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * delete a downloaded video by videoId.
     * @param db  : {@link SQLiteDatabase}
     * @param videoId : videoId of video to delete
     */
    public static void deleteDownloadedVideo(SQLiteDatabase db, long videoId) {
        // Deletes by videoId, unlike the updates, which match on downloadId.
        final Object[] delBindArgs = new Object[] { videoId };
        db.beginTransaction();
        try {
            db.execSQL(SQL_DELETE_DOWNLOAD_INFO, delBindArgs);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
