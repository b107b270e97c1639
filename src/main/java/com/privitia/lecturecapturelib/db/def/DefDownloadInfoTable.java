package com.privitia.lecturecapturelib.db.def;

/**
 * Column names and DDL for the DownloadInfo table, linking a download to a subject, session and
 * backpack record.
 */
public class DefDownloadInfoTable {
	
	/**
	 * @DOWNLOADINFO_TABLE						table name of the database table
	 * @SUBJECT_ID							subject id of the record
	 * @SESSION_ID							session id of the record
	 * @VIDEO_ID							timetable id corresponding to the back pack object
	 * @BACKPACK_ID						id of the object in backpack table
	 * @DOWNLOADINFO_ID							download id of the video
	 * @DOWNLOADINFO_FILEPATHLOCAL						location of the object if it is in local folder
	 * @DOWNLOADINFO_ISDOWNLOADED						flag to indicate availability
	 *
	 */
	
	public static final String DOWNLOADINFO_TABLE = "DownloadInfo";
	
	public static final String SUBJECT_ID = "subjectId";
	public static final String SESSION_ID = "sessionId";
	/**
	 * The constant is VIDEO_ID but the column it names is "timetableId".
	 */
	public static final String VIDEO_ID = "timetableId";
	public static final String BACKPACK_ID = "backpackId";
	public static final String DOWNLOADINFO_ID = "downloadid";
	public static final String DOWNLOADINFO_FILEPATHLOCAL = "filepathlocal";
	public static final String DOWNLOADINFO_ISDOWNLOADED = "isdownloaded";
	
	/**
	 * Subject, session and timetableId default to -1 and downloadid to -1, so -1 means not set;
	 * isdownloaded starts at 0.
	 */
	public static final String DOWNLOADINFO_CREATE_TABLE = "create table if not exists " 
			+ DOWNLOADINFO_TABLE + " (_id integer primary key autoincrement, " 
			+ SUBJECT_ID + " integer default -1, " 
			+ SESSION_ID + " integer default -1, " 
			+ VIDEO_ID +" integer default -1, " 
			+ BACKPACK_ID +" integer, " 
			+ DOWNLOADINFO_ID +" long default -1, " 
			+ DOWNLOADINFO_FILEPATHLOCAL +" text, " 
			+ DOWNLOADINFO_ISDOWNLOADED +" integer default 0);";
	
	public static final String DOWNLOADINFO_CREATE_INDEX1 = " create index if not exists idx_DownloadInfo_1 on "+DOWNLOADINFO_TABLE+"("+DOWNLOADINFO_ID+");";
	public static final String DOWNLOADINFO_CREATE_INDEX2 = " create index if not exists idx_DownloadInfo_2 on "+DOWNLOADINFO_TABLE+"("+VIDEO_ID+");";
	/**
	 * Composite index for queries that filter by subject and session together.
	 */
	public static final String DOWNLOADINFO_CREATE_INDEX3 = " create index if not exists idx_DownloadInfo_3 on "+DOWNLOADINFO_TABLE+"("+SUBJECT_ID+", "+SESSION_ID+");";
	
}
