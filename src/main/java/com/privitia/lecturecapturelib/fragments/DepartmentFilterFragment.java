/*
 * Shows a scrolling list of filter options with the current selection marked. newInstance stores
 * both string lists as serializable arguments, onCreate reads them back, and onActivityCreated
 * builds the RecyclerView and hands both lists to FilterAdapter. The keys are named HASH_MAP and
 * SELECTED_HASH_MAP but hold ArrayLists.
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

public class DepartmentFilterFragment extends Fragment {
    RecyclerView recyclerView;
    private static final String HASH_MAP = "hashmap";
    private static final String SELECTED_HASH_MAP = "selectedhashmap";
    ArrayList<String> options, selectedOptions;
    FilterAdapter adapter;

    public static DepartmentFilterFragment newInstance(ArrayList<String> options,
                                                       ArrayList<String> selectedOptions) {
        DepartmentFilterFragment fragment = new DepartmentFilterFragment();
        Bundle args = new Bundle();
        args.putSerializable(HASH_MAP, options);
        args.putSerializable(SELECTED_HASH_MAP, selectedOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Raw casts back to ArrayList; if no arguments were set, both lists stay null and are
            // passed to the adapter as null.
            options = (ArrayList) bundle.getSerializable(HASH_MAP);
            selectedOptions = (ArrayList) bundle.getSerializable(SELECTED_HASH_MAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView is non-null here because onCreateView has already returned the inflated layout.
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FilterAdapter(getContext());
        // The selection must be set before setAdapter, so the first bind already shows which
        // options are selected.
        adapter.setSelectedOptionList(options, selectedOptions);
        recyclerView.setAdapter(adapter);
    }
}
