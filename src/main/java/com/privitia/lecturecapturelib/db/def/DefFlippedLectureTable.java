/*
 * Defines the FlippedLecture table through column name constants, a create statement built from
 * them and two index statements. The constants are spliced into the create text, so changing a
 * constant's value changes the column name only for tables created afterwards. A table that
 * already exists is kept as it is by if not exists.
 */
package com.privitia.lecturecapturelib.db.def;

/**
 * 
 * List of all columns and constants in FlippedLecture table
 */
public class DefFlippedLectureTable {
	
	public static final String FLIPPEDLECTURE_TABLE = "FlippedLecture";
	
	public static final String VIDEO_ID = "videoId";
	
	public static final String TOPIC = "topic";
	public static final String SUBJECT_ID = "subjectId";
	public static final String SESSION_ID = "sessionId";
	public static final String LECTURE_NAME = "lectureName";
	public static final String PROF_NAME = "profName";
	public static final String START_TIME = "startTime";
	public static final String TAP_N_TOGGLE = "tapNToggle";
	
	public static final String PIC_URL = "picUrl";
	public static final String VIEWS = "views";
	public static final String ACTUAL_DURATION = "actualDuration";
	public static final String LAST_POSITION = "lastPosition";
	public static final String STATUS = "status";
	
	public static final String CATEGORY_ID = "categoryId";
	public static final String CATEGORY_TITLE = "categoryTitle";
	
	/**
	 * Only videoId has a default, 0. Every other column besides _id stays null unless the insert
	 * sets it.
	 */
	public static final String FLIPPEDLECTURE_CREATE_TABLE = "create table if not exists "
			+ FLIPPEDLECTURE_TABLE + " (_id integer primary key autoincrement, "
			+ CATEGORY_ID + " integer,  "
			+ CATEGORY_TITLE + " text, "
			+ TOPIC + " text, "
			+ SUBJECT_ID + " integer,  "
			+ SESSION_ID + " integer,  "
			+ LECTURE_NAME + " text, "
			+ PROF_NAME + " text, "
			+ START_TIME + " text, "
			+ VIDEO_ID + " integer default 0, "
			+ TAP_N_TOGGLE + " text,  "
			+ PIC_URL + " text,  "
			+ VIEWS + " integer,  "
			+ ACTUAL_DURATION + " real,  "
			+ LAST_POSITION + " real,  "
			+ STATUS + " integer "
			+ ");";
			
	public static final String FLIPPEDLECTURE_CREATE_INDEX1 = " create index if not exists idx_FlippedLecture_1 on "+FLIPPEDLECTURE_TABLE+"("+VIDEO_ID+");";
	/**
	 * A composite index on (subjectId, sessionId) serves filters on subjectId alone or on both
	 * columns, but not on sessionId alone.
	 */
	public static final String FLIPPEDLECTURE_CREATE_INDEX2 = " create index if not exists idx_FlippedLecture_2 on "+FLIPPEDLECTURE_TABLE+"("+SUBJECT_ID+", "+SESSION_ID+");";
}
