/*
 * Lists the lectures that are live now and opens VCActivity for the one the user taps.
 * getLiveLectures asks NetworkUtils for a JSON array and then either fills a LiveLectureAdapter or
 * shows the empty view. It runs when the activity is created and on each pull of a
 * SwipeRefreshLayout found in the host activity's layout. A tap starts VCActivity at once if the
 * four runtime permissions are held or the device is below Android M; otherwise it requests them
 * with code 100 and starts the activity from onRequestPermissionsResult.
 */
package com.privitia.lecturecapturelib.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.LiveLectureAdapter;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;
import com.privitia.vclib.activities.VCActivity;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 */
public class LiveLectureFragment extends Fragment implements LiveLectureAdapter.onClickInterface {

    private static final String TAG = "LiveLectureFragment";
    private static final int VERTICAL_ITEM_SPACE = 10;
    /**
     * Keeps the tapped id so the permission callback can launch the same lecture after the
     * request.
     */
    int clickedLectureId;
    /**
     * Found in the activity's view hierarchy, not this fragment's layout, so the host must provide
     * topics_swipeRefreshLayout.
     */
    SwipeRefreshLayout mSwipeRefreshLayout;
    LiveLectureAdapter adapter;
    RecyclerView recyclerView;
    PrivitiaTextView emptyView;
    LinearLayout linearLayout;


    public LiveLectureFragment() {
        // Required empty public constructor
    }

    public static LiveLectureFragment newInstance() {
        return new LiveLectureFragment();
    }

    /**
     * Public entry point that lets other code trigger the same fetch as a swipe.
     */
    public void refresh() {
        getLiveLectures();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_live_lecture, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.liveLectureRecycleView);
        linearLayout = (LinearLayout) view.findViewById(R.id.linearLayout);
        emptyView = (PrivitiaTextView) view.findViewById(R.id.empty_view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        // If the activity lacks this view the lookup returns null and setOnRefreshListener below
        // throws.
        mSwipeRefreshLayout = (SwipeRefreshLayout) getActivity().findViewById(R.id.topics_swipeRefreshLayout);
        recyclerView.setLayoutManager(mLayoutManager);
        RecyclerView.ItemDecoration itemDecoration = new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE);
        recyclerView.addItemDecoration(itemDecoration);

        // The adapter starts empty and only receives data and its click interface once a non-empty
        // response arrives.
        adapter = new LiveLectureAdapter();
        recyclerView.setAdapter(adapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getLiveLectures();
            }
        });

        getLiveLectures();
    }

    private void getLiveLectures() {
        NetworkUtils.getInstance().getLiveLectures(new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                // The spinner is stopped on both success and error so a swipe never stays stuck
                // refreshing.
                mSwipeRefreshLayout.setRefreshing(false);
                // An empty response shows the empty view and hides the list, which still holds
                // the previous data.
                if (response.length() > 0) {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // The array is handed to the adapter as-is, and the click target is set again
                    // on each successful response.
                    adapter.setLiveLecturesList(response);
                    adapter.setClickInterface(LiveLectureFragment.this);
                    adapter.notifyDataSetChanged();
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                mSwipeRefreshLayout.setRefreshing(false);
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), linearLayout, false);
            }
        });
    }

    @Override
    public void onItemClick(int lectureId) {
        clickedLectureId = lectureId;
        // Below Android M these permissions are granted at install, so the check is skipped and
        // the activity starts directly.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // The database is opened only to read the profile's instance, then closed before the
            // activity starts. The intent carries ttid, token and instance.
            DBAdapter dbAdapter = new DBAdapter();
            dbAdapter.createDb();
            UserProfile userProfile = dbAdapter.getUserProfile();
            Intent intent = new Intent(getActivity(), VCActivity.class);
            intent.putExtra("ttid", clickedLectureId);
            intent.putExtra("token", SharedPrefsUtils.getUserToken(getContext()));
            intent.putExtra("instance", userProfile.getInstance());
            dbAdapter.closeDb();
            startActivity(intent);
        } else {
            // Request code 100 is the one onRequestPermissionsResult matches.
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, 100);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 100 is handled. It launches the same way as onItemClick, using
        // clickedLectureId stored there.
        if (requestCode == 100) {
            DBAdapter dbAdapter = new DBAdapter();
            dbAdapter.createDb();
            UserProfile userProfile = dbAdapter.getUserProfile();
            Intent intent = new Intent(getActivity(), VCActivity.class);
            intent.putExtra("ttid", clickedLectureId);
            intent.putExtra("token", SharedPrefsUtils.getUserToken(getContext()));
            intent.putExtra("instance", userProfile.getInstance());
            dbAdapter.closeDb();
            startActivity(intent);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Detaching and re-attaching rebuilds the fragment's view, so onCreateView and
        // onActivityCreated run again and the list is fetched anew whenever the visibility hint
        // changes. Before the fragment is added the manager is null and nothing happens.
        // Exceptions such as a commit after the state has been saved are only logged.
        try {
            if (getFragmentManager() != null) {
                getFragmentManager().beginTransaction()
                        .detach(this)
                        .attach(this)
                        .commit();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
