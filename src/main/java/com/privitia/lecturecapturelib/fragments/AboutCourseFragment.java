/*
 * Shows a course description in a fragment. newInstance packs subjectId, sessionId and description
 * into the arguments bundle, and onCreate reads them back into fields. onCreateView then inflates
 * the layout and puts the description into its text view; the framework calls onCreate before
 * onCreateView, so the field is already set when it is shown.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

/**
 * Shows the course description that CourseDetailsActivity already fetched with the subject info.
 */
public class AboutCourseFragment extends Fragment {
    /**
     * Bundle keys: newInstance writes and onCreate reads with these same constants, so renaming a
     * key on one side only would leave its field at the default.
     */
    private static final String ARG_SUBJECT_ID = "subjectId";
    private static final String ARG_SESSION_ID = "sessionId";
    private static final String ARG_DESCRIPTION = "description";

    private int subjectId;
    private int sessionId;
    private String description;

    public AboutCourseFragment() {
    }

    /**
     * The values go through a Bundle rather than the constructor because the system restores
     * arguments when it recreates the fragment, and it recreates it through the empty constructor.
     */
    public static AboutCourseFragment newInstance(int subjectId, int sessionId, String description) {
        AboutCourseFragment fragment = new AboutCourseFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUBJECT_ID, subjectId);
        args.putInt(ARG_SESSION_ID, sessionId);
        args.putString(ARG_DESCRIPTION, description);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, as when the empty constructor is used directly, the fields stay 0, 0
        // and null.
        if (getArguments() != null) {
            subjectId = getArguments().getInt(ARG_SUBJECT_ID);
            sessionId = getArguments().getInt(ARG_SESSION_ID);
            description = getArguments().getString(ARG_DESCRIPTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_course, container, false);
        PrivitiaTextView descriptionView = (PrivitiaTextView) view.findViewById(R.id.description);
        descriptionView.setText(description);
        return view;
    }
}
