/*
 * Loads flipped lectures for one subject and session from the DBAdapter on the loader's background
 * thread, then hands the cursor to a callback. The callback is held through a WeakReference, so
 * the loader does not keep it reachable. Delivery to it is skipped once it has been collected or
 * while it is not visible. The callback must be a FlippedLectureFragment, or the cast in
 * deliverResult fails.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.database.Cursor;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.FlippedLectureFragment;
import com.privitia.lecturecapturelib.handler.ICursorCallback;

import java.lang.ref.WeakReference;

public class FlippedLectureCursorLoader extends BaseCursorLoader {
    private static final String TAG = "FlippedLectureCursorLoader";
    WeakReference<ICursorCallback> cursorCallbackWeakReference;
    private int subjectId;
    private int sessionId;

    public FlippedLectureCursorLoader(Context context, DBAdapter dbAdapter, ICursorCallback cursorCallback,  int subjectId, int sessionId) {
        super(context, dbAdapter);
        cursorCallbackWeakReference = new WeakReference<>(cursorCallback);
        this.subjectId = subjectId;
        this.sessionId = sessionId;
    }

    @Override
    public Cursor loadInBackground() {
        // The open check is repeated inside the lock because the adapter may be closed while this
        // thread waits for it. A null return still flows through deliverResult.
        if(dbAdapter == null || !dbAdapter.isOpen()) return null;
        synchronized (dbAdapter) {
            if(dbAdapter == null || !dbAdapter.isOpen()) return null;
            return dbAdapter.getFlippedLectures(subjectId, sessionId);
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // super runs first so CursorLoader's own delivery and cursor handling happen even when the
        // callback is skipped; the callback gets the same cursor.
        super.deliverResult(cursor);
        ICursorCallback cursorCallback = cursorCallbackWeakReference.get();
        if(cursorCallback != null && ((FlippedLectureFragment)cursorCallback).isVisible())
            cursorCallback.onCursorReceive(cursor);
    }
}
