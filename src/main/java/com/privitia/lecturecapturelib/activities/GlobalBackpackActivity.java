/*
 * Lets the user share content into their backpack and view the backpack itself. When started with
 * a SEND action that carries a MIME type and a user token is stored, plain text must be a web URL
 * and is posted as a reference. Any other type is copied from its content URI into a temp file and
 * handed to a background multipart upload once storage permissions are granted. Any other launch
 * shows a single backpack tab in the ViewPager. The launching intent is kept in a field so the
 * permission callback can resume the file upload, and in share mode the activity closes itself
 * after a short delay or when the request finishes.
 */
package com.privitia.lecturecapturelib.activities;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.fragments.BackpackFragment;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;
import com.privitia.lecturecapturelib.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

public class GlobalBackpackActivity extends BaseActivity {

    private static final String TAG = "GBackpackActivity";
    /**
     * Request code that onRequestPermissionsResult matches against the storage permission request
     * made in isStoragePermissionGranted.
     */
    private static final int GET_WRITE_PERMISSION = 2;
    ViewPager viewPager;
    PrivitiaTextView uploadingIndicator;
    FirebaseAnalytics mFirebaseAnalytics;
    RelativeLayout relativeLayout;
    /**
     * Kept as fields so the shared stream can still be reached when the permission result arrives
     * after onCreate has returned.
     */
    Intent intent;
    String action;
    String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_backpack);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        uploadingIndicator = (PrivitiaTextView) findViewById(R.id.uploading_indicator);
        AppController appController = AppController.getInstance();
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.backpack));

        intent = getIntent();
        action = intent.getAction();
        type = intent.getType();
        // Share mode needs both a SEND action and a type; a SEND intent without a type falls
        // through to the normal backpack view.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // An empty stored token means nobody is logged in; finishing is delayed by 1000 ms so
            // the snackbar stays visible briefly.
            if (SharedPrefsUtils.getUserToken(appController).equals("")) {
                SnackbarUtils.showSnackbar(getString(R.string.please_login), relativeLayout, false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1000);
            } else {
                if ("text/plain".equals(type)) {
                    handleSendText(intent);
                } else {
                    // When this returns false the permission dialog has just been requested, so
                    // handleFile runs later from onRequestPermissionsResult instead of here.
                    if (isStoragePermissionGranted()) {
                        handleFile(intent);
                    }
                }
                // The indicator is shown whether the work started now or is waiting on permission;
                // the pager is never set up in share mode.
                uploadingIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            uploadingIndicator.setVisibility(View.GONE);
            setupViewPager(viewPager);
        }
    }

    /**
     * Below API 23 this always returns true. From 23 on, both READ and WRITE external storage must
     * be granted; otherwise it requests both and returns false, so calling it can bring up the
     * system dialog.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, GET_WRITE_PERMISSION);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        switch (requestCode) {
            // grantResults follows the order of the requested array, so index 0 is READ and index
            // 1 is WRITE. Both must be granted, and length > 1 keeps the indexing in range.
            case GET_WRITE_PERMISSION:
                // The results are empty when the permission request was interrupted
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    if (intent != null) {
                        handleFile(intent);
                    }
                } else {
                    SnackbarUtils.showSnackbar(getString(R.string.permission_external_storage), relativeLayout, false);
                }
                break;
        }
    }

    /**
     * Only EXTRA_TEXT is read, and it must be one complete web URL. The success and error
     * callbacks both just finish the activity, so the server's answer is never shown.
     */
    private void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            if (isValidUrl(sharedText)) {
                HashMap<String, String> params = new HashMap<>();

                // The endpoint is the stored server base with the add_reference string formatted
                // with two zeros appended.
                String url = SharedPrefsUtils.getIP(AppController.getInstance()) + String.format(getString(R.string.add_reference), 0, 0);

                HashMap<String, String> headers = new HashMap<>();
                // The same Bearer token checked in onCreate authorises the request, along with a
                // fixed appVersion header of 95.
                headers.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
                headers.put("appVersion", String.valueOf(95));

                params.put("description", "");
                params.put("url", sharedText);

                Volley.getResponseStringFromServer(url, Request.Method.POST, headers, params, new VolleyResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        finish();
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        finish();
                    }
                });
            } else {
                SnackbarUtils.showSnackbar(getString(R.string.only_url_allowed), relativeLayout, false);
                // Finishing is delayed 1000 ms so the rejection snackbar can be seen.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Lowercases the text and uses matches(), so the whole string must be a URL. For example,
     * "Example.com/page" passes, but "see example.com" fails because of the leading word.
     */
    private boolean isValidUrl(String url) {
        String urlString = url.toLowerCase();
        Pattern webUrl = Patterns.WEB_URL;
        Matcher matcher = webUrl.matcher(urlString);
        return matcher.matches();
    }

    /**
     * Copies the shared content into a temp file whose kind comes from the stream's MIME type,
     * then queues it for upload. Any exception along the way is logged and shown, and the screen
     * then closes.
     */
    private void handleFile(Intent intent) {
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (stream != null) {
            try {
                File file = StorageUtils.createTempFile(this, StorageUtils.getFileExtension(this, stream));
                // get a stream from the content.
                try (InputStream input = getContentResolver().openInputStream(stream);
                     // create a new file output stream
                     OutputStream output = new FileOutputStream(file)) {

                    byte[] data = new byte[1024];
                    int count;
                    // now write all the byte from input stream to output stream.
                    while ((count = input.read(data)) > 0) {
                        output.write(data, 0, count);
                    }
                }
                String url = SharedPrefsUtils.getIP(AppController.getInstance()) + String.format(getString(R.string.upload_doc), 0, 0);

                // A fresh random ID identifies this upload and is also passed to the notification
                // config.
                final String uploadId = UUID.randomUUID().toString();
                String requestName = "Backpack";
                // The request allows up to 5 retries and uses fixed-length streaming. The builder
                // methods already return MultipartUploadRequest, so no cast is needed.
                MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(this, uploadId, url)
                        .setMethod("POST")
                        .setUtf8Charset()
                        .setNotificationConfig(getNotificationConfig(uploadId, requestName))
                        .setMaxRetries(5)
                        .setUsesFixedLengthStreamingMode(true);

                // The temp copy is kept on disk after a successful upload.
                multipartUploadRequest.setAutoDeleteFilesAfterSuccessfulUpload(false);
                multipartUploadRequest.addHeader("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
                multipartUploadRequest.addHeader("appVersion", String.valueOf(95));
                multipartUploadRequest.addParameter("description", file.getName());

                // The file goes in the multipart part named "backpack", and its temp file name is
                // sent as the description.
                multipartUploadRequest.addFileToUpload(file.getAbsolutePath(), "backpack");
               // The upload is handed to the upload service, which reports progress through the
               // notification; the activity finishes 1 s later either way.
               multipartUploadRequest.startUpload();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1000);

            } catch (Exception e) {
                Log.e(TAG, "Could not upload shared file", e);
                uploadingIndicator.setVisibility(View.GONE);
                SnackbarUtils.showSnackbar(getString(R.string.upload_failed), relativeLayout, false);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        }
    }

    /**
     * Builds the upload notification. One title is used for every status, and tapping it reopens
     * this activity without a share action, which shows the backpack pager. Error and cancelled
     * states share the upload_failed text.
     */
    private UploadNotificationConfig getNotificationConfig(String uploadId, String title) {
        UploadNotificationConfig config = new UploadNotificationConfig();
        Intent notIntent = new Intent(this, GlobalBackpackActivity.class);
        // A fixed request code of 1 with FLAG_UPDATE_CURRENT means every upload reuses and
        // refreshes the same PendingIntent.
        PendingIntent clickIntent = PendingIntent.getActivity(this, 1, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        config.setTitleForAllStatuses(title).setRingToneEnabled(false).setClickIntentForAllStatuses(clickIntent).setClearOnActionForAllStatuses(true);
        // The bracketed placeholders are filled in by the upload library with the current progress
        // and transfer rate.
        config.getProgress().message = "[[PROGRESS]] [[UPLOAD_RATE]]";
        config.getProgress().iconResourceID = R.drawable.ic_launcher;

        config.getCompleted().message = getString(R.string.upload_successful);
        config.getCompleted().iconResourceID = R.drawable.ic_launcher;

        config.getError().message = getString(R.string.upload_failed);
        config.getError().iconResourceID = R.drawable.ic_launcher;

        config.getCancelled().message = getString(R.string.upload_failed);
        config.getCancelled().iconResourceID = R.drawable.ic_launcher;

        return config;
    }


    /**
     * Fills the pager with a single BackpackFragment created with arguments 0 and 0, titled with
     * the backpack string.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(BackpackFragment.newInstance(0, 0), getString(R.string.backpack));
        viewPager.setAdapter(adapter);
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The toolbar up arrow closes the activity; the event is still passed on to the
        // superclass.
        if (menuItem.getItemId() == android.R.id.home) {

            finish();

        }
        return super.onOptionsItemSelected(menuItem);

    }


}
