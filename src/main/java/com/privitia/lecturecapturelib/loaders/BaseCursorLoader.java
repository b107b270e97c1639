/*
 * Common base for the package's cursor loaders. It extends the framework CursorLoader and keeps
 * the DBAdapter that each subclass queries in loadInBackground.
 */
package com.privitia.lecturecapturelib.loaders;

import android.content.Context;
import android.content.CursorLoader;

import com.privitia.lecturecapturelib.db.DBAdapter;

public class BaseCursorLoader extends CursorLoader {
    protected DBAdapter dbAdapter;

    public BaseCursorLoader(Context context, DBAdapter dbAdapter) {
        super(context);
        this.dbAdapter = dbAdapter;
    }
}
