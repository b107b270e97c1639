/*
 * Shows a paged, searchable and filterable list of catalog entries fetched from the network ten at
 * a time. getData sends each request; the scroll listener asks for the next page near the bottom,
 * while search submit, search close and the filter dialog reload from page 1 as a refresh. A
 * refresh raises requestGeneration, and responses started under an older generation are dropped,
 * so only the latest query fills the list. The first response fills the department, session and
 * professor lists from its aggregations, and the filter dialog receives these together with the
 * selected lists that getData sends as filters. Leaving through back or home returns RESULT_OK
 * with DATA_CHANGED set to 1.
 */
package com.privitia.lecturecapturelib.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ContentCatalogAdapter;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.dialogs.FilterDialogFragment;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentCatalogActivity extends BaseActivity {
    public static final String DATA_CHANGED = "dataChanged";
    private final String TAG = "CATALOG";
    private RecyclerView recyclerView;
    private CoordinatorLayout coordinatorLayout;
    private JSONArray catalogs;
    private ArrayList<String> departmentsList;
    private ArrayList<String> sessionsList;
    private ArrayList<String> selectedSessionsList;
    private ArrayList<String> selectedDepartmentsList;
    private ArrayList<String> professorsList;
    private ArrayList<String> selectedProfessorsList;
    private ContentCatalogAdapter adapter;
    /**
     * An empty string means no search text; it is passed to getCatalog as is.
     */
    private String searchKey = "";
    /**
     * True while a scroll-triggered page request is outstanding; it blocks further scroll requests
     * and is cleared by onResponse or onErrorResponse.
     */
    private boolean loading = false;
    /**
     * Set when a page brings no hits or the list reaches the reported total; paging then stops
     * until a refresh clears it.
     */
    private boolean listOver = false;
    /**
     * Raised once per refresh; each request keeps the value it started with so that late answers
     * to replaced queries can be recognised.
     */
    private int requestGeneration = 0;
    private UserProfile userProfile;
    /**
     * Reloads from page 1 as a refresh, so the list is replaced and the selected lists are sent as
     * they stand at that moment.
     */
    FilterSelectHandler filterSelectHandler = new FilterSelectHandler() {
        @Override
        public void refreshUI() {
            getData(1, true);
        }
    };
    OnContentCatalogClickHandler contentCatalogClickHandler = new OnContentCatalogClickHandler() {
        @Override
        public void onClick(JSONObject jsonObject) {
            // The entry needs Integer values under "id" and "sessionid" plus a "name"; a missing
            // key throws JSONException, which is only logged, so no screen opens.
            try {
                Intent intent = new Intent(ContentCatalogActivity.this, CourseDetailsActivity.class);
                intent.putExtra("subjectId", ((Integer) jsonObject.get("id")).intValue());
                intent.putExtra("sessionId", ((Integer) jsonObject.get("sessionid")).intValue());
                intent.putExtra("subjectName", jsonObject.get("name").toString());
                startActivity(intent);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public UserProfile getUserProfile() {
            return userProfile;
        }
    };

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_content_catalog);
        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.content_catalog));

        departmentsList = new ArrayList<>();
        selectedDepartmentsList = new ArrayList<>();
        sessionsList = new ArrayList<>();
        selectedSessionsList = new ArrayList<>();
        professorsList = new ArrayList<>();
        selectedProfessorsList = new ArrayList<>();

        // The profile is read once here and the database is closed right after, so later profile
        // changes are not seen by this screen.
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        userProfile = dbAdapter.getUserProfile();
        dbAdapter.closeDb();

        recyclerView = findViewById(R.id.recycleView);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);

        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        FloatingActionButton filter = findViewById(R.id.filter);
        filter.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Before the first response arrives, the three option lists are still
                        // empty.
                        FilterDialogFragment filterDialogFragment = FilterDialogFragment.newInstance(
                                sessionsList,
                                departmentsList,
                                professorsList,
                                selectedSessionsList,
                                selectedDepartmentsList,
                                selectedProfessorsList);
                        filterDialogFragment.setfilterSelectHandler(filterSelectHandler);
                        filterDialogFragment.show(getSupportFragmentManager(), FilterDialogFragment.class.getSimpleName());
                    }
                }
        );

        // The adapter starts with the same empty array; getData later passes it the current array
        // after each response.
        catalogs = new JSONArray();
        adapter = new ContentCatalogAdapter(catalogs, contentCatalogClickHandler);
        recyclerView.setAdapter(adapter);

        // The first load is not a refresh, so the generation stays 0 and the hits are appended to
        // the empty array.
        getData(1, false);

        if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    int totalItemCount = layoutManager.getItemCount();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    // Skips while a page is in flight or the list is complete, so scrolling does
                    // not send duplicate requests.
                    if (listOver || loading) {
                        return;
                    }

                    // Loads once the last visible item is within two of the end. With 20 items and
                    // item 18 visible, 20 <= 20, so page 20 / 10 + 1 = 3 is requested.
                    if (totalItemCount <= (lastVisibleItem + 2)) {
                        int pageNumber = totalItemCount / 10 + 1;
                        getData(pageNumber, false);
                        // Set after getData returns, blocking further scroll requests until a
                        // response or an error clears it.
                        loading = true;
                    }
                }
            });
        }
    }

    /**
     * pageNumber is 1-based and the page size is fixed at 10. With f_refresh the generation is
     * raised and the response replaces the list instead of appending to it.
     */
    private void getData(int pageNumber, final boolean f_refresh) {
        if (f_refresh) {
            requestGeneration++;
        }
        // Captured so that the callback can compare against the generation current when the answer
        // arrives.
        final int generation = requestGeneration;
        NetworkUtils.getInstance().getCatalog(
                pageNumber,
                10,
                searchKey,
                selectedSessionsList,
                selectedDepartmentsList,
                selectedProfessorsList,
                new JSONObjectResponseHandler() {
                    @Override
                    public void onResponseHeader(Map<String, String> headers) {
                    }

                    @Override
                    public void onResponse(JSONObject resultObject) {
                        // A response for a query that was replaced since the request is dropped.
                        if (generation != requestGeneration) {
                            return;
                        }
                        try {
                            // A refresh discards the old entries only once its answer arrives, so
                            // the old list stays on screen until then.
                            if (f_refresh) {
                                catalogs = new JSONArray();
                                listOver = false;
                            }
                            // Expects the hits under "hits" -> "hits" and the total count under
                            // "hits" -> "total".
                            JSONObject hitObjects = (JSONObject) resultObject.get("hits");
                            JSONArray jsonArray = (JSONArray) hitObjects.get("hits");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                catalogs.put(jsonArray.get(i));
                            }
                            int noOfElems = 0;
                            try {
                                // If "total" is missing or is not an int, the count stays 0.
                                // Example: with a total of 23, pages of 10, 10 and 3 bring the
                                // list to 23 and listOver is set.
                                noOfElems = (int) hitObjects.get("total");
                            } catch (Exception e) {
                                noOfElems = 0;
                            }
                            getSupportActionBar().setTitle(getString(R.string.content_catalog) + " (" + noOfElems + ")");
                            if (jsonArray.length() == 0 || catalogs.length() == noOfElems) {
                                listOver = true;
                            }
                            // The option lists are filled only while all three are empty, which in
                            // practice means from the first response; later filtered answers do
                            // not change them.
                            if (departmentsList.size() == 0 && sessionsList.size() == 0 && professorsList.size() == 0) {
                                JSONObject aggregations = (JSONObject) resultObject.get("aggregations");

                                JSONArray departmentsArray = (JSONArray) ((JSONObject) aggregations.get("departments")).get("buckets");
                                for (int i = 0; i < departmentsArray.length(); i++) {
                                    departmentsList.add(((JSONObject) departmentsArray.get(i)).get("key").toString());
                                }
                                JSONArray sessionsArray = (JSONArray) ((JSONObject) aggregations.get("sessions")).get("buckets");
                                for (int i = 0; i < sessionsArray.length(); i++) {
                                    sessionsList.add(((JSONObject) sessionsArray.get(i)).get("key").toString());
                                }
                                JSONArray professorsArray = (JSONArray) ((JSONObject) aggregations.get("professors")).get("buckets");
                                for (int i = 0; i < professorsArray.length(); i++) {
                                    professorsList.add(((JSONObject) professorsArray.get(i)).get("key").toString());
                                }
                            }

                            // Handed over again because a refresh swaps in a new array.
                            adapter.setCatalogs(catalogs);
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());

                        } finally {
                            // Runs after a parsing failure too, so scroll paging is not left
                            // blocked.
                            loading = false;
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clears the flag so that the next scroll can try the page again, then
                        // shows the error text in a snackbar.
                        loading = false;
                        SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), coordinatorLayout, false);
                    }

                });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only a submitted query reloads; typing alone does nothing, as onQueryTextChange
                // just consumes the event.
                searchKey = s;
                getData(1, true);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                return true;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clears the search and reloads everything; returning false keeps the SearchView's
                // default close behaviour.
                searchKey = "";
                getData(1, true);
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Home returns the same result as back, so the caller gets DATA_CHANGED either way.
            setResult(RESULT_OK, new Intent().putExtra(DATA_CHANGED, 1));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent().putExtra(DATA_CHANGED, 1));
        super.onBackPressed();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lets the adapter report a tapped entry and read the current user's profile.
     */
    public interface OnContentCatalogClickHandler {
        void onClick(JSONObject jsonObject);

        UserProfile getUserProfile();
    }

    /**
     * Called to reload the catalog after the filter selection is applied.
     */
    public interface FilterSelectHandler {
        void refreshUI();
    }
}
