/*
 * Defines the Subjects table through column name constants, the create statement built from them
 * and one composite index. The statement uses if not exists, so changing a constant or adding a
 * column here does not alter a table that already exists.
 */
package com.privitia.lecturecapturelib.db.def;

public class DefSubjectsTable {
	
	public static final String SUBJECT_TABLE = "Subjects";
	
	public static final String SUBJECT_ID = "subjectId";
	public static final String SUBJECT_NAME = "subjectName";
	public static final String SESSION_ID = "sessionId";
	public static final String SESSION_NAME= "sessionName";
	public static final String DEPT_ID = "departmentId";
	public static final String DEPT_NAME = "department";
	public static final String INSTITUTE_ID = "instituteId";
	public static final String INSTITUTE = "institute";
	public static final String PROF_ID = "professorId";
	public static final String PROF_NAME = "professorName";
	public static final String PROF_IMG_URL = "professorImageUrl";
	public static final String LESSON_PLAN_AVAILABLE = "isLessonPlanAvailable";
	public static final String IS_SYNCED = "isSynced";
	public static final String FLIPPED_LECTURES_COUNT = "flippedLecturesCount";

	public static final String VIDEO_COUNT = "videoCount";
	public static final String SUBSCRIBED = "subscribed";
	public static final String SUBJECT_DESC = "subjectDescription";
	
	
	/**
	 * subscribed, isSynced and flippedLecturesCount default to 0. subjectId is declared long,
	 * which SQLite gives numeric affinity.
	 */
	public static final String SUBJECT_CREATE_TABLE = "create table if not exists " 
			+ SUBJECT_TABLE + " (_id integer primary key autoincrement, " 
			+ SUBJECT_ID + " long, "
			+ SUBJECT_NAME + " text, "

			+ SESSION_ID + " integer, "
			+ SESSION_NAME + " text, "

			+ PROF_ID + " integer,  "
			+ PROF_NAME +" text,  " 
			+ PROF_IMG_URL + " text,  " 

			+ DEPT_ID + " integer,  " 
			+ DEPT_NAME + " text,  " 
			+ INSTITUTE_ID + " integer,  " 
			+ INSTITUTE + " text,  " 

			+ VIDEO_COUNT +" integer, "
			+ SUBSCRIBED +" integer default 0, "
			+ LESSON_PLAN_AVAILABLE + " integer,  "
			+ IS_SYNCED + " integer default 0, "
			+ FLIPPED_LECTURES_COUNT + " integer default 0, "
			+ SUBJECT_DESC +" text " + ");";

	/**
	 * The index on (subjectId, sessionId) serves lookups by subject alone or by subject and
	 * session, but not by session alone.
	 */
	public static final String SUBJECT_CREATE_INDEX1 = " create index if not exists idx_subjects_1 on "+SUBJECT_TABLE+"("+SUBJECT_ID+", "+SESSION_ID +");";
		
}
