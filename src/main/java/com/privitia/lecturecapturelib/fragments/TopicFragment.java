/*
 * Hosts two tabs, subscribed topics and trending topics, as pages of a ViewPager. The pages live
 * in this fragment's child fragment manager, and TabLayout takes each tab's title from the pager
 * adapter.
 */
package com.privitia.lecturecapturelib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.models.Subject;

import java.util.List;

public class TopicFragment extends Fragment {
  private List<Subject> subjectList;
  private ViewPager viewPager;
  private TabLayout tabLayout;

  public void setSubjectList(List<Subject> subjectList) {
    this.subjectList = subjectList;
  }

  public static TopicFragment newInstance() {
    return new TopicFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_dashboard, container, false);
    viewPager = view.findViewById(R.id.viewpager);
    // The adapter has to be set before setCurrentItem and setupWithViewPager, which build the tabs
    // from its pages and titles.
    setupViewPager(viewPager);
    viewPager.setCurrentItem(0);

    tabLayout = view.findViewById(R.id.tabs);
    tabLayout.setupWithViewPager(viewPager);
    tabLayout.setSelectedTabIndicatorHeight(1);

    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  private void setupViewPager(ViewPager viewPager) {
    // The child fragment manager makes this fragment own the pages; index 0 is subscribed topics
    // and index 1 is trending topics.
    ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
    adapter.addFragment(MyTopicsFragment.newInstance(), getString(R.string.subscribed_topics_fragment_title));
    adapter.addFragment(TrendingTopicsFragment.newInstance(), getString(R.string.trending_topics_fragment_title));
    viewPager.setAdapter(adapter);
  }

  /**
   * Needs onCreateView to have run, since viewPager is null before then.
   */
  public void refresh() {
    viewPager.getAdapter().notifyDataSetChanged();
  }
}
