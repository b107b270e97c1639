/*
 * Shows a paged list of related videos for one subject and session in a RecyclerView. Page 0 is
 * requested as soon as the view is ready. When the adapter asks for more, a blank placeholder row
 * is appended, and after two seconds the next page is requested. A successful response removes the
 * placeholder and appends the new items, and an empty page stops further paging. A failed request
 * removes the placeholder and steps the page counter back so the same page is asked for again. The
 * callbacks coordinate through the shared list, pageNumber and listOver fields.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.YoutubeAdapter;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.CustomLinearLayoutManager;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeVideosFragment extends Fragment {
    private static final String TAG = "YTVFragment";

    private static final String ARG_SUBJECT_ID = "subjectId";

    YoutubeAdapter adapter;

    protected Handler handler;
    RecyclerView recyclerView;

    /**
     * The array backing the adapter; every change is followed by setList or a notify call. While a
     * page is loading, its last element is the blank placeholder.
     */
    JSONArray list = new JSONArray();
    int pageNumber = 0;
    /**
     * Set once a page comes back empty; after that, load-more requests return at once and no
     * further pages are fetched.
     */
    boolean listOver = false;

    private int subjectId;

    public YoutubeVideosFragment() {
    }
    private static final String ARG_SESSION_ID = "sessionId";

    private int sessionId;

    /**
     * The ids travel in the arguments bundle and are read back in onCreateView; without arguments
     * both ids stay 0.
     */
    public static YoutubeVideosFragment newInstance(int subjectId, int sessionId) {
        YoutubeVideosFragment fragment = new YoutubeVideosFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUBJECT_ID, subjectId);
        args.putInt(ARG_SESSION_ID, sessionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            subjectId = getArguments().getInt(ARG_SUBJECT_ID);
            sessionId = getArguments().getInt(ARG_SESSION_ID);
        }

        View v = inflater.inflate(R.layout.fragment_youtube, container, false);
        recyclerView = v.findViewById(R.id.recycleView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created before the load-more listener is registered, because that listener posts its
        // delayed page request through this handler.
        handler = new Handler();
        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        adapter= new YoutubeAdapter(recyclerView);
        adapter.setOnLoadMoreListener(new YoutubeAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (listOver) {
                    return;
                }
                // A blank object stands in for the progress row; loadData's callbacks remove it by
                // taking the last element.
                list.put(new JSONObject());
                adapter.setList(list);
                // The insert notification is posted to run after the current RecyclerView pass
                // rather than inside it.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(list.length()-1);
                    }
                });
                // Load the next page after a short delay
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The page is advanced only when the request is actually sent, so after
                        // page 0 the first load-more requests page 1.
                        pageNumber++;
                        loadData(pageNumber);
                    }
                }, 2000);
            }
        });
        adapter.setList(list);
        recyclerView.setAdapter(adapter);
        // The first page is requested directly, without a placeholder row.
        loadData(0);
    }

    private void loadData(int pageNumber) {
        NetworkUtils.getInstance().getYTCourseRelated(subjectId, sessionId, pageNumber, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {
                // A response can arrive after the fragment has been detached; in that case the
                // list and adapter are left untouched.
                if (getActivity()==null || ! isAdded()) {
                    return;
                }
                // Remove progress item
                if (list.length() > 0) {
                    list.remove(list.length() - 1);
                    adapter.setList(list);
                    adapter.notifyItemRemoved(list.length());
                }
                try {
                    // A missing "data" key throws a JSONException, which is logged below;
                    // setLoaded is still called.
                    JSONArray newArray = (JSONArray) response.get("data");
                    // An empty page marks the end, but its (zero) items still go through the
                    // append and refresh below.
                    if (newArray.length() == 0) {
                        listOver = true;
                    }
                    for (int i = 0; i < newArray.length(); i++) {
                        list.put(newArray.get(i));
                    }
                    adapter.notifyDataSetChanged();
                    // setLoaded is called on both the success and the parse-failure paths.
                    adapter.setLoaded();
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                    adapter.setLoaded();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity()==null || ! isAdded()) {
                    return;
                }
                // Remove progress item and allow the same page to be requested again
                if (pageNumber > 0 && list.length() > 0) {
                    list.remove(list.length() - 1);
                    adapter.setList(list);
                    adapter.notifyItemRemoved(list.length());
                }
                if (pageNumber > 0) {
                    // The field is stepped back so the next load-more increments it to the same
                    // page again: a failure on page 3 leaves the field at 2, and the retry
                    // requests 3.
                    YoutubeVideosFragment.this.pageNumber--;
                }
                adapter.setLoaded();
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {
            }
        });
    }
}
