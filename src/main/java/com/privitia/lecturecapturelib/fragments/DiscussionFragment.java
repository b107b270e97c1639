/*
 * Lists discussion questions with their top answers for one entity, fetched through
 * NetworkUtils.getDiscussions and shown as "disco" entries in a GenericFeedsAdapter. Arguments
 * give the entity type, its id and an optional session id. For types other than "tt" and "fc", the
 * id sent to the server and to PostActivity is built from the octal forms of entity id and session
 * id. The ask button either pauses the video and opens a LectureActionsDialog inside
 * VideoActivity, or starts PostActivity for a result. Swipe, a submitted dialog and returned
 * activity results all call refreshItems.
 */
package com.privitia.lecturecapturelib.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.PostActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.adapters.GenericFeedsAdapter;
import com.privitia.lecturecapturelib.enums.LectureActionType;
import com.privitia.lecturecapturelib.enums.PostType;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.utils.CustomLinearLayoutManager;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends Fragment {

    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    FloatingActionButton addQuestionButton;

    private String entityType;
    private long entityId;
    private int sessionId;
    /**
     * Octal entity id, the digit 8, then octal session id; since octal digits stop at 7, the 8
     * splits the two parts. For example entityId 10 and sessionId 3 give "12" + "8" + "3" =
     * "1283".
     */
    String entityIdOctal;

    GenericFeedsAdapter adapter;
    JSONArray feedList = new JSONArray();
    private static final String ARG_PARAM1 = "entityType";
    private static final String ARG_PARAM2 = "entityId";
    private static final String ARG_PARAM3 = "sessionId";

    private static final String TAG = "DiscussionFragment";

    private static final int REQUEST_ASK_A_QUESTION = 100;
    private static final int REQUEST_QUESTION = 101;

    public DiscussionFragment() {
        // Required empty public constructor
    }

    /**
     * Leaves sessionId out of the arguments; getInt then yields 0, so entityId 10 becomes "1280".
     */
    public static DiscussionFragment newInstance(String entityType, int entityId) {
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, entityType);
        // Stored as an int and read with getInt, then widened into the long field.
        args.putInt(ARG_PARAM2, entityId);
        fragment.setArguments(args);
        return fragment;
    }

    public static DiscussionFragment newInstance(String entityType, int entityId, int sessionId) {
        DiscussionFragment fragment = new DiscussionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, entityType);
        args.putInt(ARG_PARAM2, entityId);
        args.putInt(ARG_PARAM3, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (getArguments() != null) {
            // Arguments are read here, so the fields are set before onActivityCreated and
            // refreshItems use them.
            entityType = getArguments().getString(ARG_PARAM1);
            entityId = getArguments().getInt(ARG_PARAM2);
            sessionId = getArguments().getInt(ARG_PARAM3);
            // The octal string is later parsed with Long.valueOf as a decimal number, so "1283"
            // becomes the long 1283.
            entityIdOctal = Long.toOctalString(entityId) + "8" + Integer.toOctalString(sessionId);
        }
        return inflater.inflate(R.layout.fragment_discussion, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycleView);
        addQuestionButton = (FloatingActionButton) getView().findViewById(R.id.ask_question);
        swipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        // Overwrites the previous line's result; the refresh listener and every snackbar use the
        // view found through the activity.
        swipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshItems();
            }
        });


        // "tt" is matched case-sensitively and "fc" in any case; for other types the button keeps
        // the layout's own visibility.
        if (entityType.equals("tt") || entityType.equalsIgnoreCase("fc")) {
            addQuestionButton.setVisibility(View.VISIBLE);
        }

        addQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() instanceof VideoActivity) {
                    ((VideoActivity) getActivity()).pause();
                    // The action type is QUESTIONS for "tt" and QUESTION_FC otherwise, and the
                    // current playback position is passed along with the entity id.
                    LectureActionsDialog lectureActionsDialog = LectureActionsDialog.newInstance((entityType.equalsIgnoreCase("tt") ? LectureActionType.QUESTIONS : LectureActionType.QUESTION_FC).toString(),
                            entityId, ((VideoActivity) getActivity()).getVideoCurrentPosition(), 0, new LectureActionsDialog.OnSubmit() {
                                @Override
                                public void onSubmitSuccess(HashMap<String, String> data) {
                                    refreshItems();
                                }

                                @Override
                                public void onSubmitError(String error) {
                                    SnackbarUtils.showSnackbar(error, swipeRefreshLayout, false);
                                }

                                @Override
                                public void onCancel() {
                                    // Resumes playback only if the fragment is still attached to a
                                    // VideoActivity.
                                    if (getActivity() instanceof VideoActivity)
                                        ((VideoActivity) getActivity()).start();
                                }
                            });
                    FragmentManager fragmentManager = getFragmentManager();
                    // When no fragment manager is available the dialog is not shown, and the video
                    // stays paused.
                    if (fragmentManager != null)
                        lectureActionsDialog.show(fragmentManager, "lecture_action_dialog");
                } else {
                    Intent intent = new Intent(getActivity(), PostActivity.class);
                    // Sends the composed decimal id, e.g. 1283, not the raw entity id.
                    intent.putExtra("postId", Long.valueOf(entityIdOctal));
                    intent.putExtra("postType", PostType.ASKCOURSEQUESTION);
                    startActivityForResult(intent, REQUEST_ASK_A_QUESTION);
                }
            }
        });


        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // The adapter starts on the empty feedList; refreshItems fills it below.
        adapter = new GenericFeedsAdapter(recyclerView);
        adapter.setList(feedList);
        recyclerView.setAdapter(adapter);

        refreshItems();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any RESULT_OK reloads, whatever the request code; REQUEST_QUESTION also reloads on a
        // result code of -100.
        if (resultCode == Activity.RESULT_OK)
            refreshItems();

        if (requestCode == REQUEST_QUESTION && resultCode == -100)
            refreshItems();
    }

    private void refreshItems() {
        // A new array, so the adapter keeps showing the old list until onResponse hands this one
        // over with setList.
        feedList = new JSONArray();
        // "tt" and "fc" query by the raw entity id; other types use the composed id, e.g. 1283.
        long qId = (entityType.equalsIgnoreCase("tt") || entityType.equalsIgnoreCase("fc")) ? entityId
                : Long.valueOf(entityIdOctal);
        NetworkUtils.getInstance().getDiscussions(entityType, qId, new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                swipeRefreshLayout.setRefreshing(false);
                try {
                    for (int i = 0; i < response.length(); i++) {
                        // Question id in octal followed by "8176"; for id 9 that is "11" + "8176"
                        // = "118176".
                        String desicsionId = (Integer
                                .toString(((JSONObject) response.get(i)).getJSONObject("question")
                                        .getInt("id"), 8)) + "8176";
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("feedId", desicsionId);
                        jsonObject.put("type", "disco");
                        // For "tt" and "fc" the question's relatedEntityType is set to JSON null
                        // in the response object before it is copied into the entry.
                        if (entityType.equalsIgnoreCase("tt") || entityType.equalsIgnoreCase("fc"))
                            ((JSONObject) response.get(i)).getJSONObject("question")
                                    .put("relatedEntityType", JSONObject.NULL);
                        jsonObject.put("question",
                                ((JSONObject) response.get(i)).getJSONObject("question"));
                        jsonObject.put("topanswer",
                                ((JSONObject) response.get(i)).getJSONObject("topanswer"));
                        feedList.put(jsonObject);
                    }
                } catch (JSONException jEx) {
                    // A JSON error stops the loop; entries built before it are still shown.
                    Log.e(TAG, jEx.toString());
                }
                // The list is handed over even if the loop failed, followed by a full rebind.
                adapter.setList(feedList);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the current list stays as it is and only a snackbar reports the
                // failure.
                swipeRefreshLayout.setRefreshing(false);
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), swipeRefreshLayout,
                        false);
            }
        });
    }
}
