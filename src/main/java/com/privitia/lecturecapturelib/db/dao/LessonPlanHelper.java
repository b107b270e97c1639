/*
 * Stores a lesson plan, made up of units that hold topics that hold lectures, in the LessonPlan
 * table as flat rows for one subject and session. add writes one row for each lecture, or one row
 * with only the unit and topic columns for a topic that has no lectures. Each row repeats its unit
 * and topic, so the grouped reads use DISTINCT to recover units and topics. The ttid column is
 * filled with the lecture's video id, so every lookup or update "by ttid" here expects a video id.
 * The lecture's real ttid is kept in realttid.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.models.LectureTopic;
import com.privitia.lecturecapturelib.models.LectureUnit;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class LessonPlanHelper {

    /**
     * The twenty columns match the twenty values in add's lecture branch, in order.
     */
    private static final String SQL_INSERT = "insert into LessonPlan(unitId, unitName, subjectId, sessionId, topicId, " +
            "topicName, lectureName, seqNo, profName, startTime, ttid, realttid, tapNToggle, slideCount, " +
            "noaudio, views, status, actualDuration, lastPosition, documentCount) " +
            "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    private static final String SQL_GET_ALL = "select * from LessonPlan";

    /**
     * DISTINCT folds repeated rows into one, so a unit with three lectures gives three rows but
     * one unit entry.
     */
    private static final String SQL_GET_BY_ID = "select DISTINCT unitId, unitName from LessonPlan where subjectId=? and sessionId=?";

    private static final String SQL_GET_TOPICS_BY_ID = "select DISTINCT topicId, topicName from LessonPlan where subjectId=? and sessionId=?";

    private static final String SQL_DELETE = "delete from LessonPlan where subjectId=? and sessionId=?";

    private static final String SQL_UPDATE_INFO = "update LessonPlan set lastPosition=?  where ttid=?";

    private static final String SQL_GET_BY_UNITID = "select * from LessonPlan where subjectId=? and sessionId=? and unitId=?";

    private static final String SQL_GET_BY_VIDEOID = "select * from LessonPlan where ttid=?";

    /**
     * A null or empty plan writes nothing, and earlier rows for the pair stay until clear is
     * called.
     */
    public static void save(SQLiteDatabase db, ArrayList<LectureUnit> lessonPlan, int subjectId, int sessionId) {

        if (lessonPlan != null && lessonPlan.size()>0) {

            for (int i=0; i<lessonPlan.size(); i++) {
                LessonPlanHelper.add(db, lessonPlan.get(i), subjectId, sessionId);
            }

        }

    }

    /**
     * A unit whose topic list is null or empty adds no rows at all, not even a row for the unit
     * itself.
     */
    private static void add(SQLiteDatabase db, LectureUnit lectureUnit, int subjectId, int sessionId) {

        if (lectureUnit.getLectureTopics() != null && lectureUnit.getLectureTopics().size() > 0) {

            for (int i=0; i<lectureUnit.getLectureTopics().size(); i++) {

                LectureTopic lectureTopic = lectureUnit.getLectureTopics().get(i);
                int topicId = lectureTopic.getTopicId();

                // The topic's lecture list is read directly with no null check, so it must be
                // non-null. An empty list takes the topic-only branch.
                if (lectureTopic.getLectures().size() <= 0) {

                    // topic without lectures: remaining columns stay null
                    db.execSQL(SQL_INSERT, new Object[]{
                            lectureUnit.getUnitId(),
                            StringUtils.prepare(lectureUnit.getUnitName()),
                            subjectId,
                            sessionId,
                            topicId,
                            StringUtils.prepare(lectureTopic.getTopic()),
                            StringUtils.prepare(null),
                            StringUtils.prepare(null),
                            StringUtils.prepare(null)
                    });

                } else {

                    // One row is written per lecture, each repeating the unit and topic columns.
                    for (int j=0; j<lectureTopic.getLectures().size(); j++)
                    {

                        Lecture lecture = lectureTopic.getLectures().get(j);

                        long videoId = lecture.getVideoId();

                        // the ttid column holds the video id, realttid the lecture's ttid
                        db.execSQL(SQL_INSERT, new Object[]{
                                lectureUnit.getUnitId(),
                                StringUtils.prepare(lectureUnit.getUnitName()),
                                subjectId,
                                sessionId,
                                topicId,
                                StringUtils.prepare(lectureTopic.getTopic()),
                                StringUtils.prepare(lecture.getTopic()),
                                lecture.getSeqNo(),
                                StringUtils.prepare(lecture.getProfessorName()),
                                StringUtils.prepare(lecture.getStartTime()),
                                videoId,
                                lecture.getTtid(),
                                lecture.getTapNToggle(),
                                lecture.getSlideCount(),
                                lecture.getNoaudio(),
                                lecture.getViews(),
                                lecture.getStatus(),
                                lecture.getActualDuration(),
                                lecture.getLastPosition(),
                                lecture.getDocumentCount()
                        });

                    }

                }

            }

        }

    }

    /**
     * Returns a cursor of distinct (unitId, unitName) pairs for the subject and session, and the
     * caller must close it.
     */
    public static Cursor getById(SQLiteDatabase db, int subjectId, int sessionId) {
        return db.rawQuery(SQL_GET_BY_ID, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId)
        });
    }

    public static Cursor getAll(SQLiteDatabase db) {
        return db.rawQuery(SQL_GET_ALL, null);
    }

    /**
     * Deletes all unit, topic and lecture rows for the pair, without a transaction.
     */
    public static void clear(SQLiteDatabase db,int subjectId, int sessionId) {
        db.execSQL(SQL_DELETE, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId)
        });
    }

    /**
     * The ttid column holds the video id written by add, so callers must pass a video id here.
     */
    public static void saveCurrentPosition(SQLiteDatabase db,long startPosition, long ttid) {

        db.execSQL(SQL_UPDATE_INFO, new String[]{
                Long.toString(startPosition),
                Long.toString(ttid),
        });
    }


    /**
     * Returns every row of one unit, including topic-only rows whose lecture columns are null. The
     * caller must close the cursor.
     */
    public static Cursor getUnitById(SQLiteDatabase db, int subjectId, int sessionId, int unitId) {
        return db.rawQuery(SQL_GET_BY_UNITID, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId),
                Integer.toString(unitId)
        });
    }

    /**
     * Looks up rows by the ttid column, which holds the video id, and returns null when none
     * match. Each match overwrites the same Lecture, so the last row wins.
     */
    public static Lecture getLectureByVideoId(SQLiteDatabase db, long videoId) {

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
            // The lecture's own title is stored in lectureName. The topic column holds the
            // lesson-plan topic.
            String topic = cursor.getString(cursor.getColumnIndex("lectureName"));
            String lecturerName = cursor.getString(cursor.getColumnIndex("profName"));
            String startTime = cursor.getString(cursor.getColumnIndex("startTime"));

            int dSubjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
            int dSessionId = cursor.getInt(cursor.getColumnIndex("sessionId"));

            Subject subject = SubjectsHelper.getSubjectById(db, dSubjectId, dSessionId);

            int seqNo = cursor.getInt(cursor.getColumnIndex("seqNo"));

            lecture.setTopic(topic);
            lecture.setProfessorName(lecturerName);
            if (subject != null) {
                lecture.setSubjectName(subject.getSubjectName());
                lecture.setSessionName(subject.getSessionName());
            } else {
                // If the subject lookup returns null, empty names are used, whereas
                // FlippedLectureHelper uses placeholder words.
                lecture.setSubjectName("");
                lecture.setSessionName("");
            }
            lecture.setStartTime(startTime);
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
     * Returns a cursor of distinct (topicId, topicName) pairs across all units of the subject and
     * session, and the caller must close it.
     */
    public static Cursor getTopicsById(SQLiteDatabase db, int subjectId, int sessionId) {
        return db.rawQuery(SQL_GET_TOPICS_BY_ID, new String[]{
                Integer.toString(subjectId),
                Integer.toString(sessionId)
        });
    }

}
