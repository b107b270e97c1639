/*
 * Shows the lectures of one subject and session, grouped under category headings.
 * onActivityCreated attaches an adapter over an empty list and calls refreshItems, which fetches
 * the lectures as a JSON array. The response handler passes the JSON to an UpdateDBTask for the
 * FLIPPED_LECTURES table, and that task's handler calls refresh(). The loader built for id 9 gets
 * the same subject and session ids and this fragment as its ICursorCallback, so stored rows arrive
 * in onCursorReceive. There getFlippedLectureList turns them into sorted, grouped items. The
 * subjectId and sessionId fields, read in onCreate, drive both the request URL and the loader.
 */
package com.privitia.lecturecapturelib.fragments;

import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.FlippedLectureAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.async.UpdateDBTask;
import com.privitia.lecturecapturelib.enums.DbTableType;
import com.privitia.lecturecapturelib.handler.ICursorCallback;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.UpdateDBHandler;
import com.privitia.lecturecapturelib.loaders.FlippedLectureCursorLoader;
import com.privitia.lecturecapturelib.models.FlippedLectureItem;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class FlippedLectureFragment extends BaseCursorFragment implements ICursorCallback {
    private static final int VERTICAL_ITEM_SPACE = 8;
    private static final String ARG_PARAM1 = "subjectId";
    private static final String ARG_PARAM2 = "sessionId";
    RecyclerView recyclerView;
    private LinearLayout linearLayout;
    private int subjectId;
    private int sessionId;
    private FlippedLectureAdapter adapter;
    /**
     * The screen is not filled from the response itself: a success writes the raw JSON into the
     * local database, and display waits for updateDBHandler. Errors show a snackbar anchored on
     * linearLayout, which is only assigned in onActivityCreated.
     */
    private JsonArrayResponseHandler flippedLecturesResponseHandler = new JsonArrayResponseHandler() {
        @Override
        public void onResponse(JSONArray jsonArray) {
            new UpdateDBTask(jsonArray.toString(),
                    subjectId,
                    sessionId,
                    updateDBHandler).execute(DbTableType.FLIPPED_LECTURES);
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(volleyError), linearLayout, false);
        }
    };
    /**
     * Passed to every UpdateDBTask; refreshUI delegates to refresh(), inherited from
     * BaseCursorFragment.
     */
    UpdateDBHandler updateDBHandler = new UpdateDBHandler() {
        @Override
        public void refreshUI() {
            refresh();
        }
    };
    /**
     * Items read from the latest cursor. It is also the adapter's first list. After a pass with
     * exactly one category, the adapter holds this same object again.
     */
    private ArrayList<FlippedLectureItem> list;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Subject id.
     * @param param2 Session id.
     * @return A new instance of fragment FlippedLectureFragment.
     */
    public static FlippedLectureFragment newInstance(int param1, int param2) {
        FlippedLectureFragment fragment = new FlippedLectureFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public FlippedLectureFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both ids stay 0, and the URL and loader are then built with 0.
        if (getArguments() != null) {
            subjectId = getArguments().getInt(ARG_PARAM1);
            sessionId = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_course_description, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are looked up here rather than in onCreateView, which relies on getView() already
        // returning the inflated layout.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycleView);
        linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        this.adapter = new FlippedLectureAdapter();

        // The adapter starts on an empty list so the RecyclerView can be attached before any rows
        // exist.
        list = new ArrayList<>();

        adapter.setList(list);
        recyclerView.setAdapter(adapter);

        // Must match the case in onCreateLoader; any other id makes that method return null.
        cursorLoaderID = 9;
        refreshItems();
    }

    private void refreshItems() {
        // URL is the server address saved in SharedPrefsUtils followed by the get_flipped_lectures
        // string resource, with subjectId then sessionId formatted into it. The request carries
        // the user token.
        String completeFlippedLecturesUrl = SharedPrefsUtils.getIP(AppController.getInstance())
                + String.format(AppController.getInstance().
                        getString(R.string.get_flipped_lectures), subjectId, sessionId);
        Volley.getJsonArrayFromServer(completeFlippedLecturesUrl, SharedPrefsUtils.getUserToken(getActivity()),
                flippedLecturesResponseHandler);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 9:
                return new FlippedLectureCursorLoader(getActivity(),
                        dbAdapter,
                        this,
                        subjectId, sessionId);
            default:return null;
        }
    }

    @Override
    public void onCursorReceive(Cursor cursor) {
        // A null or closed cursor is ignored, leaving the current list on screen.
        if(cursor != null && !cursor.isClosed())
            getFlippedLectureList(cursor);
    }

    /**
     * Rebuilds the adapter's data in three steps. First it reads every row into list, recording a
     * (categoryId, categoryTitle) pair whenever the id differs from the previous row's. Then it
     * sorts both lists. Finally it copies items category by category and marks where each category
     * starts. Example: rows A(3,"Math"), C(3,"Math"), B(5,"Art") record (3,Math),(5,Art), which
     * sort to (5,Art),(3,Math). list_final is then B, followed by A and C in topic order, and B
     * and the first Math item are flagged.
     */
    private void getFlippedLectureList(Cursor mCursor) {
        list.clear();

        List<Pair<Integer, String>> categories = new ArrayList<>();

        mCursor.moveToFirst();
        // Starting at -1 makes the first row record its category, unless that row's id is itself
        // -1.
        int categoryId = -1;
        while (!mCursor.isAfterLast()) {
            FlippedLectureItem flvi = new FlippedLectureItem();
            if (categoryId != mCursor.getInt(mCursor.getColumnIndex("categoryId"))) {
                categoryId = mCursor.getInt(mCursor.getColumnIndex("categoryId"));
                String categoryTitle = mCursor.getString(mCursor.getColumnIndex("categoryTitle"));

                categories.add(new Pair<>(categoryId, categoryTitle));
            }

            String categoryTitle = mCursor.getString(mCursor.getColumnIndex("categoryTitle"));
            String lectureName = mCursor.getString(mCursor.getColumnIndex("lectureName"));
            String profName = mCursor.getString(mCursor.getColumnIndex("profName"));
            String startTime = mCursor.getString(mCursor.getColumnIndex("startTime"));
            String picUrl = mCursor.getString(mCursor.getColumnIndex("picUrl"));
            // These locals shadow the fragment's fields, so each item takes the row's own subject
            // and session ids.
            int sessionId = mCursor.getInt(mCursor.getColumnIndex("sessionId"));
            int subjectId = mCursor.getInt(mCursor.getColumnIndex("subjectId"));
            long videoId = mCursor.getLong(mCursor.getColumnIndex("videoId"));
            int status = mCursor.getInt(mCursor.getColumnIndex("status"));

            flvi.setCategoryId(categoryId);
            flvi.setCategoryTitle(categoryTitle);
            flvi.setPicUrl(picUrl);
            flvi.setTopic(lectureName);
            flvi.setProfessorName(profName);
            flvi.setStartTime(startTime);
            flvi.setSubjectId(subjectId);
            flvi.setSessionId(sessionId);
            flvi.setVideoId(videoId);
            flvi.setViews(mCursor.getInt(mCursor.getColumnIndex("views")));
            flvi.setTapNToggle(mCursor.getInt(mCursor.getColumnIndex("tapNToggle")));
            flvi.setStatus(status);
            flvi.setActualDuration(mCursor.getFloat(mCursor.getColumnIndex("actualDuration")));
            flvi.setLastPosition(mCursor.getFloat(mCursor.getColumnIndex("lastPosition")));

            // 0 = still downloading -> status 1, 1 = downloaded -> status 2
            VideoDownloadInfo videoDownloadInfo = dbAdapter.getDownloadedVideoInfoByVideoId(videoId);
            // With no download record, the item's download status is left as created.
            if(videoDownloadInfo != null) {
                if (videoDownloadInfo.isDownloaded() == 0) {
                    flvi.setDownloadStatus(1);
                }
                else if (videoDownloadInfo.isDownloaded() == 1) {
                    flvi.setDownloadStatus(2);
                }
            }

            list.add(flvi);

            mCursor.moveToNext();
        }
        Collections.sort(categories, new CustomCategorySort());
        // Sorting by title and then topic means each category's items keep topic order when copied
        // below.
        Collections.sort(list, new CustomFCSort());

        ArrayList<FlippedLectureItem> list_final = new ArrayList<>();

        // With exactly one category this loop is skipped and the sorted list is used as is.
        // Otherwise each category scans the whole list, in category-title order.
        for(int i=0; i<categories.size() && categories.size()!=1; ++i) {
            for (int j = 0; j < list.size(); ++j) {
                if (categories.get(i).first.equals(list.get(j).getCategoryId())) {
                    list_final.add(list.get(j));
                }
            }
        }

        if(categories.size() == 1) {
            // list_final is now the same object as list. The next pass's list.clear() therefore
            // also empties the data the adapter holds.
            list_final = list;
        }

        // The first item always starts a group; an empty result sets no flag.
        if(list_final.size() > 0) {
            list_final.get(0).setIsFirstElement(true);
        }

        // Flags are only ever set to true here; an item that continues the previous item's
        // category is left as created.
        for(int i=1; i<list_final.size(); ++i) {
            if(list_final.get(i).getCategoryId() != list_final.get(i-1).getCategoryId()) {
                list_final.get(i).setIsFirstElement(true);
            }
        }

        adapter.setList(list_final);
        adapter.notifyDataSetChanged();
    }

    /**
     * Orders by category title, then by topic; both must be non-null or compareTo throws. Example:
     * ("Art","Intro") < ("Math","Algebra") < ("Math","Limits").
     */
    class CustomFCSort implements Comparator<FlippedLectureItem> {
        public int compare(FlippedLectureItem a, FlippedLectureItem b) {
            // order: category title -> topic
            int res = a.getCategoryTitle().compareTo(b.getCategoryTitle());
            if (res == 0) {
                res = a.getTopic().compareTo(b.getTopic());
            }

            return res;
        }
    }

    /**
     * Orders category pairs by title alone. Two ids with the same title compare equal and keep
     * their order, because Collections.sort is stable.
     */
    class CustomCategorySort implements Comparator<Pair<Integer, String> > {
        public int compare(Pair<Integer, String> a, Pair<Integer, String> b)
        {
            return a.second.compareTo(b.second);
        }
    }
}
