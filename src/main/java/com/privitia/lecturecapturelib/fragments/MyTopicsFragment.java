/*
 * Lists the user's topics, fetched from the server through NetworkUtils.getTopics. getTopics
 * parses the JSON array with Gson into Topic objects and puts them in MyTopicsAdapter. It runs on
 * first load, on swipe-to-refresh, through refresh(), and after topic details return RESULT_OK.
 * The swipe layout is looked up in the host activity, not in this fragment's view. Tapping a topic
 * opens TopicDetailsActivity with its id, and setEditable switches the adapter's edit mode.
 */
package com.privitia.lecturecapturelib.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.activities.TopicDetailsActivity;
import com.privitia.lecturecapturelib.adapters.MyTopicsAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.ArrayList;

import org.json.JSONArray;

public class MyTopicsFragment extends Fragment {

    /**
     * Gap passed to VerticalSpaceItemDecoration between topic rows.
     */
    private final static int VERTICAL_ITEM_SPACE = 10;
    private static final String TAG = "MyTopicsFragment";
    private static final int REQUEST_TOPIC_DETAIL = 100;
    RecyclerView recyclerView;
    ProgressDialog progressDialog;
    SwipeRefreshLayout mSwipeRefreshLayout;
    MyTopicsAdapter adapter;
    Menu menu;
    LinearLayout linearLayout;
    /**
     * Starts empty so the adapter has a list to show before the first reply comes in.
     */
    private ArrayList<Topic> topicList = new ArrayList<>();
    private CoordinatorLayout coordinatorLayout;


    public MyTopicsFragment() {

    }

    public static MyTopicsFragment newInstance() {
        MyTopicsFragment fragment = new MyTopicsFragment();
        return fragment;
    }

    public void refresh() {
        getTopics();
    }

    /**
     * Needs the adapter that onActivityCreated creates; calling this earlier finds adapter null.
     * It redraws every row so they all pick up the new mode.
     */
    public void setEditable(boolean isEditable) {
        adapter.setIsEditable(isEditable);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_my_topics, container, false);
        recyclerView = view.findViewById(R.id.topicRecycleView);
        linearLayout = view.findViewById(R.id.linearLayout);
        coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Looked up through getActivity(), so the host activity's layout must contain
        // topics_swipeRefreshLayout.
        mSwipeRefreshLayout = getActivity().findViewById(R.id.topics_swipeRefreshLayout);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // The adapter starts with the current list and editing off.
        adapter = new MyTopicsAdapter(topicList, false, new MyTopicsAdapter.iTopicClicked() {
            @Override
            public void onTopicClicked(int topicId) {
                Intent intent = new Intent(getActivity(), TopicDetailsActivity.class);
                intent.putExtra("topicId", topicId);
                // Started from the activity, so the result goes to the activity's
                // onActivityResult; this fragment's onActivityResult sees it only if the activity
                // passes it on.
                getActivity().startActivityForResult(intent, REQUEST_TOPIC_DETAIL);
            }

        });
        recyclerView.setAdapter(adapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getTopics();
            }
        });
        // First fetch, done once the adapter and swipe listener are set up.
        getTopics();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a detail screen that returns RESULT_OK triggers a reload; cancelling leaves the
        // list as it is.
        if (requestCode == REQUEST_TOPIC_DETAIL) {
            if (resultCode == Activity.RESULT_OK) {
                refresh();
            }
        }
    }

    private void getTopics() {
        NetworkUtils.getInstance().getTopics(new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray feedItems) {
                // refresh() can run before onActivityCreated has set the swipe layout and adapter,
                // so both are null-checked.
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // A new list replaces the old one. The TypeToken keeps the generic type, so Gson
                // builds Topic objects and not plain maps.
                topicList = new Gson().fromJson(feedItems.toString(), new TypeToken<ArrayList<Topic>>() {
                }.getType());
                if(adapter!=null) {
                    adapter.setTopicList(topicList);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (mSwipeRefreshLayout != null) {
                    mSwipeRefreshLayout.setRefreshing(false);
                }
                // On error the current list stays, and the message is shown in the coordinator
                // layout.
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(volleyError), coordinatorLayout, false);
            }
        });
    }
}
