/*
 * Presents a bottom-anchored dialog with three tabs for picking sessions, departments and
 * professors to filter by. newInstance packs the full and selected lists of each kind into the
 * fragment arguments. onCreateView unpacks them and hands each pair to its own child fragment in a
 * ViewPager, whose pages are linked to a TabLayout with tinted icons. Clear empties the three
 * selected lists and refreshes the pager, while apply calls the handler's refreshUI before
 * dismissing; apply notifies no one unless setfilterSelectHandler was called.
 */
package com.privitia.lecturecapturelib.dialogs;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.ContentCatalogActivity;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.fragments.DepartmentFilterFragment;
import com.privitia.lecturecapturelib.fragments.ProfessorFilterFragment;
import com.privitia.lecturecapturelib.fragments.SessionFilterFragment;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;

import java.util.ArrayList;

public class FilterDialogFragment extends DialogFragment {

	/**
	 * Full lists of choices; they start empty and are replaced by the argument lists when
	 * arguments exist.
	 */
	private ArrayList<String> sessionsList;
	private ArrayList<String> departmentsList;
	private ArrayList<String> professorsList;
	
	/**
	 * Current selections; clear empties them in place, and they are handed to the child fragments
	 * when the pages are set up.
	 */
	private ArrayList<String> selectedSessionsList;
	private ArrayList<String> selectedDepartmentsList;
	private ArrayList<String> selectedProfessorsList;
	
	ProfessorFilterFragment professorFilterFragment;
	DepartmentFilterFragment departmentFilterFragment;
	SessionFilterFragment sessionFilterFragment;
	private ViewPager viewPager;
	private ViewPagerAdapter adapter;
	private TabLayout tabLayout;

	/**
	 * One icon per tab, in the order the pages are added: sessions, departments, professors.
	 */
	private int[] tabIcons = {
			R.drawable.ic_session_blue_24dp,
			R.drawable.ic_department_24dp,
			R.drawable.ic_professor_24dp
	};
	
	private ContentCatalogActivity.FilterSelectHandler filterSelectHandler;
	private ViewPagerAdapter viewPagerAdapter;

	private PrivitiaButton apply;
	private PrivitiaTextView clear;

