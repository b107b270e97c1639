/*
 * Shows the followers of one user. onActivityCreated starts a request through
 * NetworkUtils.getFollowers, then creates a FollowersAdapter over the still-empty followers field.
 * The success callback passes the JSON text to initData. initData parses it with Gson into
 * Follower objects, drops any entry whose user id equals this fragment's userId, and gives the new
 * list to the adapter. Request failures show a snackbar on relativeLayout.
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
 * Use the {@link FollowersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FollowersFragment extends Fragment {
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
    public FollowersFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 User id.
     * @return A new instance of fragment FollowersFragment.
     */
    public static FollowersFragment newInstance(int param1) {
        FollowersFragment fragment = new FollowersFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments userId stays 0, and followers are requested for user 0.
        if (getArguments() != null) {
            userId = getArguments().getInt(ARG_PARAM1);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_followers, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both views are found through the activity rather than the fragment's own view, so these
        // ids must exist in the activity's current layout.
        RecyclerView recyclerView = (RecyclerView) getActivity().findViewById(R.id.recycleview_followers_fragment);
        relativeLayout= (RelativeLayout) getActivity().findViewById(R.id.relativelayout);


        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);

        // The request starts before adapter is assigned, yet initData calls adapter. The response
        // must therefore arrive after the next two lines have run.
        loadData();
        adapter = new FollowersAdapter(followers);
        recyclerView.setAdapter(adapter);


    }

    private void loadData() {
        // A fresh handler is built per call; its error path reads relativeLayout, which
        // onActivityCreated sets before calling this method.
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
        networkUtils.getFollowers(userId, jsonArrayResponseHandler);
    }

    private void initData(String responseStr ) {

        // Gson returns a new list, so the followers field is replaced. setList is needed because
        // the adapter still holds the list it was constructed with. Iterator.remove drops entries
        // during the walk without a ConcurrentModificationException. Example: ids [4, 7, 4] with
        // userId 4 leave [7].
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
