/*
 * Defines the LessonPlan table through column name constants, a create statement built from them
 * and three index statements. Each row carries subject, session, unit and topic ids and names,
 * along with lecture fields such as ttid, realttid, seqNo, counts and positions. The if not exists
 * clause means schema edits here affect only newly created tables.
 */
package com.privitia.lecturecapturelib.db.def;

/**
 * List of all columns and constants in LessonPlan table
*/
public class DefLessonPlanTable {
	public static final String LESSONPLAN_TABLE = "LessonPlan";
	
	public static final String UNIT_ID = "unitId";
	public static final String UNIT_NAME = "unitName";
	public static final String SUBJECT_ID = "subjectId";
	public static final String SESSION_ID = "sessionId";
	public static final String TOPIC_ID = "topicId";
	public static final String TOPIC_NAME = "topicName";
	public static final String LECTURE_NAME = "lectureName";
	public static final String SEQ_NO = "seqNo";
	
	public static final String PROF_NAME = "profName";
	public static final String START_TIME = "startTime";
	/**
	 * LECTURE_ID names column ttid and REAL_LECTURE_ID names realttid. They are separate integer
	 * columns, and both default to 0.
	 */
	public static final String LECTURE_ID = "ttid";
	public static final String REAL_LECTURE_ID = "realttid";
	public static final String TAP_N_TOGGLE = "tapNToggle";
	
	public static final String SLIDE_COUNT = "slideCount";
	public static final String NO_AUDIO = "noaudio";
	
	public static final String VIEWS = "views";
	public static final String STATUS = "status";
	public static final String ACTUAL_DURATION = "actualDuration";
	public static final String LAST_POSITION = "lastPosition";
	public static final String DOCUMENT_COUNT = "documentCount";
	
	/**
	 * topicId, seqNo, ttid and realttid default to 0, so rows inserted without them hold 0 rather
	 * than null. The other columns stay null unless set.
	 */
	public static final String LESSONPLAN_CREATE_TABLE = "create table if not exists " 
			+ LESSONPLAN_TABLE + " (_id integer primary key autoincrement, " 
			+ UNIT_ID + " integer,  " 
			+ UNIT_NAME + " text, " 
			+ SUBJECT_ID + " integer,  " 
			+ SESSION_ID + " integer,  " 
			+ TOPIC_ID + " integer default 0,  " 
			+ TOPIC_NAME +" text, " 
			+ LECTURE_NAME +" text, " 
			+ SEQ_NO +" integer default 0, " 
			+ PROF_NAME +" text, " 
			+ START_TIME +" text, " 
			+ LECTURE_ID +" integer default 0, " 
			+ REAL_LECTURE_ID +" integer default 0, " 
			+ TAP_N_TOGGLE +" text,  " 
			+ SLIDE_COUNT +" integer,  " 
			+ NO_AUDIO +" integer,  " 
			+ VIEWS +" integer,  " 
			+ STATUS +" integer, " 
			+ ACTUAL_DURATION +" real,  " 
			+ LAST_POSITION +" real,  "
			+ DOCUMENT_COUNT +" integer " 
			+ ");";

	public static final String LESSONPLAN_CREATE_INDEX1 = " create index if not exists idx_LessonPlan_1 on "+LESSONPLAN_TABLE+"("+LECTURE_ID+");";
	public static final String LESSONPLAN_CREATE_INDEX2 = " create index if not exists idx_LessonPlan_2 on "+LESSONPLAN_TABLE+"("+SUBJECT_ID+", "+SESSION_ID+");";
	/**
	 * Serves filters on subject, session and unit together, in that leading order.
	 */
	public static final String LESSONPLAN_CREATE_INDEX3 = " create index if not exists idx_LessonPlan_3 on "+LESSONPLAN_TABLE+"("+SUBJECT_ID+", "+SESSION_ID+", "+UNIT_ID+");";	
}
