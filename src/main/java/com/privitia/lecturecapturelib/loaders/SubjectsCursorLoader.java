/*
 * Loads every subject session from the DBAdapter in the background, with no filter, and passes the
 * cursor to a callback. The callback is held strongly and must be a MyCourseFragment, since
 * deliverResult casts it. The callback runs only while that fragment is visible.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.database.Cursor;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.MyCourseFragment;
import com.privitia.lecturecapturelib.handler.ICursorCallback;

public class SubjectsCursorLoader extends BaseCursorLoader {
    private static final String TAG = "SubjectsCursorLoader";

    ICursorCallback cursorCallback;

    public SubjectsCursorLoader(Context context, DBAdapter dbAdapter, ICursorCallback cursorCallback) {
        super(context, dbAdapter);
        this.cursorCallback = cursorCallback;
    }

    @Override
    public Cursor loadInBackground() {
        // Returns null rather than querying when the adapter is missing or closed, checking again
        // under the lock in case it closed meanwhile.
        if(dbAdapter == null || !dbAdapter.isOpen()) return null;
        synchronized (dbAdapter) {
            if(dbAdapter == null || !dbAdapter.isOpen()) return null;
            return dbAdapter.getAllSubjectSessions();
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // The cursor always reaches the base loader's listeners; the fragment callback is skipped
        // while the fragment is hidden.
        super.deliverResult(cursor);
        if(((MyCourseFragment)cursorCallback).isVisible())
            cursorCallback.onCursorReceive(cursor);
    }
}
