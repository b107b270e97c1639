/*
 * Runs a paged global search and shows the results in a vertical list, with a horizontal row of
 * category filters above them that display counts. The first query comes from an intent extra and
 * later ones from SearchView submissions. globalSearch stores the query, mode and page in fields,
 * and the load-more listener reuses them to fetch the next page after a 2 s delay. Results build
 * up in the shared resultList. While the next page loads, an empty JSONObject sits at its end as a
 * placeholder row, and it is removed when the response arrives. Each response also rebuilds the
 * filter row with per-category counts.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.GlobalSearchAdapter;
import com.privitia.lecturecapturelib.adapters.GlobalSearchFiltersAdapter;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.CustomLinearLayoutManager;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSearchActivity extends BaseActivity {

    private static final String TAG = "GlobalSearchActivity";

    GlobalSearchAdapter adapter;
    GlobalSearchFiltersAdapter filtersAdapter;
    /**
     * Shared by the adapter and the network callbacks; while a page is loading, its last element
     * is the empty placeholder object.
     */
    JSONArray resultList = new JSONArray();

    protected Handler handler;

    /**
     * Set when a page returns fewer than 10 results; while true, onLoadMore adds no placeholder
     * and fetches nothing.
     */
    boolean listOver = false;
    int pageNumber = 1;
    /**
     * Passed unchanged as the mode argument of every request; in this class it is only reassigned
     * from its own value.
     */
    String searchMode = "1111111111";
    RecyclerView recyclerView;
    RecyclerView recyclerViewFilters;
    /**
     * Extra key under which callers pass the initial query string.
     */
    public static String KEY_SEARCH_QUERY = "query";
    private String currentQuery;

    public String getCurrentQuery() {
        return currentQuery;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_global_search);
        Intent intent = getIntent();
        // May be null when the extra is absent; globalSearch then returns without a request,
        // leaving the list empty.
        currentQuery = intent.getStringExtra(KEY_SEARCH_QUERY);

        // Hides the soft keyboard if some view already holds focus when the screen opens.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        recyclerView = (RecyclerView) findViewById(R.id.recycleView);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.search));

        handler = new android.os.Handler();
        CustomLinearLayoutManager customLinearLayoutManager = new CustomLinearLayoutManager(this);
        recyclerView.setLayoutManager(customLinearLayoutManager);
        recyclerView.setHasFixedSize(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        adapter = new GlobalSearchAdapter(recyclerView);


        // Initial filter row with all counts at 0, shown until the first response replaces it in
        // the same order.
        final ArrayList<Filter> filtersList = new ArrayList<>();
        filtersList.add(new Filter(R.string.discussion, R.drawable.ic_gs_forum));
        filtersList.add(new Filter(R.string.people, R.drawable.ic_gs_account_box));
        filtersList.add(new Filter(R.string.subject, R.drawable.ic_gs_subject));
        filtersList.add(new Filter(R.string.lecture, R.drawable.ic_gs_videocam));
        filtersList.add(new Filter(R.string.flipped_lectures, R.drawable.ic_gs_movie));
        filtersList.add(new Filter(R.string.slides, R.drawable.ic_gs_image));
        filtersList.add(new Filter(R.string.bookmarks, R.drawable.ic_gs_bookmark));
        filtersList.add(new Filter(R.string.NOTES, R.drawable.ic_gs_speaker_notes));
        filtersList.add(new Filter(R.string.topics, R.drawable.ic_gs_group_work));
        filtersList.add(new Filter(R.string.external_videos, R.drawable.ic_gs_featured_video));

        recyclerViewFilters = (RecyclerView) findViewById(R.id.recycleViewFilters);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewFilters.setLayoutManager(mLayoutManager);
        recyclerViewFilters.setHasFixedSize(true);

        filtersAdapter = new GlobalSearchFiltersAdapter(this);
        filtersAdapter.setList(filtersList);
        recyclerViewFilters.setAdapter(filtersAdapter);


        // Appends the placeholder row at once, then after 2000 ms advances the page and fetches
        // it. The response handler removes that placeholder before adding the new results.
        adapter.setOnLoadMoreListener(new GlobalSearchAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (listOver) return;
                resultList.put(new JSONObject());
                adapter.setList(resultList);
                // Posting defers the insertion notice until the RecyclerView has finished its
                // current pass.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyItemInserted(resultList.length() - 1);
                    }
                });

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // pageNumber is advanced here, and globalSearch then stores the same value
                        // again.
                        pageNumber++;
                        globalSearch(currentQuery, searchMode, pageNumber);
                    }
                }, 2000);
            }
        });

        adapter.setList(resultList);
        recyclerView.setAdapter(adapter);

        // The first request uses page 1, which resets the list when its response arrives.
        globalSearch(currentQuery, searchMode, pageNumber);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // Get reference to the autocomplete view
        AutoCompleteTextView searchTextView = (AutoCompleteTextView)
                searchView.findViewById(R.id.search_src_text);
        // Sets TextView's private mCursorDrawableRes field by reflection; any failure is swallowed
        // and the default cursor remains.
        try {
            // Set a custom cursor drawable on the search text view via reflection
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);

        } catch (Exception e) {
        }
        searchView.setQueryHint(getString(R.string.search));
        // Opens the search field expanded and pre-fills the current query; passing false does not
        // submit it.
        searchView.setIconified(false);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setQuery(currentQuery, false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String queryString) {
                // A submitted query always restarts at page 1, so its response clears the old
                // results.
                globalSearch(queryString, searchMode, 1);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true for text changes means no search runs while the user types.
                return true;
            }

        });

        return super.onCreateOptionsMenu(menu);
    }


    /**
     * Rejects null or empty queries and those under 4 characters after trimming. For example, " ab
     * " trims to "ab" and is dropped, while "java" passes. The untrimmed string is what gets
     * stored and sent.
     */
    public void globalSearch(String queryString, String mode, int page) {
        if (queryString == null || queryString.isEmpty())
            return;
        if (queryString.trim().length() < 4)
            return;
        // A new first page cancels a pending load-more of the previous query.
        if (page == 1)
            handler.removeCallbacksAndMessages(null);
        this.searchMode = mode;
        this.pageNumber = page;
        this.currentQuery = queryString;
        NetworkUtils.getInstance().globalSearch(queryString, page, mode, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Page 1 starts a fresh list and re-enables loading more; `page` is the
                    // captured argument, not the field.
                    if (page == 1) {
                        resultList = new JSONArray();
                        listOver = false;
                    }

                    // Removes the last element as the placeholder added by onLoadMore. After a
                    // page 1 reset the list is empty, so this is skipped. With 11 items, index 10
                    // is removed and notifyItemRemoved(10) matches it.
                    if (resultList.length() > 0) {
                        resultList.remove(resultList.length() - 1);
                        adapter.setList(resultList);
                        adapter.notifyItemRemoved(resultList.length());
                    }

                    JSONArray searchResults = response.getJSONArray("results");

                    // A short page marks the end. For example, 7 results set listOver, while
                    // exactly 10 allows one more load, which may come back empty.
                    if (searchResults.length() < 10) {
                        listOver = true;
                    }

                    for (int i = 0; i < searchResults.length(); i++) {
                        JSONObject searchResult = (JSONObject) searchResults.get(i);
                        // Each result is tagged with the response's searchId so every list item
                        // carries it.
                        searchResult.put("searchId", response.getInt("searchId"));
                        resultList.put(searchResults.get(i));
                    }

                    adapter.setList(resultList);
                    adapter.setLoaded();
                    adapter.notifyDataSetChanged();

                    // Maps each category's "item" name to its count "n"; a repeated name keeps the
                    // later count.
                    HashMap<String, Integer> resultCategories = new HashMap<>();
                    JSONArray categories = response.getJSONArray("categories");
                    for (int i = 0; i < categories.length(); i++) {
                        JSONObject categorie = categories.getJSONObject(i);
                        resultCategories.put(categorie.getString("item"), categorie.getInt("n"));
                    }

                    // Rebuilds the ten filters in the same fixed order as onCreate. Each server
                    // key maps to one label, such as "feed" to discussion, "timetable" to lecture
                    // and "youtubereference" to external videos, and a missing key gives a count
                    // of 0.
                    final ArrayList<Filter> filtersList = new ArrayList<>();

                    if (resultCategories.containsKey("feed")) {
                        filtersList.add(new Filter(R.string.discussion, R.drawable.ic_gs_forum, resultCategories.get("feed")));
                    } else {
                        filtersList.add(new Filter(R.string.discussion, R.drawable.ic_gs_forum, 0));
                    }

                    if (resultCategories.containsKey("user")) {
                        filtersList.add(new Filter(R.string.people, R.drawable.ic_gs_account_box, resultCategories.get("user")));
                    } else {
                        filtersList.add(new Filter(R.string.people, R.drawable.ic_gs_account_box, 0));
                    }

                    if (resultCategories.containsKey("subject")) {
                        filtersList.add(new Filter(R.string.subject, R.drawable.ic_gs_subject, resultCategories.get("subject")));
                    } else {
                        filtersList.add(new Filter(R.string.subject, R.drawable.ic_gs_subject, 0));
                    }

                    if (resultCategories.containsKey("timetable")) {
                        filtersList.add(new Filter(R.string.lecture, R.drawable.ic_gs_videocam, resultCategories.get("timetable")));
                    } else {
                        filtersList.add(new Filter(R.string.lecture, R.drawable.ic_gs_videocam, 0));
                    }

                    if (resultCategories.containsKey("flipped")) {
                        filtersList.add(new Filter(R.string.flipped_lectures, R.drawable.ic_gs_movie, resultCategories.get("flipped")));
                    } else {
                        filtersList.add(new Filter(R.string.flipped_lectures, R.drawable.ic_gs_movie, 0));
                    }

                    if (resultCategories.containsKey("slide")) {
                        filtersList.add(new Filter(R.string.slides, R.drawable.ic_gs_image, resultCategories.get("slide")));
                    } else {
                        filtersList.add(new Filter(R.string.slides, R.drawable.ic_gs_image, 0));
                    }

                    if (resultCategories.containsKey("bookmark")) {
                        filtersList.add(new Filter(R.string.bookmarks, R.drawable.ic_gs_bookmark, resultCategories.get("bookmark")));
                    } else {
                        filtersList.add(new Filter(R.string.bookmarks, R.drawable.ic_gs_bookmark, 0));
                    }

                    if (resultCategories.containsKey("note")) {
                        filtersList.add(new Filter(R.string.NOTES, R.drawable.ic_gs_speaker_notes, resultCategories.get("note")));
                    } else {
                        filtersList.add(new Filter(R.string.NOTES, R.drawable.ic_gs_speaker_notes, 0));
                    }

                    if (resultCategories.containsKey("topic")) {
                        filtersList.add(new Filter(R.string.topics, R.drawable.ic_gs_group_work, resultCategories.get("topic")));
                    } else {
                        filtersList.add(new Filter(R.string.topics, R.drawable.ic_gs_group_work, 0));
                    }

                    if (resultCategories.containsKey("youtubereference")) {
                        filtersList.add(new Filter(R.string.external_videos, R.drawable.ic_gs_featured_video, resultCategories.get("youtubereference")));
                    } else {
                        filtersList.add(new Filter(R.string.external_videos, R.drawable.ic_gs_featured_video, 0));
                    }

                    filtersAdapter.setList(filtersList);
                    filtersAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    Log.e(TAG,e.getMessage());
                    adapter.setLoaded();
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                if (page > 1 && resultList.length() > 0) {
                    resultList.remove(resultList.length() - 1);
                    adapter.setList(resultList);
                    adapter.notifyItemRemoved(resultList.length());
                    pageNumber = page - 1;
                    adapter.setLoaded();
                }
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * One filter chip: Name is a string resource ID, Icon a drawable resource ID and Number the
     * result count shown. It is an inner class, so each instance holds a reference to the
     * activity.
     */
    public class Filter {
        public int Name;
        public int Icon;
        public int Number;

        public Filter(int name, int icon) {
            this.Name = name;
            this.Icon = icon;
            this.Number = 0;
        }

        public Filter(int name, int icon, int number) {
            this.Name = name;
            this.Icon = icon;
            this.Number = number;
        }
    }
}
