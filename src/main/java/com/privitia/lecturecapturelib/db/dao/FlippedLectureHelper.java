/*
 * Keeps the flipped lectures of one subject and session in the FlippedLecture table. save passes
 * each category to add, and add writes one row for each lecture in that category. clear deletes
 * the rows for a subject and session, and getById returns them as a cursor. getLectureByVideoId
 * rebuilds a Lecture from the stored rows and looks up the subject and session names through
 * SubjectsHelper. saveCurrentPosition updates the stored playback position, matching rows by video
 * id.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.FC_CreatedBy;
import com.privitia.lecturecapturelib.models.FlippedLecture;
import com.privitia.lecturecapturelib.models.FlippedLectureCategory;
import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class FlippedLectureHelper {

    /**
     * The fifteen columns are listed in the same order as the fifteen values add binds, so adding
     * or moving a column means changing both.
     */
    private static final String SQL_INSERT = "insert into FlippedLecture(categoryId, categoryTitle, topic, subjectId, sessionId, " +
            "lectureName, profName, startTime, videoId, tapNToggle, picUrl, views, actualDuration, lastPosition, status) " +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_GET_BY_ID = "select * from FlippedLecture where subjectId=? and sessionId=?";

    private static final String SQL_DELETE = "delete from FlippedLecture where subjectId=? and sessionId=?";
    private static final String SQL_GET_BY_VIDEO_ID = "select * from FlippedLecture where videoId=?";

    private static final String SQL_UPDATE_INFO = "update FlippedLecture set lastPosition=?  where videoId=?";

    /**
     * A null or empty category list writes nothing. Rows are only ever appended here, so a caller
     * replacing a subject's data must call clear first.
     */
    public static void save(SQLiteDatabase db, ArrayList<FlippedLectureCategory> categories, int subjectId, int sessionId) {

        if (categories != null && categories.size()>0) {

            for (int i=0; i<categories.size(); i++) {
                FlippedLectureHelper.add(db, categories.get(i), subjectId, sessionId);
            }

        }

    }

    /**
     * A category whose lecture list is null or empty adds no rows, and its title is stored only on
     * its lectures' rows.
     */
    private static void add(SQLiteDatabase db, FlippedLectureCategory category, int subjectId, int sessionId) {

        if (category.getLectures() != null && category.getLectures().size() > 0)
        {

            for (int i=0; i<category.getLectures().size(); i++)
            {

                FlippedLecture flippedLecture = category.getLectures().get(i);
                // The creator may be null, and in that case profName receives
                // StringUtils.prepare(null).
                FC_CreatedBy createdBy = flippedLecture.getCreatedBy();

                // The lectureName slot gets the topic a second time. picUrl is a relative path
                // built from the fcid, so fcid 42 gives "/download1/embedded/thumbnails/fc42.jpg".
                db.execSQL(SQL_INSERT, new Object[]{
                        category.getCategoryId(),
                        StringUtils.prepare(category.getCategoryTitle()),
                        StringUtils.prepare(flippedLecture.getTopic()),
                        subjectId,
                        sessionId,
                        StringUtils.prepare(flippedLecture.getTopic()),
                        StringUtils.prepare(createdBy != null ? createdBy.getFullname() : null),
                        StringUtils.prepare(flippedLecture.getStartTime()),
                        flippedLecture.getVideoId(),
                        flippedLecture.getTapNToggle(),
                        "/download1/embedded/thumbnails/fc" + flippedLecture.getFcid() + ".jpg",
                        flippedLecture.getViews(),
                        flippedLecture.getActualDuration(),
                        flippedLecture.getLastPosition(),
                        flippedLecture.getStatus()
                });

            }
        }

    }

    /**
     * Removes every row for the subject and session pair, across all categories.
     */
    public static void clear(SQLiteDatabase db, int subjectId, int sessionId) {

        db.execSQL(SQL_DELETE, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId)
        });
    }


    /**
     * Returns an open cursor over all rows for the pair, and the caller must close it.
     */
    public static Cursor getById(SQLiteDatabase db, int subjectId, int sessionId) {
        return db.rawQuery(SQL_GET_BY_ID, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId)
        });
    }

    /**
     * Returns null when no row has this video id. Otherwise every matching row is copied into the
     * same Lecture, so the last row's values win. The video id comes from the argument rather than
     * the row.
     */
    public static Lecture getLectureByVideoId(SQLiteDatabase db, long videoId) {

        Cursor cursor = db.rawQuery(SQL_GET_BY_VIDEO_ID, new String[]{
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
            String lecturerName = cursor.getString(cursor.getColumnIndex("profName"));
            String startTime = cursor.getString(cursor.getColumnIndex("startTime"));
            String thumbnailUrl = cursor.getString(cursor.getColumnIndex("picUrl"));

            int dSubjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
            int dSessionId = cursor.getInt(cursor.getColumnIndex("sessionId"));

            // Subject and session names are not stored in this table, so they are looked up for
            // each row.
            Subject subject = SubjectsHelper.getSubjectById(db, dSubjectId, dSessionId);

            lecture.setTopic(topic);
            lecture.setProfessorName(lecturerName);
            if (subject != null) {
                lecture.setSubjectName(subject.getSubjectName());
                lecture.setSessionName(subject.getSessionName());
            } else {
                // If the subject lookup returns null, the fixed placeholder names "Subject" and
                // "Session" are used.
                lecture.setSubjectName("Subject");
                lecture.setSessionName("Session");
            }
            lecture.setStartTime(startTime);
            lecture.setVideoId(videoId);
            lecture.setSessionId(dSessionId);
            lecture.setSubjectId(dSubjectId);
            // This table has no sequence number, so the Lecture always gets 0.
            lecture.setSeqNo(0);
            lecture.setThumbnailUrl(thumbnailUrl);
            cursor.moveToNext();
        }
        cursor.close();

        return lecture;
    }

    /**
     * Sets lastPosition on every row holding this video id, and does nothing if no row matches.
     */
    public static void saveCurrentPosition(SQLiteDatabase db,long startPosition, long videoId) {

        db.execSQL(SQL_UPDATE_INFO, new String[]{
                Long.toString(startPosition),
                Long.toString(videoId),
        });
    }

}
