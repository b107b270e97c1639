/*
 * Shows the lesson-plan topics of one subject and lets the user choose one as the video's topic.
 * The subject id comes from the SUBJECT_ID extra. The list is fetched from the server from
 * onCreateOptionsMenu, because the load callback writes to the SearchView built there. Typing
 * filters the adapter locally. A row's edit callback opens a confirmation dialog. Confirming
 * returns the topic's id and name with RESULT_OK and closes the activity.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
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
import com.privitia.lecturecapturelib.adapters.EditVideoTopicAdapter;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.models.LessonPlanTopic;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class EditVideoTopicActivity extends BaseActivity {

    /**
     * Result extra holding the chosen topic's name.
     */
    public final static String VIDEO_TOPIC = "video_topic";
    /**
     * Result extra holding the chosen topic's id.
     */
    public final static String VIDEO_TOPIC_ID = "video_topic_id";
    public final static int REQUEST_VIDEO_TOPIC = 101;

    private static final int VERTICAL_ITEM_SPACE = 10;

    /**
     * Starts empty. It is replaced by the parsed server list in loadData, and the new list is
     * handed to the adapter through setList.
     */
    ArrayList<LessonPlanTopic> topicList = new ArrayList<>();
    SearchView searchView;
    private RecyclerView recyclerView;
    private EditVideoTopicAdapter adapter;
    private LinearLayout linearLayout;
    private TextView topicView;
    private PrivitiaButton createButton;
    public static final String SUBJECT_ID = "subjectId";
    /**
     * Sent to the server as is. It is -1 when the caller did not supply SUBJECT_ID.
     */
    private int subjectId;
    private String videoTopic;
    private int videoTopicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_video_topic);

        Toolbar toolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.edit_video_topic));

        recyclerView = findViewById(R.id.videotopicRecycleView);
        linearLayout = findViewById(R.id.linearLayout);
        topicView = findViewById(R.id.topic);
        createButton = findViewById(R.id.create_button);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));

        subjectId = getIntent().getIntExtra(SUBJECT_ID, -1);

        // The adapter starts with an empty list, and rows appear only after loadData's response
        // arrives.
        adapter = new EditVideoTopicAdapter(topicList, new EditVideoTopicAdapter.OnClickCallback() {
            @Override
            public void editTopic(LessonPlanTopic topic) {
                createDialog(topic);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void loadData() {
        NetworkUtils.getInstance().getLessonPlanTopics(subjectId, new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                String str = response.toString();
                // The anonymous TypeToken subclass keeps the generic type, so Gson builds
                // LessonPlanTopic objects rather than maps.
                Type type = new TypeToken<List<LessonPlanTopic>>() {
                }.getType();
                topicList = new Gson().fromJson(str, type);
                adapter.setList(topicList);
                adapter.notifyDataSetChanged();

                // An empty result changes the search hint. This uses searchView, so it relies on
                // onCreateOptionsMenu having set it before loadData ran.
                if (topicList.size() == 0){
                    searchView.setQueryHint(getString(R.string.change_topic));
                }

            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the error text from ErrorUtils goes to a snackbar and the current
                // list stays as it was.
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), linearLayout, false);
            }
        });
    }

    /**
     * Reuses the logout dialog layout with its message replaced. Cancel only dismisses. OK returns
     * the chosen topic.
     */
    private void createDialog(LessonPlanTopic topic) {
        final Dialog dlg = new Dialog(EditVideoTopicActivity.this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dlg_logout);
        PrivitiaTextView dlbMessage = dlg.findViewById(R.id.logout_description);
        dlbMessage.setText(getString(R.string.edit_video_topic));
        PrivitiaButton cancel = dlg.findViewById(R.id.cancel);
        PrivitiaButton ok = dlg.findViewById(R.id.ok);
        dlg.show();

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the topic's name and id into fields, then into the result intent.
                videoTopic = topic.getTopic();
                videoTopicId = topic.getId();
                Intent intent = new Intent();
                intent.putExtra(VIDEO_TOPIC_ID, videoTopicId);
                intent.putExtra(VIDEO_TOPIC, videoTopic);
                // The result is set before finish so the caller receives it.
                setResult(RESULT_OK, intent);
                dlg.dismiss();
                finish();
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //set menu
        getMenuInflater().inflate(R.menu.edit_tags_search_menu, menu);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        searchItem.expandActionView();
        MenuItem saveBtn = menu.findItem(R.id.action_save);
        // The shared menu's save action is hidden here. The dialog is the only path that returns a
        // result.
        saveBtn.setVisible(false);
        searchView =
                (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                // Filtering happens inside the adapter and makes no network request.
                adapter.filter(newText);
                return true;
            }
        });
        // Loaded here rather than in onCreate because the response handler touches searchView.
        // Each time the menu is created again, the list is fetched again.
        loadData();

        // Returning true makes the inflated menu show.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
