/*
 * Lets the user edit a list of tagged topics. The starting list comes from a JSON intent extra and
 * is shown in a RecyclerView through EditTagsAdapter. Add and remove callbacks from the adapter
 * change topicList. When the toolbar search field holds more than one character, the adapter shows
 * server search results and the save action is hidden. Shorter text restores the local list.
 * Saving serializes topicList back to JSON under TOPIC_LIST and returns it with RESULT_OK.
 * searchView and saveBtn are set only in onCreateOptionsMenu, so searchTopics and the add callback
 * depend on the menu having been created.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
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
import com.privitia.lecturecapturelib.adapters.EditTagsAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.Topic;
import com.privitia.lecturecapturelib.utils.NetworkUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;

public class EditTagsActivity extends BaseActivity {
    /**
     * Spacing between rows, passed to VerticalSpaceItemDecoration.
     */
    private static final int VERTICAL_ITEM_SPACE = 4;
    private RecyclerView recyclerView;
    private EditTagsAdapter adapter;
    /**
     * The working set of tagged topics and the list that gets saved. Search results are handed to
     * the adapter separately and never replace this field.
     */
    private ArrayList<Topic> topicList = new ArrayList<>();

    /**
     * Key used both for incoming topics as generic maps and for the outgoing saved result.
     */
    public final static String TOPIC_LIST = "topic_list";
    /**
     * Key for an incoming JSON array that Gson maps straight to Topic objects.
     */
    public final static String TOPIC_ARRAY = "topic_array";
    long timeinMillis;
    SearchView searchView;
    MenuItem saveBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topic_search);

        recyclerView = findViewById(R.id.topicRecycleView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        String topicListString = getIntent().getStringExtra(TOPIC_LIST);
        String topicArrayString = getIntent().getStringExtra(TOPIC_ARRAY);

        if (topicListString!=null){
            // Gson parses numbers inside an untyped Map as Double, which is why topicId is cast to
            // Double and then truncated. For example, 12 arrives as 12.0 and becomes 12.
            Type type = new TypeToken<ArrayList<Map<String, Object>>>(){}.getType();
            ArrayList<Map<String, Object>> list = new Gson().fromJson(topicListString, type);

            for(Map<String, Object> e : list) {
                Topic t = new Topic();
                t.setTopic((String) e.get("topic"));
                t.setTopicId(((Double) e.get("topicId")).intValue());
                // Topics passed in as maps are all marked as already tagged.
                t.setIsTagged(true);
                topicList.add(t);
            }
        }

        // If both extras are present, this replaces the list built from TOPIC_LIST above, so
        // TOPIC_ARRAY wins.
        if (topicArrayString!=null){
            Type topicType = new TypeToken<ArrayList<Topic>>(){}.getType();
            topicList = new Gson().fromJson(topicArrayString,  topicType);
        }

        // The callbacks edit topicList, the list the adapter starts with and the one that is
        // saved. Clearing the query after an add makes SearchView report an empty text change.
        // searchTopics then puts topicList back in the adapter and shows save again.
        adapter = new EditTagsAdapter(topicList, new EditTagsAdapter.OnClickCallback() {
            @Override
            public void addTopic(Topic topic) {
                topicList.add(topic);
                searchView.setQuery("", false);
            }

            @Override
            public void removeTopic(Topic topic) {
                // List.remove drops only the first element that Topic.equals matches.
                topicList.remove(topic);
            }
        });
        recyclerView.setAdapter(adapter);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_topic));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate menu to add items to action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_tags_search_menu, menu);


        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        saveBtn =  menu.findItem(R.id.action_save);
        // Expands the search item so the search field is open as soon as the menu appears.
        searchItem.expandActionView();
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        // Looks up the SearchView's inner text field so its cursor can be restyled below.
        AutoCompleteTextView searchTextView = (AutoCompleteTextView) searchView.findViewById(R.id.search_src_text);
        // Use the custom cursor drawable in the search field via reflection
        try {
            // Sets a private TextView field by reflection. Any failure is swallowed and the
            // default cursor stays.
            Field mCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            mCursorDrawableRes.setAccessible(true);
            mCursorDrawableRes.set(searchTextView, R.drawable.cursor);
        } catch (Exception e) {

        }
        searchView.setQueryHint(getString(R.string.tags_search));
        searchView.setIconifiedByDefault(true);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke goes to searchTopics. Submit is consumed and does nothing.
                searchTopics(newText);
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Two or more characters trigger a server search, and shorter text shows the local list. For
     * example, "a" shows topicList with save visible, while "ab" starts a request and hides save.
     */
    public void searchTopics(String query) {
        if (query.length() > 1) {
            NetworkUtils.getInstance().searchTopics(query, new JsonArrayResponseHandler() {
                @Override
                public void onResponse(JSONArray response) {
                    // A response can arrive after the user has typed more. It is dropped unless
                    // its query still equals the field text, so results for "ab" arriving while
                    // the field reads "abc" are ignored.
                    if (!query.equals(searchView.getQuery().toString())) {
                        return;
                    }
                    Type topicType = new TypeToken<ArrayList<Topic>>(){}.getType();
                    // Results replace only the adapter's list. A result reaches topicList only
                    // through the addTopic callback.
                    ArrayList<Topic> newList = new Gson().fromJson(response.toString(), topicType);
                    adapter.setTopicList(newList);
                    adapter.notifyDataSetChanged();
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
            // Save is hidden while search results are shown, so saving is possible only from the
            // local list view.
            saveBtn.setVisible(false);
        } else {
            adapter.setTopicList(topicList);
            adapter.notifyDataSetChanged();
            saveBtn.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // automatically handle clicks on the Home/Up button
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_save){
            Gson gson = new Gson();
            // Writes topicList in Topic form under the same TOPIC_LIST key that is read as input,
            // so the result can be fed back into this activity.
            String topicsListString = gson.toJson(topicList);
            Intent intent = new Intent();
            intent.putExtra(TOPIC_LIST, topicsListString);
            setResult(RESULT_OK, intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
