/*
 * Shows trending topics in a vertical list with pull-to-refresh. The swipe layout comes from the
 * host activity's view, not this fragment's. Both the first load and each refresh call
 * getTrendingTopics, which parses the JSON array with Gson into Topic objects and hands the list
 * to the adapter. Subscribing through the adapter asks the TopicsActivity host to refresh the
 * subscribed-topics tab.
 */
package com.privitia.lecturecapturelib.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.activities.TopicsActivity;
import com.privitia.lecturecapturelib.adapters.MyTrendingTopicsAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class TrendingTopicsFragment extends Fragment {
  private static final String TAG = TrendingTopicsFragment.class.getSimpleName();
  private static final int VERTICAL_ITEM_SPACE = 10;
  /**
   * Starts empty so the adapter can be built before any data arrives; each response replaces it
   * with a new list.
   */
  private ArrayList<Topic> topicList = new ArrayList<>();
  MyTrendingTopicsAdapter adapter;

  SwipeRefreshLayout mSwipeRefreshLayout;
  RecyclerView recyclerView;
  ProgressDialog progressDialog;

  public TrendingTopicsFragment() {
  }

  public static TrendingTopicsFragment newInstance() {
    return new TrendingTopicsFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_trending_topics, container, false);
    recyclerView = view.findViewById(R.id.recycleView);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    // Found in the activity's layout, so the host must contain swipeRefreshLayout or
    // setOnRefreshListener throws NullPointerException.
    mSwipeRefreshLayout = getActivity().findViewById(R.id.swipeRefreshLayout);
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

    // The callback checks getActivity because it can run after the fragment is detached, and the
    // cast needs a TopicsActivity host.
    adapter = new MyTrendingTopicsAdapter(topicList,
        new MyTrendingTopicsAdapter.Icallback() {
          @Override
          public void onSubscribed() {
            if (getActivity() != null) {
              ((TopicsActivity) getActivity()).refreshMyTopicsFragment();
            }
          }
        });
    recyclerView.setAdapter(adapter);
    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        getTrendingTopics();
      }
    });

    getTrendingTopics();
  }

  /**
   * Both callbacks stop the refresh spinner first, so it stops on success and on failure alike.
   * The TypeToken gives Gson the generic list type, which a plain class literal could not express.
   */
  private void getTrendingTopics() {
    NetworkUtils.getInstance().getTrendingTopics(new JsonArrayResponseHandler() {
      @Override
      public void onResponse(JSONArray jsonArray) {
        mSwipeRefreshLayout.setRefreshing(false);
        Gson gson = new Gson();
        Type listType = new TypeToken<ArrayList<Topic>>() {}.getType();
        topicList = gson.fromJson(jsonArray.toString(), listType);

        adapter.setTopicList(topicList);
        adapter.notifyDataSetChanged();
      }

      @Override
      public void onErrorResponse(VolleyError error) {
        mSwipeRefreshLayout.setRefreshing(false);

        // The error snackbar is anchored on the swipe layout taken from the activity.
        SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), mSwipeRefreshLayout, false);
      }
    });
  }
}
