/*
 * Polls the database once a second for a video's download percentage and passes it to a
 * VideoActivity. Polling stops when the percentage reaches 100, the record disappears, or the task
 * is cancelled. The activity is held weakly and can be replaced through setActivity, so updates
 * reach whichever instance is current. Completion and both cancel paths all call close, which asks
 * the activity to refresh its UI.
 */
package com.privitia.lecturecapturelib.async;

import android.os.AsyncTask;
import android.util.Log;

import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;

import java.lang.ref.WeakReference;

public class VideoDownloadProgressTask extends AsyncTask<Void, Integer, Integer> {

    private static String TAG = "VDProgressTask";
    private WeakReference<VideoActivity> videoActivityWeakReference;
    private long videoId;
    private DBAdapter dbAdapter;


    public VideoDownloadProgressTask(DBAdapter dbAdapter, VideoActivity videoActivity, long videoId) {
        this.videoActivityWeakReference = new WeakReference<>(videoActivity);
        this.videoId = videoId;
        this.dbAdapter = dbAdapter;
    }

    public void setActivity(VideoActivity activity) {
        this.videoActivityWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        int progress = 0;
        // A missing record counts as finished by forcing progress to 100. A reading of 100 is
        // still published before the loop exits after that pass's one-second sleep.
        while (progress < 100 && !isCancelled()) {
            try {
                VideoDownloadInfo videoDownloadInfo = dbAdapter.getDownloadedVideoInfoByVideoId(videoId);
                if (videoDownloadInfo != null) {
                    progress = videoDownloadInfo.getPercentage();
                    publishProgress(progress);
                    Thread.sleep(1000);
                } else {
                    progress = 100;
                }
            } catch (Exception e) {
                // An interrupted sleep from cancel(true) lands here, and the loop then exits on
                // the isCancelled check; other errors are printed and the next pass retries with
                // progress unchanged.
                e.printStackTrace();
            }
        }
        // The result is not used by onPostExecute.
        return 0;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (videoActivityWeakReference != null && videoActivityWeakReference.get() != null) {
            videoActivityWeakReference.get().updateDownloadStatus(values[0]);
        }
    }


    @Override
    protected void onPostExecute(Integer result) {
        close();
    }

    @Override
    protected void onCancelled() {
        close();
    }

    @Override
    protected void onCancelled(Integer result) {
        close();
    }

    private void close() {
        try {
            if (videoActivityWeakReference != null && videoActivityWeakReference.get() != null) {
                videoActivityWeakReference.get().refreshUI();
            }
        } catch (Exception e) {
            // Refresh errors are only logged, so finishing or cancelling the task never throws
            // from here.
            Log.e(TAG, e.getMessage());
        }
    }
}
