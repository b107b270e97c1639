/*
 * Defines the SQLite schema for the Video table: column-name constants, a create statement that
 * builds the table with an autoincrement _id key, and three index statements. Every statement uses
 * if not exists, so running it again is harmless. It never alters a table that already exists, so
 * a column added to the create string does not appear in an older database.
 */
package com.privitia.lecturecapturelib.db.def;

public class DefVideoTable {

	public static final String VIDEO_TABLE = "Video";

	/**
	 * Uses the same column name, ttid, as VIDEO_ID in DefVideoEditingCoordsTable, so rows of the
	 * two tables can be matched on it; this class's own VIDEO_ID is a different column.
	 */
	public static final String LECTURE_ID = "ttid";
	public static final String VIDEO_ID = "videoId";
	public static final String FC_ID = "fcId";
	public static final String VIDEO_POS = "videoPos";
	public static final String SUBJECT_ID = "subjectId";
	public static final String SUBJECT_NAME = "subjectName";
	public static final String SESSION_ID = "sessionId";
	public static final String FILE_PATH = "filePath";
	public static final String TITLE = "title";
	public static final String PROFESSOR = "professor";
	public static final String DESCRIPTION = "description";
	public static final String START_POS = "startPos";
	public static final String END_POS = "endPos";
	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String TAP_N_TOGGLE = "tapNToggle";
	public static final String SLIDE_VIDEO_AVAILABLE = "slideVideoAvailable";
	public static final String MULTIVIEW = "multiview";

	/**
	 * Defaults to 0 when an insert leaves it out.
	 */
	public static final String IS_DOWNLOADED = "isDownloaded";
	public static final String FILEPATH_LOCAL = "filepathLocal";
	/**
	 * Defaults to -1 in the table, so a row inserted without it reads as -1 rather than null.
	 */
	public static final String DOWNLOAD_ID = "download_id";
	/**
	 * Defaults to 0 when an insert leaves it out.
	 */
	public static final String FILE_LENGTH = "filelength";
	public static final String FILE_KEY = "filekey";

	public static final String INSTITUTE = "institute";
	public static final String DEPARTMENT = "department";
	public static final String CLASSROOM_NAME = "classroom";
	public static final String SLIDE_COUNT = "slideCount";
	public static final String ACTUAL_DURATION = "actualDuration";

	public static final String FILE_PATH2 = "filePath2";
	public static final String DEPT_ID = "departmentId";
	public static final String INSTITUTE_ID = "instituteId";
	public static final String LECTURE_TOPIC = "topic";
	public static final String PROFESSOR_ID = "professorId";

	/**
	 * SQLite gives columns declared as long NUMERIC affinity, since that type name contains none
	 * of INT, CHAR, TEXT, BLOB, REAL, FLOA or DOUB; whole-number values are still stored as
	 * integers.
	 */
	public static final String VIDEO_CREATE_TABLE = "create table if not exists "
			+ VIDEO_TABLE
			+ " (_id integer primary key autoincrement, "
			+ LECTURE_ID						+ " integer, "
			+ VIDEO_ID							+ " long, "
			+ FC_ID								+ " long, "
			+ VIDEO_POS							+ " integer, "
			+ SUBJECT_ID 						+ " long, "
			+ SESSION_ID						+ " long, "
			+ SUBJECT_NAME						+ " text, "
			+ FILE_PATH 						+ " text,  "
			+ FILE_PATH2 						+ " text,  "
			+ LECTURE_TOPIC						+ " text,  "
			+ PROFESSOR 						+ " text,  "
			+ START_POS 						+ " integer, "
			+ END_POS 							+ " integer, "
			+ TAP_N_TOGGLE 						+ " integer, "
			+ IS_DOWNLOADED 					+ " integer default 0,  "
			+ FILEPATH_LOCAL 					+ " text,  "
			+ DOWNLOAD_ID 						+ " long  default -1, "
			+ FILE_LENGTH 						+ " long  default 0, "
			+ FILE_KEY 							+ " text "
			+ ");";

	public static final String VIDEO_CREATE_INDEX1 = " create index if not exists idx_Video_1 on "
			+ VIDEO_TABLE
			+ "("
			+ LECTURE_ID
			+ ");";

	/**
	 * Speeds up finding a row by its download_id value.
	 */
	public static final String VIDEO_CREATE_INDEX2 = " create index if not exists idx_Video_2 on "
			+ VIDEO_TABLE
			+ "("
			+ DOWNLOAD_ID
			+ ");";

	public static final String VIDEO_CREATE_INDEX3 = " create index if not exists idx_Video_3 on "
			+ VIDEO_TABLE
			+ "("
			+ VIDEO_ID
			+ ");";

}
