/*
 * Shows the user's daily digest: the day's lectures (DigestLecturesAdapter) and questions
 * (DigestDiscoAdapter), from the "lectures" and "questions" arrays of getDailyDigest. A section
 * without items hides its header.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.VerticalSpaceItemDecoration;
import com.privitia.lecturecapturelib.adapters.DigestDiscoAdapter;
import com.privitia.lecturecapturelib.adapters.DigestLecturesAdapter;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDigest extends BaseActivity {
    private static final String TAG = "MyDigest";
    private static final int VERTICAL_ITEM_SPACE = 4;
    DigestLecturesAdapter lecturesAdapter;
    DigestDiscoAdapter discoAdapter;
    LinearLayout linearLayout;
    PrivitiaTextView lecturesHeader, questionsHeader;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_digest);

        Toolbar mToolbar = findViewById(R.id.tool_bar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setTitle(getString(R.string.posts_my_digest));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        linearLayout = findViewById(R.id.linearLayout);
        lecturesHeader = findViewById(R.id.lectures_header);
        questionsHeader = findViewById(R.id.questions_header);
        RecyclerView lecturesRecyclerView = findViewById(R.id.lecturesRecycleView);
        RecyclerView questionsRecyclerView = findViewById(R.id.questionsRecycleView);

        lecturesRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        lecturesRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        lecturesAdapter = new DigestLecturesAdapter();
        lecturesRecyclerView.setAdapter(lecturesAdapter);

        questionsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        questionsRecyclerView.addItemDecoration(new VerticalSpaceItemDecoration(VERTICAL_ITEM_SPACE));
        discoAdapter = new DigestDiscoAdapter();
        questionsRecyclerView.setAdapter(discoAdapter);

        progressDialog = ProgressUtils.createProgressDialog(getString(R.string.fetchingData), this);
        progressDialog.show();
        NetworkUtils.getInstance().getDailyDigest(new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                try {
                    lecturesAdapter.setList(response.getJSONArray("lectures"));
                    lecturesAdapter.notifyDataSetChanged();
                    discoAdapter.setList(response.getJSONArray("questions"));
                    discoAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                lecturesHeader.setVisibility(lecturesAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
                questionsHeader.setVisibility(discoAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), linearLayout, false);
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        super.onDestroy();
    }
}
