/*
 * Hosts a tab strip over a ViewPager holding four child pages (feeds, my courses, upcoming
 * lectures and a "more" page) and opens on a chosen tab. newInstance records the start index in a
 * static field instead of the argument bundle, and onCreateView reads it after the adapter is
 * attached. refresh asks the pager's adapter to rebind its pages.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;

public class DashboardFragment extends Fragment {

	private ViewPager viewPager;
	private TabLayout tabLayout;
	private ViewPagerAdapter viewPagerAdapter;
	/**
	 * Static, so every DashboardFragment shares one value, and whichever newInstance call ran last
	 * decides the start tab.
	 */
	private static int tabId;

	public static DashboardFragment newInstance(int tabIndex) {
		Bundle args = new Bundle();
		DashboardFragment fragment = new DashboardFragment();
		fragment.setArguments(args);
		tabId = tabIndex;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		setupViewPager(viewPager);
		// Must follow setupViewPager, because ViewPager ignores setCurrentItem while it has no
		// adapter or no pages.
		viewPager.setCurrentItem(tabId);

		tabLayout = (TabLayout) view.findViewById(R.id.tabs);
		// Tab titles come from the adapter's page titles, so they follow the order the pages were
		// added.
		tabLayout.setupWithViewPager(viewPager);
		// A height of 0 hides the bar under the selected tab.
		tabLayout.setSelectedTabIndicatorHeight(0);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void setupViewPager(ViewPager viewPager) {
		// The child fragment manager makes the pages owned by this fragment rather than by the
		// activity.
		viewPagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
		MyCourseFragment myCourseFragment = MyCourseFragment.newInstance();
		// Adding order fixes page positions 0 to 3, which tabId indexes; for example
		// newInstance(1) opens on the my-courses page.
		viewPagerAdapter.addFragment(new FeedsFragment(), getString(R.string.feeds_fragment));
		viewPagerAdapter.addFragment(myCourseFragment, getString(R.string.my_courses_fragment_title));
		viewPagerAdapter.addFragment(LiveLectureFragment.newInstance(), getString(R.string.upcoming));
		viewPagerAdapter.addFragment(new RecentRecommendedFragment(),getString(R.string.more));
		viewPager.setAdapter(viewPagerAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void refresh() {
		// Works only after onCreateView has run, since viewPager is set there.
		viewPager.getAdapter().notifyDataSetChanged();
	}
}
