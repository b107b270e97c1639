package com.privitia.lecturecapturelib.db.def;

/**
 * Column names and DDL for the subjectBackpack table; other code builds queries from these
 * constants, so renaming one changes the SQL everywhere.
 */
public class DefBackpackTable {
	
	/**
	 * @SUBJECT_BACKPACK_TABLE				table name of the database table
	 * @SUBJECT_ID							subject id of the record
	 * @SESSION_ID							session id of the record
	 * @TIMETABLE_ID						timetable id of the lecture the record belongs to
	 * @VIDEO_ID							video id of the lecture the record belongs to
	 * @FILENAME							filename of the backpack record
	 * @FILEPATH							filepath of the backpack record
	 * @FILELENGTH							filelength of the backpack record
	 * @MIMETYPE							mimetype of the backpack record
	 * @CREATEDBY							createdBy value of the backpack record
	 * @FILEDATE							filedate of the backpack record
	 * @ID									id of the backpack record
	 * @THUMBNAIL							thumbnail of the backpack record
	 */
	
	public static final String SUBJECT_BACKPACK_TABLE = "subjectBackpack";
	
	public static final String SUBJECT_ID = "subjectId";
	public static final String SESSION_ID = "sessionId";
	/**
	 * The column is spelled "ttId" here, unlike "ttid" in other tables; SQLite matches names
	 * case-insensitively.
	 */
	public static final String TIMETABLE_ID = "ttId";
	public static final String VIDEO_ID = "videoId";
	public static final String FILENAME = "fileName";
	public static final String FILEPATH = "filePath";
	public static final String FILELENGTH = "fileLength";
	public static final String MIMETYPE = "mimetype";
	public static final String CREATEDBY = "createdBy";
	public static final String DESCRIPTION = "description";
	public static final String FILEDATE = "fileDate";
	public static final String ID = "id";
	public static final String THUMBNAIL = "thumbnail";
	public static final String TIMEPOINT = "timepoint";
	public static final String FILEPATHLOCAL = "filepathlocal";
	/**
	 * A download id of -1 marks a record with no download yet, as the table default shows.
	 */
	public static final String DOWNLOAD_ID = "downloadId";
	public static final String ISDOWNLOADED = "isdownloaded";
	
	
	/**
	 * "if not exists" lets this run on every open without failing once the table is there, but it
	 * never alters an existing table, so new columns need separate handling.
	 */
	public static final String SUBJECT_BACKPACK_CREATE_TABLE = "create table if not exists " 
			+ SUBJECT_BACKPACK_TABLE + " (_id integer primary key autoincrement, " 
			+ SUBJECT_ID + " integer,  " 
			+ SESSION_ID + " integer,  " 
			+ TIMETABLE_ID +" integer default 0,  " 
			+ VIDEO_ID +" long default 0,  " 
			+ FILENAME +" text,  "
			+ DESCRIPTION +" text, "
			+ FILEPATH +" text,  " 
			+ FILELENGTH +" long default 0,  " 
			+ CREATEDBY +" text,  " 
			+ FILEDATE +" text, "
			+ MIMETYPE +" text,  " 
			+ ID +" integer, " 
			+ THUMBNAIL +" text, " 
			+ TIMEPOINT +" real, " 
			+ FILEPATHLOCAL +" text, " 
			+ DOWNLOAD_ID +" integer default -1, " 
			+ ISDOWNLOADED +" integer default 0);";
	
	public static final String SUBJECT_BACKPACK_CREATE_INDEX1 = " create index if not exists idx_subjectBackpack_1 on "+SUBJECT_BACKPACK_TABLE+"("+ID+");";
	public static final String SUBJECT_BACKPACK_CREATE_INDEX2 = " create index if not exists idx_subjectBackpack_2 on "+SUBJECT_BACKPACK_TABLE+"("+VIDEO_ID+");";
	public static final String SUBJECT_BACKPACK_CREATE_INDEX3 = " create index if not exists idx_subjectBackpack_3 on "+SUBJECT_BACKPACK_TABLE+"("+DOWNLOAD_ID+");";
	/**
	 * Composite index serves lookups that filter by subject and session together, or by subject
	 * alone.
	 */
	public static final String SUBJECT_BACKPACK_CREATE_INDEX4 = " create index if not exists idx_subjectBackpack_4 on "+SUBJECT_BACKPACK_TABLE+"("+SUBJECT_ID+", "+SESSION_ID+");";
	
}
