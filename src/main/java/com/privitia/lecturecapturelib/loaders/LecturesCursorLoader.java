/*
 * Loads the lectures for one subject and session from the DBAdapter in the background and forwards
 * the cursor to a callback. The callback is held strongly and must be a LectureListFragment,
 * because deliverResult casts it before checking visibility. A fragment that is not visible gets
 * nothing, while the base loader still delivers the result.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.database.Cursor;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.LectureListFragment;
import com.privitia.lecturecapturelib.handler.ICursorCallback;

public class LecturesCursorLoader extends BaseCursorLoader {
    private static final String TAG = "LecturesCursorLoader";
    private int subjectId;
    private int sessionId;

    ICursorCallback cursorCallback;

    public LecturesCursorLoader(Context context, DBAdapter dbAdapter, ICursorCallback cursorCallback, int subjectId, int sessionId) {
        super(context, dbAdapter);
        this.subjectId = subjectId;
        this.sessionId = sessionId;
        this.cursorCallback = cursorCallback;
    }

    @Override
    public Cursor loadInBackground() {
        // Double check around the lock on the adapter: the first avoids blocking on a closed
        // adapter, and the second catches a close that happened while waiting.
        if(dbAdapter == null || !dbAdapter.isOpen()) return null;
        synchronized (dbAdapter) {
            if(dbAdapter == null || !dbAdapter.isOpen()) return null;
            return dbAdapter.getLecturesById(subjectId, sessionId);
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // super.deliverResult comes first, so registered loader listeners get the cursor whether
        // or not the callback fires.
        super.deliverResult(cursor);
        if(((LectureListFragment)cursorCallback).isVisible())
            cursorCallback.onCursorReceive(cursor);
    }
}
