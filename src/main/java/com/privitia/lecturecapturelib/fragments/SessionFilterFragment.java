/*
 * Shows a list of filter options, with the entries in selectedOptions already marked. Both lists
 * arrive through the arguments bundle from newInstance and are read back in onCreate.
 * onActivityCreated finds the RecyclerView in the inflated view and passes both lists to a
 * FilterAdapter.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.FilterAdapter;

import java.util.ArrayList;

/**
 * Lists filter options from the options argument with the entries in selectedOptions already marked.
 */
public class SessionFilterFragment extends Fragment {

    RecyclerView recyclerView;
    FilterAdapter adapter;

    /**
     * Bundle keys for the full option list and the selected list; both hold ArrayList<String>
     * values.
     */
    private static final String HASH_MAP = "hashmap";
    private static final String SELECTED_HASH_MAP = "selectedhashmap";
    ArrayList<String> options;
    ArrayList<String> selectedOptions;

    /**
     * The ArrayList values are stored with putSerializable, and onCreate casts them back to
     * ArrayList<String>.
     */
    public static SessionFilterFragment newInstance(ArrayList<String> options, ArrayList<String> selectedOptions) {
        SessionFilterFragment fragment = new SessionFilterFragment();
        Bundle args = new Bundle();
        args.putSerializable(HASH_MAP,options);
        args.putSerializable(SELECTED_HASH_MAP,selectedOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if(bundle!=null){
            // getSerializable returns null for a missing key, so either list can be null when it
            // reaches the adapter.
            options = (ArrayList<String>) bundle.getSerializable(HASH_MAP);
            selectedOptions = (ArrayList<String>)bundle.getSerializable(SELECTED_HASH_MAP);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view is looked up here rather than in onCreateView, so getView() returns the layout
        // that onCreateView inflated.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FilterAdapter(getContext());
        // The full list and the selected list are passed together in one call, so the adapter gets
        // both at once.
        adapter.setSelectedOptionList(options,selectedOptions);
        recyclerView.setAdapter(adapter);
    }
}
