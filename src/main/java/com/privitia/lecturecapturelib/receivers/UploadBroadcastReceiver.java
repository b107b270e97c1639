/*
 * Handles upload-service broadcasts. Progress events add the files still pending to a shared list
 * held by AppController. Completion deletes the local copies of the uploaded files, removes them
 * from that list and rebroadcasts the server response. Errors and cancellations do nothing, so
 * those files stay both in the list and on disk.
 */
package com.privitia.lecturecapturelib.receivers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.privitia.lecturecapturelib.app.AppController;

import java.io.File;
import java.util.ArrayList;

import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadServiceBroadcastReceiver;

public class UploadBroadcastReceiver extends UploadServiceBroadcastReceiver {
    @Override
    public void onProgress(Context context, UploadInfo uploadInfo) {
        AppController.getInstance().getUploadProgress().addAll(uploadInfo.getFilesLeft());
    }

    @Override
    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse,
                        Exception exception) {

    }

    @Override
    public void onCompleted(Context context, UploadInfo upload, ServerResponse response) {
        ArrayList<String> successfullyUploadedFiles=upload.getSuccessfullyUploadedFiles();
        try {
            for (int i = 0; i < successfullyUploadedFiles.size(); i++) {
                // Only the last path segment is kept, e.g. "dir/sub/a.pdf" gives "a.pdf", because
                // the copy is looked up by name in the app's files directory.
                String[] arrTemp = successfullyUploadedFiles.get(i).split("/");
                File file =new File(context.getFilesDir(), arrTemp[arrTemp.length-1]);
                if(file.exists()){
                    file.delete();
                }
            }
        }catch (Exception e){
            Log.e("UploadBC",e.getMessage());
        }

        // Removal uses the full paths as the upload reported them, not the trimmed names used for
        // deletion.
        AppController.getInstance().getUploadProgress().removeAll(successfullyUploadedFiles);
        Intent intent=new Intent();
        // Listeners holding the app's own upload permission get the raw server body under
        // "backpackUploadResponse".
        intent.setAction("com.privitia.android.intent.action.DOCUPLOAD");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("backpackUploadResponse", response.getBodyAsString());
        context.sendBroadcast(intent, "com.privitia.android.permission.DOCUPLOAD");
    }

    @Override
    public void onCancelled(Context context, UploadInfo uploadInfo) {

    }

}
