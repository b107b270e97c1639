/*
 * Shows a list of string options, with the chosen ones marked, through a FilterAdapter.
 * newInstance puts both lists into the arguments Bundle, onCreate reads them back, and
 * onActivityCreated hands them to the adapter once the view exists.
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

public class ProfessorFilterFragment extends Fragment {

    /**
     * Bundle keys for the two lists, both stored as ArrayList<String>.
     */
    private static final String HASH_MAP = "hashmap";
    private static final String SELECTED_HASH_MAP = "selectedhashmap";

    FilterAdapter adapter;
    RecyclerView recyclerView;
    ArrayList<String> options;
    ArrayList<String> selectedOptions;
    public ProfessorFilterFragment() {
        // Required empty public constructor
    }


    public static ProfessorFilterFragment newInstance(ArrayList<String> options, ArrayList<String> selectedOptions) {
        ProfessorFilterFragment fragment = new ProfessorFilterFragment();
        Bundle args = new Bundle();
        // putSerializable accepts the lists because ArrayList implements Serializable.
        args.putSerializable(HASH_MAP,options);
        args.putSerializable(SELECTED_HASH_MAP,selectedOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both lists stay null and are passed to the adapter as null.
        if (getArguments() != null) {
            this.options = (ArrayList<String>) getArguments().getSerializable(HASH_MAP);
            this.selectedOptions = (ArrayList<String>) getArguments().getSerializable(SELECTED_HASH_MAP);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        recyclerView = getView().findViewById(R.id.recycleView);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        adapter = new FilterAdapter(getContext());
        // The lists are set before the adapter is attached, so the first layout already shows the
        // selections.
        adapter.setSelectedOptionList(options,selectedOptions);
        recyclerView.setAdapter(adapter);
    }
}
