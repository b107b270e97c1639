/*
 * Defines the Slides table: its column names, a create statement and one index on ttid, the column
 * that the VIDEOID constant names. No column besides _id has a default.
 */
package com.privitia.lecturecapturelib.db.def;

/**
 * List of all columns and constants in Slides table
 */
public class DefSlidesTable {
	public static final String SLIDES_TABLE = "Slides";

	public static final String VIDEOID = "ttid";
	public static final String FILEID = "fileid";
	public static final String EMBEDID = "embed_id";
	public static final String ENDPOINT = "end_point";
	public static final String TIMEPOINT = "timepoint";
	public static final String EDITCOUNT = "editcount";

	public static final String SLIDES_CREATE_TABLE = "create table if not exists "
			+ SLIDES_TABLE + " (_id integer primary key autoincrement, "
			+ VIDEOID + " integer, "
			+ FILEID + " text, "
			+ EMBEDID + " integer, "
			+ ENDPOINT + " integer, "
			+ TIMEPOINT + " integer, "
			+ EDITCOUNT + " integer "
			+ ");";

	public static final String SLIDES_CREATE_INDEX1 = " create index if not exists idx_Slides_1 on " + SLIDES_TABLE + "(" + VIDEOID + ");";
}
