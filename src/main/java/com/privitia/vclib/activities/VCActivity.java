/*
 * Shows a web session served by a remote instance in a WebView, using an id, an instance path and
 * a bearer token taken from the launching intent. onCreate sets up the WebView, the token cookie,
 * file picking and downloads, and onResume loads the gateway page once per id, so a new intent
 * arriving through onNewIntent reloads only when its id changes. Page file uploads leave through
 * onShowFileChooser and come back through onActivityResult; both share mFilePathCallback and
 * cameraUri. On Android O and later, leaving the screen enters picture-in-picture, while older
 * versions, screen-off broadcasts and URLs without /vc/ end the activity.
 */
package com.privitia.vclib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.privitia.lecturecapturelib.R;
import com.privitia.vclib.app.AppController;
import com.privitia.vclib.core.VCManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Extras are read once in onCreate, and only the id is re-read from later intents through
 * onNewIntent.
 */
public class VCActivity extends AppCompatActivity {

    // Key for identifying the bundle data
    public static final String KEY_TTID = "ttid";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_INSTANCE = "instance";
    /**
     * Only results with this code reach the web file-chooser callbacks in onActivityResult, while
     * VCManager sees results of every code.
     */
    private static final int FILE_CHOOSER_REQUEST_CODE = 1; //Request Code for web-file upload

    /**
     * Id read from KEY_TTID, 0 when absent; onResume loads nothing while it is not positive.
     */
    private int ttid;
    private String instancePath;
    private RequestQueue mRequestQueue;
    private VCManager vcManager;
    private String bearer;
    private AppController appController;
    private String packageName;

