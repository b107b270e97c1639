/*
 * Loads the backpack entries for a whole subject and session from the DBAdapter in the background
 * and passes the cursor to a callback. The callback is held strongly and must be a
 * BackpackFragment, because deliverResult casts it. The callback receives the cursor only while
 * that fragment is visible.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.database.Cursor;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.BackpackFragment;
import com.privitia.lecturecapturelib.handler.ICursorCallback;

public class SubjectBackpackCursorLoader extends BaseCursorLoader {
    private static final String TAG = "BackpackCursorLoader";
    private int subjectId;
    private int sessionId;

    ICursorCallback cursorCallback;

    public SubjectBackpackCursorLoader(Context context, DBAdapter dbAdapter, ICursorCallback cursorCallback, int subjectId, int sessionId) {
        super(context, dbAdapter);
        this.cursorCallback = cursorCallback;
        this.subjectId = subjectId;
        this.sessionId = sessionId;
    }

    @Override
    public Cursor loadInBackground() {
        // Outer check skips locking when the adapter is already gone; inner check covers a close
        // that happened while waiting for the lock.
        if(dbAdapter == null || !dbAdapter.isOpen()) return null;
        synchronized (dbAdapter) {
            if(dbAdapter == null || !dbAdapter.isOpen()) return null;
            return dbAdapter.getSubjectBackpack(subjectId, sessionId);
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // Base delivery runs unconditionally; the callback is an extra, visibility-gated consumer
        // of the same cursor.
        super.deliverResult(cursor);
        if(((BackpackFragment)cursorCallback).isVisible())
            cursorCallback.onCursorReceive(cursor);
    }
}
