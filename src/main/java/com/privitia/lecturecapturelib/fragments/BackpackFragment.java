/*
 * Shows and manages the attached files and web links for a subject session or, when a non-zero
 * video id is given, for a lecture video. Rows are read from the local database through a cursor
 * loader (id 6 or 7). They are then merged with stored download records and sorted before the
 * adapter gets them. In subject mode the list is first fetched from the server and written to the
 * database. A tap opens a link or a downloaded file, cancels a running download, or starts a
 * DownloadManager download after a storage and camera permission check, with one progress task per
 * active download. A floating menu adds items: a URL dialog posts a reference, while a picked file
 * or a cropped camera photo is copied to a temp file and sent as a multipart upload whose result
 * comes back by broadcast to a receiver registered in onResume and removed in onPause.
 */
package com.privitia.lecturecapturelib.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.activities.GlobalBackpackActivity;
import com.privitia.lecturecapturelib.adapters.BackpackAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.async.BackpackDownloadProgressTask;
import com.privitia.lecturecapturelib.async.UpdateDBTask;
import com.privitia.lecturecapturelib.download.DMBroadcastReceiver;
import com.privitia.lecturecapturelib.download.DownloadManagerUtils;
import com.privitia.lecturecapturelib.enums.DbTableType;
import com.privitia.lecturecapturelib.enums.downloadType;
import com.privitia.lecturecapturelib.handler.ICursorCallback;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.OnBackpackClickHandler;
import com.privitia.lecturecapturelib.handler.UpdateDBHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.loaders.LectureBackpackCursorLoader;
import com.privitia.lecturecapturelib.loaders.SubjectBackpackCursorLoader;
import com.privitia.lecturecapturelib.models.Backpack;
import com.privitia.lecturecapturelib.models.DownloadInfo;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaEditText;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.LectureBackpackComparator;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;
import com.privitia.lecturecapturelib.utils.StorageUtils;
import com.privitia.lecturecapturelib.utils.StringUtils;
import com.privitia.lecturecapturelib.utils.SubjectBackpackComparator;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.UploadNotificationConfig;

import org.json.JSONArray;

/**
 * The fragment passes itself to both loaders in onCreateLoader as their ICursorCallback.
 * onCursorReceive then turns each delivered cursor into the displayed list.
 */
public class BackpackFragment extends BaseCursorFragment implements ICursorCallback {

    private static final String TAG = "BackpackFragment";
    RecyclerView recyclerView;
    FrameLayout frameLayout;
    /**
     * Supplies the current playback position for lecture uploads and references. Only the
     * five-argument newInstance sets it, and it is read only when videoId is non-zero.
     */
    private OnItemClickListener backpackUploadClickListener;
    /**
     * Stays -1 unless both subjectId and sessionId keys are present in the arguments. The two ids
     * are always read together.
     */
    private int subjectId = -1;
    private int sessionId = -1;
    /**
     * 0 means subject-session mode. Any other value switches the loader id, the server URLs, the
     * comparator and the download scope, and adds a timepoint to uploads and references.
     */
    private long videoId = 0;
    /**
     * The item whose download waits on a permission answer. It is paired with backpackPos and used
     * in onRequestPermissionsResult under DOWNLOAD_REQUEST.
     */
    private Backpack backpack;
    private boolean readOnly = false;
    /**
     * Holds either the camera output URI made in startCameraOrFileBrowser or the picked content
     * URI. It is saved in onSaveInstanceState so performCrop still finds the photo after the
     * fragment is recreated.
     */
    private Uri selectedFileUri;
    private Uri croppedUri;
    private BroadcastReceiver uploadReceiver;
    /**
     * Id of the item whose DELETE request is in flight; deleteFileResponseHandler removes this id
     * from the database on success. The field holds one id, so the handler uses whichever delete
     * was requested last.
     */
    private int backpackIdToBeDeleted;
    private BroadcastReceiver mainReceiver;
    private BackpackAdapter adapter;
    /**
     * Replaced with a new list on every cursor in getBackpackList and handed to the adapter
     * through setBackpackList.
     */
    private List<Backpack> list = new ArrayList<>();
    private static final String ARG_PARAM1 = "subjectId";
    private static final String ARG_PARAM2 = "sessionId";
    private static final String ARG_PARAM3 = "videoId";
    private static final String ARG_PARAM4 = "readonly";
    /**
     * PICK_FILE_REQUEST and DOWNLOAD_REQUEST serve both as activity request codes and as
     * permission request codes. They decide which action resumes in onRequestPermissionsResult.
     * GET_PERMISSION marks the return from the system settings screen.
     */
    private static final int PICK_FILE_REQUEST = 1;
    private static final int PIC_CROP = 2;
    private static final int DOWNLOAD_REQUEST = 3;
    private static final int GET_PERMISSION = 4;
    private static final int VERTICAL_ITEM_SPACE = 4;
    /**
     * Boolean used to check the state of the floating action button
     * If isOpen is 'true', the add document and add reference buttons are shown. If false, they are hidden
     */
    boolean isOpen = false;
    FloatingActionButton actionButton, addDocButton, addReferenceButton;
    private int backpackPos;
    /**
     * Kept in a field so onActivityResult can dismiss it once the user comes back from the app
     * settings screen.
     */
    private Dialog dlg_change_settings;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Holds one progress task per download started or resumed while this view exists. All of them
     * are cancelled and cleared in onDestroyView.
     */
    private ArrayList<BackpackDownloadProgressTask> downloadTasks;

    /**
     * Asked for the current playback position when something is added to a lecture. The int it
     * returns is sent as the timepoint parameter.
     */
    public interface OnItemClickListener {
        int onItemClick();
    }

