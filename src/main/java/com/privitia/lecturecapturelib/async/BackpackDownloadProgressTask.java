/*
 * Polls the system DownloadManager for one download id on a background thread and forwards its
 * percentage to a BackpackFragment for the list row at pos. The fragment is held weakly and
 * re-read on each pass because the query needs its activity. Once the fragment or its activity is
 * gone the cursor stays null and the loop ends. Progress goes through publishProgress so
 * updateDownloadStatus runs on the UI thread. The result is the last total size read, and the
 * post-execute and cancel hooks do nothing.
 */
package com.privitia.lecturecapturelib.async;

import android.app.DownloadManager;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.fragment.app.Fragment;

import com.privitia.lecturecapturelib.download.DownloadManagerUtils;
import com.privitia.lecturecapturelib.fragments.BackpackFragment;

import java.lang.ref.WeakReference;

public class BackpackDownloadProgressTask extends AsyncTask<Void, Long, Integer> {

    private Fragment fragment;

    private long download_id;

    private int pos;
    WeakReference<Fragment> fragmentWeakReference;

    public BackpackDownloadProgressTask(Fragment backpackFragment, long download_id, int pos) {
        fragmentWeakReference = new WeakReference<>(backpackFragment);
        this.pos = pos;
        this.download_id = download_id;
    }


    @Override
    protected Integer doInBackground(Void... voids) {
        boolean isDownloading = true;
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(download_id);
        int total_size = 0;
        long dl_progress = 0;
        // Busy-polls with no sleep until the download succeeds or fails, the task is cancelled,
        // or the query returns no row.
        while (isDownloading && !isCancelled()) {

            if (fragmentWeakReference != null) {
                fragment = fragmentWeakReference.get();
            }
            Cursor cursor = null;
            if (fragment != null && fragment.getActivity() != null) {
                cursor = DownloadManagerUtils.getDownloadManager(fragment.getActivity()).query(query);
            }

            try {
                // A null cursor or an empty result, such as a download removed from
                // DownloadManager, ends polling.
                if (cursor == null || cursor.getCount() < 1) {
                    break;
                }
                cursor.moveToFirst();
                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                total_size = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                // Successful and failed are the only statuses that stop the loop, after this
                // pass's progress is published; pending, running and paused keep it polling.
                if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                    isDownloading = false;
                }
                // Example: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. The
                // 100L makes the product long so it cannot overflow int. The guard skips unknown
                // sizes, which DownloadManager reports as -1, and avoids dividing by zero.
                if (total_size > 0 && bytes_downloaded != 0) {
                    dl_progress = bytes_downloaded * 100L / total_size;

                }

                // Published on every pass, repeating the previous value when nothing new was
                // computed.
                publishProgress(dl_progress);
            } catch (Exception e) {
                // Errors such as a missing column are printed and polling continues with the next
                // query.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();

                }
            }
        }
        return total_size;
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        if (fragmentWeakReference != null && fragmentWeakReference.get() != null) {
            // The cast assumes the task was given a BackpackFragment; values[0] is a percentage
            // from 0 to 100.
            fragment = fragmentWeakReference.get();
            ((BackpackFragment) fragment).updateDownloadStatus(values[0].intValue(), pos);
        }
    }

    @Override
    protected void onPostExecute(Integer total_size) {

    }


    @Override
    protected void onCancelled() {

    }

    @Override
    protected void onCancelled(Integer result) {

    }
}
