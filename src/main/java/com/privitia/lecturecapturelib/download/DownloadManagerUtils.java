package com.privitia.lecturecapturelib.download;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.privitia.lecturecapturelib.enums.downloadType;

import java.io.File;

public class DownloadManagerUtils {

    public static DownloadManager getDownloadManager(Context context) {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Enqueue http request for download
     * @param fileName Name of the file inside the privitia downloads directory, also used as title
     * @param fileUrl Url of the file
     * @return download id, or -1 if the download could not be enqueued
     */
    public static long download(final Context context, final downloadType fileType, final String fileName, final String fileUrl) {

        // -1 is the failure value; it is returned unchanged when building the path or enqueueing
        // throws.
        long downloadId = -1;
        File file;
        try {
            // The target is "privitia/" under the public Downloads directory; fileName "a.pdf"
            // gives <Downloads>/privitia/a.pdf.
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/privitia/" + fileName);
        }catch (Exception ex){
            return downloadId;
        }

        Uri destinationUri = Uri.fromFile(file);
        try {
            // An unparsable or unsupported URL throws here and falls through to the -1 return.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl))
                    .setTitle(fileName) // Title of the Download Notification
                    .setDescription("Downloading backpack") // Description of the Download Notification
                    .setDestinationUri(destinationUri) // Uri of the destination file
                    .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI)
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                    .setVisibleInDownloadsUi(false);
            DownloadManager managerr = getDownloadManager(context);

            downloadId = managerr.enqueue(request);
        } catch (Exception ex) {
            // Failures are logged, not rethrown; callers must check for -1.
            Log.e("DMANAGER", ex.toString());
        }

        return downloadId;
    }

}
