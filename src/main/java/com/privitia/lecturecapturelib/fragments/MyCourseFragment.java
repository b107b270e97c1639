/*
 * Shows the subjects the user is subscribed to, read from the local database, and lets the user
 * unsubscribe from one. refreshItems fetches the subject list from the server,
 * subjectResponseHandler hands the JSON to an UpdateDBTask that writes the SUBJECTS table, and the
 * task's handler calls refresh(). That reload goes through loader id 1 (SubjectsCursorLoader),
 * which passes the cursor back to onCursorReceive and then to getSubjectList, where the list and
 * adapter are rebuilt. For an unsubscribe, the adapter calls deleteHandler, which shows a confirm
 * dialog and sends a POST; the local row is removed and the list reloaded only on success. With no
 * rows, a student sees an empty-state panel, with a catalog link if self-enrolment is allowed.
 */
package com.privitia.lecturecapturelib.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.activities.ContentCatalogActivity;
import com.privitia.lecturecapturelib.adapters.SubjectsAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.async.UpdateDBTask;
import com.privitia.lecturecapturelib.enums.DbTableType;
import com.privitia.lecturecapturelib.handler.ICursorCallback;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.UpdateDBHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.loaders.SubjectsCursorLoader;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.CustomLinearLayoutManager;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * Implements ICursorCallback so that the SubjectsCursorLoader built in onCreateLoader can send its
 * cursor back through onCursorReceive.
 */
public class MyCourseFragment extends BaseCursorFragment implements ICursorCallback {

    private static final int VERTICAL_ITEM_SPACE = 1;
    /**
     * Used as the request code when getSubjectList opens the catalog, and matched in
     * onActivityResult to fetch the list again.
     */
    private static final int REQUEST_CONTENT_CATALOG_CODE = 102;
    FirebaseAnalytics mFirebaseAnalytic;
    private LinearLayout linearLayout;
    private RecyclerView recyclerView;
    private PrivitiaTextView noCoursesSubscribed, goToContentCatalog;
    private List<Subject> list;
    private SubjectsAdapter adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Ids of the latest onDelete call, read by the dialog's accept listener for the analytics
     * event and the request URL.
     */
    private int subjectId;
    private int sessionId;
    private RelativeLayout frameLayout;
    private LinearLayout linearLayoutNoCourses;
    /**
     * Kept so onDestroyView can cancel a database write that is still running.
     */
    private UpdateDBTask updateDBTask;

    /**
     * Handles the reply to the subject list request from refreshItems; on success or failure it
     * stops the swipe spinner first.
     */
    private JsonArrayResponseHandler subjectResponseHandler = new JsonArrayResponseHandler() {
        @Override
        public void onResponse(JSONArray feedItems) {
            mSwipeRefreshLayout.setRefreshing(false);
            // The JSON array goes to the task as a string, and the task is stored so it can be
            // cancelled later.
            updateDBTask = new UpdateDBTask(feedItems.toString(), -1, -1, updateDBHandler);
            updateDBTask.execute(DbTableType.SUBJECTS);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            mSwipeRefreshLayout.setRefreshing(false);
            // On error the database and the list on screen are left as they were, and the message
            // is shown in frameLayout.
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
        }
    };

    /**
     * Given to each UpdateDBTask and called when its write is done; onActivityCreated replaces it
     * and onDestroyView sets it to null.
     */
    UpdateDBHandler updateDBHandler = new UpdateDBHandler() {
        @Override
        public void refreshUI() {
            refresh();
        }
    };

