/*
 * Shows one user's posts as a paged feed of question cards, with pull-to-refresh and a button that
 * opens the ask-question screen. loadData fetches the first page with an empty cursor and puts a
 * fresh array into feedList. initData turns each post into an item holding feedId, type "disco",
 * question and topanswer, and keeps the response's tracker as the cursor. When the adapter asks
 * for more, onLoadMore appends an empty placeholder item and schedules reLoadData, which fetches
 * the next page from that cursor and appends it. Callbacks compare array identity so that a
 * next-page response arriving after a refresh is dropped.
 */
package com.privitia.lecturecapturelib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.activities.PostActivity;
import com.privitia.lecturecapturelib.adapters.GenericFeedsAdapter;
import com.privitia.lecturecapturelib.enums.PostType;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.CustomLinearLayoutManager;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePostsFragment extends Fragment {

    private static final String TAG = "PostsFragment";
    /**
     * Request codes matched in onActivityResult; only REQUEST_ASK_A_QUESTION_CODE is passed to
     * startActivityForResult in this class.
     */
    private static final int REQUEST_QUESTION_ACTIVITY = 100;
    private static final int REQUEST_ASK_A_QUESTION_CODE = 101;

    RecyclerView recyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    FloatingActionButton mFloatingActionButton;

    /**
     * The array shared with the adapter. loadData swaps in a new instance rather than clearing
     * this one, and reLoadData relies on that identity change to spot stale responses.
     */
    JSONArray feedList = new JSONArray();
    GenericFeedsAdapter adapter;
    /**
     * Cursor for the next page, taken from the "tracker" field of the last parsed response; it
     * stays null until the first page has parsed.
     */
    String lastSyncTime;
    private static final String ARG_PARAM1 = "userId";
    /**
     * Read from the arguments in onCreate; stays 0 if the fragment was created without arguments.
     */
    private int userId;
    /**
     * Runs the delayed next-page loads; loadData drops any pending one.
     */
    protected Handler handler;

    private static final int VERTICAL_ITEM_SPACE = 8;
    /**
     * Set once a next page comes back with no posts; while it is true, onLoadMore returns at once
     * and no placeholder or request is added.
     */
    boolean listOver = false;

    /**
     * Stores the id in the arguments bundle, which the framework keeps across recreation, so
     * onCreate can read it back later.
     */
    public static ProfilePostsFragment newInstance(int userId) {
        ProfilePostsFragment fragment = new ProfilePostsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_feeds, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.ask_question);

        /**
         * Configuring recyclerview
         */
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // dy > 0 means scrolling down the list, which hides the button; scrolling up shows
                // it again. The visibility checks skip hide or show calls that would change
                // nothing.
                if (dy > 0 && mFloatingActionButton.getVisibility() == View.VISIBLE) {
                    mFloatingActionButton.hide();
                } else if (dy < 0 && mFloatingActionButton.getVisibility() != View.VISIBLE) {
                    mFloatingActionButton.show();
                }
            }
        });

        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), PostActivity.class);
                // The result comes back to onActivityResult under REQUEST_ASK_A_QUESTION_CODE, and
                // RESULT_OK there reloads the first page.
                i.putExtra("postType", PostType.ASKQUESTION);
                startActivityForResult(i, REQUEST_ASK_A_QUESTION_CODE);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The refresh spinner is cleared in both loadData callbacks, whether the request
                // succeeds or fails.
                loadData();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before loadData and before the load-more listener is set, because both use the
        // handler and loadData calls removeCallbacksAndMessages on it straight away.
        handler = new Handler();
        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        adapter = new GenericFeedsAdapter(recyclerView);

        /**
         * If adapter is about to load more items
         */
        adapter.setUserPostKey(userId);
        adapter.setOnLoadMoreListener(new GenericFeedsAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if(listOver)
                    return;
                // The empty object is the placeholder row. It always sits at the end, and
                // reLoadData removes the last element on the assumption that it is this
                // placeholder.
                feedList.put(new JSONObject());
                adapter.setList(feedList);
                /**
                 * Show loading progress bar
                 */
                recyclerView.post(new Runnable() {
                    public void run() {
                        // Runs on the view's message queue instead of inside the listener, and
                        // uses the length at run time, so the index is that of the placeholder
                        // just appended.
                        adapter.notifyItemInserted(feedList.length() - 1);
                    }
                });

                /**
                 * Execute this code after 2 seconds
                 */
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reLoadData();
                    }
                }, 2000);
            }
        });
        // The list starts out empty, so the adapter has a list before it is attached and before
        // the first response arrives.
        adapter.setList(feedList);
        recyclerView.setAdapter(adapter);

        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads after REQUEST_QUESTION_ACTIVITY with result code -100, or after a question posted
        // from the ask-question button (REQUEST_ASK_A_QUESTION_CODE, RESULT_OK).
        if(requestCode == REQUEST_QUESTION_ACTIVITY && resultCode == -100
                || requestCode == REQUEST_ASK_A_QUESTION_CODE && resultCode == android.app.Activity.RESULT_OK){
            loadData();
        }
    }

    private void loadData() {
        // Cancels a scheduled reLoadData so that no next-page request starts after the list has
        // been reset.
        handler.removeCallbacksAndMessages(null);
        // A reLoadData request already in flight captured the old array, so when it completes it
        // sees requestList != feedList and leaves the new list alone. The adapter keeps showing
        // the old array until initData passes it this one.
        feedList = new JSONArray();
        // The empty string is the cursor that requests the first page; later pages pass the stored
        // tracker.
        NetworkUtils.getInstance().getUserPosts(userId,"", new JSONObjectResponseHandler() {
            @Override
            public void onResponseHeader(Map<String, String> header) {

            }

            @Override
            public void onResponse(JSONObject response) {
                /**
                 * Hiding progress
                 */
                mSwipeRefreshLayout.setRefreshing(false);
                initData(response);
                // Re-enables load-more on both success and error, so a failed first load still
                // lets the adapter ask for more.
                adapter.setLoaded();
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                /**
                 * Hiding progress
                 */
                mSwipeRefreshLayout.setRefreshing(false);
                adapter.setLoaded();
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), mSwipeRefreshLayout, false);
            }
        });
    }

    /**
     * Each post in "data" becomes an item of the form {feedId, type "disco", question, topanswer},
     * appended to the current feedList.
     */
    private void initData(JSONObject response) {
        try {
            // The tracker is stored first and is used as the cursor for the next page. If
            // "tracker" or "data" is missing, the JSONException is only logged and the list shows
            // the new, empty page.
            lastSyncTime = response.getString("tracker");
            JSONArray response_data = (JSONArray) response.get("data");
            for (int i = 0; i < response_data.length(); i++) {
                String feedId = ((JSONObject) response_data.get(i)).getString("id");
                JSONObject item = new JSONObject();
                item.put("feedId", feedId);
                item.put("type", "disco");
                // Each post must have body.question.question and body.question.topanswer. One post
                // without them aborts the rest of the loop; items already added are shown.
                item.put("question", ((JSONObject) response_data.get(i)).getJSONObject("body").getJSONObject("question").getJSONObject("question"));
                item.put("topanswer", ((JSONObject) response_data.get(i)).getJSONObject("body").getJSONObject("question").getJSONObject("topanswer"));
                feedList.put(item);
            }

            if (feedList == null) {
                return;
            }
            // setList is called here because loadData replaced the array the adapter was holding.
            adapter.setList(feedList);
            adapter.notifyDataSetChanged();
        } catch (JSONException jsonException) {
            Log.e(TAG, jsonException.toString());
            adapter.setList(feedList);
            adapter.notifyDataSetChanged();
        }
    }

    private void reLoadData() {
        // Captures this array instance; both callbacks compare it with feedList to detect a
        // refresh that happened while the request was out.
        final JSONArray requestList = feedList;
        NetworkUtils.getInstance().getUserPosts(
                userId,
                URLEncoder.encode(lastSyncTime),
                new JSONObjectResponseHandler() {
                    @Override
                    public void onResponseHeader(Map<String, String> header) {

                    }

                    @Override
                    public void onResponse(JSONObject response) {
                        // Example: the list holds 10 posts plus the placeholder when the user
                        // pulls to refresh. loadData swaps in a new array, so this old response
                        // returns here and adds nothing.
                        if (requestList != feedList) {
                            return;
                        }
                        // remove loading view
                        if (feedList.length() > 0) {
                            feedList.remove(feedList.length() - 1);
                        }
                        adapter.setList(feedList);
                        // After the removal, the length equals the placeholder's old index. With
                        // 10 posts plus the placeholder (11 items), index 10 is removed and
                        // notifyItemRemoved(10) is sent.
                        adapter.notifyItemRemoved(feedList.length());
                        try {
                            lastSyncTime = response.getString("tracker");
                            JSONArray response_data = (JSONArray) response.get("data");
                            // An empty page ends paging for the life of this fragment instance;
                            // loadData does not change listOver.
                            if(response_data.length() == 0){
                                listOver = true;
                            }
                            // Uses the same item mapping as initData. A post missing
                            // body.question.question or body.question.topanswer stops the loop,
                            // and the posts already appended stay in the list.
                            for (int i = 0; i < response_data.length(); i++) {
                                String feedId = ((JSONObject) response_data.get(i)).getString("id");
                                JSONObject item = new JSONObject();
                                item.put("feedId", feedId);
                                item.put("type", "disco");
                                item.put("question", ((JSONObject) response_data.get(i)).getJSONObject("body").getJSONObject("question").getJSONObject("question"));
                                item.put("topanswer", ((JSONObject) response_data.get(i)).getJSONObject("body").getJSONObject("question").getJSONObject("topanswer"));
                                feedList.put(item);
                            }
                            adapter.notifyDataSetChanged();
                            // Lets the adapter fire onLoadMore again. Also done on JSON errors below.
                            adapter.setLoaded();
                        } catch (JSONException jsonException) {
                            Log.e(TAG, jsonException.toString());
                            adapter.notifyDataSetChanged();
                            adapter.setLoaded();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On error the placeholder is removed and paging is re-enabled.
                        if (requestList == feedList) {
                            if (feedList.length() > 0) {
                                feedList.remove(feedList.length() - 1);
                            }
                            adapter.setList(feedList);
                            adapter.notifyItemRemoved(feedList.length());
                            adapter.setLoaded();
                        }
                        // The error message is shown even when the response is stale and the list
                        // was left unchanged.
                        SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), mSwipeRefreshLayout, false);
                    }
                }
        );
    }

}