    /**
     * Subject-session mode: videoId stays 0, readOnly stays false and no click listener is set.
     */
    public static BackpackFragment newInstance(int subjectId, int sessionId) {
        BackpackFragment fragment = new BackpackFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARAM1, subjectId);
        bundle.putInt(ARG_PARAM2, sessionId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Lecture mode. The listener is set directly on the instance rather than stored in the Bundle,
     * so only the ids and the readonly flag are kept in the arguments.
     */
    public static BackpackFragment newInstance(
            int subjectId, int sessionId, long videoId,
            OnItemClickListener listener, boolean readonly) {

        BackpackFragment fragment = new BackpackFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_PARAM1, subjectId);
        bundle.putInt(ARG_PARAM2, sessionId);
        bundle.putLong(ARG_PARAM3, videoId);
        bundle.putBoolean(ARG_PARAM4, readonly);
        fragment.setArguments(bundle);
        fragment.setItemClickListener(listener);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        Bundle args = getArguments();
        if (args != null) {
            // Both ids are taken only together. If either key is missing, both stay -1.
            if (args.containsKey(ARG_PARAM1) && args.containsKey(ARG_PARAM2)) {
                subjectId = args.getInt(ARG_PARAM1);
                sessionId = args.getInt(ARG_PARAM2);
            }

            if (args.containsKey(ARG_PARAM3)) {
                videoId = args.getLong(ARG_PARAM3);
            }

            if (args.containsKey(ARG_PARAM4)) {
                readOnly = args.getBoolean(ARG_PARAM4);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vi = inflater.inflate(R.layout.fragment_backpack, container, false);
        // Restores the camera or picked URI written in onSaveInstanceState, so a pending camera
        // result can still be cropped.
        if (savedInstanceState != null) {
            selectedFileUri = savedInstanceState.getParcelable("selectedFileUri");
        }
        return vi;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.recycleView);
        // The snackbar anchor comes from the host activity's layout, not from this fragment's
        // view.
        frameLayout = getActivity().findViewById(R.id.frameLayout);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        actionButton = getView().findViewById(R.id.add_btn);
        addDocButton = getView().findViewById(R.id.add_doc_btn);
        addReferenceButton = getView().findViewById(R.id.add_reference_btn);
        // Read-only mode hides only the main button. The two sub-buttons are shown only through
        // its click handler, so they stay unreachable.
        if (readOnly) {
            actionButton.setVisibility(View.GONE);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // Turning off change animations makes repeated updates to the same row, such as download
        // progress, redraw in place instead of cross-fading.
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        adapter = new BackpackAdapter(list, onClickHandler);
        adapter.setIsVideoBackpack(videoId != 0 ? true : false);
        recyclerView.setAdapter(adapter);
        // Enables the long-press menu on the list; onContextItemSelected acts on item id 0.
        registerForContextMenu(recyclerView);
        // Toggles the menu. When closed, the click shows both sub-buttons and switches to the
        // clear icon and isOpen becomes true. When open, it hides them and restores the add icon.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isOpen) {
                    actionButton.setImageResource(R.drawable.ic_clear_white_24dp);
                    addDocButton.show();
                    addReferenceButton.show();
                    isOpen = true;
                } else {
                    actionButton.setImageResource(R.drawable.ic_add_18dp);
                    addDocButton.hide();
                    addReferenceButton.hide();
                    isOpen = false;
                }
            }
        });

        // Each sub-button starts its own action and then collapses the menu exactly as a second
        // tap on the main button would.
        addReferenceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createUrlDialog();
                addDocButton.hide();
                addReferenceButton.hide();
                isOpen = false;
                actionButton.setImageResource(R.drawable.ic_add_18dp);
            }
        });

        addDocButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
                addDocButton.hide();
                addReferenceButton.hide();
                isOpen = false;
                actionButton.setImageResource(R.drawable.ic_add_18dp);
            }
        });
        // The id must match a case in onCreateLoader: 6 builds the subject loader and 7 the
        // lecture loader.
        cursorLoaderID = 6;
        if (videoId != 0) {
            cursorLoaderID = 7;
        }
        // Only a fresh start contacts the server. After recreation the list is rebuilt from the
        // database through the loader.
        if (savedInstanceState == null) {
            refreshItems();
        }
    }

    private void refreshItems() {
        // Only subject mode fetches from the server. The URL is the stored server address followed
        // by the get_subject_backpack pattern filled with subjectId, then sessionId. Lecture items
        // come only from the local database.
        if (videoId == 0) {
            Volley.getJsonArrayFromServer(SharedPrefsUtils.getIP(AppController.getInstance())
                    + String.format(AppController.getInstance().getString(R.string.get_subject_backpack), subjectId, sessionId),
                    SharedPrefsUtils.getUserToken(getActivity()),
                    subjectBackpackResponseHandler);
        }
    }

    /**
     * Subject Backpack response handler
     */
    private JsonArrayResponseHandler subjectBackpackResponseHandler = new JsonArrayResponseHandler() {
        @Override
        public void onResponse(JSONArray responseArray) {
            // Writes the raw array in the background into the subject backpack table for this
            // subject and session. Once that is done, updateDBHandler calls refresh so the loader
            // re-reads the rows.
            new UpdateDBTask(responseArray.toString(),
                    subjectId, sessionId, updateDBHandler).
                    execute(DbTableType.SUBJECT_BACKPACK);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // On failure only a snackbar is shown; the current list and database are left
            // unchanged.
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error),
                    frameLayout,
                    false);
        }
    };

    /**
     * Refreshes the UI once the DB has been updated with refreshed data
     */
    UpdateDBHandler updateDBHandler = new UpdateDBHandler() {

        @Override
        public void refreshUI() {
            refresh();
        }
    };


    /**
     * Backpack Click handler
     */
    private OnBackpackClickHandler onClickHandler = new OnBackpackClickHandler() {
        @Override
        public void onClick(Backpack backpack, int position) {
            // The order of checks matters. A link always opens, whatever its download fields. A
            // downloaded file opens. A row with a download id that is not yet downloaded counts as
            // in progress, so tapping it cancels the download. Only a row with neither starts a
            // new download.
            if (backpack.getMimetype().equalsIgnoreCase("URL")) openUrl(backpack);
            else if (backpack.isDownloaded()) {
                onOpenFile(backpack);
            } else if (backpack.getDownloadId() != -1 && !backpack.isDownloaded()) {
                cancelDownload(backpack, position);
            } else {

                // Storage and camera are checked in this order, the same order requestPermissions
                // asks for them. onRequestPermissionsResult relies on that order for indexes 0 and
                // 1.
                String[] permissions =
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
                boolean isPermissionFollowing = true;
                boolean isDlgShown = false;
                int permissionCount = 0;
                for (String permission : permissions) {
                    permissionCount++;
                    // Below API 23 this condition is false for both entries, so
                    // isPermissionFollowing stays true and the download starts at once.
                    if (ContextCompat.checkSelfPermission(
                            getActivity(), permission) !=
                            PackageManager.PERMISSION_GRANTED &&
                            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                        // When no rationale should be shown and the first-launch flag reads true,
                        // the settings dialog opens instead of a system prompt. isDlgShown then
                        // stops the second permission from raising a request as well.
                        if (!shouldShowRequestPermissionRationale(permission) &&
                                SharedPrefsUtils.isAppLaunchFirstTime(AppController.getInstance())) {
                            dlg_change_settings = createSettingsDialog();
                            dlg_change_settings.show();
                            isPermissionFollowing = false;
                            isDlgShown = true;
                        } else {
                            if (!isDlgShown) {
                                // Remembers the item and its position so the permission callback
                                // can resume this download.
                                backpackPos = position;
                                BackpackFragment.this.backpack = backpack;
                                // permissionCount 2 is the camera entry, the second one in the
                                // array. The flag is written before the system prompt is
                                // requested.
                                if (permissionCount == 2)
                                    SharedPrefsUtils.appLaunchFirstTime(AppController.getInstance(), true);
                                requestPermissions(DOWNLOAD_REQUEST);
                            }
                            isPermissionFollowing = false;
                        }
                    }
                }
                // After the loop permissionCount is 2. The download therefore starts only if
                // neither permission was missing.
                if (permissionCount == 2 && isPermissionFollowing) {
                    downloadFile(backpack, position);
                }
            }
        }
    };

    /**
     * Delete backpack response handler
     */
    private VolleyResponseHandler deleteFileResponseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            try {
                // The database row is removed only after the server confirms the delete. The local
                // file was already removed in deleteFile.
                dbAdapter.deleteBackpackById(subjectId, sessionId, backpackIdToBeDeleted);
                refresh();

                Snackbar snackbar = Snackbar
                        .make(BackpackFragment.this.getActivity().getWindow().getDecorView().findViewById(android.R.id.content), getString(R.string.delete_successful), Snackbar.LENGTH_LONG);

                View sbView = snackbar.getView();
                sbView.setBackgroundColor(BackpackFragment.this.getResources().getColor(R.color.green300));
                snackbar.show();
            } catch (Exception e) {
                // Any exception here is only logged, so the success snackbar may not appear.
                Log.e(TAG, e.getMessage());
            }
        }

        @Override
        public void onError(VolleyError error) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
        }
    };

    /**
     * Add reference response handler
     */

    private VolleyResponseHandler referenceResponseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            // Only @Expose fields are read from the response. The mimetype is then forced to "URL"
            // so onClickHandler opens the new item with openUrl.
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .create();
            Backpack resp = gson.fromJson(response, Backpack.class);
            resp.setMimetype("URL");
            // Stored under the current subject, session and video ids so the active loader shows
            // it after refresh.
            dbAdapter.saveBackpackInfo(resp, subjectId, sessionId, videoId);
            refresh();
        }

        @Override
        public void onError(VolleyError error) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
        }
    };

    /**
     * Delete the selected backpack when chosen from the context menu
     */

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Backpack selectedBackpack;
        // If the adapter throws while returning the selection, nothing is deleted and the
        // superclass handles the item.
        try {
            selectedBackpack = adapter.getSelectedBackpack();
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
            return super.onContextItemSelected(item);
        }
        switch (item.getItemId()) {

            // Item id 0 is the delete action; other ids only reach the superclass.
            case 0:
                deleteFile(selectedBackpack);
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the list in four steps whose order matters. It reads the rows, overlays the download
     * records, sorts, and then starts progress tasks by index in the sorted list. Sorting after
     * the tasks were started would pair them with the wrong rows.
     */
    private void getBackpackList(Cursor c) {

        list = new ArrayList<>();
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop is skipped and
        // the list stays empty.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            Backpack backpack = new Backpack();
            backpack.setFileName(c.getString(c.getColumnIndex("fileName")));
            backpack.setDescription(c.getString(c.getColumnIndex("description")));
            backpack.setFileDate(c.getString(c.getColumnIndex("fileDate")));
            backpack.setThumbnail(c.getString(c.getColumnIndex("thumbnail")));
            UserProfile user = new UserProfile();
            user.setFullname(c.getString(c.getColumnIndex("createdBy")));
            backpack.setCreatedBy(user);
            backpack.setFilePath(c.getString(c.getColumnIndex("filePath")));
            backpack.setFileLength(c.getLong(c.getColumnIndex("fileLength")));
            backpack.setId(c.getInt(c.getColumnIndex("id")));
            backpack.setMimetype(c.getString(c.getColumnIndex("mimetype")));
            backpack.setFilepathLocal(c.getString(c.getColumnIndex("filepathlocal")));
            backpack.setTtid(c.getInt(c.getColumnIndex("ttId")));
            backpack.setTimepoint(c.getDouble(c.getColumnIndex("timepoint")));
            backpack.setDownloadId(c.getLong(c.getColumnIndex("downloadId")));
            // The column holds an integer; only 1 counts as downloaded.
            backpack.setIsDownloaded(c.getInt(c.getColumnIndex("isdownloaded")) == 1);
            list.add(backpack);
            c.moveToNext();
        }

        ArrayList<DownloadInfo> downloadInfo;

        // Download records are read for the same scope as the rows: by video id in lecture mode,
        // by subject and session otherwise.
        if (videoId != 0) {
            downloadInfo = dbAdapter.getDownloadedInfoByVideoId(videoId);
        } else {
            downloadInfo = dbAdapter.getDownloadedInfoBySubjectId(subjectId, sessionId);
        }

        if (downloadInfo != null && list != null) {

            // Each record whose backpack id matches a row copies its local path and download id
            // onto that row. Downloaded is only ever set to true here. For example, a record for
            // id 12 with download id 345 that is not finished gives row 12 download id 345. Row 12
            // stays not downloaded, so the loop below treats it as in progress.
            for (DownloadInfo info : downloadInfo) {
                for (Backpack backpack : list) {

                    if (info.getBackpackId() == backpack.getId()) {

                        if (info.isDownloaded()) {
                            backpack.setIsDownloaded(true);
                        }

                        backpack.setFilepathLocal(info.getFilepathLocal());
                        backpack.setDownloadId(info.getDownloadId());
                    }
                }
            }
        }

        if (videoId != 0) Collections.sort(list, new LectureBackpackComparator());
        else Collections.sort(list, new SubjectBackpackComparator());

        // Each unfinished row with a download id gets a new progress task tied to its sorted
        // position i.
        for (int i = 0; i < list.size(); i++) {
            Backpack backpack = list.get(i);
            if (!backpack.isDownloaded() && backpack.getDownloadId() != -1) {
                showDownloadProgress(backpack.getDownloadId(), i);
            }
        }

        // The adapter takes the new list and redraws every row.
        adapter.setBackpackList(list);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCursorReceive(Cursor cursor) {
        // A null or already closed cursor is ignored and the current list stays.
        if (cursor != null && !cursor.isClosed()) {
            getBackpackList(cursor);
        }
    }

    /**
     * Removes the DownloadManager entry and the stored download record, then asks the adapter to
     * redraw that row. A download id of -1 means nothing was started, so only the redraw happens.
     */
    public void cancelDownload(Backpack backpack, int pos) {

        if (backpack == null) return;
        DownloadManager downloadManager = DownloadManagerUtils.getDownloadManager(getActivity());
        long downloadId = backpack.getDownloadId();

        if (downloadId != -1) {
            downloadManager.remove(downloadId);
            dbAdapter.removeDownloadedBackpack(backpack.getDownloadId());
        }

        adapter.notifyItem(pos);
    }

    /**
     * Delete the locally downloaded file of a backpack
     */
    private void deleteLocalFile(Backpack backpack) {
        // A null local path makes the File constructor throw; the catch only logs it, as it does
        // for any other failure.
        try {
            File file = new File(backpack.getFilepathLocal());
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Delete a backpack via an API call
     */
    private void deleteFile(Backpack backpack) {

        // The local copy goes first, so a failed DELETE leaves the item listed on the server but
        // no longer on disk. Opening it later takes the missing-file path in onOpenFile.
        deleteLocalFile(backpack);
        backpackIdToBeDeleted = backpack.getId();
        // The URL is the server address, then the delete_doc path, then the numeric id; for id 42,
        // "42" is appended directly.
        String url = SharedPrefsUtils.getIP(AppController.getInstance())
                + AppController.getInstance().getString(R.string.delete_doc)
                + backpack.getId();
        Map<String, String> headers = new HashMap<>();
        // Same bearer token and fixed appVersion header as the other requests in this class.
        headers.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        headers.put("appVersion", String.valueOf(95));
        Volley.getResponseStringFromServer(url,
                com.android.volley.Request.Method.DELETE,
                headers, null, deleteFileResponseHandler);
    }

    private void downloadFile(Backpack backpack, int pos) {
        onDownloadBackpack(backpack, pos);
    }

    public void onDownloadBackpack(Backpack backpack, int pos) {

        // With no item or no server path, an error snackbar is shown and nothing is recorded.
        if (backpack == null || TextUtils.isEmpty(backpack.getFilePath())) {
            SnackbarUtils.showSnackbar(getString(R.string.errorDloadVideo), frameLayout, false);
            return;
        }

        // The target is a privitia folder under the public Downloads directory, followed by the
        // file name from the server.
        String downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + "/privitia/";
        String localPath = downloadDir + backpack.getFileName();
        // Refuses file names that would land outside downloadDir. For example, "notes.pdf" stays
        // inside, but "../notes.pdf" resolves to the Downloads folder itself and is rejected.
        if (!isInsideDirectory(downloadDir, localPath)) {
            SnackbarUtils.showSnackbar(getString(R.string.errorDloadVideo), frameLayout, false);
            return;
        }

        String url = SharedPrefsUtils.getIP(AppController.getInstance()) + backpack.getFilePath();
        long downloadID = DownloadManagerUtils.download(getActivity(),
                getDownLoadType(backpack),
                backpack.getFileName(), url);
        // A returned id of -1 means no download started, so no path, id or record is stored.
        if (downloadID == -1) return;
        // The path and id are written on the item and also in a separate DownloadInfo record
        // scoped to the video or to the subject and session. getBackpackList merges those records
        // back onto the rows on every load.
        backpack.setFilepathLocal(localPath);
        backpack.setDownloadId(downloadID);
        dbAdapter.updateBackpackForLargeFiles(backpack);

        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setBackpackId(backpack.getId());

        if (videoId != 0) downloadInfo.setVideoId(videoId);
        else {
            downloadInfo.setSubjectId(subjectId);
            downloadInfo.setSessionId(sessionId);
        }

        downloadInfo.setFilepathLocal(localPath);
        downloadInfo.setDownloadId(downloadID);
        dbAdapter.saveDownloadedBackpackInfo(downloadInfo);
        // Progress tracking starts for the tapped row position.
        showDownloadProgress(downloadID, pos);
    }

    private boolean isInsideDirectory(String directory, String path) {
        try {
            // The separator appended to the base makes a sibling folder such as privitia2 fail the
            // prefix test. An IOException also returns false, which cancels the download.
            String base = new File(directory).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void showDownloadProgress(long downloadID, int pos) {

        // Created lazily. Tasks run on the thread pool executor, so several downloads report
        // progress in parallel instead of queueing on AsyncTask's serial executor.
        if (downloadTasks == null) downloadTasks = new ArrayList<>();

        BackpackDownloadProgressTask downloadProgressTask = new BackpackDownloadProgressTask(this, downloadID, pos);
        downloadTasks.add(downloadProgressTask);
        downloadProgressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called by the progress tasks with the row position they were created for, which indexes the
     * list order at that time.
     */
    public void updateDownloadStatus(int progress, int pos) {
        adapter.refreshItem(pos, progress);
    }

    private downloadType getDownLoadType(Backpack backpack) {

        // Only PDF, plain text, JPEG, PNG and MP4 are named. Any other mimetype, including "URL",
        // falls through to DOC.
        switch (backpack.getMimetype()) {
            case "application/pdf":
                return downloadType.DOC;
            case "image/jpeg":
                return downloadType.IMAGE;
            case "video/mp4":
                return downloadType.VIDEO;
            case "image/png":
                return downloadType.IMAGE;
            case "text/plain":
                return downloadType.DOC;
            default:
                return downloadType.DOC;
        }
    }

    /**
     * Open a file for viewing
     */
    private void onOpenFile(Backpack backpack) {

        String fName = backpack.getFileName();
        String filepathlocal = backpack.getFilepathLocal();
        // Both the file and the viewer's MIME type come from the local path and the file name
        // extension, not from the stored mimetype.
        File file = new File(filepathlocal);

        // Check that the file exists before opening
        if (file.exists()) {

            // Get URI and MIME type of file
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            Uri uri = Uri.fromFile(file);
            Intent i = new Intent(Intent.ACTION_VIEW);
            String type = mime.getMimeTypeFromExtension(
                    StringUtils.FileExt(fName));

            // Open file with user selected app
            i.setDataAndType(uri, type);
            Intent intent = Intent.createChooser(i, "Choose an application");
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(
                        getActivity(),
                        getString(R.string.no_installed_apps_error)
                                + StringUtils.FileExt(fName)
                                + getString(R.string.no_installed_apps_error2),
                        Toast.LENGTH_LONG).show();
            }

        } else {
            // A missing file clears its download record and reloads the list, so the next tap
            // downloads it again.
            dbAdapter.removeDownloadedBackpack(backpack.getDownloadId());
            Toast.makeText(getActivity(), getString(R.string.file_not_found), Toast.LENGTH_LONG).show();
            refresh();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Loader<Cursor> cursorLoader = null;

        // The ids match cursorLoaderID; any other id returns null.
        switch (id) {
            case 6:
                cursorLoader = new SubjectBackpackCursorLoader(getActivity(),
                        dbAdapter, this, subjectId, sessionId);
                break;
            case 7:
                cursorLoader = new LectureBackpackCursorLoader(getActivity(),
                        dbAdapter, this, videoId);
                break;
        }
        return cursorLoader;
    }

    /**
     * Runs the same permission flow as onClickHandler, but it resumes through PICK_FILE_REQUEST
     * into startCameraOrFileBrowser, so no item needs to be stored.
     */
    public void showFileChooser() {
        String[] permissions =
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        boolean isPermissionFollowing = true;
        boolean isDlgShown = false;
        int permissionCount = 0;
        for (String permission : permissions) {
            permissionCount++;
            if (ContextCompat.checkSelfPermission(
                    getActivity(), permission) !=
                    PackageManager.PERMISSION_GRANTED &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (!shouldShowRequestPermissionRationale(permission) &&
                        SharedPrefsUtils.isAppLaunchFirstTime(AppController.getInstance())) {
                    dlg_change_settings = createSettingsDialog();
                    dlg_change_settings.show();
                    isPermissionFollowing = false;
                    isDlgShown = true;
                } else {
                    if (!isDlgShown) {
                        if (permissionCount == 2)
                            SharedPrefsUtils.appLaunchFirstTime(AppController.getInstance(), true);
                        requestPermissions(PICK_FILE_REQUEST);
                    }
                    isPermissionFollowing = false;
                }
            }
        }
        if (permissionCount == 2 && isPermissionFollowing) {
            startCameraOrFileBrowser();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Coming back from the settings screen closes the explanation dialog whatever the result
        // code.
        if (requestCode == GET_PERMISSION && dlg_change_settings != null) {
            dlg_change_settings.dismiss();
        }


        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == PICK_FILE_REQUEST) {
                // A result with no data or no data URI is treated as a camera capture whose image
                // sits at selectedFileUri. One with a data URI counts as a camera result only if
                // its action is ACTION_IMAGE_CAPTURE.
                boolean isCamera = true;
                if (data != null) {

                    String action = data.getAction();
                    if (data.getData() != null) {
                        isCamera = action == null
                                ? false : action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }
                if (isCamera) {
                    performCrop();
                } else {
                    try {
                        // The picked content is copied into a temp file with the same extension,
                        // so the upload gets a real file path.
                        selectedFileUri = data.getData();
                        String extension = StorageUtils.getFileExtension(getActivity(), selectedFileUri);
                        File tempFile = StorageUtils.createTempFile(getActivity(), extension);
                        try (InputStream is = getActivity().getContentResolver().openInputStream(selectedFileUri);
                             OutputStream os = new FileOutputStream(tempFile)) {
                            byte[] buffer = new byte[1024];
                            int length;
                            // The loop ends when read returns -1 at the end of the stream.
                            while ((length = is.read(buffer)) > 0) {
                                os.write(buffer, 0, length);
                            }
                        }
                        Dialog dlg = createDialog(tempFile, "Backpack");
                        dlg.show();
                    } catch (IOException e) {
                        Toast.makeText(
                                getActivity(),
                                getString(R.string.file_upload_error),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (requestCode == UCrop.REQUEST_CROP) {
                // The cropped image is decoded and recompressed as JPEG at quality 75. If there is
                // no output URI or decoding fails, the array is empty and a zero-length file is
                // written.
                Uri resultUri = UCrop.getOutput(data);
                Bitmap bitmap = null;
                if (resultUri != null) {
                    bitmap = decodeUriAsBitmap(resultUri);
                }

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 75, byteArrayOutputStream);
                }

                byte[] croppedData = byteArrayOutputStream.toByteArray();
                File f = StorageUtils.createTempImageFile(getActivity());
                try {
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(croppedData);
                    fo.flush();
                    fo.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Opens the same description dialog as a picked file, labelled "Camera Photo".
                Dialog dlg = createDialog(f, "Camera Photo");
                dlg.show();
            }
        }
    }

    private Bitmap decodeUriAsBitmap(Uri resultUri) {
        Bitmap bitmap = null;
        // Any IOException is printed and the method returns null.
        try (InputStream is = getActivity().getContentResolver().openInputStream(resultUri)) {
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The temp file is uploaded only after a non-blank description is entered. Cancel just closes
     * the dialog and leaves the file where it is.
     */
    private Dialog createDialog(final File tempFile, String defaultFileName) {

        final Dialog dlg = new Dialog(getActivity());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setContentView(R.layout.dlg_upload_document);
        PrivitiaTextView docName = (PrivitiaTextView) dlg.findViewById(R.id.filename);
        final PrivitiaEditText description = (PrivitiaEditText) dlg.findViewById(R.id.description);
        PrivitiaButton cancelBtn = (PrivitiaButton) dlg.findViewById(R.id.cancel);
        PrivitiaButton acceptBtn = (PrivitiaButton) dlg.findViewById(R.id.accept);
        docName.setText(defaultFileName);
        description.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears the "description required" error.
                description.setError(null);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String descrip = description.getText().toString();
                if (descrip.trim().equals("")) {
                    description.setError(getString(R.string.desc_reqd));
                } else {
                    upload(tempFile, descrip);
                    dlg.dismiss();
                }
            }
        });

        return dlg;
    }

    private void performCrop() {
        // Crops from selectedFileUri into a new temp file. The result comes back to
        // onActivityResult with UCrop.REQUEST_CROP. If no temp file can be created, no crop
        // starts.
        File tempFile = StorageUtils.createTempImageFile(getActivity());
        if (tempFile != null) {
            croppedUri = Uri.fromFile(tempFile);
            UCrop uCrop = UCrop.of(selectedFileUri, croppedUri);
            Intent cropIntent = uCrop.getIntent(getActivity());
            startActivityForResult(cropIntent, UCrop.REQUEST_CROP);
        }
    }

    /**
     * Upload a backpack file in background
     */
    public void upload(File file, String description) {
        // Logs an analytics event, builds the lecture or subject upload URL, and then hands the
        // file to the background upload service. The outcome arrives later through
        // UploadResponseReceiver.
        try {
            Bundle params = new Bundle();
            params.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
            params.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
            mFirebaseAnalytics.logEvent("BackpackUpload", params);
            String url = SharedPrefsUtils.getIP(AppController.getInstance());
            if (videoId != 0) {
                url += String.format(getString(R.string.upload_lecture_doc), videoId);
            } else {
                url += String.format(getString(R.string.upload_doc), subjectId, sessionId);
            }
            // A fresh random id ties this request to its own progress notification.
            String uploadId = UUID.randomUUID().toString();
            MultipartUploadRequest multipartUploadRequest = new MultipartUploadRequest(getActivity(), uploadId, url)
                    .setMethod("POST")
                    .setUtf8Charset()
                    .setNotificationConfig(getNotificationConfig(uploadId, description))
                    .setMaxRetries(5)
                    .setUsesFixedLengthStreamingMode(true);

            // The file is kept after a successful upload rather than removed by the upload
            // service.
            multipartUploadRequest.setAutoDeleteFilesAfterSuccessfulUpload(false);
            multipartUploadRequest.addHeader("Authorization",
                    "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
            multipartUploadRequest.addHeader("appVersion", String.valueOf(95));
            if (videoId != 0) {
                // Lecture mode only. The int from the listener becomes a double string, so 125 is
                // sent as "125.0".
                double currentTime = backpackUploadClickListener.onItemClick();
                multipartUploadRequest.addParameter("timepoint", Double.toString(currentTime));
            }
            multipartUploadRequest.addParameter("description", description);
            multipartUploadRequest.addFileToUpload(file.getAbsolutePath(), "backpack");
            multipartUploadRequest.startUpload();

        } catch (Exception e) {
            // Any exception is only logged; the user gets no message.
            Log.e(TAG, e.getMessage());
        }
    }

    private UploadNotificationConfig getNotificationConfig(String uploadId, String description) {
        UploadNotificationConfig notificationConfig = new UploadNotificationConfig();
        Intent intent = new Intent(getActivity(), GlobalBackpackActivity.class);
        // Request code 1 with FLAG_UPDATE_CURRENT gives every upload notification the same
        // PendingIntent, which opens GlobalBackpackActivity.
        PendingIntent clickIntent = PendingIntent.getActivity(
                getActivity(), 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        notificationConfig.setTitleForAllStatuses(description)
                .setRingToneEnabled(false)
                .setClickIntentForAllStatuses(clickIntent)
                .setClearOnActionForAllStatuses(true);
        // The upload library replaces these placeholders with the percentage done and the transfer
        // rate.
        notificationConfig.getProgress().message = "[[PROGRESS]] [[UPLOAD_RATE]]";
        notificationConfig.getProgress().iconResourceID = R.drawable.ic_launcher;
        notificationConfig.getCompleted().message = getString(R.string.upload_successful);
        notificationConfig.getCompleted().iconResourceID = R.drawable.ic_launcher;
        notificationConfig.getError().message = getString(R.string.upload_failed);
        notificationConfig.getError().iconResourceID = R.drawable.ic_launcher;
        notificationConfig.getCancelled().message = getString(R.string.upload_failed);
        notificationConfig.getCancelled().iconResourceID = R.drawable.ic_launcher;
        return notificationConfig;
    }

    /**
     * Upload a reference by creating a dialog with user inputs
     */

    public void createUrlDialog() {
        // The dialog is shown before the listeners are attached; all checks run when accept is
        // pressed.
        final Dialog dlg = new Dialog(getActivity());
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dlg_add_reference);
        final PrivitiaEditText urlLink = (PrivitiaEditText) dlg.findViewById(R.id.url);
        final PrivitiaEditText description = (PrivitiaEditText) dlg.findViewById(R.id.description);
        PrivitiaButton cancelBtn = (PrivitiaButton) dlg.findViewById(R.id.cancel);
        PrivitiaButton acceptBtn = (PrivitiaButton) dlg.findViewById(R.id.accept);
        dlg.show();
        description.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                description.setError(null);
            }
        });

        urlLink.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                urlLink.setError(null);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String descrip = description.getText().toString();
                String url = urlLink.getText().toString();
                // Checks in order: the URL must be non-blank, must start with the http or https
                // prefix from the string resources, and the description must be non-blank. Only
                // the first failing field gets an error.
                if (url.trim().equals("") || url.trim().equals(null)) {
                    urlLink.setError(getString(R.string.url_req));
                } else if (!url.trim().startsWith(getString(R.string.http))
                        && !url.trim().startsWith(getString(R.string.https))) {
                    urlLink.setError(getString(R.string.wrong_url_format));
                } else if (descrip.trim().equals("")) {
                    description.setError(getString(R.string.desc_req));
                } else {
                    addReference(url, descrip);
                    dlg.dismiss();
                }

            }
        });

    }

    /**
     * Upload a reference via an API call
     */
    private void addReference(String url, String description) {
        // Lecture mode posts the timepoint under the key from R.string.timepoint to the lecture
        // URL. Subject mode fills the add_reference path with subjectId, then sessionId.
        Map<String, String> params = new HashMap<>();
        String reqUrl = SharedPrefsUtils.getIP(AppController.getInstance());
        if (videoId != 0) {
            reqUrl += String.format(getString(R.string.add_Lecture_reference), videoId);
            double currentTime = backpackUploadClickListener.onItemClick();
            params.put(getString(R.string.timepoint), Double.toString(currentTime));
        } else {
            reqUrl += String.format(getString(R.string.add_reference), subjectId, sessionId);
        }
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        headers.put("appVersion", String.valueOf(95));
        params.put("description", description);
        params.put("url", url);
        // Sent as form parameters; referenceResponseHandler stores the returned item as a link.
        Volley.getResponseStringFromServer(reqUrl, com.android.volley.Request.Method.POST, headers, params, referenceResponseHandler);
    }

    /**
     * Open a reference in a browser
     */
    private void openUrl(Backpack backpack) {

        // For link items the filePath field holds the web address itself.
        Intent intent = Intent.createChooser(
                new Intent(Intent.ACTION_VIEW, Uri.parse(backpack.getFilePath())),
                getString(R.string.choose_browser_title));

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    getActivity(),
                    getString(R.string.no_installed_apps_error)
                            + StringUtils.FileExt(backpack.getFileName())
                            + getString(R.string.no_installed_apps_error2),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The array order is fixed: storage at index 0, camera at index 1.
     */
    private void requestPermissions(int code) {
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        requestPermissions(permissions, code);
    }


    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Each case resumes its action only when both permissions are granted. Otherwise nothing
        // happens and no message is shown.
        switch (requestCode) {
            case PICK_FILE_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    boolean isCameraPermissionGranted =
                            grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean isStoragePermissionGranted =
                            grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (isCameraPermissionGranted && isStoragePermissionGranted) {
                        startCameraOrFileBrowser();
                    }
                }
            }
            break;
            case DOWNLOAD_REQUEST: {
                if (grantResults.length > 0) {
                    boolean isCameraPermissionGranted =
                            grantResults[1] == PackageManager.PERMISSION_GRANTED;
                    boolean isStoragePermissionGranted =
                            grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (isCameraPermissionGranted && isStoragePermissionGranted) {
                        // Uses the item and position stored by onClickHandler before the prompt.
                        downloadFile(backpack, backpackPos);
                    }
                }
            }
            break;
        }
    }

    /**
     * Builds a chooser with the camera capture as the main choice and a document picker for any
     * type as an extra option. Either result returns under PICK_FILE_REQUEST.
     */
    private void startCameraOrFileBrowser() {
        Intent getContentIntent = new Intent();
        getContentIntent.setType("*/*");
        getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);
        getContentIntent.setAction(Intent.ACTION_GET_CONTENT);
        File file = StorageUtils.createTempImageFile(getActivity());
        if (file != null) {
            // The authority is the package name plus ".fileprovider". If no temp file can be made,
            // selectedFileUri keeps its earlier value.
            selectedFileUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
        }
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileUri);
        Intent intent = Intent.createChooser(cameraIntent, getString(R.string.select_source));
        intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{getContentIntent});
        try {
            startActivityForResult(intent, PICK_FILE_REQUEST);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_file_manager), Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so a camera result delivered after recreation can still be cropped.
        outState.putParcelable("selectedFileUri", selectedFileUri);
        super.onSaveInstanceState(outState);
    }

    public void setItemClickListener(OnItemClickListener listener) {
        this.backpackUploadClickListener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPause: both receivers are active only while the fragment is resumed.
        registerMainBroadcastReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterMainBroadReceiver();
        unregisterUploadBroadReceiver();
    }

    private void createMainBroadReceiver() {
        mainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the backpack-downloaded broadcast triggers a reload, which brings in the
                // finished download flags.
                if (intent.getAction().equals(DMBroadcastReceiver.BACKPACK_DOWNLOADED_BROADCAST)) {
                    refresh();
                }
            }
        };
    }

    private void createUploadBroadReceiver() {
        uploadReceiver = new UploadResponseReceiver();
    }

    private void registerMainBroadcastReceiver() {

        // Each receiver is created once and then reused for every later registration.
        if (mainReceiver == null) {
            createMainBroadReceiver();
        }

        if (uploadReceiver == null) {
            createUploadBroadReceiver();
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(DMBroadcastReceiver.BACKPACK_DOWNLOADED_BROADCAST);
        getActivity().registerReceiver(mainReceiver, filter);

        filter = new IntentFilter(UploadResponseReceiver.ACTION_RESP);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Only senders holding the app's own signature permission reach it.
        getActivity().registerReceiver(uploadReceiver, filter, UploadResponseReceiver.PERMISSION, null);

    }

    private void unregisterMainBroadReceiver() {
        if (mainReceiver == null) return;
        getActivity().unregisterReceiver(mainReceiver);
    }

    private void unregisterUploadBroadReceiver() {
        if (uploadReceiver == null) return;
        getActivity().unregisterReceiver(uploadReceiver);
    }


    /**
     * An inner class, so it can reach dbAdapter, the current ids and refresh. It listens for
     * ACTION_RESP with the default category.
     */
    public class
            UploadResponseReceiver extends BroadcastReceiver {
        public static final String ACTION_RESP =
                "com.privitia.android.intent.action.DOCUPLOAD";
        public static final String PERMISSION =
                "com.privitia.android.permission.DOCUPLOAD";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only intents carrying the upload response JSON are handled. The new item gets the
            // local user profile as creator, is saved under the current scope, and the list
            // reloads.
            if (intent.hasExtra("backpackUploadResponse")) {
                Gson gson = new GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .create();
                Backpack resp = gson.fromJson(
                        intent.getStringExtra("backpackUploadResponse"),
                        Backpack.class);
                UserProfile userProfile = dbAdapter.getUserProfile();
                resp.setCreatedBy(userProfile);
                dbAdapter.saveBackpackInfo(resp, subjectId, sessionId, videoId);
                refresh();
            }
        }
    }

    private Dialog createSettingsDialog() {

        // The button opens this app's settings page with GET_PERMISSION, so onActivityResult
        // closes the dialog on return. If no settings activity exists, the click does nothing.
        dlg_change_settings = new Dialog(getActivity());
        dlg_change_settings.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg_change_settings.setContentView(R.layout.dlg_get_permission);
        PrivitiaButton okBtn = (PrivitiaButton) dlg_change_settings.findViewById(R.id.ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, GET_PERMISSION);
                } catch (ActivityNotFoundException e) {

                }
            }
        });
        return dlg_change_settings;
    }

    @Override
    public void onDestroyView() {
        // Stops every progress task before the view goes away, since each one holds this fragment
        // and updates adapter rows by position.
        if (downloadTasks != null) {
            for (int i = 0; i < downloadTasks.size(); i++) {
                downloadTasks.get(i).cancel(true);
            }
            downloadTasks.clear();
        }
        super.onDestroyView();
    }
}
