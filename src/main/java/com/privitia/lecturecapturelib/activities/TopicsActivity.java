/*
 * Shows a two-tab topics screen: a ViewPager holds a my-topics fragment and a trending-topics
 * fragment, and a TabLayout mirrors the pager's pages as tabs. The toolbar's home item closes the
 * screen, and its search item opens TopicSearchActivity for a result. When that search comes back
 * with RESULT_OK, the activity asks the my-topics fragment to refresh. The fragment reference kept
 * from setupViewPager is therefore shared state that must exist before any result arrives.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.fragments.MyTopicsFragment;
import com.privitia.lecturecapturelib.fragments.TrendingTopicsFragment;

public class TopicsActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult for the search screen; onActivityResult
     * matches on it to tell that result apart from any other.
     */
    private static final int REQUEST_TOPIC_SEARCH_ACTIVITY = 100;
    private static final String TAG = TopicsActivity.class.getSimpleName();
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Menu menu;
    /**
     * Kept so refreshMyTopicsFragment reaches the same instance the adapter shows; both fragment
     * fields are assigned only in setupViewPager.
     */
    MyTopicsFragment myTopicsFragment;
    TrendingTopicsFragment trendingTopicsFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_topics);

        // Get the ViewPager and set its PagerAdapter so that it can display items
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter must be attached before setupWithViewPager below, because the TabLayout
        // builds its tabs from the adapter's pages and titles.
        setupViewPager(viewPager);
        viewPager.setCurrentItem(0);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSelectedTabIndicatorHeight(1);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.topics));
    }

    /**
     * Needs onCreate to have run first, since myTopicsFragment stays null until setupViewPager
     * assigns it.
     */
    public void refreshMyTopicsFragment()
    {
        myTopicsFragment.refresh();
    }

    private void setupViewPager(ViewPager viewPager) {
        // Pages are added in order, so index 0 is my topics and index 1 is trending;
        // setCurrentItem(0) in onCreate therefore opens my topics.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        myTopicsFragment = MyTopicsFragment.newInstance();
        adapter.addFragment(myTopicsFragment, getString(R.string.my_topics));

        trendingTopicsFragment = TrendingTopicsFragment.newInstance();
        adapter.addFragment(trendingTopicsFragment, getString(R.string.trending_topics_fragment_title));
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.my_topics_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            Intent intent = new Intent(this, TopicSearchActivity.class);
        	this.startActivityForResult(intent, REQUEST_TOPIC_SEARCH_ACTIVITY);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the search screen refreshes my topics; a cancelled return
        // leaves the list as it is.
        if (requestCode == REQUEST_TOPIC_SEARCH_ACTIVITY && resultCode == Activity.RESULT_OK) {
          refreshMyTopicsFragment();
        }
    }
}
