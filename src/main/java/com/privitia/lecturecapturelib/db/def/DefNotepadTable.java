/*
 * Defines the Notepad table as column name constants, the create statement that splices them in,
 * and one index statement on the ttid column.
 */
package com.privitia.lecturecapturelib.db.def;

/**
 * List of all columns and constants in Notepad table
*/
public class DefNotepadTable {
    public static final String NOTEPAD_TABLE = "Notepad";

    /**
     * The constant says video id, but the column it names is ttid, which is also the indexed
     * column.
     */
    public static final String NOTE_VIDEOID = "ttid";
    public static final String NOTE_DESCRIPTION = "description";
    public static final String NOTE_NAME = "name";
    public static final String NOTE_SHARED = "shared";
    public static final String NOTE_START_POS = "startpos";
    public static final String NOTE_END_POS = "endpos";
    public static final String NOTE_CREATEDBY = "createdby";
    public static final String NOTE_OWN = "own";
    public static final String NOTE_ID = "id";
    public static final String NOTE_STUDENTID = "studentId";
    public static final String NOTE_PQ = "pq";
    public static final String NOTE_CODE = "code";
    public static final String NOTE_UPDATED_DATE = "updatedDate";

    /**
     * endpos defaults to 0.0 when an insert leaves it out. startpos and every other column have no
     * default and stay null until set.
     */
    public static final String NOTEPAD_CREATE_TABLE = "create table if not exists "
            + NOTEPAD_TABLE + " (_id integer primary key autoincrement, "
            + NOTE_VIDEOID + " integer, "
            + NOTE_DESCRIPTION + " integer, "
            + NOTE_NAME + " text, "
            + NOTE_SHARED + " integer, "
            + NOTE_START_POS + " real, "
            + NOTE_END_POS + " real default 0.0, "
            + NOTE_CREATEDBY + " long, "
            + NOTE_OWN + " integer, "
            + NOTE_ID + " integer, "
            + NOTE_STUDENTID + " integer, "
            + NOTE_PQ + " text, "
            + NOTE_CODE + " text, "
            + NOTE_UPDATED_DATE + " text "
            + ");";
	
	public static final String NOTEPAD_CREATE_INDEX1 = " create index if not exists idx_Notepad_1 on "+NOTEPAD_TABLE+"("+NOTE_VIDEOID+");";
}
