/*
 * Lets the user look up topics by name, starting from a list handed in by the caller and replacing
 * it with server results while the query is typed. onCreate turns the "topic_list" JSON extra into
 * Topic objects for MyTrendingTopicsAdapter, and onCreateOptionsMenu sets up an expanded
 * SearchView whose text changes go to searchTopics. A query of exactly three characters triggers a
 * server search whose results become the adapter's list; any other length is passed to the
 * adapter's filter. Subscribing from a row sets RESULT_OK so the caller can tell that something
 * changed.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.SearchManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.MyTrendingTopicsAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class TopicSearchActivity extends BaseActivity {

    public static final String TOPIC_LIST = "topic_list";
    private static final int VERTICAL_ITEM_SPACE = 10;
    private MyTrendingTopicsAdapter adapter;
    private RecyclerView recyclerView;
    private ArrayList<Topic> topicList;
    private String currentQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_search);

        recyclerView = (RecyclerView) findViewById(R.id.topicRecycleView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        // Without the extra the list starts empty.
        String topicList_string = getIntent().getStringExtra(TOPIC_LIST);
        topicList = new ArrayList<Topic>();
        if(topicList_string!=null){

            // The topics are read as maps rather than straight into Topic; Gson turns every JSON
            // number in such a map into a Double, which is why topicId is cast to Double and then
            // truncated, e.g. 42.0 becomes 42.
            Type listType = new TypeToken<ArrayList<Map<String, Object>>>(){}.getType();
            ArrayList<Map<String, Object>> list = new Gson().fromJson(topicList_string,listType);
            for(Map<String, Object> m: list){
                Topic t = new Topic();
                t.setTopic((String) m.get("topic"));
                t.setTopicId(((Double) m.get("topicId")).intValue());
                topicList.add(t);
            }
        }
        adapter = new MyTrendingTopicsAdapter(topicList, new MyTrendingTopicsAdapter.Icallback() {
            @Override
            public void onSubscribed() {
                setResult(RESULT_OK);
            }
        });
        recyclerView.setAdapter(adapter);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.topics_search));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) getSystemService(SEARCH_SERVICE);

        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search));
        // search_src_text is the SearchView's own text field.
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        try {
            // mCursorDrawableRes is a private TextView field, so it is set by reflection; any
            // failure is swallowed and the default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor); // Use the app's cursor drawable in the search field
        } catch (Exception e) {
        }

        searchView.setQueryHint(getString(R.string.topics_search));
        //set properties of SearchView
        searchView.setIconified(false);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing extra because results follow every text change;
                // returning true marks the event as handled.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {

                searchTopics(query);

                return true;
            }

        });

        return super.onCreateOptionsMenu(menu);
    }


    public void searchTopics(final String query) {
        currentQuery = query;
        // Only the length decides: "phy" asks the server, while "ph" or "phys" go to
        // adapter.filter.
        if(query.length()==3) {
            NetworkUtils.getInstance().searchTopics(query, new JsonArrayResponseHandler() {
                @Override
                public void onResponse(JSONArray response) {
                    if (currentQuery.length() == 3 && !currentQuery.equals(query)) return;
                    // The response array is parsed straight into Topic objects, so its field names
                    // must match Topic's fields; the result replaces the adapter's list.
                    ArrayList<Topic> list = new Gson().fromJson(response.toString(), new TypeToken<ArrayList<Topic>>() {
                    }.getType());
                    adapter.setTopicList(list);
                    adapter.notifyDataSetChanged();
                    if (!query.equals(currentQuery)) adapter.filter(currentQuery);
                }

                // A failed search is ignored and the current list stays.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }else{
            adapter.filter(query);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                // Returning true marks Up as handled, so the event is not passed on.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
