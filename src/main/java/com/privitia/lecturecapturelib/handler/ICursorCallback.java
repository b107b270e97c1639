/*
 * Single-method callback that receives the Cursor produced by one of the cursor loaders.
 */
package com.privitia.lecturecapturelib.handler;

import android.database.Cursor;

public interface ICursorCallback {
    void onCursorReceive(Cursor cursor);
}
