package com.privitia.lecturecapturelib.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.DownloadInfo;

/**
 * Gets called when a file download has completed
 * */
public class DMBroadcastReceiver extends BroadcastReceiver {
    public static String BACKPACK_DOWNLOADED_BROADCAST = "com.privitia.VIDEO_DOWNLOADED";
    protected static final int NO_ID = -1;
    protected static final String DM_INTENT_DOWNLOAD_ID = "extra_download_id";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        DBAdapter db = null;
        try {
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                long downloadId = intent.getLongExtra(DM_INTENT_DOWNLOAD_ID, NO_ID);
                // A missing extra yields NO_ID, so there is no download row to update and nothing
                // to broadcast.
                if (downloadId == NO_ID) {
                    return;
                }
                // The adapter is opened only once a valid id exists, so the finally block closes
                // only a database that was created here.
                db = new DBAdapter();
                db.createDb();
                db.updateBackpackDownloadInfo(downloadId);
                db.updateDownloadedBackpackInfo(downloadId);

                DownloadInfo videoInfo = db.getDownloadedInfo(downloadId);
                // If no row matches the id, the broadcast still goes out, carrying backpack id 0.
                sendBroadcast(context, (videoInfo != null) ? videoInfo.getBackpackId() : 0, BACKPACK_DOWNLOADED_BROADCAST);                
            }
        }
        finally { // always
            // db stays null when the action differs or the id is missing.
            if (db != null) {
                db.closeDb();
            }
        }
    }

    // -- Public statics
    /**
     * Sends broadcast intent when backpack download finished
     * @param context context used to send the broadcast
     * @param backpackId id put into the "id" extra
     * @param action action of the broadcast intent
     */
    public static void sendBroadcast(Context context, int backpackId, String action) {
        Intent intent = new Intent(action);
        intent.putExtra("id", backpackId);
        context.sendBroadcast(intent);
    }
}
