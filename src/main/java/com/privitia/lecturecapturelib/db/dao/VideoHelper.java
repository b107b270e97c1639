/*
 * Reads and writes rows of the Video table through static methods. Each method takes an open
 * SQLiteDatabase from the caller and never opens or closes it. save inserts a full row from a
 * VideoParams, and getByVideoId rebuilds one VideoParams from the rows matching a video id. update
 * rewrites the download id and local path of rows matching a ttid, and clear deletes rows by video
 * id. Reads and deletes key on videoId while update keys on ttid, so a VideoParams passed to
 * update must carry the ttid.
 */
package com.privitia.lecturecapturelib.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.privitia.lecturecapturelib.models.VideoParams;
import com.privitia.lecturecapturelib.utils.StringUtils;

public class VideoHelper {
	
	/**
	 * Selects every column, and getByVideoId reads each one by name, so the column order of the
	 * table does not matter here.
	 */
	private static final String SQL_GET_BY_VIDEOID = "select * from Video where videoId=?";
	
	/**
	 * Placeholders bind in order: download id, then local path, then the ttid that picks the rows.
	 */
	private static final String SQL_UPDATE = "update Video set download_id=?, filepathLocal=?  where ttid=?";
	
	/**
	 * Lists 18 columns and 18 placeholders. add supplies its array in the same order, so the first
	 * value lands in ttid and the tenth in endPos. Adding a column means adding a name, a
	 * placeholder and an array entry at the same position.
	 */
	private static final String SQL_INSERT = "insert into Video("
								+ "ttid, "
								+ "videoId, "
								+ "fcId, "
								+ "subjectId, "
								+ "sessionId, "
								+ "subjectName, "
								+ "filePath, "
								+ "filePath2, "
								+ "startPos, "
								+ "endPos, "
								+ "tapNToggle, "
								+ "isDownloaded, "
								+ "filepathLocal, "
								+ "download_id, "
								+ "topic, "
								+ "professor, "
								+ "filelength, "
								+ "filekey) values ("
                                + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
                                + "?, ?, ?, ?, ?, ?, ?, ?)";

	
	private static final String SQL_DELETE = "delete from Video where videoId=?";
	
	/**
	 * A null params is ignored. Otherwise one row is inserted, with no check for an existing row
	 * that has the same ids.
	 */
	public static void save(SQLiteDatabase db, VideoParams params) {
		if(params == null)
			return;
		
		add(db, params);
	}

	private static void add(SQLiteDatabase db, VideoParams vp) {
		// The five string values for subject, both file paths, the local path and the file key
		// pass through StringUtils.prepare before binding. Topic and professor are bound as the
		// getters return them.
		db.execSQL(SQL_INSERT, 
								new Object[] { 
	                   			vp.getTtid(),
	                   			vp.getVid(),
	                   			vp.getFcid(),
	                   			vp.getSubjectid(),
	                   			vp.getSessionId(),
								StringUtils.prepare(vp.getSubject()),
	                   			StringUtils.prepare(vp.getFilepath()),
	                   			StringUtils.prepare(vp.getFilepath2()),
	                   			vp.getStartpos(),
	                   			vp.getEndpos(),
	                   			vp.getTapntoggle(),
	                   			vp.getIsDownloaded(),
	                   			StringUtils.prepare(vp.getFilePathLocal()),
	                   			vp.getDownloadId(),
	                   			vp.getLecturetopic(),
	                   			vp.getProfessor(),
	                   			vp.getFileLength(),
								StringUtils.prepare(vp.getFilekey()),
	                   			});
	}
	
	public static VideoParams getByVideoId(SQLiteDatabase db, long videoId) {
		Cursor cursor = db.rawQuery(SQL_GET_BY_VIDEOID, new String[]{ Long.toString(videoId) });
		
		VideoParams vp;
		// With no matching row the cursor is closed first and null is returned, so callers must
		// check for null.
		if(cursor.getCount() < 1) {
			cursor.close();
			return null;
		}
		
		vp = new VideoParams();
		cursor.moveToFirst();
		// Every matching row is copied into the same object. When several rows share the video id,
		// the values from the last row are the ones returned.
		while(cursor.isAfterLast() == false) {
			
			vp.setTtid(cursor.getInt(cursor.getColumnIndex("ttid")));
			vp.setVid(cursor.getInt(cursor.getColumnIndex("videoId")));
			vp.setSubjectid(cursor.getInt(cursor.getColumnIndex("subjectId")));
			vp.setSessionId(cursor.getInt(cursor.getColumnIndex("sessionId")));
			vp.setFcid(cursor.getInt(cursor.getColumnIndex("fcId")));
			vp.setStartpos(cursor.getInt(cursor.getColumnIndex("startPos")));
			vp.setEndpos(cursor.getInt(cursor.getColumnIndex("endPos")));
			vp.setTapntoggle((cursor.getInt(cursor.getColumnIndex("tapNToggle"))));	
			vp.setFilepath2(cursor.getString(cursor.getColumnIndex("filePath2")));
			vp.setFilepath(cursor.getString(cursor.getColumnIndex("filePath")));
			vp.setIsDownloaded(cursor.getInt(cursor.getColumnIndex("isDownloaded")));
			vp.setFileLength(cursor.getLong(cursor.getColumnIndex("filelength")));
			vp.setFilekey(cursor.getString(cursor.getColumnIndex("filekey")));
			vp.setLecturetopic(cursor.getString(cursor.getColumnIndex("topic")));
			vp.setProfessor(cursor.getString(cursor.getColumnIndex("professor")));
			vp.setSubject(cursor.getString(cursor.getColumnIndex("subjectName")));
			vp.setFilePathLocal(cursor.getString(cursor.getColumnIndex("filepathLocal")));
			vp.setDownloadId(cursor.getLong(cursor.getColumnIndex("download_id")));
	
			cursor.moveToNext();
		}
		cursor.close();
		
		return vp;
	}
	
	public static void update(SQLiteDatabase db, VideoParams vp) {
		
		long downloadId = vp.getDownloadId();
		String filePathLocal = vp.getFilePathLocal();
		int ttid = vp.getTtid();
		
		// Every Video row with this ttid gets the new download id and local path, not just the
		// first one.
		String values[] = { Long.toString(downloadId), filePathLocal, Integer.toString(ttid)};
		
		// The transaction is marked successful only after execSQL returns. If the statement
		// throws, endTransaction ends it without committing.
		db.beginTransaction();
		try {			
			db.execSQL(SQL_UPDATE, values);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
	
	public static void clear(SQLiteDatabase db, VideoParams vp) {
		// vp must not be null. The match uses its video id, so every Video row with that id is
		// removed.
		String []data = {Long.toString(vp.getVid())};
		
		db.beginTransaction();
		try {			
			db.execSQL(SQL_DELETE, data);
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
		}
	}
}
