/*
 * Shows the main feed as an endlessly paged list of discussion and video entries. loadData fetches
 * the first page, clearing feedList and listOver, and initData turns each server item into an
 * adapter entry and stores the "tracker" cursor in lastSyncTime. When the adapter asks for more,
 * onLoadMore appends an empty JSONObject as a loading tile, waits two seconds, and reLoadData
 * fetches the page after the cursor, removes the tile, appends the new entries and calls
 * setLoaded. feedList, lastSyncTime and listOver are shared by all these callbacks. The floating
 * button starts PostActivity, and a successful result reloads from the first page.
 */
package com.privitia.lecturecapturelib.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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

public class FeedsFragment extends Fragment {

    private static final String TAG = "FeedsFragment";
    private static final int REQUEST_QUESTION_ACTIVITY = 100;
    private static final int REQUEST_ASK_A_QUESTION_CODE = 101;
    private static final int VERTICAL_ITEM_SPACE = 8;
    /**
     * Created in onActivityCreated on the thread running it; used only to delay the next-page
     * request.
     */
    protected Handler handler;
    GenericFeedsAdapter adapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView recyclerView;
    FloatingActionButton mFloatingActionButton;
    JSONArray feedList = new JSONArray();
    /**
     * Cursor for the next page; while it is null or empty reLoadData makes no request.
     */
    String lastSyncTime;
    /**
     * Set when a page comes back empty, reset by loadData.
     */
    boolean listOver = false;