    /**
     * Single-URI callback consulted only by the pre-Lollipop branch of onActivityResult.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from the page; onShowFileChooser sets it and onActivityResult answers and
     * clears it.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * Photo target handed to the camera app; it becomes the result when the chooser returns
     * RESULT_OK without data, which is how a capture written to EXTRA_OUTPUT comes back.
     */
    private Uri cameraUri;
    WebView webView;
    /**
     * Id whose page is loaded, 0 before the first load; comparing it with the intent's id keeps
     * onResume from reloading the same session.
     */
    private int runningId = 0;
    /**
     * Set by onStop and cleared on entering picture-in-picture, so onPictureInPictureModeChanged
     * can tell a closed floating window from one expanded back.
     */
    private boolean onStopCalled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vc);

        Intent intent = getIntent();
        ttid = intent.getIntExtra(KEY_TTID, 0);
        instancePath = intent.getStringExtra(KEY_INSTANCE);
        bearer = intent.getStringExtra(KEY_TOKEN);
        packageName = this.getPackageName();

        appController = new AppController(getApplicationContext(), bearer);
        if(instancePath.contains("//")){
            instancePath = instancePath.substring(instancePath.indexOf("/")+2, instancePath.length());
        }

        // Puts the token in a Bearer cookie on the https instance URL before any page loads, so
        // WebView requests to that host carry it.
        String cookieString = "Bearer=" + bearer + "; path=/";
        CookieManager.getInstance().setCookie("https://"+instancePath,cookieString);

        // Only reports missing phone, camera and mic permissions in a toast; it requests none of
        // them.
        checkPermissions();

        try{
            // Keeps the display on while the session runs.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        } catch(Exception e){
            Log.e("VCActivity", e.getMessage());
        }

        webView = (WebView) findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();

        String ua = webSettings.getUserAgentString();
        // Appends a fixed marker to the user agent, which the served page can read.
        String newUA= ua + " Privitia WebView";
        webSettings.setUserAgentString(newUA);

        // Enables script and web storage, and lets media play without a tap, so audio and video
        // can start when the page begins playback.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // The manager is created here and created again in onResume whenever a new id is loaded.
        vcManager = new VCManager(getApplicationContext(), webView, this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                // Keeps navigation in the app only for URLs with /vc/ after the first character;
                // indexOf returning 0 or -1 ends the activity with RESULT_OK. Both branches return
                // false, so the WebView loads the URL itself.
                if(url !=null && url.indexOf("/vc/") > 0){
                    return false;
                } else {
                    setResult(RESULT_OK);
                    finish();
                    return false;
                }

            }


            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same rule for the request-based callback; a null request or URL also ends the
                // activity.
                if(request !=null && request.getUrl() != null
                        && request.getUrl().toString().indexOf("/vc/") > 0){
                    return false;
                } else {
                    setResult(RESULT_OK);
                    finish();
                    return false;
                }

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants the requested resources only to https pages whose host equals the
                // instance host, and denies every other origin.
                if (isInstanceOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView, ValueCallback<Uri[]> filePathCallback,
                    WebChromeClient.FileChooserParams fileChooserParams) {
                // Below Android P no chooser is offered, and returning false tells the WebView
                // this code will not answer the callback.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    Toast.makeText(VCActivity.this, "Not supported",
                            Toast.LENGTH_SHORT).show();
                    return false;
                }
                // A chooser still pending gets null first, so the page's earlier request ends
                // before the new callback replaces it.
                if (mFilePathCallback != null) {
                    mFilePathCallback.onReceiveValue(null);
                }
                mFilePathCallback = filePathCallback;

                String[] accept = fileChooserParams.getAcceptTypes();
                String acceptTypes = getMimes(accept);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A camera intent is kept only when a camera app exists and the temp file can be
                // created; otherwise it becomes null.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    // Create the File where the photo should go
                    File photoFile = null;
                    try {
                        photoFile = createImageFile();
                    } catch (IOException ex) {
                        Log.e("VCActivity", "Unable to create Image File", ex);
                    }

                    // Continue only if the File was successfully created
                    if (photoFile != null) {
                        // The authority is the package name plus .fileprovider, giving the camera
                        // app a content URI it may write to.
                        cameraUri = FileProvider.getUriForFile(VCActivity.this,
                                packageName + ".fileprovider",
                                photoFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    } else {
                        takePictureIntent = null;
                    }
                } else {
                    takePictureIntent = null;
                }

                Intent takeMediaIntent = null;;

                if(acceptTypes != null && acceptTypes.equals("image/*")){
                    takeMediaIntent = takePictureIntent;
                }

                Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                contentSelectionIntent.setType(acceptTypes);
                // Several types are no one MIME type: the picker gets all of them as a list.
                if (accept.length > 1) {
                    contentSelectionIntent.setType("*/*");
                    contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, accept);
                }

                Intent[] intentArray;
                if(takeMediaIntent != null) {
                    intentArray = new Intent[]{takeMediaIntent};
                } else {
                    // An empty initial-intents array leaves the chooser showing only the content
                    // picker.
                    intentArray = new Intent[0];
                }

                Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                chooserIntent.putExtra(Intent.EXTRA_TITLE, "Choose File");
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                // The result returns through onActivityResult under FILE_CHOOSER_REQUEST_CODE, and
                // returning true means the callback will be answered there.
                startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE);
                return true;

            }
        });

        /* Opens downloadable links in an external viewer */
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                // blob: URLs exist only inside the page and cannot be opened by another app, so
                // they are refused with a toast.
                if(url.startsWith("blob")){
                    Toast.makeText(VCActivity.this, "Not supported",
                            Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Other downloads open in whatever external app handles the URL; if none
                        // is installed, the exception is caught and a toast is shown.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Log.e("VCActivity", e.getMessage());
                        Toast.makeText(VCActivity.this, "No viewer installed for this filetype",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        try{
            // Registered at runtime because screen on/off broadcasts reach only dynamically
            // registered receivers.
            ScreenStateReceiver screenStateReceiver = new ScreenStateReceiver();
            IntentFilter screenStateFilter = new IntentFilter();
            screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenStateReceiver, screenStateFilter);
        } catch(Exception e){
            e.fillInStackTrace();;
        }
    }

    /**
     * Creates the Volley queue on first call and returns the same instance afterwards.
     */
    public RequestQueue getRequestQueue(){
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    private boolean isInstanceOrigin(Uri origin) {
        if (origin == null || instancePath == null) {
            return false;
        }
        String instanceHost = Uri.parse("https://" + instancePath).getHost();
        return instanceHost != null
                && "https".equalsIgnoreCase(origin.getScheme())
                && instanceHost.equalsIgnoreCase(origin.getHost());
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalCacheDir();
        return File.createTempFile(imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    private String getMimes(String[] accept) {
        if(accept.length == 0){
            return "application/pdf";
        }
        try{
            String acceptTypes = "";
            for(int i=0;i<accept.length;i++){
                acceptTypes += accept[i]+"|";

            }
            return acceptTypes.substring(0, acceptTypes.length()-1);
        }catch(Exception e){
        }
        return "application/pdf";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // VCManager sees every result first, including file-chooser results, before the WebView
        // callbacks are served.
        super.onActivityResult(requestCode, resultCode, intent);

        if( vcManager != null ){
            vcManager.onActivityResult(requestCode, resultCode, intent);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A result with another request code, or with no pending callback, goes no further.
            if (requestCode != FILE_CHOOSER_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == Activity.RESULT_OK) {
                if(intent != null && intent.getData() != null){
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                } else if(cameraUri != null){
                    results = new Uri[]{cameraUri};
                }
            }
            mFilePathCallback.onReceiveValue(results);
            // Clearing the field keeps a later result from answering the same callback twice.
            mFilePathCallback = null;

        } else {
            // The pre-Lollipop path answers mUploadMessage with the intent's data only, without
            // the camera fallback.
            if (requestCode != FILE_CHOOSER_REQUEST_CODE) {
                return;
            }
            if (mUploadMessage == null) {
                return;
            }
            Uri result = null;
            // Check that the response is a good one
            if (intent != null && resultCode == Activity.RESULT_OK) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try{
            // Picture-in-picture needs Android O, so on older versions pausing destroys the
            // WebView and manager and ends the activity.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                if(webView != null){
                    webView.destroy();
                    webView = null;
                }
                if(vcManager != null) {
                    vcManager.onDestroy();
                    vcManager = null;
                }
                finish();
            }
        } catch (Exception e){
            Log.e("VCActivity", e.getMessage());
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Loads only when the intent's id differs from the loaded one and all inputs are present.
        // The first resume with id 42 loads and sets runningId to 42, later resumes with that
        // intent skip, and a new intent with id 43 loads again.
        if(runningId != getIntent().getIntExtra(KEY_TTID, 0)
                && bearer != null && instancePath != null && ttid > 0){
            String gateway = "https://"+instancePath+"/gateway/index.html";
            // The token goes in the query string as well as the cookie, and the log line leaves it
            // out.
            String targetUrl = gateway+"?"+"vcdirect="+ttid+"&token="+bearer;
            Log.v("VCActivity", "Loading URL:"+gateway+"?"+"vcdirect="+ttid);
            webView.loadUrl(targetUrl);
            runningId = ttid;

            // Each new load gets a fresh VCManager, and any old one is shut down first so two
            // managers do not drive the same WebView.
            if(vcManager == null) {
                vcManager = new VCManager(getApplicationContext(), webView, this);
            } else {
                vcManager.onDestroy();
                vcManager = new VCManager(getApplicationContext(), webView, this);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent and the ttid so onResume loads the new class.
        setIntent(intent);
        ttid = intent.getIntExtra(KEY_TTID, 0);

    }

    @Override
    protected void onDestroy() {
        // Each release is null-checked because onPause or ScreenStateReceiver may have cleared
        // these fields already.
        super.onDestroy();
        try {
            if(webView != null){
                webView.destroy();
                webView = null;
            }
            if(vcManager != null){
                vcManager.onDestroy();
                vcManager = null;
            }

        }catch(Exception e){
            Log.e("VCActivity", e.getMessage());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }


    @Override
    public void onUserLeaveHint() {
        try{
            // Enters 16:9 picture-in-picture only on Android O and later, on devices with the
            // feature, when not already floating; a successful entry resets onStopCalled so
            // earlier stops do not count.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
                        && !isInPictureInPictureMode()
                        && enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(16, 9)).build())){
                    onStopCalled = false;
                }
            }
        } catch(Exception e){
            Log.e("VCActivity", e.getMessage());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        onStopCalled = true;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode,
                                              Configuration configuration) {

        // On entry the page's window.mobileApi.showPIPView runs. On exit hidePIPView runs only if
        // onStop has not fired; a stop since entry means the floating window was closed, so the
        // task is finished and removed.
        if(isInPictureInPictureMode){
            try{
                if(webView != null) {
                    webView.evaluateJavascript("javascript:window.mobileApi.showPIPView();", null);
                }
            }catch(Exception e){
                Log.e("VCActivity", e.getMessage());
            }

        } else {
            if(onStopCalled){
                finishAndRemoveTask();
            } else{
                try{
                    if(webView != null) {
                        webView.evaluateJavascript("javascript:window.mobileApi.hidePIPView();", null);
                    }
                }catch(Exception e){
                    Log.e("VCActivity", e.getMessage());
                }
            }
        }
    }

    // returns true if all granted else false
    private boolean checkPermissions() {
        // check permissions at runtime
        int phoneStatePer = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
        int cameraPer = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int micPer = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        // Collects the missing permissions for the message: with camera and mic missing the toast
        // reads "Camera,Mic Permission denied!".
        List<String> deniedPers = new ArrayList<>();
        if(phoneStatePer != PackageManager.PERMISSION_GRANTED) {
            deniedPers.add("Phone");
        }

        if(cameraPer != PackageManager.PERMISSION_GRANTED) {
            deniedPers.add("Camera");
        }

        if(micPer != PackageManager.PERMISSION_GRANTED) {
            deniedPers.add("Mic");
        }

        if(! deniedPers.isEmpty()) {
            Toast.makeText(this, TextUtils.join(",", deniedPers) + " Permission denied!", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Registered in onCreate for screen on and off, but only screen-off acts: it shuts down the
     * manager and finishes the activity. Any exception is swallowed.
     */
    public class ScreenStateReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        if(vcManager != null){
                            vcManager.onDestroy();
                            vcManager = null;
                        }
                        VCActivity.this.finish();
                    }
                }
            } catch (Exception e){
                // Ignore, don't care
            }
        }
    }
}
