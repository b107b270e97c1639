/*
 * Loads the backpack entries for one video id from the DBAdapter in the background and passes the
 * cursor to a callback. The callback is held strongly and must be a BackpackFragment, since
 * deliverResult casts it to check visibility. The callback is only invoked while that fragment is
 * visible.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.database.Cursor;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.BackpackFragment;
import com.privitia.lecturecapturelib.handler.ICursorCallback;

public class LectureBackpackCursorLoader extends BaseCursorLoader {
    private static final String TAG = "BackpackCursorLoader";
    private long videoId;

    ICursorCallback cursorCallback;

    public LectureBackpackCursorLoader(Context context, DBAdapter dbAdapter, ICursorCallback cursorCallback, long videoId) {
        super(context, dbAdapter);
        this.cursorCallback = cursorCallback;
        this.videoId = videoId;
    }

    @Override
    public Cursor loadInBackground() {
        // The check is repeated after taking the lock, since the adapter can be closed in between;
        // null is returned instead of querying a closed adapter.
        if(dbAdapter == null || !dbAdapter.isOpen()) return null;
        synchronized (dbAdapter) {
            if(dbAdapter == null || !dbAdapter.isOpen()) return null;
            return dbAdapter.getBackpackByVideoId(videoId);
        }
    }

    @Override
    public void deliverResult(Cursor cursor) {
        // The loader's normal delivery always happens; the extra callback runs only for a visible
        // fragment.
        super.deliverResult(cursor);
        if(((BackpackFragment)cursorCallback).isVisible())
            cursorCallback.onCursorReceive(cursor);
    }
}
