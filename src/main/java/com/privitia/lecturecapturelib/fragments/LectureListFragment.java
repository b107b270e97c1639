/*
 * Lists the lectures of one subject and session in a RecyclerView, using the local database as its
 * source. At start it fetches a JSON array from a server URL built from the stored IP and a
 * resource format string, and hands the array to UpdateDBTask to write into the LECTURES table.
 * When that task finishes it calls the base class's refresh(). Loader id 3 is a
 * LecturesCursorLoader, and it passes its cursor back to onCursorReceive. Each row becomes a
 * Lecture with its download state added, and the list is sorted in reverse and set as a fresh
 * adapter; network errors show a snackbar in the frame layout.
 */
package com.privitia.lecturecapturelib.fragments;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.LecturesAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.async.UpdateDBTask;
import com.privitia.lecturecapturelib.enums.DbTableType;
import com.privitia.lecturecapturelib.handler.ICursorCallback;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.UpdateDBHandler;
import com.privitia.lecturecapturelib.loaders.LecturesCursorLoader;
import com.privitia.lecturecapturelib.models.Lecture;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;

/**
 * Fragment class prepare adapter model for RecyclerView. from lectures db.
 */
public class LectureListFragment extends BaseCursorFragment implements ICursorCallback {
    public static final String ID = "id";
    private static final String ARG_PARAM1 = "subjectId";
    private static final String ARG_PARAM2 = "sessionId";

    RecyclerView recyclerView;
    FrameLayout frameLayout;

    /**
     * Both ids stay 0 when no arguments were supplied.
     */
    private int subjectId;
    private int sessionId;

    private LecturesAdapter adapter;
    private List<Lecture> list;

    public static LectureListFragment newInstance(int subjectId, int sessionId) {
        LectureListFragment fragment = new LectureListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, subjectId);
        args.putInt(ARG_PARAM2, sessionId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            subjectId = getArguments().getInt(ARG_PARAM1);
            sessionId = getArguments().getInt(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_recycle_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        recyclerView = (RecyclerView) getView().findViewById(R.id.recycleView);
        frameLayout = (FrameLayout) getView().findViewById(R.id.frameLayout);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        // Must match the case in onCreateLoader, which returns null for any other id; it is set
        // before the fetch starts.
        cursorLoaderID = 3;
        refreshItems();
    }

    /**
     * updateDBHandler is read only when a response arrives, after every field initializer has run,
     * so it is already set even though it is declared further down.
     */
    private JsonArrayResponseHandler lecturesResponseHandler = new JsonArrayResponseHandler() {
        @Override
        public void onResponse(JSONArray jsonArray) {
            // The database write runs in UpdateDBTask, and the list is redrawn only through
            // updateDBHandler once that task calls back.
            new UpdateDBTask(jsonArray.toString(), subjectId, sessionId, updateDBHandler).execute(DbTableType.LECTURES);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
        }
    };


    private void refreshItems() {
        // The stored IP is the prefix, and the get_lectures format string is filled with subjectId
        // and then sessionId, in that order.
        String getUrl = SharedPrefsUtils.getIP(AppController.getInstance()) + String.format(AppController.getInstance().getString(R.string.get_lectures), subjectId, sessionId);
        Volley.getJsonArrayFromServer(getUrl, SharedPrefsUtils.getUserToken(getActivity()), lecturesResponseHandler);
    }


    UpdateDBHandler updateDBHandler = new UpdateDBHandler() {

        @Override
        public void refreshUI() {
            refresh();

        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 3:
                return new LecturesCursorLoader(getActivity(), dbAdapter, this, subjectId, sessionId);

        }
        return null;
    }

    @Override
    public void onCursorReceive(Cursor cursor) {
        // A null or closed cursor leaves the current adapter unchanged.
        if (cursor != null && !cursor.isClosed()) {
            getLectureList(cursor);
        }
    }

    /**
     * Method calling from onCursorReceive(). It creates adapter for recyclerView.
     *
     * @param cursor retrieved from the lectures cursor loader.
     */

    private void getLectureList(Cursor cursor) {
        list = new ArrayList<>();
        // On an empty cursor moveToFirst leaves isAfterLast true, so the loop is skipped and an
        // empty adapter is set.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Lecture obj = new Lecture();


            String topic = cursor.getString(cursor.getColumnIndex("topic"));
            String prof = cursor.getString(cursor.getColumnIndex("professorName"));
            String startTime = cursor.getString(cursor.getColumnIndex("startTime"));

            // These locals shadow the fragment's fields of the same name, so each row's own values
            // are used.
            int sessionId = cursor.getInt(cursor.getColumnIndex("sessionId"));
            int subjectId = cursor.getInt(cursor.getColumnIndex("subjectId"));
            int ttid = cursor.getInt(cursor.getColumnIndex("ttid"));
            long videoId = cursor.getLong(cursor.getColumnIndex("videoId"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));

            obj.setTopic(topic);
            obj.setProfessorName(prof);
            obj.setStartTime(startTime);
            obj.setSubjectId(subjectId);
            obj.setSessionId(sessionId);
            obj.setTtid(ttid);
            obj.setVideoId(videoId);
            obj.setViews(cursor.getInt(cursor.getColumnIndex("views")));
            obj.setSeqNo(cursor.getInt(cursor.getColumnIndex("seqNo")));
            obj.setDocumentCount(cursor.getInt(cursor.getColumnIndex("documentCount")));
            obj.setNoaudio(cursor.getInt(cursor.getColumnIndex("noaudio")));
            obj.setSlideCount(cursor.getInt(cursor.getColumnIndex("slideCount")));
            obj.setTapNToggle(cursor.getInt(cursor.getColumnIndex("tapNToggle")));
            obj.setActualDuration(cursor.getFloat(cursor.getColumnIndex("actualDuration")));
            obj.setLastPosition(cursor.getFloat(cursor.getColumnIndex("lastPosition")));
            obj.setStatus(status);

            // One database lookup runs per row: isDownloaded 0 maps to download status 1 and 1
            // maps to 2; with no record, or any other value, the status is left unset.
            VideoDownloadInfo downloadItem = dbAdapter.getDownloadedVideoInfoByVideoId(videoId);
            if (downloadItem != null) {
                if (downloadItem.isDownloaded() == 0)
                    obj.setDownloadStatus(1);
                else if (downloadItem.isDownloaded() == 1)
                    obj.setDownloadStatus(2);
            }

            list.add(obj);
            cursor.moveToNext();
        }

        // Reverses Lecture's natural ordering, which requires Lecture to implement Comparable.
        Collections.sort(list, Collections.reverseOrder());
        // A new adapter is built on each cursor delivery instead of updating the old one.
        adapter = new LecturesAdapter(list);
        recyclerView.setAdapter(adapter);

    }

}
