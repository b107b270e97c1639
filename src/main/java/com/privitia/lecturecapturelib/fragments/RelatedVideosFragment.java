/*
 * Shows a single list of videos related to one video id, gathered from two requests in turn. Items
 * from getRelatedVideos are tagged videoType "privitia", those from getYTVideoRelated are tagged
 * "youtube", and both go into one shared array. The first request's items come first in that
 * array. The adapter gets the combined array once the second request finishes, whether it succeeds
 * or fails.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.RelatedVideosAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedVideosFragment extends Fragment {

    private static final String TAG = "RelatedVideosFragment";
    /**
     * Bundle key under which newInstance stores the video id.
     */
    private static final String ARG_VIDEO_ID = "videoId";
    RecyclerView recyclerView;
    /**
     * The id is static and set in newInstance. It is also stored in each instance's arguments,
     * which setData reads, so each instance loads its own video, also after recreation.
     */
    private static long _videoId;

    /**
     * Created with the fragment and empty until the second request in setData completes.
     */
    RelatedVideosAdapter relatedVideosAdapter = new RelatedVideosAdapter();

    public static RelatedVideosFragment newInstance(long videoId) {
         _videoId = videoId;
        RelatedVideosFragment fragment = new RelatedVideosFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_VIDEO_ID, videoId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_relatedvideos, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(relatedVideosAdapter);

        setData();
    }

    private void setData() {
        // The accumulator is shared by both callbacks: the first appends its items, then the
        // second appends its own, so the order is all "privitia" items followed by all "youtube"
        // items.
        final JSONArray bothData = new JSONArray();
        // The static value is used only when there are no arguments or the key is missing. For
        // example, a fragment built by newInstance(42) reads 42 from its own arguments, even if a
        // later newInstance(7) has changed _videoId.
        final long videoId = getArguments() != null ? getArguments().getLong(ARG_VIDEO_ID, _videoId) : _videoId;

        NetworkUtils.getInstance().getRelatedVideos(videoId, new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {

                try {
                    // Each response object is changed in place by adding videoType. A
                    // JSONException stops the rest of this response, and the items appended before
                    // it are kept.
                    for(int i = 0;i<response.length();i++) {
                        JSONObject object = response.getJSONObject(i);
                        object.put("videoType", "privitia");
                        bothData.put(object);
                    }

                }catch (JSONException e){
                    Log.e(TAG,e.getMessage());
                }

                // The second request starts only after the first succeeds. The adapter is updated
                // only here, so an error in the first request leaves the list empty.
                NetworkUtils.getInstance().getYTVideoRelated(videoId, new JsonArrayResponseHandler() {

                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for(int i = 0;i<response.length();i++) {
                                JSONObject object = response.getJSONObject(i);
                                object.put("videoType", "youtube");
                                bothData.put(object);
                            }

                        }catch (JSONException e){
                            Log.e(TAG,e.getMessage());
                        }

                        // setList and notify run even if this response was empty, so the list
                        // still shows the first request's items.
                        relatedVideosAdapter.setList(bothData);
                        relatedVideosAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // If the second request fails, the list shows only the "privitia" items
                        // gathered so far.
                        relatedVideosAdapter.setList(bothData);
                        relatedVideosAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

}
