/*
 * Persists Subject records in the Subjects table, each identified by the pair subjectId and
 * sessionId. save inserts a list, and getSubjectById and getAllSubjects map rows back into Subject
 * objects with different sets of fields. getAll hands the raw cursor to the caller.
 * updateSubjectInfo overwrites three detail columns and marks the row synced, and
 * deleteSubjectById removes the rows for one pair. Every method works on the passed-in database
 * and keeps no state between calls.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.models.SubjectInfo;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.util.ArrayList;

public class SubjectsHelper {
    /**
     * isSynced and subjectDescription are absent from this column list; within this class only
     * updateSubjectInfo writes them.
     */
    private static final String SQL_INSERT = "insert into Subjects"
                    + "(subjectId, subjectName, sessionId, sessionName, professorId, professorName, professorImageUrl, departmentId, department, instituteId, institute, videoCount, subscribed, isLessonPlanAvailable, flippedLecturesCount) "
                    + "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * A lookup needs both ids, since the same subjectId can appear under different sessionIds.
     */
    private static final String SQL_GET_BY_ID = "select * from Subjects where subjectId=? and sessionId=?";
    private static final String SQL_GET_ALL_SUBJECTS = "select * from Subjects";
    /**
     * Every update sets isSynced to 1, so getSubjectById reports a subject as synced once its info
     * has been written through this statement.
     */
    private static final String SQL_UPDATE_SUBJECT_INFO = "update Subjects set isLessonPlanAvailable=?, subscribed=?, subjectDescription=?, isSynced=1  where subjectId=? and sessionId=?";

    /**
     * Null entries in the list are skipped, and the rest are inserted one by one without a
     * transaction. A null or empty list does nothing.
     */
    public static void save(SQLiteDatabase ttDB, ArrayList<Subject> subjects) {
        if (subjects != null && subjects.size() > 0) {
            for (int i = 0, size = subjects.size(); i < size; ++i) {
                if (subjects.get(i) != null) {
                    add(ttDB, subjects.get(i));
                }
            }
        }
    }

    /**
     * The null check repeats the one in save, so add also tolerates a null subject on its own.
     */
    private static void add(SQLiteDatabase ttDB, Subject subject) {
        if (subject != null) {
            ttDB.execSQL(SQL_INSERT,
                            new Object[] {
                                    subject.getSubjectId(), StringUtils.prepare(subject.getSubjectName()),
                                    subject.getSessionId(), StringUtils.prepare(subject.getSessionName()),
                                    subject.getProfessorId(), StringUtils.prepare(subject.getProfessorName()),
                                    StringUtils.prepare(subject.getProfessorImageUrl()),
                                    subject.getDepartmentId(), StringUtils.prepare(subject.getDepartment()),
                                    subject.getInstituteId(), StringUtils.prepare(subject.getInstitute()),
                                    subject.getVideoCount(), subject.getSubscribed(),
                                    subject.getLessonPlanAvailable(), subject.getFlippedLecturesCount()
                                  });
        }
    }

    /**
     * Returns null if no row matches the pair. The result is filled with names, department,
     * professor, flags, counts and description, but subjectId and sessionId are not set from the
     * row. If several rows match, the loop writes into the same object each pass, so the last
     * row's values remain.
     */
    public static Subject getSubjectById(SQLiteDatabase ttDB, int subjectId, int sessionId) {
        Cursor cursor = ttDB.rawQuery(SQL_GET_BY_ID, new String[] { Integer.toString(subjectId),  Integer.toString(sessionId)});

        Subject subject;

        if (cursor.getCount() < 1) {
            subject = null;
        } else {
            subject = new Subject();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                subject.setSubjectName(cursor.getString(cursor.getColumnIndex("subjectName")));
                subject.setSessionName(cursor.getString(cursor.getColumnIndex("sessionName")));
                subject.setDepartmentId(cursor.getInt(cursor.getColumnIndex("departmentId")));
                subject.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
                subject.setProfessorName(cursor.getString(cursor.getColumnIndex("professorName")));
                subject.setProfessorId(cursor.getInt(cursor.getColumnIndex("professorId")));
                subject.setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")));
                subject.setLessonPlanAvailable(cursor.getInt(cursor.getColumnIndex("isLessonPlanAvailable")));
                subject.setIsSynced(cursor.getInt(cursor.getColumnIndex("isSynced")));
                subject.setVideoCount(cursor.getInt(cursor.getColumnIndex("videoCount")));
                subject.setSubjectDescription(cursor.getString(cursor.getColumnIndex("subjectDescription")));
                subject.setProfessorImageUrl(cursor.getString(cursor.getColumnIndex("professorImageUrl")));
                subject.setFlippedLecturesCount(cursor.getInt(cursor.getColumnIndex("flippedLecturesCount")));

                cursor.moveToNext();
            }
        }
        cursor.close();
        return subject;
    }

    /**
     * Returns null when the table is empty. Otherwise it returns one Subject per row, holding only
     * subjectId, sessionId, subjectName and sessionName.
     */
    public static ArrayList<Subject> getAllSubjects(SQLiteDatabase ttDB) {
        Cursor cursor = ttDB.rawQuery(SQL_GET_ALL_SUBJECTS, null);

        ArrayList<Subject> subjects;

        if (cursor.getCount() < 1) {
            subjects = null;
        } else {
            subjects = new ArrayList<Subject>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                Subject subject = new Subject();
                subject.setSessionName(cursor.getString(cursor.getColumnIndex("sessionName")));
                subject.setSubjectName(cursor.getString(cursor.getColumnIndex("subjectName")));
                subject.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectId")));
                subject.setSessionId(cursor.getInt(cursor.getColumnIndex("sessionId")));
                subjects.add(subject);

                cursor.moveToNext();
            }
        }
        cursor.close();
        return subjects;
    }

    /**
     * Returns the open cursor without reading it; the caller owns the cursor and has to close it.
     */
    public static Cursor getAll(SQLiteDatabase ttDB) {
        return ttDB.rawQuery(SQL_GET_ALL_SUBJECTS, null);
    }

    /**
     * subjectId comes from subjectInfo but sessionId comes from the argument. If no row has that
     * pair, the statement changes nothing.
     */
    public static void updateSubjectInfo(SQLiteDatabase ttDB, SubjectInfo subjectInfo, int sessionId) {
        ttDB.execSQL(SQL_UPDATE_SUBJECT_INFO,
                        new Object[] {
                                subjectInfo.getLessonPlanAvailable(), subjectInfo.getSubscribed(), subjectInfo.getSubjectDescription(),
                                subjectInfo.getSubjectId(), sessionId
                        });
    }

    /**
     * Removes every row with both the given subjectId and sessionId, without a transaction of its
     * own.
     */
    public static void deleteSubjectById(SQLiteDatabase ttDB, int subjectId, int sessionId) {
        ttDB.delete("Subjects", "subjectId= "+ subjectId + " and sessionId= " + sessionId , null);
    }
}
