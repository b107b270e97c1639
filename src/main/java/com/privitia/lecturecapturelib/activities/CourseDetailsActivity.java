/*
 * Shows one course's detail screen, keyed by the subjectId and sessionId taken from the launching
 * intent. getSubjectInfo first builds the tabs from the local database copy when the subject is
 * synced, then always requests fresh subject info from the server. The server handler parses it,
 * stores it in the database, re-reads the subject and rebuilds the tabs and cover image. The
 * subscribe and unsubscribe menu actions post requests whose handlers set the shared subscribed
 * flag and call updateMenu. updateMenu only changes item visibility once onCreateOptionsMenu has
 * stored the menu.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.fragments.AboutCourseFragment;
import com.privitia.lecturecapturelib.fragments.BackpackFragment;
import com.privitia.lecturecapturelib.fragments.CourseSubscribersFragment;
import com.privitia.lecturecapturelib.fragments.DiscussionFragment;
import com.privitia.lecturecapturelib.fragments.FlippedLectureFragment;
import com.privitia.lecturecapturelib.fragments.LectureListFragment;
import com.privitia.lecturecapturelib.fragments.LessonPlanFragment;
import com.privitia.lecturecapturelib.fragments.SubjectBookmarkFragment;
import com.privitia.lecturecapturelib.fragments.YoutubeVideosFragment;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.models.Subject;
import com.privitia.lecturecapturelib.models.SubjectInfo;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.utils.ConstantMap;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.lang.reflect.Type;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseDetailsActivity extends BaseActivity {

    private static final String TAG = "CourseDtlAct";
    ImageView coverpic;
    TabLayout tabLayout;
    ViewPager viewPager;
    private CoordinatorLayout coordinatorLayout;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Defaults to -1 when the intent lacks the extra; together with sessionId it selects the
     * database row and fills the server URLs.
     */
    private int subjectId;
    private int sessionId;
    private Toolbar mToolbar;
    /**
     * When this equals 1, setupViewPager adds a lesson plan tab instead of the lecture list tab;
     * it is set from the cached subject and again from the server response.
     */
    private int lessonPlanAvailable;
    private String subjectDescription;
    /**
     * Decides which of the subscribe and unsubscribe items updateMenu shows; it is written from
     * the database, the server info and the subscribe and unsubscribe results.
     */
    private boolean subscribed = false;
    private String subjectName;
    /**
     * Stays null until onCreateOptionsMenu runs, so updateMenu checks it before touching menu
     * items.
     */
    private Menu optionsMenu;
    FirebaseAnalytics mFirebaseAnalytics;
    /**
     * On success the subject row is deleted from the local database before the flag is cleared, so
     * the local copy no longer holds the course; failures only show the error snackbar.
     */
    private VolleyResponseHandler unSubscribeResponseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            SnackbarUtils.showSnackbar(getString(R.string.unsubscribe_successful), coordinatorLayout, true);
            DBAdapter dbAdapter = new DBAdapter();
            dbAdapter.createDb();
            dbAdapter.deleteSubjectById(subjectId, sessionId);
            dbAdapter.closeDb();
            subscribed = false;
            updateMenu();
        }

        @Override
        public void onError(VolleyError err) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(err), coordinatorLayout, false);
        }
    };
    /**
     * On success only the flag and menu change; nothing is written to the local database here.
     */
    private VolleyResponseHandler subscribeResponseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            SnackbarUtils.showSnackbar(getString(R.string.subscribe_successful), coordinatorLayout, true);
            subscribed = true;
            updateMenu();
        }

        @Override
        public void onError(VolleyError err) {
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(err), coordinatorLayout, false);
        }
    };

    /**
     * Handles the server's subject info response: it logs an analytics event, copies the fields
     * into this activity, updates the database and rebuilds the tabs, the menu and the cover
     * image.
     */
    private VolleyResponseHandler subjectInfoResponseHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            try {
                // Gson is given the SubjectInfo type through a TypeToken and maps the raw response
                // onto it.
                Type subjectInfoType = new TypeToken<SubjectInfo>() {
                }.getType();
                SubjectInfo subjectInfo = new Gson().fromJson(response, subjectInfoType);

                Bundle bundle = new Bundle();
                bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
                bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
                bundle.putString("Subscribed", String.valueOf(subjectInfo.getSubscribed()));
                bundle.putString("SubjectId", String.valueOf(subjectId));
                bundle.putString("SessionId", String.valueOf(sessionId));
                mFirebaseAnalytics.logEvent("CourseSubscribed", bundle);
                String coverpath = subjectInfo.getCoverpic();
                lessonPlanAvailable = subjectInfo.getLessonPlanAvailable();
                subjectDescription = subjectInfo.getSubjectDescription();
                // Any value other than 1, including 0, counts as not subscribed.
                if (subjectInfo.getSubscribed() == 1) {
                    subscribed = true;
                } else {
                    subscribed = false;
                }

                // The response can arrive after the user has left the screen, so the database
                // update and all view work are skipped while the activity is finishing.
                if (!CourseDetailsActivity.this.isFinishing()) {
                    //Update the subject details to the DB.
                    DBAdapter dbAdapter = new DBAdapter();
                    //create database
                    dbAdapter.createDb();
                    //update subject details.
                    dbAdapter.updateSubjectInfo(subjectInfo, sessionId);

                    //get the updated subject details.
                    Subject subject = dbAdapter.getSubjectDetails(subjectId, sessionId);
                    //close Database connection.
                    dbAdapter.closeDb();

                    /*
                    * Check whether subject is synced.
                    * If synced, then show corresponding video details.
                    * Else show subject description only.
                    * */
                    if (subject != null && subject.getIsSynced() != 0) {
                        // The subscribers list is read from the raw JSON, not from SubjectInfo;
                        // when the key is absent an empty array is used, so setupViewPager adds no
                        // Subscribers tab.
                        JSONArray courseSubscribers;
                        try {
                            JSONObject courseDetails = new JSONObject(response);
                            // get subscribers details
                            courseSubscribers = courseDetails.getJSONArray("subscribers");
                        } catch (JSONException e) {
                            // no subscribers list in the response
                            courseSubscribers = new JSONArray();
                        }
                        //Show Subject description , video information.
                        setupViewPager(viewPager, subject.getSubjectDescription(),
                                subject.getVideoCount(), subject.getFlippedLecturesCount(), courseSubscribers);
                    } else {
                        //Show subject description only.
                        JSONArray jsonArray = new JSONArray();
                        // Passing -1 for both counts tells setupViewPager that the counts are
                        // unknown, so an unsynced subject still gets a lectures tab and a flipped
                        // lectures tab.
                        setupViewPager(viewPager, subjectInfo.getSubjectDescription(), -1,
                                -1, jsonArray);
                    }

                    // setupWithViewPager builds the tabs from the titles of the adapter that
                    // setupViewPager just set, so it runs after every rebuild.
                    tabLayout = (TabLayout) findViewById(R.id.tabs);
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayout.setSelectedTabIndicatorHeight(2);
                    tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));
                    // Runs after subscribed has been set from the server value, so the menu
                    // matches the server.
                    updateMenu();
                    String defaultUIUrl = SharedPrefsUtils.getIP(AppController.getInstance());
                    if (coverpath != null) {
                        // Glide skips its memory cache but keeps the image in its disk cache, so
                        // each visit reloads the cover from disk or network instead of reusing an
                        // in-memory copy.
                        Glide.with(getApplicationContext())
                                .load(defaultUIUrl + "/" + coverpath)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(coverpic);
                    } else {
                        coverpic.setBackgroundColor(getResources().getColor(R.color.light));
                    }
                }
            } catch (Exception e) {
                // Any failure while parsing or updating the screen is logged and routed through
                // onError as a ParseError, so the user sees the error and the cover falls back to
                // the plain color.
                Log.e(TAG, "Failed to handle subject info", e);
                onError(new ParseError(e));
            }
        }

        /**
         * Called if an error occurs.
         * Sets the coverpic background to the light color and shows the error.
         * @param err
         */
        @Override
        public void onError(VolleyError err) {
            // Gives the cover a plain light background so the header is not left empty when no
            // image loads.
            coverpic.setBackgroundColor(getResources().getColor(R.color.light));
            SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(err), coordinatorLayout, false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves -1, which is then used as is in the database lookup and in
            // the URLs.
            subjectId = intent.getIntExtra("subjectId", -1);
            sessionId = intent.getIntExtra("sessionId", -1);
            subjectName = intent.getStringExtra("subjectName");
        }

        // The layout must be set before any findViewById call below, or those calls would return
        // null.
        setContentView(R.layout.activity_course_detail);
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        // setSupportActionBar has just installed the toolbar, so the action bar is present here
        // and the up arrow is shown.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        collapsingToolbarLayout.setTitle(subjectName);

        Typeface font = ResourcesCompat.getFont(getApplicationContext(), R.font.customfont);
        collapsingToolbarLayout.setCollapsedTitleTypeface(font);
        collapsingToolbarLayout.setExpandedTitleTypeface(font);
        coverpic = (ImageView) findViewById(R.id.coverpic);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);

        // Called last because it uses viewPager and its response handler uses coverpic and
        // coordinatorLayout, which are all assigned above.
        getSubjectInfo();
    }

    /**
     * Builds a new adapter on every call, replacing any earlier one. The tab order is About, then
     * lesson plan or lectures, flipped lectures, related videos, discussion, backpack, bookmarks
     * and subscribers. For example, an empty description with counts 0 and 3, the YouTube setting
     * off and no subscribers gives Flipped Lectures, Discussion, Backpack and Bookmarks.
     */
    private void setupViewPager(ViewPager viewPager, String subjectDescription,
                                int lectureCount,
                                int flippedlectureCount, JSONArray courseSubscribers) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // A null or empty description leaves out the About tab.
        if (subjectDescription != null && !subjectDescription.isEmpty())
            adapter.addFragment(AboutCourseFragment.newInstance(subjectId, sessionId,
                    subjectDescription), getString(R.string.about));
        // A count of 0 hides the tab; -1 means the count is unknown and the tab is kept.
        if (lectureCount > 0 || lectureCount == -1) {
            if (lessonPlanAvailable == 1) {
                adapter.addFragment(LessonPlanFragment.newInstance(subjectId, sessionId),
                        getString(R.string.lesson_plan));
            } else {
                adapter.addFragment(LectureListFragment.newInstance(subjectId, sessionId),
                        getString(R.string.lectures));
            }
        }
        if (flippedlectureCount > 0 || flippedlectureCount == -1)
            adapter.addFragment(FlippedLectureFragment.newInstance(subjectId, sessionId),
                    getString(R.string.flipped_lectures));

        DiscussionFragment discussionFragment = DiscussionFragment.newInstance("subject", subjectId,
                sessionId);
        BackpackFragment backpackFragment = BackpackFragment.newInstance(subjectId, sessionId);
        SubjectBookmarkFragment subjectBookmarkFragment = SubjectBookmarkFragment.newInstance(subjectId, sessionId);
        // Related videos are added only when the stored YouTube setting is 1.
        int youtube = SharedPrefsUtils.getYoutube(this);
        if (youtube == 1) {
            adapter.addFragment(YoutubeVideosFragment.newInstance(subjectId, sessionId),
                    getString(R.string.related_videos));
        }
        // Discussion, backpack and bookmarks are added on every call, whatever the counts.
        adapter.addFragment(discussionFragment, getString(R.string.discussion));
        adapter.addFragment(backpackFragment, getString(R.string.backpack));
        adapter.addFragment(subjectBookmarkFragment, getString(R.string.bookmarks));
        // A null or empty subscriber array adds no tab; the cached path in getSubjectInfo always
        // passes an empty array.
        if (courseSubscribers != null && courseSubscribers.length() > 0) {
            CourseSubscribersFragment subscribersFragment = CourseSubscribersFragment.newInstance(courseSubscribers);
            adapter.addFragment(subscribersFragment, getString(R.string.subscribers));
        }

        viewPager.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.course_detail_menu, menu);
        // The menu is stored so the network handlers can change item visibility later; the
        // updateMenu call below applies a subscribed state that may already be known.
        optionsMenu = menu;
        MenuItem subscribeMenu = menu.findItem(R.id.action_subscribe);
        MenuItem unsubscribeMenu = menu.findItem(R.id.action_unsubscribe);
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        UserProfile userProfile = dbAdapter.getUserProfile();
        dbAdapter.closeDb();
        // Hides both items for professors and for any profile with self-enroll 0. updateMenu only
        // shows items for students with self-enroll 1, so these stay hidden.
        if (userProfile != null && (userProfile.getUserType() == ConstantMap.PROF || userProfile.getSelfenroll() == 0)) {
            subscribeMenu.setVisible(false);
            unsubscribeMenu.setVisible(false);
        }
        updateMenu();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen; subscribe sends a request right away, while unsubscribe first asks
        // for confirmation in a dialog.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_subscribe) {
            subscribe();
        } else if (id == R.id.action_unsubscribe) {
            unSubscribe(subjectId, sessionId);
        }

        return super.onOptionsItemSelected(item);
    }

    private void updateMenu() {
        // Reads the user profile from the database on every call. Students with self-enroll 1 see
        // exactly one of the two items, chosen by subscribed; professors see neither. Any other
        // profile, or a null profile, leaves the current visibility unchanged.
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        UserProfile userProfile = dbAdapter.getUserProfile();
        dbAdapter.closeDb();
        if (userProfile != null && userProfile.getUserType() == ConstantMap.STUDENT && userProfile.getSelfenroll() == 1) {
            if (optionsMenu != null && subscribed) {
                optionsMenu.findItem(R.id.action_subscribe).setVisible(false);
                optionsMenu.findItem(R.id.action_unsubscribe).setVisible(true);
            } else if (optionsMenu != null) {
                optionsMenu.findItem(R.id.action_subscribe).setVisible(true);
                optionsMenu.findItem(R.id.action_unsubscribe).setVisible(false);
            }
        } else if (optionsMenu != null && userProfile != null && userProfile.getUserType() == ConstantMap.PROF) {
            optionsMenu.findItem(R.id.action_subscribe).setVisible(false);
            optionsMenu.findItem(R.id.action_unsubscribe).setVisible(false);
        }
    }

    /**
     * This method is used to get subject info from server.
     */
    public void getSubjectInfoFromServer() {
        // Builds the URL from the stored server base and a formatted resource string filled with
        // subjectId and sessionId, and sends a bearer token and a fixed appVersion header. The
        // result is handled only by subjectInfoResponseHandler.
        String url = SharedPrefsUtils.getIP(AppController.getInstance()) + String.format(
                getString(R.string.get_subject_info), subjectId, sessionId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController
                .getInstance()));
        headers.put("appVersion", String.valueOf(95));
        // request method 0: GET
        Volley.getResponseStringFromServer(url, Request.Method.GET, headers, null,
                subjectInfoResponseHandler);
    }

    /**
     * This method is used to get subject Info.It gets the subject info from db and from server and
     * updates the UI with latest information.
     */
    public void getSubjectInfo() {

        // Reads the cached subject so the screen can show tabs before the server answers.
        DBAdapter dbAdapter = new DBAdapter();
        //create database
        dbAdapter.createDb();
        //get subject information for given subjectId and sessionId.
        Subject subject = dbAdapter.getSubjectDetails(subjectId, sessionId);
        //close database.
        dbAdapter.closeDb();

        /*
         * Check whether subject is synced or not.
         * If subject is synced , then show subject description with corresponding info.
         * */
        if (subject != null && subject.getIsSynced() == 1) {
            // Only a subject with isSynced equal to 1 is shown from the cache, with no subscribers
            // tab; otherwise the screen stays empty until the server responds.
            lessonPlanAvailable = subject.getLessonPlanAvailable();
            if (subject.getSubscribed() == 1) {
                subscribed = true;
            } else {
                subscribed = false;
            }
            updateMenu();
            setupViewPager(viewPager, subject.getSubjectDescription(), subject.getVideoCount(),
                    subject.getFlippedLecturesCount(), new JSONArray());
            tabLayout = (TabLayout) findViewById(R.id.tabs);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.setSelectedTabIndicatorHeight(2);
            tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));

        }
        // Runs whether or not the cache was used, so the server data always replaces the cached
        // tabs once it arrives.
        getSubjectInfoFromServer();

    }

    /**
     * Logs an analytics event and then posts the subscribe request for the current subject; the UI
     * changes only when subscribeResponseHandler gets the response.
     */
    public void subscribe() {
        Bundle bundle = new Bundle();
        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Name", subjectName);
        bundle.putString("SubjectId", String.valueOf(subjectId));
        bundle.putString("SessionId", String.valueOf(sessionId));
        mFirebaseAnalytics.logEvent("CourseSubscribed", bundle);
        String url = SharedPrefsUtils.getIP(AppController.getInstance()) + String.format(
                getString(R.string.subscribe_course), subjectId, sessionId);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController
                .getInstance()));
        headers.put("appVersion", String.valueOf(95));
        // request method 1: POST
        Volley.getResponseStringFromServer(url, Request.Method.POST, headers, null,
                subscribeResponseHandler);
    }

    /**
     * Stores the given ids in the fields the accept handler reads, logs the analytics event before
     * the user confirms, and shows a confirmation dialog.
     */
    public void unSubscribe(int subjectId, int sessionId) {
        this.subjectId = subjectId;
        this.sessionId = sessionId;
        Bundle bundle = new Bundle();
        bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Name", subjectName);
        bundle.putString("SubjectId", String.valueOf(this.subjectId));
        bundle.putString("SessionId", String.valueOf(this.sessionId));
        mFirebaseAnalytics.logEvent("CourseUnsubscribed", bundle);
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dlg_unsubscribe_course);
        PrivitiaTextView desc = (PrivitiaTextView) dlg.findViewById(R.id.desc);
        PrivitiaButton cancel = (PrivitiaButton) dlg.findViewById(R.id.cancel);
        PrivitiaButton accept = (PrivitiaButton) dlg.findViewById(R.id.accept);
        desc.setText(R.string.course_unsubscribe_msg);
        dlg.show();
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog without sending anything.
                dlg.dismiss();
            }
        });
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL uses the activity fields set at the top of unSubscribe, not the method
                // parameters.
                String url = SharedPrefsUtils.getIP(AppController.getInstance()) + String
                        .format(getString(R.string.unsubscribe_course), CourseDetailsActivity.this.subjectId, CourseDetailsActivity
                                .this.sessionId);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController
                        .getInstance()));
                headers.put("appVersion", String.valueOf(95));
                // request method 1: POST
                Volley.getResponseStringFromServer(url, Request.Method.POST, headers, null,
                        unSubscribeResponseHandler);
                // The dialog closes right after sending, without waiting for the response;
                // unSubscribeResponseHandler reports the result.
                dlg.dismiss();
            }
        });
    }

}
