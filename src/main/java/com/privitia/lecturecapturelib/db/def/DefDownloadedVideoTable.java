/*
 * Holds the table and column names of the VideosService table, its create statement and four
 * single-column index statements. Each statement uses if not exists, so running it again leaves an
 * existing table or index unchanged, including its old set of columns.
 */
package com.privitia.lecturecapturelib.db.def;

public class DefDownloadedVideoTable {
	
	public static final String VIDEOSRV_TABLE = "VideosService";
	
	public static final String VIDEOSRV_VIDEOID = "videoid";
	public static final String VIDEOSRV_FILEPATHLOCAL = "filepathlocal";
	public static final String VIDEOSRV_TTID = "ttid";
	public static final String VIDEOSRV_DOWNLOADID = "downloadid";
	public static final String VIDEOSRV_ISDOWNLOADED = "isdownloaded";
	public static final String VIDEOSRV_PERCENTAGE = "percentage";
	public static final String VIDEOSRV_VIEWS = "views";
	
	/**
	 * A row inserted with only its id columns starts with downloadid -1, isdownloaded 0,
	 * percentage 0 and views 1.
	 */
	public static final String VIDEOSRV_CREATE_TABLE = "create table if not exists " 
			+ VIDEOSRV_TABLE + " (_id integer primary key autoincrement, " 
			+ VIDEOSRV_VIDEOID + " long, " 
			+ VIDEOSRV_FILEPATHLOCAL +" text, " 
			+ VIDEOSRV_TTID + " integer, " 
			+ VIDEOSRV_DOWNLOADID +" integer default -1, " 
			+ VIDEOSRV_ISDOWNLOADED +" integer default 0," 
			+ VIDEOSRV_PERCENTAGE +" integer default 0," 
			+ VIDEOSRV_VIEWS +" integer default 1);";

	/**
	 * One index per lookup column: ttid here, then isdownloaded, downloadid and videoid in the
	 * next three.
	 */
	public static final String VIDEOSRV_CREATE_INDEX1 = " create index if not exists idx_VideosService_1 on "+VIDEOSRV_TABLE+"("+VIDEOSRV_TTID+");";
	public static final String VIDEOSRV_CREATE_INDEX2 = " create index if not exists idx_VideosService_2 on "+VIDEOSRV_TABLE+"("+VIDEOSRV_ISDOWNLOADED+");";
	public static final String VIDEOSRV_CREATE_INDEX3 = " create index if not exists idx_VideosService_3 on "+VIDEOSRV_TABLE+"("+VIDEOSRV_DOWNLOADID+");";
	public static final String VIDEOSRV_CREATE_INDEX4 = " create index if not exists idx_VideosService_4 on "+VIDEOSRV_TABLE+"("+VIDEOSRV_VIDEOID+");";
}
