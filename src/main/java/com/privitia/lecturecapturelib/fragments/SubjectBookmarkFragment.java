/*
 * Lists the bookmarks for one subject and session. newInstance stores both ids in the fragment
 * arguments and onCreate reads them back, so they survive when the system recreates the fragment.
 * Once the activity exists, the bookmarks are requested over the network and the returned JSON
 * array is bound to a vertical list; a failed request is shown in a snackbar.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.SubjectBookmarksAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import org.json.JSONArray;

public class SubjectBookmarkFragment extends Fragment {
  private static final String ARG_PARAM1 = "subjectId";
  private static final String ARG_PARAM2 = "sessionId";
  private static final int VERTICAL_ITEM_SPACE = 4;

  private int subjectId;
  private int sessionId;
  FrameLayout frameLayout;
  RecyclerView recyclerView;

  public SubjectBookmarkFragment() {
  }

  /**
   * Both ids go into the arguments bundle rather than fields; if no arguments are present,
   * onCreate leaves both ids at 0.
   */
  public static SubjectBookmarkFragment newInstance(int subjectId, int sessionId) {
    SubjectBookmarkFragment fragment = new SubjectBookmarkFragment();
    Bundle args = new Bundle();
    args.putInt(ARG_PARAM1, subjectId);
    args.putInt(ARG_PARAM2, sessionId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_recycle_view, container, false);
    recyclerView = view.findViewById(R.id.recycleView);
    return view;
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
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Looked up from the fragment's own view here; it anchors the error snackbar.
    frameLayout = getView().findViewById(R.id.frameLayout);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
    recyclerView.setLayoutManager(linearLayoutManager);
    recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

    // The adapter is set only in the success callback, so the list stays without an adapter until
    // a response arrives.
    NetworkUtils.getInstance()
        .getSubjectBookmarks(subjectId, sessionId, new JsonArrayResponseHandler() {
          @Override
          public void onResponse(JSONArray jsonArray) {
            SubjectBookmarksAdapter adapter = new SubjectBookmarksAdapter(jsonArray);
            recyclerView.setAdapter(adapter);
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), frameLayout, false);
          }
        });
  }
}
