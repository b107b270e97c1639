/*
 * Loads lesson units for one subject and session from the DBAdapter in the background and hands
 * the cursor to a callback. The callback is held through a WeakReference, so a collected fragment
 * simply gets no delivery. A callback that is still alive must be a LessonPlanFragment and must be
 * visible to receive the cursor. The base loader's delivery happens in every case.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.database.Cursor;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.LessonPlanFragment;
import com.privitia.lecturecapturelib.handler.ICursorCallback;

import java.lang.ref.WeakReference;

public class LessonPlanCursorLoader extends BaseCursorLoader {
    private static final String TAG = "LessonPlanCursorLoader";
    WeakReference<ICursorCallback> cursorCallbackWeakReference;
    private int subjectId;
    private int sessionId;

    public LessonPlanCursorLoader(Context context, DBAdapter dbAdapter, ICursorCallback cursorCallback, int subjectId, int sessionId) {
        super(context, dbAdapter);
        cursorCallbackWeakReference = new WeakReference<>(cursorCallback);
        this.subjectId = subjectId;
        this.sessionId = sessionId;
    }

    @Override
    public Cursor loadInBackground() {
        // The adapter is checked again inside the synchronized block because another thread
        // holding the lock may close it first; null is returned then.
        if(dbAdapter == null || !dbAdapter.isOpen()) return null;
        synchronized (dbAdapter) {
            if(dbAdapter == null || !dbAdapter.isOpen()) return null;
            return dbAdapter.getLessonUnits(subjectId, sessionId);
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        super.deliverResult(cursor);
        // The reference is read once into a local, so the null check and the call below act on the
        // same object.
        ICursorCallback cursorCallback = cursorCallbackWeakReference.get();
        if(cursorCallback != null && ((LessonPlanFragment)cursorCallback).isVisible())
            cursorCallback.onCursorReceive(cursor);
    }
}
