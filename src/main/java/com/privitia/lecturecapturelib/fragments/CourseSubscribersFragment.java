/*
 * Shows a list of subscribers from a JSON array. newInstance stores the array's text in the
 * arguments, and onCreate parses it back. onCreateView finds the RecyclerView, and
 * onActivityCreated gives it a vertical linear layout, spacing between rows and a
 * CourseSubscribersAdapter over the parsed array. The array is parsed once for each fragment
 * instance and is not fetched again afterwards.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.CourseSubscribersAdapter;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the course's subscribers from the array that came with the subject info; a tap on one
 * opens the profile (CourseSubscribersAdapter does that).
 */
public class CourseSubscribersFragment extends Fragment {
    private static final String TAG = "CourseSubsFragment";
    private static final String ARG_SUBSCRIBERS = "subscribers";
    /**
     * Passed unchanged to VerticalSpaceItemDecoration to set the space between rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 4;

    /**
     * Starts as an empty array, so the adapter gets a non-null list even when there are no
     * arguments or the stored text fails to parse.
     */
    private JSONArray subscribers = new JSONArray();
    RecyclerView recyclerView;

    public CourseSubscribersFragment() {
    }

    /**
     * The array travels in the arguments bundle as its JSON text, so it survives the fragment being
     * recreated by the system.
     */
    public static CourseSubscribersFragment newInstance(JSONArray subscribers) {
        // The array is stored as its text because a Bundle has no slot for a JSONArray; for
        // example, an empty array travels as "[]" and parses back to length 0.
        CourseSubscribersFragment fragment = new CourseSubscribersFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SUBSCRIBERS, subscribers.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                subscribers = new JSONArray(getArguments().getString(ARG_SUBSCRIBERS));
            } catch (JSONException e) {
                // A parse failure is only logged; the list then shows no rows, because subscribers
                // is still the empty array.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_course_subscribers, container, false);
        // Kept as a field because the layout manager and adapter are attached later, in
        // onActivityCreated, once the view exists.
        recyclerView = view.findViewById(R.id.recycleView);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        recyclerView.setAdapter(new CourseSubscribersAdapter(subscribers));
    }
}