    /**
     * Stores all six lists under fixed keys that onCreateView reads back by the same names.
     */
    public static FilterDialogFragment newInstance(ArrayList<String> allSessions,
                                                   ArrayList<String> allDepartments,
                                                   ArrayList<String> allProfessors,
                                                   ArrayList<String> selectedSessions,
                                                   ArrayList<String> selectedDepartments,
                                                   ArrayList<String> selectedProfessors) {

        FilterDialogFragment fragment = new FilterDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("allSessions", allSessions);
        args.putSerializable("allDepartments", allDepartments);
        args.putSerializable("allProfessors", allProfessors);
        args.putSerializable("selectedSessions", selectedSessions);
        args.putSerializable("selectedDepartments", selectedDepartments);
        args.putSerializable("selectedProfessors", selectedProfessors);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog returns null when the fragment is not being shown as a dialog, and the window
        // is then left alone.
        Dialog dialog = getDialog();
        if (dialog != null) {
            int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
            int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;
            // Full screen width with height fitted to content, applied each time the dialog
            // starts.
            dialog.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
        }
    }
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.dlg_filter, container, false);

        // requestWindowFeature has to run before the dialog's content is set, which is why it is
        // called while the view is being created.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        sessionsList = new ArrayList<>();
        departmentsList = new ArrayList<>();
        professorsList = new ArrayList<>();

        selectedSessionsList = new ArrayList<>();
        selectedDepartmentsList = new ArrayList<>();
        selectedProfessorsList = new ArrayList<>();

        Bundle args=getArguments();

        // Without arguments the six lists stay empty, so the selected count is 0 and clear keeps
        // the visibility it was inflated with.
        if(args!=null) {
            sessionsList = (ArrayList<String>) args.getSerializable("allSessions");
            departmentsList = (ArrayList<String>) args.getSerializable("allDepartments");
            professorsList = (ArrayList<String>) args.getSerializable("allProfessors");

            selectedSessionsList = (ArrayList<String>) args.getSerializable("selectedSessions");
            selectedDepartmentsList = (ArrayList<String>) args.getSerializable("selectedDepartments");
            selectedProfessorsList = (ArrayList<String>) args.getSerializable("selectedProfessors");
        }

		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		// A limit of 2 with three pages keeps every page's fragment alive, so switching tabs does
		// not rebuild a filter page.
		viewPager.setOffscreenPageLimit(2);
		tabLayout = (TabLayout) view.findViewById(R.id.tabs);

		apply = (PrivitiaButton) view.findViewById(R.id.apply);
		clear = (PrivitiaTextView) view.findViewById(R.id.clear);

		// For example, one session and two professors selected give 3, so clear is shown; with
		// nothing selected it is left as inflated.
		int selectedCount = selectedSessionsList.size()
				+ selectedDepartmentsList.size()
				+ selectedProfessorsList.size();

		if (selectedCount > 0) {
			clear.setVisibility(View.VISIBLE);
		}

        setupViewPager(viewPager);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setSelectedTabIndicatorHeight(0);
		setupTabIcons();

		apply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(filterSelectHandler != null) {
					filterSelectHandler.refreshUI();
				}
				dismiss();
			}
		});

		clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectedProfessorsList.clear();
				selectedDepartmentsList.clear();
				selectedSessionsList.clear();
				// After the lists are emptied, the pager is refreshed, and setupTabIcons reassigns
				// each tab's icon and the selection listener.
				adapter.notifyDataSetChanged();
				setupTabIcons();
				clear.setVisibility(View.GONE);
			}
		});
		
		return view;
	}

	void setupViewPager(ViewPager viewpager) {
		adapter = new ViewPagerAdapter(getChildFragmentManager());

 		// Each filter page gets its full list and its selected list. Pages are added in the same
 		// order as tabIcons, so tab indexes 0, 1 and 2 match sessions, departments and professors.
 		sessionFilterFragment = SessionFilterFragment.newInstance(sessionsList, selectedSessionsList);
		departmentFilterFragment = DepartmentFilterFragment.newInstance(departmentsList, selectedDepartmentsList);
		professorFilterFragment = ProfessorFilterFragment.newInstance(professorsList, selectedProfessorsList);

		adapter.addFragment(sessionFilterFragment, getString(R.string.sessions));
		adapter.addFragment(departmentFilterFragment, getString(R.string.departments));
		adapter.addFragment(professorFilterFragment, getString(R.string.professors));

		viewpager.setAdapter(adapter);
	}

	public void setfilterSelectHandler(ContentCatalogActivity.FilterSelectHandler filterSelectHandler) {
		this.filterSelectHandler = filterSelectHandler;
	}
	
	private void setupTabIcons() {
		// Needs setupWithViewPager to have already created three tabs from the adapter; called any
		// earlier, getTabAt returns null.
		tabLayout.getTabAt(0).setIcon(tabIcons[0]);
		tabLayout.getTabAt(1).setIcon(tabIcons[1]);
		tabLayout.getTabAt(2).setIcon(tabIcons[2]);

		// setOnTabSelectedListener replaces the listener set by a previous call, so calling
		// setupTabIcons again from clear does not stack listeners.
		tabLayout.setOnTabSelectedListener(
				new TabLayout.OnTabSelectedListener() {

					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						viewPager.setCurrentItem(tab.getPosition());
						tabLayout.getTabAt(tab.getPosition()).setIcon(tabIcons[tab.getPosition()]);
						// The selected tab's icon is tinted opaque blue (ARGB 0xFF0000FF) and the
						// tab left behind opaque black; SRC_IN keeps each icon's shape and
						// replaces only its color.
						tab.getIcon().setColorFilter(0xFF0000FF , PorterDuff.Mode.SRC_IN);
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {
						tab.getIcon().setColorFilter(0xFF000000 , PorterDuff.Mode.SRC_IN);
					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {

					}
				});
	}
}
