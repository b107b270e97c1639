/*
 * Shows two stacked lists, recently watched and recommendations, each under its own header. Each
 * section is shown when its request returns items and hidden when it returns none. setData fills
 * the adapters created with the fragment, and it runs after both lists are set up in
 * onActivityCreated.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.RecentlyWatchedAdapter;
import com.privitia.lecturecapturelib.adapters.RecommendationAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import org.json.JSONArray;

public class RecentRecommendedFragment extends Fragment {

    private static final String TAG = "RRFragment";

    /**
     * CW views belong to the recently watched list, and Re views to the recommendations list.
     */
    RecyclerView recyclerViewCW;
    RecyclerView recyclerViewRe;
    PrivitiaTextView tvCW;
    PrivitiaTextView tvRe;

    /**
     * The adapters are created with the fragment and start empty; setData gives them their lists.
     */
    RecommendationAdapter recommendationAdapter = new RecommendationAdapter();
    RecentlyWatchedAdapter recentlyWatchedAdapter = new RecentlyWatchedAdapter();

    public static RecentRecommendedFragment newInstance() {
        RecentRecommendedFragment fragment = new RecentRecommendedFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_recent_recommended, container, false);
        recyclerViewCW = (RecyclerView) view.findViewById(R.id.recycleView);
        recyclerViewRe = (RecyclerView) view.findViewById(R.id.recycleView2);
        tvCW = (PrivitiaTextView)view.findViewById(R.id.recycleViewHeader);
        tvRe = (PrivitiaTextView)view.findViewById(R.id.recycleView2Header);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Each RecyclerView gets its own LinearLayoutManager, since one layout manager cannot be
        // attached to two RecyclerViews.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerViewCW.setLayoutManager(linearLayoutManager);
        recyclerViewCW.setHasFixedSize(true);
        recyclerViewCW.setAdapter(recentlyWatchedAdapter);

        LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(getActivity());
        recyclerViewRe.setLayoutManager(linearLayoutManager2);
        recyclerViewRe.setHasFixedSize(true);
        recyclerViewRe.setAdapter(recommendationAdapter);

        setData();
    }

    private void setData() {
        // The requests are chained: recommendations are fetched once recently watched has
        // completed. If the first request fails, its section is hidden and recommendations are
        // still fetched.
        NetworkUtils.getInstance().getRecentlyWatched(new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                // An empty response hides both the header and the list, so no empty section with a
                // title is left on screen.
                if(response.length()>0) {
                    tvCW.setVisibility(View.VISIBLE);
                    recyclerViewCW.setVisibility(View.VISIBLE);
                    recentlyWatchedAdapter.setList(response);
                    recentlyWatchedAdapter.notifyDataSetChanged();
                }else{
                    tvCW.setVisibility(View.GONE);
                    recyclerViewCW.setVisibility(View.GONE);
                }
                // Nested inside the first callback, so the second section loads after the first
                // request has completed.
                NetworkUtils.getInstance().getRecommendations(new JsonArrayResponseHandler() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // Same rule for the second section: visible only when items arrived.
                        if(response.length()>0) {
                            tvRe.setVisibility(View.VISIBLE);
                            recyclerViewRe.setVisibility(View.VISIBLE);
                            recommendationAdapter.setList(response);
                            recommendationAdapter.notifyDataSetChanged();
                        }else{
                            tvRe.setVisibility(View.GONE);
                            recyclerViewRe.setVisibility(View.GONE);
                        }
                    }

                    // A failed recommendations request changes nothing, so that section keeps
                    // whatever visibility the layout gave it.
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onResponse(new JSONArray());
            }
        });
    }
}