    public FeedsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feeds, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mFloatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.ask_question);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Scrolling down (dy > 0) hides the button and scrolling up shows it again;
                // checking visibility first avoids repeated hide or show calls.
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
                Intent intent = new Intent(view.getContext(), PostActivity.class);
                intent.putExtra("postType", PostType.ASKQUESTION);
                startActivityForResult(intent, REQUEST_ASK_A_QUESTION_CODE);
                return;
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe always restarts from the first page, not from the cursor.
                loadData();
            }
        });



        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handler = new Handler();
        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        adapter = new GenericFeedsAdapter(recyclerView);
        adapter.setOnLoadMoreListener(new GenericFeedsAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                if(listOver) {
                    return;
                }

                //Add a loading tile and then load more items from the server
                feedList.put(new JSONObject());
                adapter.setList(feedList);
                // The insert notice is posted to the RecyclerView's queue so it runs after the
                // current layout or scroll pass rather than during it.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The tile is the last item, so its position is length minus one.
                        adapter.notifyItemInserted(feedList.length() - 1);
                    }
                });

                // The tile stays on screen for 2000 ms before the next page is requested.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        reLoadData();
                    }
                }, 2000);
            }
        });

        adapter.setList(feedList);
        recyclerView.setAdapter(adapter);
        // First page request; onActivityCreated has already set the adapter that initData updates.
        loadData();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_QUESTION_ACTIVITY is never used here to start an activity, so this branch
        // depends on another caller using the same code. A question posted from the button
        // returns RESULT_OK to REQUEST_ASK_A_QUESTION_CODE.
        if (requestCode == REQUEST_QUESTION_ACTIVITY && resultCode == -100
                || requestCode == REQUEST_ASK_A_QUESTION_CODE && resultCode == android.app.Activity.RESULT_OK)
            loadData();
    }

    private void loadData() {
        // The adapter still holds the old array until initData calls setList with this one.
        feedList = new JSONArray();
        listOver = false;
        NetworkUtils.getInstance().getFeed(new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {

                // A response can arrive after the fragment is detached; then no view is touched.
                if (getActivity() == null || !isAdded()) {
                    return;
                }

                mSwipeRefreshLayout.setRefreshing(false);
                initData(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {

                if (getActivity() == null || !isAdded()) {
                    return;
                }

                mSwipeRefreshLayout.setRefreshing(false);
                String mssg = ErrorUtils.OnErrorResponse(error);
                SnackbarUtils.showSnackbar(mssg, mSwipeRefreshLayout, false);
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }

    //method called to create initial data
    private void initData(JSONObject response) {
        JSONArray data = null;
        try {
            // "tracker" is the cursor for the next page. A missing key throws, and only the items
            // read before it are shown.
            lastSyncTime = response.getString("tracker");
            data = (JSONArray) response.get("data");
            for (int i = 0; i < data.length(); i++) {
                // Items whose feedType starts with "disco" become discussion entries with question
                // and top answer from body.question; all others become video entries holding
                // body.lecture. These are the same entry keys DiscussionFragment builds.
                String feedId = ((JSONObject) data.get(i)).getString("id");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("feedId", feedId);
                if (((JSONObject) data.get(i)).getString("feedType").startsWith("disco")) {
                    jsonObject.put("type", "disco");
                    jsonObject.put("question", ((JSONObject) data.get(i)).getJSONObject("body")
                            .getJSONObject("question").getJSONObject("question"));
                    jsonObject.put("topanswer", ((JSONObject) data.get(i)).getJSONObject("body")
                            .getJSONObject("question").getJSONObject("topanswer"));
                } else {
                    jsonObject.put("type", "video");
                    jsonObject.put("lecture", ((JSONObject) data.get(i)).getJSONObject("body")
                            .getJSONObject("lecture"));
                }
                feedList.put(jsonObject);
            }
            if (feedList == null) {
                return;
            }
            // Hands over the new array and rebinds everything, replacing any earlier list.
            adapter.setList(feedList);
            adapter.notifyDataSetChanged();
        } catch (JSONException jEx) {
            // Entries built before the error are still shown.
            Log.e(TAG, jEx.toString());
            adapter.setList(feedList);
            adapter.notifyDataSetChanged();
        }
    }

    private void reLoadData() {
        // Without a cursor there is nothing to page from, so no request is made.
        if(TextUtils.isEmpty(lastSyncTime)) {
            return;
        }
        // The cursor is URL-encoded because it is passed on into the request for the next page.
        final String encodedLastSync = URLEncoder.encode(lastSyncTime);
        NetworkUtils.getInstance().getFeedWithTimeLimit(encodedLastSync, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {

                if (getActivity() == null || !isAdded()) {
                    return;
                }

                // Removes the last entry, which onLoadMore added as the tile. With 21 items
                // including the tile, index 20 is removed and the length drops to 20, so
                // notifyItemRemoved(20) names the tile's old position.
                if (feedList.length() > 0) {
                    //Remove the loading tile from the list
                    feedList.remove(feedList.length() - 1);
                    adapter.setList(feedList);
                    adapter.notifyItemRemoved(feedList.length());
                }

                try {
                    // The cursor moves forward before the items are read, so the next page starts
                    // after this one.
                    lastSyncTime = response.getString("tracker");
                    JSONArray data = (JSONArray) response.get("data");
                    // An empty page ends paging until loadData starts the list again.
                    if (data.length() == 0) {
                        listOver = true;
                    }
                    for (int i = 0; i < data.length(); i++) {
                        String feedId = ((JSONObject) data.get(i)).getString("id");
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("feedId", feedId);
                        if (((JSONObject) data.get(i)).getString("feedType").startsWith("disco")) {
                            jsonObject.put("type", "disco");
                            jsonObject.put("question", ((JSONObject) data.get(i)).getJSONObject("body")
                                    .getJSONObject("question").getJSONObject("question"));
                            jsonObject.put("topanswer", ((JSONObject) data.get(i)).getJSONObject("body")
                                    .getJSONObject("question").getJSONObject("topanswer"));
                        } else {
                            jsonObject.put("type", "video");
                            jsonObject.put("lecture", ((JSONObject) data.get(i)).getJSONObject("body")
                                    .getJSONObject("lecture"));
                        }
                        feedList.put(jsonObject);
                    }
                    // Full rebind, since entries were appended after the removed tile.
                    adapter.notifyDataSetChanged();
                    // Lets the adapter fire onLoadMore again. Also done on JSON errors below.
                    adapter.setLoaded();
                } catch (JSONException jEx) {
                    Log.e(TAG, jEx.toString());
                    adapter.notifyDataSetChanged();
                    adapter.setLoaded();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                // On error the loading tile is removed and paging is enabled again.
                if (feedList.length() > 0) {
                    feedList.remove(feedList.length() - 1);
                    adapter.setList(feedList);
                    adapter.notifyItemRemoved(feedList.length());
                }
                adapter.setLoaded();
                String mssg = ErrorUtils.OnErrorResponse(error);
                // Failures only show a snackbar; the list keeps the entries loaded so far.
                SnackbarUtils.showSnackbar(mssg, mSwipeRefreshLayout, false);
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }
}
