/*
 * Runs video downloads as a foreground service. A start intent names two files, one listing the
 * URLs to fetch and one holding the playlist lines, and each video gets a DownloadVideoTask
 * tracked in allTasks by video id. The task walks the URL list in order, storing segments and key
 * files under numbered names in the video directory and slides under the slides directory. It
 * reports percent progress to a notification and to the database. On success it writes a local
 * .m3u8 pointing at the numbered files and marks the record downloaded; on cancel it deletes the
 * record. A cancel intent looks up the running task and cancels it.
 */
package com.privitia.lecturecapturelib.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.play.CipherUtils;
import com.privitia.lecturecapturelib.utils.MacUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
    /**
     * Maps each video id to its running task. Starting the same id again cancels the old task and
     * replaces the entry. Entries are read and written on the main thread, from onStartCommand and
     * the tasks' onCancelled and onPostExecute.
     */
    HashMap<Long, DownloadVideoTask> allTasks = new HashMap<Long, DownloadService.DownloadVideoTask>();


    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each task opens its own DBAdapter in the constructor and closes it in onCancelled or in
     * cleanup, so exactly one of those two paths ends a task.
     */
    private class DownloadVideoTask extends AsyncTask<String, Integer, Integer> {
        private String directoryPath;
        private String[] m3u8;
        private NotificationManager manager;
        private NotificationCompat.Builder builder;
        private Long videoId;
        private String topic;
        private String slidesPath;
        private int nViews;
        private long downloadStartTime;
        private int nUrl;
        private String key;
        /**
         * Links each original URL-list line to the six-digit index used for its local file name;
         * onPostExecute uses it to rewrite the playlist.
         */
        private Map<String, String> tsMap = new HashMap<String, String>();
        private DBAdapter dbAdapter;

        public DownloadVideoTask(Long videoId, String topic, int nViews, String directoryPath, String[] m3u8, String slidesPath, NotificationManager manager, NotificationCompat.Builder builder) {
            this.directoryPath = directoryPath;
            this.m3u8 = m3u8;
            // The encryption key combines the device id with a fixed suffix, so it is the same for
            // every task on a device; CipherUtils uses it to encrypt the downloaded key files.
            key = MacUtils.getDeviceId(DownloadService.this)+ "1mp@rtusleccharcapchar";
            this.slidesPath = slidesPath;
            this.manager = manager;
            this.builder = builder;
            this.videoId = videoId;
            this.topic = topic;
            this.nViews = nViews;
            // Wall-clock start in milliseconds; cleanup turns it into elapsed seconds for the
            // download log.
            downloadStartTime = new Date().getTime();
            dbAdapter=new DBAdapter();
            dbAdapter.createDb();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // nUrl is the progress denominator: item i reports (i+1)*100/nUrl, e.g. the third of
            // 40 items gives 3*100/40 = 7.
            nUrl = params.length;
            for (int i = 0; i < nUrl; i++) {
                // Cancellation is checked only between items, so an item in progress finishes or
                // fails before the loop stops.
                if (isCancelled())
                    break;
                // Lines matching none of the three forms, such as other playlist tags, are skipped
                // but still count in nUrl, so progress reaches 100 only at the last list line.
                if (params[i].contains(".ts"))
                    downloadTS(i, params[i]);
                else if (params[i].startsWith("#EXT-X-KEY"))
                    getAndSaveKey(i, params[i]);
                else if (params[i].endsWith(".png"))
                    downloadSlide(i, params[i]);
            }
            // The result is always 0, and onPostExecute does not use it.
            return 0;
        }

        private void getAndSaveKey(int i, String param) {
            DecimalFormat formatter = new DecimalFormat("000000");
            // The index is the position in the URL list, e.g. 7 becomes "000007", so local names
            // follow list order.
            String fileNumber = formatter.format(i);
            // The mapping is stored before any early return, so skipped and METHOD=NONE lines
            // still resolve when the playlist is rewritten.
            tsMap.put(param, fileNumber);
            // Removes the tag prefix and the quotes, leaving only the URI value to fetch.
            String urlParameter = param.replace("#EXT-X-KEY:METHOD=AES-128,URI=", "").replace("\"","");
            String outputFile = directoryPath + "/" + fileNumber + ".key";
            // A METHOD=NONE tag has nothing to fetch; only progress is reported.
            if(param.equals("#EXT-X-KEY:METHOD=NONE")){
                int progTemp=(i+1) * 100 / nUrl;
                // Skipped items report only when the percent is a multiple of 5, e.g. with nUrl
                // 40, item index 1 gives 5 and is reported, index 2 gives 7 and is not.
                if(progTemp % 5 ==0)
                    publishProgress(progTemp);
                return;
            }
            // fileExists needs a non-empty file, so a zero-length leftover from an earlier run is
            // fetched again, while a complete one is reused on restart.
            if (fileExists(outputFile)) {
                int progTemp=(i+1) * 100 / nUrl;
                if(progTemp % 5 ==0)
                    publishProgress(progTemp);
                return;
            }

            InputStream input = null;
            OutputStream output = null;
            try {
                int count;
                URL url = new URL(urlParameter);
                URLConnection conection = url.openConnection();
                conection.setConnectTimeout(10000);
                conection.setReadTimeout(10000);

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(conection.getInputStream());

                // Output stream to write file
                FileOutputStream fos = new FileOutputStream(outputFile);
                output = new BufferedOutputStream(fos);

                //A buffer for temporary data
                byte data[] = new byte[16];

                while ((count = input.read(data)) != -1) {
                    //Writing data to file
                    byte[] enc_data = CipherUtils.Encrypt(data, key);
                    output.write(enc_data, 0, count);
                }

                // Flushing output
                output.flush();
                input.close();
                //Closing streams
                output.close();

            } catch (MalformedURLException e) {
                Log.e("DownloadService","Downloading: "+param+e.getMessage());
                deleteDownloadedFile(outputFile);
                // A failed key deletes the partial key file and cancels the whole task, so
                // onCancelled runs instead of onPostExecute and the database record is removed.
                cancel(true);
            } catch (IOException e) {
                Log.e("DownloadService","Downloading: "+param+e.getMessage());
                deleteDownloadedFile(outputFile);
                cancel(true);
            } finally {
                closeQuietly(input);
                closeQuietly(output);
                // Unlike the skip paths, a fetched or failed key always reports progress, whatever
                // the percent.
                publishProgress((i+1) * 100 / nUrl);
            }
        }

        /**
         * Segments are stored as received, without encryption, under the same six-digit naming as
         * keys but with a ".ts" extension.
         */
        private void downloadTS(int i, String param) {
            DecimalFormat formatter = new DecimalFormat("000000");
            String fileNumber = formatter.format(i);
            tsMap.put(param, fileNumber);
            String outputFile = directoryPath + "/" + fileNumber + ".ts";
            if (fileExists(outputFile)) {
                int progTemp=(i+1) * 100 / nUrl;
                if(progTemp % 5 ==0)
                    publishProgress(progTemp);
                return;
            }

            InputStream input = null;
            OutputStream output = null;
            try {
                int count;
                URL url = new URL(param);
                URLConnection conection = url.openConnection();
                conection.setConnectTimeout(10000);
                conection.setReadTimeout(10000);

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(conection.getInputStream());

                // Output stream to write file
                FileOutputStream fos = new FileOutputStream(outputFile);
                output = new BufferedOutputStream(fos);

                //A buffer for temporary data
                byte data[] = new byte[512];

                while ((count = input.read(data)) != -1) {
                    //Writing data to file
                    output.write(data, 0, count);
                }

                // Flushing output
                output.flush();
                input.close();
                //Closing streams
                output.close();
                // Progress is reported only after a successful write; the failure paths below
                // cancel the task instead.
                publishProgress((i+1) * 100 / nUrl);

            } catch (MalformedURLException e) {
                Log.e("DownloadService","Downloading: "+param+e.getMessage());
                deleteDownloadedFile(outputFile);
                cancel(true);
            } catch (IOException e) {
                Log.e("DownloadService","Downloading: "+param+e.getMessage());
                deleteDownloadedFile(outputFile);
                cancel(true);
            } catch (Exception e) {
                Log.e("DownloadService","Downloading: "+param+e.getMessage());
                deleteDownloadedFile(outputFile);
                cancel(true);
            } finally {
                closeQuietly(input);
                closeQuietly(output);
            }
        }

        /**
         * Slides keep their own file name and are not added to tsMap, so the playlist rewrite
         * never refers to them.
         */
        private void downloadSlide(Integer i, String slide) {
            // Takes the text after the last slash, e.g. "a/b/slide3.png" becomes "slide3.png".
            String plainSlide = slide.substring(slide.lastIndexOf("/") + 1);
            String outputFile = slidesPath + "/" + plainSlide;
            if (fileExists(outputFile)) {
                int progTemp=(i+1) * 100 / nUrl;
                if(progTemp % 5 ==0)
                    publishProgress(progTemp);
                return;
            }

            InputStream input = null;
            OutputStream output = null;
            try {
                int count;
                URL url = new URL(slide);
                URLConnection conection = url.openConnection();
                conection.setConnectTimeout(10000);
                conection.setReadTimeout(10000);

                // input stream to read file - with 8k buffer
                input = new BufferedInputStream(conection.getInputStream());

                // Output stream to write file
                FileOutputStream fos = new FileOutputStream(outputFile);
                output = new BufferedOutputStream(fos);

                //A buffer for temporary data
                byte data[] = new byte[512];

                while ((count = input.read(data)) != -1) {
                    //Writing data to file
                    output.write(data, 0, count);
                }

                // Flushing output
                output.flush();
                input.close();
                //Closing streams
                output.close();

            } catch (MalformedURLException e) {
                Log.e("DownloadService","Downloading: "+slide+e.getMessage());
                deleteDownloadedFile(outputFile);
            } catch (IOException e) {
                Log.e("DownloadService","Downloading: "+slide+e.getMessage());
                deleteDownloadedFile(outputFile);
            }  catch (Exception e) {
                Log.e("DownloadService","Downloading: "+slide+e.getMessage());
                deleteDownloadedFile(outputFile);
            } finally {
                closeQuietly(input);
                closeQuietly(output);
                // Slides report progress whether they succeed or fail.
                publishProgress((i+1) * 100 / nUrl);
            }
        }

        @Override
        protected void onCancelled(){
            try {
                // Removes the foreground notification; a failure is only logged so the map and
                // database steps below still run.
                stopForeground(true);
            }catch (Exception e){
                Log.e("VideoDownload",e.getMessage());
            }
            // A task cancelled because a restart replaced it is no longer the mapped one, so it
            // must not remove the new task's entry or delete the record the new task is filling.
            boolean current = allTasks.get(videoId) == this;
            if(current)
                allTasks.remove(videoId);
            if(dbAdapter!=null) {
                if(current)
                    dbAdapter.deleteDownloadedVideo(videoId);
                // The adapter is closed whether or not this task was current, ending this task's
                // database use.
                dbAdapter.closeDb();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... param) {
            if(param.length > 0) {
                // Below 100 the bar shows the percent; at 100 the bar is cleared and the success
                // text shown, before the playlist is even written.
                if(param[0] < 100)
                {
                    builder.setProgress(100, param[0], false);
                    builder.setContentText(getResources().getString(R.string.downloading));
                }
                else
                {
                    builder.setProgress(0, 0, false);
                    builder.setContentText(getResources().getString(R.string.download_successful));
                }
                // The notification id is the video id, matching the foreground id for positive
                // ids, so each update replaces the shown notification.
                manager.notify(videoId.intValue(), builder.build());
                if(dbAdapter!=null)
                    dbAdapter.updateVideoDownloadProgess(videoId,param[0]);
            }
        }

        /**
         * Runs only after a finished download. It marks the record downloaded with the download id
         * and view count, logs the elapsed time, leaves the foreground state and drops the map
         * entry.
         */
        private void cleanup(){
            if(dbAdapter!=null)
            {
                VideoDownloadInfo videoDownloadInfo=dbAdapter.getDownloadedVideoInfoByVideoId(videoId);
                // With no record for this video, nothing is marked and no download is logged, but
                // the adapter is still closed.
                if(videoDownloadInfo!=null) {
                    videoDownloadInfo.setIsDownloaded(1);
                    videoDownloadInfo.setDownloadId(videoId);
                    videoDownloadInfo.setViews(nViews);
                    dbAdapter.updateVideoDownloadInfo(videoDownloadInfo);
                    long currentTime = new Date().getTime();
                    // Integer division truncates, e.g. 90,500 ms elapsed is logged as 90 seconds.
                    long timeDiff = (currentTime - downloadStartTime) / 1000;
                    NetworkUtils.getInstance().logVideoDownload(videoId, "add", timeDiff);
                }
                dbAdapter.closeDb();
            }
            try {
                stopForeground(true);
            }catch (Exception e){
                Log.e("VideoDownload",e.getMessage());
            }
            // The entry is removed without the current-task check that onCancelled makes.
            allTasks.remove(videoId);
        }

        @Override
        protected void onPostExecute(Integer param) {
            // ready to play offline now generate new m3u8
            // The local playlist is named after the video id and replaces segment and key URLs
            // with the indexed local names.
            try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(directoryPath + "/" + videoId + ".m3u8"))) {
                for (int i = 0; i < m3u8.length; i++) {
                    if (m3u8[i].contains(".ts")) {
                        // Looking up the raw line requires playlist lines to match URL-list lines
                        // exactly; the segment at list position 5 becomes "000005.ts".
                        outputStreamWriter.write(tsMap.get(m3u8[i]) + ".ts" + System.lineSeparator());
                    }else if(m3u8[i].equals("#EXT-X-KEY:METHOD=NONE")){
                        // Unencrypted key tags are copied unchanged, since no key file was saved
                        // for them.
                        outputStreamWriter.write("#EXT-X-KEY:METHOD=NONE" + System.lineSeparator());
                    }else if (m3u8[i].startsWith("#EXT-X-KEY")) {
                        // Encrypted key tags are rewritten to point at the local indexed key file,
                        // e.g. "000003.key".
                        outputStreamWriter.write("#EXT-X-KEY:METHOD=AES-128,URI=\"" + tsMap.get(m3u8[i]) + ".key\"" + System.lineSeparator());
                    } else {
                        // All other lines, including headers and durations, are copied verbatim.
                        outputStreamWriter.write(m3u8[i] + System.lineSeparator());
                    }
                }
            } catch (IOException e) {
                Log.e("Exception", "File write failed: " + e.toString());
                // On a write failure the partial playlist and the database record are removed, so
                // cleanup finds no record to mark.
                deleteDownloadedFile(directoryPath + "/" + videoId + ".m3u8");
                if(dbAdapter!=null)
                    dbAdapter.deleteDownloadedVideo(videoId);
            }finally {
                // Runs even when the playlist write fails; the record is removed then, so the
                // video is not marked downloaded.
                cleanup();
            }
        }
    }

    /**
     * Reads a text file line by line. A missing or unreadable file yields an empty or partial
     * array rather than an exception; an empty URL list makes doInBackground loop zero times and
     * still leads to onPostExecute.
     */
    private String[] readStringArray(String fileName) {
        ArrayList<String> list = new ArrayList<String>();
        try {
            FileInputStream fis=new FileInputStream(new File(fileName));
            InputStreamReader isr=new InputStreamReader(fis);
            BufferedReader bufferedReader=new BufferedReader(isr);
            String line;
            while((line=bufferedReader.readLine())!=null)
                list.add(line);
            fis.close();
            bufferedReader.close();
        } catch (FileNotFoundException e) {
            Log.d("DownloadService",e.getMessage());
        } catch (IOException e) {
            Log.d("DownloadService",e.getMessage());
        }
        return list.toArray(new String[list.size()]);
    }

    /**
     * Deleting a missing file is a no-op, and failures are only logged, so callers on error paths
     * can use it freely.
     */
    private void deleteDownloadedFile(String file)
    {
        try{
            File fileView=new File(file);
            if(fileView.exists())
                fileView.delete();
        }catch (Exception e){
            Log.e("DownloadService","Could not delete:"+file);
        }
    }

    /**
     * Accepts null because an exception may hit before a stream was opened; streams already closed
     * in the try block are closed again harmlessly.
     */
    private void closeQuietly(Closeable closeable) {
        if (closeable == null)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            Log.e("DownloadService", "Could not close stream");
        }
    }

    /**
     * True only for an existing file with at least one byte; any exception during the check counts
     * as absent.
     */
    private boolean fileExists(String file){
        boolean success=false;
        try{
            File fileView=new File(file);
            if(fileView.exists() && fileView.length()>0){
                success=true;
            }
        }catch (Exception e){
            Log.e("DownloadService","Error in existence check:"+file);
        }
        return success;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction().equals(VideoActivity.DOWNLOAD_ACTION)) {
            String directoryPath = intent.getStringExtra("videoPath");
            String slidesPath = intent.getStringExtra("slidesPath");
            // A missing id defaults to 0 and a missing view count to 1.
            Long videoId = intent.getLongExtra("videoId", 0);
            String topic = intent.getStringExtra("topic");
            int nViews = intent.getIntExtra("nViews", 1);
            final NotificationManager manager = (NotificationManager) getSystemService(Context
                    .NOTIFICATION_SERVICE);
            // For API 26+
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                // The channel is recreated on each start; registering an existing channel id again
                // does not create a duplicate.
                NotificationChannel notificationChannel = new NotificationChannel("privitia-lecture-capture", "Video Download", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                manager.createNotificationChannel(notificationChannel);
            }
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setColor(getResources().getColor(R.color.orange700))
                    .setAutoCancel(true)
                    .setContentText(getResources().getString(R.string.queued))
                    .setContentTitle(topic);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId("privitia-lecture-capture");

            Intent resultIntent = new Intent(this, VideoActivity.class);
            resultIntent.putExtra("video_id", videoId);
            resultIntent.putExtra("current_pos", 0);
            // A unique action per call keeps this PendingIntent from matching an earlier one,
            // since extras alone do not distinguish them, so each notification opens its own
            // video.
            resultIntent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pending = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending);

            Notification notification = builder.build();
            // Positive ids use the video id as the foreground notification id, truncated to int;
            // other ids share id 1.
            if (videoId > 0) {
                startForeground(videoId.intValue(), notification);
            } else {
                startForeground(1, notification);
            }

            // Check if already downloading and cancel it
            String[] urls = readStringArray(intent.getStringExtra("urls"));
            String[] m3u8Content = readStringArray(intent.getStringExtra("m3u8Content"));
            // Cancelling only signals the old task; it may run until its current item ends.
            DownloadVideoTask previousDownloadVideoTask = allTasks.get(videoId);
            if (previousDownloadVideoTask != null)
                previousDownloadVideoTask.cancel(true);

            // Start a new task
            DownloadVideoTask downloadVideoTask = new DownloadVideoTask(videoId, topic, nViews, directoryPath, m3u8Content, slidesPath, manager, builder);
            // Both tasks may briefly run; the old one's cancel handler leaves the new task's map
            // entry in place.
            downloadVideoTask.execute(urls);
            // The new task is mapped after the old one was cancelled. Because the old task's
            // onCancelled runs later on this same main thread, it sees the new entry and leaves it
            // alone.
            allTasks.put(videoId, downloadVideoTask);
        } else if (intent != null && intent.getAction().equals(VideoActivity.DOWNLOAD_CANCEL_ACTION)) {
            // The cancel path posts its own foreground notification before cancelling, so the user
            // sees that the download was cancelled.
            Long videoId = intent.getLongExtra("videoId", 0);
            NotificationManager manager = (NotificationManager) getSystemService(Context
                    .NOTIFICATION_SERVICE);
            // For API 26+
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationChannel notificationChannel = new NotificationChannel("privitia-lecture-capture", "Video Download", NotificationManager.IMPORTANCE_LOW);
                notificationChannel.enableLights(false);
                notificationChannel.enableVibration(false);
                manager.createNotificationChannel(notificationChannel);
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setColor(getResources().getColor(R.color.orange700))
                    .setAutoCancel(true)
                    .setContentText("Download Cancelled")
                    .setContentTitle("You can always download this video later");
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                builder.setChannelId("privitia-lecture-capture");

            Intent resultIntent = new Intent(this, HomeActivity.class);
            resultIntent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent pending = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending);

            Notification notification = builder.build();

            if (videoId > 0) {
                startForeground(videoId.intValue(), notification);
            } else {
                startForeground(1, notification);
            }

            DownloadVideoTask downloadVideoTask = allTasks.get(videoId);
            // Cancelling leads to onCancelled, which deletes the record and stops the foreground
            // state; with no task for the id, only the notification changes.
            if (downloadVideoTask != null)
                downloadVideoTask.cancel(true);
        }
        // START_NOT_STICKY means the system does not restart the service after killing it, so
        // downloads in progress are not resumed automatically.
        return START_NOT_STICKY;
    }
}