    onDeleteHandler deleteHandler = new onDeleteHandler() {
        @Override
        public void onDelete(final int subjectId, final int sessionId) {
            // The ids are stored on the fragment for the dialog; each unsubscribe request hands
            // its own ids to its response handler, so a later onDelete cannot change the row
            // deleted for an earlier request.
            MyCourseFragment.this.subjectId = subjectId;
            MyCourseFragment.this.sessionId = sessionId;
            // A new dialog is built on each call, so one built earlier keeps no state.
            final Dialog dlg = new Dialog(getActivity());
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.dlg_unsubscribe_course);
            PrivitiaTextView description = dlg.findViewById(R.id.desc);
            PrivitiaButton cancel = dlg.findViewById(R.id.cancel);
            PrivitiaButton accept = dlg.findViewById(R.id.accept);
            description.setText(R.string.unsubscribe_msg);
            dlg.show();
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                }
            });
            accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The analytics event records the institute, the user type and both ids, each
                    // as a string.
                    Bundle bundle = new Bundle();
                    bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                    bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                    bundle.putString("SubjectId", String.valueOf(MyCourseFragment.this.subjectId));
                    bundle.putString("SessionId", String.valueOf(MyCourseFragment.this.sessionId));
                    mFirebaseAnalytic.logEvent("CourseUnsubscribed", bundle);
                    // The full URL is the server base from preferences plus the unsubscribe_course
                    // format, filled with subjectId first and sessionId second.
                    String url = SharedPrefsUtils.getIP(AppController.getInstance()) +
                            String.format(getString(R.string.unsubscribe_course), MyCourseFragment.this.subjectId, MyCourseFragment.this.sessionId);
                    HashMap<String, String> requestHeaders = new HashMap<>();
                    requestHeaders.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
                    requestHeaders.put("appVersion", String.valueOf(95));
                    // The body is null. The handler takes the ids from onDelete's parameters, so
                    // its delete matches the ids in this URL.
                    Volley.getResponseStringFromServer(url, Request.Method.POST, requestHeaders, null, unSubscribeResponseHandlerFor(subjectId, sessionId));
                    // The dialog closes as soon as the request is queued; the outcome is shown
                    // later in a snackbar.
                    dlg.dismiss();
                }
            });
        }

        @Override
        public UserProfile getUserProfile() {
            // The adapter gets the profile from the same database through this method.
            return dbAdapter.getUserProfile();
        }
    };

    private VolleyResponseHandler unSubscribeResponseHandlerFor(final int subjectId, final int sessionId) {
        return new VolleyResponseHandler() {
            @Override
            public void onSuccess(String response) {
                SnackbarUtils.showSnackbar(AppController.getInstance().getString(R.string.delete_successful), frameLayout, true);
                // The local row is deleted only after the server confirms, using the ids this
                // request was sent with; refresh then reloads the list from the database while
                // the fragment is attached.
                dbAdapter.deleteSubjectById(subjectId, sessionId);
                if (getActivity() != null)
                    refresh();
            }

            @Override
            public void onError(VolleyError error) {
                // On failure only a message is shown; the local row stays.
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
            }
        };
    }

    /**
     * An empty arguments bundle is set; the fragment reads no arguments.
     */
    public static MyCourseFragment newInstance() {
        MyCourseFragment fragment = new MyCourseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics instance is taken from the application context, so it is not tied to this
        // fragment's activity.
        mFirebaseAnalytic = FirebaseAnalytics.getInstance(AppController.getInstance());
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_course, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // View lookups happen here, after onCreateView, so getView() returns the inflated
        // fragment_my_course layout.
        goToContentCatalog = getView().findViewById(R.id.go_to_content_catalog);
        noCoursesSubscribed = getView().findViewById(R.id.no_courses_subscribed);
        recyclerView = getView().findViewById(R.id.recycleView);
        frameLayout = getView().findViewById(R.id.frameLayout);
        linearLayout = getView().findViewById(R.id.linearLayout);
        linearLayoutNoCourses = getView().findViewById(R.id.linearLayoutNoCourses);
        // Recreates the handler that onDestroyView set to null, so a task started from this view
        // has a handler to call back.
        updateDBHandler = new UpdateDBHandler() {
            @Override
            public void refreshUI() {
                refresh();
            }
        };

        mSwipeRefreshLayout = getView().findViewById(R.id.swipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Puts a gap of VERTICAL_ITEM_SPACE between subject rows.
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        // Must match case 1 in onCreateLoader. It is set before the first fetch, whose reply ends
        // in refresh() and loads through this id.
        cursorLoaderID = 1;
        // Each time the view is rebuilt, the list is fetched again from the server instead of
        // shown only from the database.
        refreshItems();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only id 1 builds a loader; any other id returns null.
        switch (id) {
            case 1:
                return new SubjectsCursorLoader(getActivity(), dbAdapter, this);
        }
        return null;
    }

    private void refreshItems() {
        // GETs the server base plus get_subjects with the user token; the reply goes to
        // subjectResponseHandler.
        Volley.getJsonArrayFromServer(SharedPrefsUtils.getIP(AppController.getInstance()) +
                AppController.getInstance().getString(R.string.get_subjects), SharedPrefsUtils.getUserToken(getActivity()), subjectResponseHandler);
    }

    @Override
    public void onCursorReceive(Cursor cursor) {
        // A null or closed cursor is ignored, so the list and adapter on screen stay as they were.
        if (cursor == null || cursor.isClosed()) {
            return;
        }
        getSubjectList(cursor);
    }

    private void getSubjectList(Cursor cursor) {
        // A new list is built for each cursor, and each row's fields are read by column name.
        list = new ArrayList<>();
        // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop is skipped and
        // the list stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Subject subject = new Subject();
            subject.setSubjectName(cursor.getString(cursor.getColumnIndex("subjectName")));
            subject.setProfessorName(cursor.getString(cursor.getColumnIndex("professorName")));
            subject.setProfessorId(cursor.getInt(cursor.getColumnIndex("professorId")));
            subject.setVideoCount(cursor.getInt(cursor.getColumnIndex("videoCount")));
            subject.setFlippedLecturesCount(cursor.getInt(cursor.getColumnIndex("flippedLecturesCount")));
            subject.setProfessorImageUrl(cursor.getString(cursor.getColumnIndex("professorImageUrl")));
            subject.setSessionName(cursor.getString(cursor.getColumnIndex("sessionName")));
            subject.setDepartment(cursor.getString(cursor.getColumnIndex("department")));
            subject.setSubjectId(cursor.getInt(cursor.getColumnIndex("subjectId")));
            subject.setSessionId(cursor.getInt(cursor.getColumnIndex("sessionId")));
            list.add(subject);
            cursor.moveToNext();
        }
        // A new adapter is set on each load instead of updating the old one, and it gets
        // deleteHandler for its unsubscribe action.
        adapter = new SubjectsAdapter(getActivity(), list, deleteHandler);
        recyclerView.setAdapter(adapter);
        // Every empty-state view is hidden first, so an empty state from an earlier load does not
        // stay once subjects exist.
        linearLayoutNoCourses.setVisibility(View.GONE);
        noCoursesSubscribed.setVisibility(View.GONE);
        goToContentCatalog.setVisibility(View.GONE);
        // With zero rows, a student whose selfenroll is 1 sees the panel, the message and the
        // catalog link, and the panel becomes clickable. With selfenroll 0 only the message shows.
        // A non-student, or a missing profile, sees nothing.
        if (list.size() == 0) {
            UserProfile userProfile = dbAdapter.getUserProfile();
            if (userProfile != null && userProfile.getUserType() == ConstantMap.STUDENT) {
                linearLayoutNoCourses.setVisibility(View.VISIBLE);
                noCoursesSubscribed.setVisibility(View.VISIBLE);
                if (userProfile.getSelfenroll() == 1) {
                    goToContentCatalog.setVisibility(View.VISIBLE);
                    linearLayoutNoCourses.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ContentCatalogActivity.class);
                            startActivityForResult(intent, REQUEST_CONTENT_CATALOG_CODE);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the catalog, whatever its result code, fetches the subjects again.
        if (requestCode == REQUEST_CONTENT_CATALOG_CODE) {
            refreshItems();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancels a write that is still running before the view goes away, and drops the reference
        // to it.
        if (updateDBTask != null) {
            updateDBTask.cancel(true);
            updateDBTask = null;
        }
        // This handler is nulled here and recreated by onActivityCreated when the view is
        // recreated.
        updateDBHandler = null;
        super.onDestroyView();
    }

    /**
     * Implemented by deleteHandler and passed to SubjectsAdapter, which calls onDelete with a
     * row's ids and can read the user profile.
     */
    public interface onDeleteHandler {
        void onDelete(int subjectId, int sessionId);

        UserProfile getUserProfile();
    }
}
