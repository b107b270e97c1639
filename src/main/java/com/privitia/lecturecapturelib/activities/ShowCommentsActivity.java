/*
 * Shows the comments of one post, passed in as JSON through the launching Intent, and lets the
 * user add a new comment. onCreate parses the "post" extra with Gson, reverses its "comments" list
 * and binds it to a CommentsListAdapter, whose delete callback updates the count label.
 * postComment sends the text, then reads the Location header of the reply to fetch the post again
 * and swap in its fresh comment list. Both a delete and a successful post call
 * setResult(RESULT_OK), so the caller learns that the post changed when this screen closes.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.CommentsListAdapter;
import com.privitia.lecturecapturelib.handler.CustomResponseHandler;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class ShowCommentsActivity extends BaseActivity {
    public static final String IS_ANSWER_KEY = "isAnswer";
    private static final String TAG = "ShowCommentsActivity";
    /**
     * Spacing handed to VerticalSpaceItemDecoration between comment rows.
     */
    private static final int VERTICAL_ITEM_SPACE = 4;
    CommentsListAdapter adapter;
    PrivitiaTextView comments_count;
    LinearLayout linearLayout;
    RecyclerView recyclerView;
    ImageButton submitBtn;
    AppCompatEditText editText;
    /**
     * Id of the post being shown, read from the "postID" extra (0 when absent) and sent with every
     * new comment.
     */
    int postId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);

        Toolbar mToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.comments));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        /* Get the post */
        postId = getIntent().getIntExtra("postID", 0);
        // The whole post arrives as a JSON string, and its comments are read from it rather than
        // fetched, so the first list shown is whatever the caller serialised.
        String postJson = getIntent().getStringExtra("post");

        ArrayList<Map<String, Object>> commentList = null;
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a Map of String
        // to Object; nested JSON arrays come back as lists of maps, which the cast below relies
        // on.
        Type type = new TypeToken<Map<String, Object>>() {
        }.getType();
        Map<String, Object> post = new Gson().fromJson(postJson, type);
        // finish() only schedules the close; onCreate keeps running, and a null post then fails
        // inside the try below.
        if (post == null || post.isEmpty()) {
            finish();
        }
        // A null post, or a post without "comments", makes post.get or Collections.reverse throw
        // NullPointerException, which is logged before the screen is closed.
        try {
            commentList = (ArrayList<Map<String, Object>>) post.get("comments");
            // Reversing changes the server order in place, so the comment that came last in the
            // JSON becomes the first row.
            Collections.reverse(commentList);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
            finish();
        }
        comments_count = findViewById(R.id.comments_count);
        linearLayout = findViewById(R.id.linearLayout);
        recyclerView = findViewById(R.id.recycleView);
        submitBtn = findViewById(R.id.submitBtn);
        editText = findViewById(R.id.editText);
        if (commentList != null) {
            // For a list of 3 this shows "3 " followed by the comments string; the else branch
            // writes the same form with 0.
            comments_count.setText(commentList.size() + " " + getString(R.string.comments));
        } else {
            comments_count.setText("0" + " " + getString(R.string.comments));
        }
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(
                new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        // From here the adapter holds commentList; on each delete it reports the remaining size,
        // which rewrites the count and marks the result OK.
        adapter = new CommentsListAdapter(commentList, new CommentsListAdapter.ICommentDeleteCallback() {
            @Override
            public void onCommentDelete(int size) {
                comments_count.setText(size + " " + getString(R.string.comments));
                setResult(RESULT_OK);
            }
        });
        recyclerView.setAdapter(adapter);
        // An empty or missing list hides the RecyclerView; a successful post makes it visible
        // again.
        if (commentList == null || commentList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
        }
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });
    }

    /**
     * Blank text is ignored, with no message and no request.
     */
    private void postComment() {
        if (!editText.getText().toString().isEmpty()) {
            // The dialog stays up until one of the network callbacks below dismisses it.
            final ProgressDialog progressDialog = ProgressUtils.createProgressDialog(getString(R.string.posting), this);
            progressDialog.show();
            NetworkUtils.getInstance().postComment(postId, editText.getText().toString(), new CustomResponseHandler() {
                @Override
                public void onSuccess(String response) {
                    // Each callback checks isShowing, so whichever runs first dismisses the dialog
                    // and a later one does nothing to it.
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    editText.setText("");
                }

                @Override
                public void onError(VolleyError error) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // On failure the typed text stays in the field, so the user can send it again.
                    SnackbarUtils.showSnackbar(error.getMessage(), linearLayout, false);
                }

                @Override
                public void onResponseHeader(Map<String, String> headers) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    // The Location header carries the URL of the post, which is fetched again to
                    // get a list that includes the new comment.
                    String postUrl = headers.get("Location");
                    NetworkUtils.getInstance().getPostById(postUrl, new JSONObjectResponseHandler() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Type type = new TypeToken<Map<String, Object>>() {
                            }.getType();
                            Map<String, Object> post = new Gson().fromJson(response.toString(), type);
                            // This list is reversed to match the order set in onCreate and then
                            // replaces the adapter's contents; the count, the visibility and the
                            // result are then updated to match.
                            ArrayList<Map<String, Object>> commentList = (ArrayList<Map<String, Object>>) post.get("comments");
                            Collections.reverse(commentList);
                            adapter.setList(commentList);
                            adapter.notifyDataSetChanged();
                            comments_count.setText(commentList.size() + " " + getString(R.string.comments));
                            recyclerView.setVisibility(View.VISIBLE);
                            setResult(RESULT_OK);
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            setResult(RESULT_OK);
                            SnackbarUtils.showSnackbar(error.getMessage(), linearLayout, false);
                        }

                        @Override
                        public void onResponseHeader(Map<String, String> headers) {

                        }
                    });
                }
            });


        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // overridePendingTransition must follow finish() directly to replace the default exit
            // animation with the slide.
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The same slide animation as the Up button, applied after the default back handling
        // finishes the activity.
        super.onBackPressed();

        overridePendingTransition(R.anim.slide_in_left,
                R.anim.slide_out_right);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
