package com.privitia.lecturecapturelib.db.def;

/**
 * @CONTENTU_TABLE						table name of the database table
 * @CONTENTU_CONTENTID                  id of the watched content
 * @CONTENTU_DURATION                   watched duration
 * @CONTENTU_VIEWNUM					video views
 * @CONTENTU_POS						last watched video location
 * @CONTENTU_WHEN						date and time of the usage record
 * @CONTENTU_SPEED						video playback speed
 * @CONTENTU_SYNCED						flag to indicate the record was synced
 *
*/
public class DefContentUsageTable {
	/**
	 * Column names and DDL for the ContentUsage table, which holds playback records.
	 */
	public static final String CONTENTU_TABLE = "ContentUsage";
	
	public static final String CONTENTU_CONTENTID = "contentid";
	
	public static final String CONTENTU_DURATION = "duration";
	public static final String CONTENTU_VIEWNUM = "viewNum";
	public static final String CONTENTU_POS = "POS";
	public static final String CONTENTU_WHEN = "dttm";
	public static final String CONTENTU_SPEED = "speed";
	/**
	 * Defaults to 0, so a new record counts as not yet synced until code sets the flag.
	 */
	public static final String CONTENTU_SYNCED = "synced";
	
	public static final String CONTENTU_CREATE_TABLE = "create table if not exists " 
			+ CONTENTU_TABLE + " (_id integer primary key autoincrement, " 
			+ CONTENTU_CONTENTID + " long, " 
			+ CONTENTU_DURATION + " real, " 
			+ CONTENTU_VIEWNUM + " integer,  " 
			+ CONTENTU_POS +" integer,  " 
			+ CONTENTU_WHEN +" text,  " 
			+ CONTENTU_SPEED +" real,  " 
			+ CONTENTU_SYNCED +" integer default 0);";
	
	/**
	 * Index on contentid, for finding all usage records of one content item.
	 */
	public static final String CONTENTU_CREATE_INDEX1 = " create index if not exists idx_ContentUsage_1 on "+CONTENTU_TABLE+"("+CONTENTU_CONTENTID+");";
}
