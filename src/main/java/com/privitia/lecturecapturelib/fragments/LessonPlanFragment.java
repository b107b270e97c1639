/*
 * Shows a subject session's lesson plan as an expandable list of units, each holding its lectures.
 * Once the activity is created, refreshItems fetches the plan from the server, and a successful
 * response goes to UpdateDBTask to be stored as LESSON_PLAN rows; its UpdateDBHandler then calls
 * the inherited refresh. Loader id 8 builds a LessonPlanCursorLoader that gets this fragment as
 * its ICursorCallback, so unit rows arrive in onCursorReceive. There each unit becomes a
 * CourseParent, getParentObjects loads and groups that unit's lectures from dbAdapter, and the
 * result feeds a CourseExpandableAdapter. A click on a lecture logs an analytics event and opens
 * the video.
 */
package com.privitia.lecturecapturelib.fragments;

import android.content.BroadcastReceiver;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.bignerdranch.expandablerecyclerview.Model.ParentObject;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.CourseExpandableAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.async.UpdateDBTask;
import com.privitia.lecturecapturelib.enums.DbTableType;
import com.privitia.lecturecapturelib.handler.ICursorCallback;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.UpdateDBHandler;
import com.privitia.lecturecapturelib.loaders.LessonPlanCursorLoader;
import com.privitia.lecturecapturelib.models.CourseChild;
import com.privitia.lecturecapturelib.models.CourseParent;
import com.privitia.lecturecapturelib.models.VideoDownloadInfo;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;
import com.privitia.lecturecapturelib.utils.VideoUtils;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class LessonPlanFragment extends BaseCursorFragment implements ICursorCallback {
    /**
     * Bundle keys for the two ids that newInstance stores and onCreate reads back.
     */
    private static final String ARG_PARAM1 = "subjectId";
    private static final String ARG_PARAM2 = "sessionId";
    private static final int VERTICAL_ITEM_SPACE = 8;
    RecyclerView recyclerView;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Unit objects built by onCursorReceive and given their children in place by getParentObjects.
     * The list is replaced on every cursor.
     */
    private ArrayList<ParentObject> list;
    private LinearLayout linearLayout;
    private int subjectId;
    private int sessionId;
    private BroadcastReceiver mainReceiver;

    private JsonArrayResponseHandler lessonPlanResponseHandler = new JsonArrayResponseHandler() {
        @Override
        public void onResponse(JSONArray response) {
            // The raw JSON text and both ids go to the task, together with updateDBHandler so the
            // UI can reload from the database.
            new UpdateDBTask(response.toString(), subjectId, sessionId, updateDBHandler).execute(DbTableType.LESSON_PLAN);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed request only shows a snackbar on linearLayout. The database and the list
            // already on screen are left as they were.
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), linearLayout, false);
        }
    };

    public LessonPlanFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 subject id.
     * @param param2 session id.
     * @return A new instance of fragment LessonPlanFragment.
     */
    public static LessonPlanFragment newInstance(int param1, int param2) {
        LessonPlanFragment fragment = new LessonPlanFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        // Without arguments both ids stay 0, and the request URL and database queries then use 0.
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
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView is non-null here because onCreateView has already returned the inflated layout.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycleView);
        linearLayout = (LinearLayout) getView().findViewById(R.id.linearLayout);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE);
        recyclerView.addItemDecoration(itemDecoration);

        // This must match the case in onCreateLoader, which builds a loader only for 8 and returns
        // null for any other id.
        cursorLoaderID = 8;
        refreshItems();
    }

    private void refreshItems() {
        // URL = stored server address + the get_lesson_plan string formatted with subjectId then
        // sessionId. The user token is sent along with it.
        Volley.getJsonArrayFromServer(SharedPrefsUtils.getIP(AppController.getInstance()) +
                        String.format(AppController.getInstance().getString(R.string.get_lesson_plan), subjectId, sessionId),
                SharedPrefsUtils.getUserToken(getActivity()), lessonPlanResponseHandler);
    }

    @Override
    public void onCursorReceive(Cursor cursor) {
        // The list is reset before the closed check. A closed cursor therefore leaves the list
        // empty and keeps the recycler's previous adapter.
        list = new ArrayList<>();
        if (cursor.isClosed())
            return;
        // Each row gives one unit (unitId, unitName). An empty cursor still ends with a new, empty
        // adapter being set.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            CourseParent courseParent = new CourseParent();
            courseParent.setUnitId(cursor.getInt(cursor.getColumnIndex("unitId")));
            courseParent.setUnitName(cursor.getString(cursor.getColumnIndex("unitName")));
            list.add(courseParent);
            cursor.moveToNext();
        }
        // getParentObjects must run after the loop above, since it fills children into the same
        // unit objects held in list.
        CourseExpandableAdapter adapter = new CourseExpandableAdapter(getActivity(), getParentObjects());
        adapter.setCustomParentAnimationViewId(R.id.parent_list_item_expand_arrow);
        adapter.setParentClickableViewAnimationDefaultDuration();
        adapter.setParentAndIconExpandOnClick(true);
        adapter.setData(subjectId, sessionId);
        adapter.setOnClickListener(onClickCallback);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 8:
                return new LessonPlanCursorLoader(getActivity(), dbAdapter, this, subjectId, sessionId);
        }
        return null;
    }

    private ArrayList<ParentObject> getParentObjects() {
        for (ParentObject obj : list) {
            ParentObject temp = obj;
            // The cast holds because onCursorReceive only ever adds CourseParent objects to list.
            int unitId = ((CourseParent) temp).getUnitId();
            Cursor cursor = dbAdapter.getLessonUnitDetails(subjectId, sessionId, unitId);
            ArrayList<CourseChild> tempChild = new ArrayList<>();
            int prevTopicId = -1;
            // One query runs per unit, so the cost grows with the number of units. The cursor is
            // closed after the loop.
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                CourseChild courseChild = new CourseChild();
                // After this check prevTopicId always equals the current row's topicId, so every
                // child carries its own row's topic.
                if (prevTopicId != cursor.getInt(cursor.getColumnIndex("topicId"))) {
                    prevTopicId = cursor.getInt(cursor.getColumnIndex("topicId"));
                }
                courseChild.setTopicId(prevTopicId);
                courseChild.setTopicName(cursor.getString(cursor.getColumnIndex("topicName")));
                courseChild.setLectureName(cursor.getString(cursor.getColumnIndex("lectureName")));
                courseChild.setProfName(cursor.getString(cursor.getColumnIndex("profName")));
                courseChild.setLastUpdate(cursor.getString(cursor.getColumnIndex("startTime")));
                courseChild.setLectureNum(cursor.getInt(cursor.getColumnIndex("seqNo")));
                courseChild.setTapNToggle(cursor.getInt(cursor.getColumnIndex("tapNToggle")));
                courseChild.setNoaudio(cursor.getInt(cursor.getColumnIndex("noaudio")));
                courseChild.setSlideCount(cursor.getInt(cursor.getColumnIndex("slideCount")));
                courseChild.setViews(cursor.getInt(cursor.getColumnIndex("views")));
                courseChild.setDocumentCount(cursor.getInt(cursor.getColumnIndex("documentCount")));
                courseChild.setLectureId(cursor.getInt(cursor.getColumnIndex("ttid")));
                courseChild.setRealLectureId(cursor.getInt(cursor.getColumnIndex("realttid")));
                courseChild.setStatus(cursor.getInt(cursor.getColumnIndex("status")));

                courseChild.setActualDuration(cursor.getFloat(cursor.getColumnIndex("actualDuration")));
                courseChild.setLastPosition(cursor.getFloat(cursor.getColumnIndex("lastPosition")));

                // A second lookup is made for each lecture, keyed by the same ttid stored as the
                // lecture id.
                VideoDownloadInfo videoDownloadInfo = dbAdapter.getDownloadedVideoInfoByVideoId(cursor.getInt(cursor
                        .getColumnIndex("ttid")));

                // 0 = download ongoing, 1 = download complete
                if (videoDownloadInfo != null) {
                    // isDownloaded 0 maps to status 1 and 1 maps to 2. With no record, or any
                    // other value, the child keeps CourseChild's default status.
                    if (videoDownloadInfo.isDownloaded() == 0)
                        courseChild.setDownloadStatus(1);
                    else if (videoDownloadInfo.isDownloaded() == 1)
                        courseChild.setDownloadStatus(2);
                }
                tempChild.add(courseChild);
            }
            cursor.close();

            // tempChild1 holds the current run of adjacent children sharing a topicId, and
            // tempChild2 collects the finished runs in order. Example: topic ids 4,4,7. Indices 0
            // and 1 form a run; at i=2 the id changes, so that run is sorted in reverse of
            // CourseChild's natural order, its head is flagged as first, and it is appended. Then
            // [7] starts a new run. Grouping depends only on adjacency, so rows of one topic must
            // come back next to each other from the query.
            ArrayList<CourseChild> tempChild1 = new ArrayList<>();
            ArrayList<CourseChild> tempChild2 = new ArrayList<>();
            if (tempChild.size() != 0)
                tempChild1.add(tempChild.get(0));
            int i = 1;
            while (i < tempChild.size()) {
                if (tempChild.get(i).getTopicId() == tempChild.get(i - 1).getTopicId())
                    tempChild1.add(tempChild.get(i));
                else {
                    Collections.sort(tempChild1, Collections.reverseOrder());
                    tempChild1.get(0).setIsFirstElement(true);
                    tempChild2.addAll(tempChild1);
                    tempChild1.clear();
                    tempChild1.add(tempChild.get(i));
                }
                i++;
            }
            // When the list is non-empty the loop always ends with i equal to size, so the last
            // run is flushed here. An empty list leaves i at 1, which skips the get(0) that would
            // fail.
            if (i == tempChild.size()) {
                Collections.sort(tempChild1, Collections.reverseOrder());
                tempChild1.get(0).setIsFirstElement(true);
                tempChild2.addAll(tempChild1);
            }
            // The unit's children are replaced in place on the same object that list and the
            // adapter share.
            temp.setChildObjectList(tempChild2);
        }
        return list;
    }

    UpdateDBHandler updateDBHandler = new UpdateDBHandler() {

        @Override
        public void refreshUI() {
            // refresh is inherited from BaseCursorFragment and runs once UpdateDBTask has finished
            // with the fetched rows.
            refresh();
        }
    };

    CourseExpandableAdapter.OnClickCallback onClickCallback = new CourseExpandableAdapter.OnClickCallback() {

        @Override
        public void onClickLessonPlan(CourseChild courseChild) {
            // Institute and user type are attached as custom parameters to the standard VIEW_ITEM
            // event, with the lecture as a video item.
            Bundle params = new Bundle();
            params.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
            params.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, courseChild.getLectureName());
            params.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(courseChild.getLectureId()));
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "video");
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

            // Opens the lecture by its lecture id, with 0 as the third argument.
            VideoUtils.startActivity(getActivity(), courseChild.getLectureId(), 0);
        }
    };

}
