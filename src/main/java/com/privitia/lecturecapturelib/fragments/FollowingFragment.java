/*
 * Shows the users that one user follows, reusing FollowersAdapter and the Follower model.
 * onActivityCreated sends the request through NetworkUtils.getFollowing, then creates the adapter
 * over the still-empty followers field. The success callback hands the JSON text to initData,
 * which parses it with Gson, removes any entry matching this fragment's own userId, and gives the
 * result to the adapter. Request failures show a snackbar on relativeLayout.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.FollowersAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.Follower;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link FollowingFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FollowingFragment extends Fragment {
    /**
     * Argument keys for the user id and user type.
     */
    private static final String ARG_PARAM1 = "userId";
    private static final String ARG_PARAM2 = "userType";

    // the fragment initialization parameters
    private int userId;
    private int userType;
    RelativeLayout relativeLayout;
    FollowersAdapter adapter;

    private static final int VERTICAL_ITEM_SPACE = 10;
    ArrayList<Follower> followers = new ArrayList<>();
    public FollowingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 User id.
     * @return A new instance of fragment FollowingFragment.
     */
    public static FollowingFragment newInstance(int param1) {
        FollowingFragment fragment = new FollowingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays 0, and the followed users of user 0 are requested.
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_following, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are looked up through the activity, not the fragment's view, so these ids
        // must exist in the activity's current layout.
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycleview_following_fragment);
        relativeLayout= (RelativeLayout) getActivity().findViewById(R.id.rlayout);


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // The request starts before adapter is set, yet initData calls adapter. The response must
        // therefore arrive after the adapter is created below.
        loadData();
        adapter = new FollowersAdapter(followers);
        recyclerView.setAdapter(adapter);

    }

    private void loadData() {
        // The handler is created per call; failures use relativeLayout, which is assigned before
        // this method runs.
        NetworkUtils networkUtils = NetworkUtils.getInstance();
        JsonArrayResponseHandler jsonArrayResponseHandler = new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                initData(response.toString());
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), relativeLayout, false);
            }
        };
        networkUtils.getFollowing(userId, jsonArrayResponseHandler);
    }

    private void initData(String responseStr) {

        // The parsed list replaces the followers field. setList is needed because the adapter was
        // built over the earlier empty list. Removing through the iterator avoids a
        // ConcurrentModificationException while filtering. Example: ids [2, 9] with userId 9 leave
        // [2].
        Type type = new TypeToken<List<Follower>>() {
        }.getType();
        Gson gson = new Gson();
        followers = gson.fromJson(responseStr, type);
        Iterator<Follower> itr = followers.iterator();
        while(itr.hasNext())
        {
            Follower f=itr.next();
            if(f.getUserId()==userId)
                itr.remove();
        }
        adapter.setList(followers);
        adapter.notifyDataSetChanged();
    }
}
