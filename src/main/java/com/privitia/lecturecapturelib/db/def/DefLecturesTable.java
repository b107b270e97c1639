/*
 * Defines the Lectures table through column name constants, the create statement assembled from
 * them and four index statements. Subject, session, professor, department and institute are each
 * stored as an id column plus a name column. Every create uses if not exists, so a changed
 * constant reaches only tables created after the change.
 */
package com.privitia.lecturecapturelib.db.def;

/**
 * List of all columns and constants in Lectures table
*/
public class DefLecturesTable {
	
	public static final String LECTURES_TABLE = "Lectures";

	/**
	 * The constant is LECTURE_ID, but the column it names is ttid.
	 */
	public static final String LECTURE_ID = "ttid";
	public static final String VIDEO_ID = "videoId";
	
	public static final String SUBJECT_ID = "subjectId";
	public static final String SUBJECT_NAME = "subjectName";
	public static final String SESSION_ID = "sessionId";
	public static final String SESSION_NAME = "sessionName";
	public static final String TOPIC = "topic";
	public static final String PROF_ID = "professorId";
	public static final String PROF_NAME = "professorName";
	public static final String PROF_IMG_URL = "professorImageUrl";

	public static final String START_TIME = "startTime";
	public static final String END_TIME = "endTime";
	public static final String ACTUAL_DURATION = "actualDuration";
	public static final String TAP_N_TOGGLE = "tapNToggle";
	
	public static final String DEPT_ID = "departmentId";
	public static final String DEPT_NAME = "department";
	public static final String INSTITUTE_ID = "instituteId";
	public static final String INSTITUTE = "institute";

	public static final String SLIDE_COUNT = "slideCount";
	public static final String NO_AUDIO = "noaudio";

	public static final String ACTIVE = "active";
	/**
	 * Declared long in the create statement. SQLite gives that type name numeric affinity, not
	 * integer affinity.
	 */
	public static final String DOWNLOAD_ID = "downloadId";

	public static final String VIEWS = "views";
	public static final String RECENTLY_WATCHED="recentlyWatched";
	public static final String NEW_CONTENT="newContent";
	public static final String LIVE_LECTURES="live";

	public static final String STATUS = "status";
	public static final String SEQ_NO = "seqNo";

	public static final String LAST_POSITION = "lastPosition";
	public static final String DOCUMENT_COUNT = "documentCount";
	
	/**
	 * Apart from _id, only recentlyWatched, newContent and live have defaults, each 0. Every other
	 * column is null until set.
	 */
	public static final String LECTURES_CREATE_TABLE = "create table if not exists "
			+ LECTURES_TABLE + " (_id integer primary key autoincrement, "
			+ LECTURE_ID + " integer, " 
			+ ACTIVE + " integer, " 
			+ STATUS + " integer, " 
			+ VIDEO_ID + " integer, " 

			+ SUBJECT_ID + " integer, " 
			+ SUBJECT_NAME + " text, " 

			+ SESSION_ID + " integer, " 
			+ SESSION_NAME + " text, " 

			+ TOPIC + " text, " 

			+ PROF_ID + " integer,  "
			+ PROF_NAME + " text,  " 
			+ PROF_IMG_URL + " text,  " 

			+ DEPT_ID + " integer,  " 
			+ DEPT_NAME + " text,  " 
			+ INSTITUTE_ID + " integer,  " 
			+ INSTITUTE + " text,  "

			+ START_TIME + " text,  " 
			+ END_TIME + " text,  " 
			+ ACTUAL_DURATION + " real,  " 
			+ TAP_N_TOGGLE + " text,  " 
			+ DOWNLOAD_ID + " long, " 

			+ SLIDE_COUNT + " integer,  " 
			+ NO_AUDIO + " integer,  " 

			+ VIEWS + " integer,  " 
			+ DOCUMENT_COUNT + " integer,  " 
			+ SEQ_NO + " integer,  " 
			+ LAST_POSITION + " real,  "
			+ RECENTLY_WATCHED + " integer default 0, "
			+ NEW_CONTENT + " integer default 0, "
			+ LIVE_LECTURES + " integer default 0 "
			+ ");";

	/**
	 * Single-column indexes on ttid, videoId and downloadId cover lookups by any one of these ids.
	 */
	public static final String LECTURES_CREATE_INDEX1 = " create index if not exists idx_lectures_1 on "+LECTURES_TABLE+"("+LECTURE_ID+");";
	public static final String LECTURES_CREATE_INDEX2 = " create index if not exists idx_lectures_2 on "+LECTURES_TABLE+"("+VIDEO_ID+");";
	public static final String LECTURES_CREATE_INDEX3 = " create index if not exists idx_lectures_3 on "+LECTURES_TABLE+"("+DOWNLOAD_ID+");";
	/**
	 * A composite index that serves lookups by subject alone or by subject and session together.
	 */
	public static final String LECTURES_CREATE_INDEX4 = " create index if not exists idx_lectures_4 on "+LECTURES_TABLE+"("+SUBJECT_ID+", "+SESSION_ID+");";
}
