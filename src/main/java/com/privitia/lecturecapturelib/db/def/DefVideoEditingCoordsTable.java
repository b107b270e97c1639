/*
 * Holds the SQLite table name, column names and create statements for a table of start and end
 * positions keyed by a ttid value.
 */
package com.privitia.lecturecapturelib.db.def;

public class DefVideoEditingCoordsTable {

	public static final String VIDEO_EDITING_COORDS_TABLE = "VideoEditingCoords";
	public static final String VIDEO_ID = "ttid";
	public static final String COORDS_START_POS = "startpos";
	public static final String COORDS_END_POS = "endpos";

	public static final String VIDEO_EDITING_COORDS_CREATE_TABLE = "create table if not exists "
			+ VIDEO_EDITING_COORDS_TABLE + " (_id integer primary key autoincrement, " + VIDEO_ID
			+ " integer, " + COORDS_START_POS + " integer, " + COORDS_END_POS + " integer" + ");";

	/**
	 * Lets queries that filter on ttid avoid a full scan; nothing makes ttid unique, so one ttid
	 * can have many position rows.
	 */
	public static final String VIDEO_EDITING_COORDS_CREATE_INDEX1 = " create index if not exists idx_VideoEditingCoords_1 on "
			+ VIDEO_EDITING_COORDS_TABLE + "(" + VIDEO_ID + ");";

}
