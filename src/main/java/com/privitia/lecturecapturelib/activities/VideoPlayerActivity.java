/*
 * Plays one lecture video for a timetable entry, with a slides overlay and tabs for slides, chat
 * and backpack items. Startup is a chain of network callbacks: onCreate calls refreshToken, whose
 * success calls getUserProfile, then getVideoDetails, then play, which probes every play path and
 * hands them to tryPlaying, which calls start. A failed step shows an error and the chain stops
 * there. Playback positions are kept in milliseconds in curPosition and pushed into
 * VideoPlaybackView by start. In landscape the slides sit in a small overlay that can swap places
 * with the video; usage and playback failures are reported to the server.
 */
package com.privitia.lecturecapturelib.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.upstream.FileDataSource;
import com.google.android.exoplayer.upstream.HttpDataSource;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.adapters.ViewPagerAdapter;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.exoplayer.DemoPlayer;
import com.privitia.lecturecapturelib.fragments.BackpackFragment;
import com.privitia.lecturecapturelib.fragments.RecordedChatFragment;
import com.privitia.lecturecapturelib.fragments.SlideFragment;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.models.Backpack;
import com.privitia.lecturecapturelib.models.EditingCoord;
import com.privitia.lecturecapturelib.models.Rating;
import com.privitia.lecturecapturelib.models.Slides;
import com.privitia.lecturecapturelib.models.VideoParams;
import com.privitia.lecturecapturelib.networkInteraction.Volley;
import com.privitia.lecturecapturelib.play.VideoControllerView;
import com.privitia.lecturecapturelib.play.VideoFullScreenControl;
import com.privitia.lecturecapturelib.play.VideoPlaybackView;
import com.privitia.lecturecapturelib.utils.Connectivity;
import com.privitia.lecturecapturelib.utils.ErrorUtils;
import com.privitia.lecturecapturelib.utils.PrivitiaButton;
import com.privitia.lecturecapturelib.utils.PrivitiaTextView;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.ProgressUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;
import com.privitia.lecturecapturelib.utils.SnackbarUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity extends BaseActivity implements VideoFullScreenControl, SlideFragment.onHorizontalItemClicked, DemoPlayer.InternalErrorListener, VideoPlaybackView.VideoPlaybackReady {

    private static final String TAG = "VideoPlayerActivity";
    private static final float NO_RATING = -1f;
    /**
     * Intent extra keys read in onCreate; a missing ttid extra leaves timetableId at 0.
     */
    public static final String KEY_TOKEN = "token";
    public static final String KEY_TTID = "ttid";

    VideoPlaybackView videoPlaybackView;
    private VideoControllerView controllerView;

    public VideoParams videoParams;
    long videoId;
    long fcId;
    int timetableId;
    String _topic;
    int _subjectId;
    int _sessionId;
    String _token;
    int userId;
    /**
     * All three positions are in milliseconds. A curPosition of 0 means "not yet known", so
     * getVideoDetails replaces it with the server start position.
     */
    private int curPosition;
    private int startPosition = 0;
    private int endPosition = 0;
    String _refreshedToken;
    /**
     * Overlay size used in portrait; onConfigurationChanged recomputes both values from the screen
     * height in landscape and restores 280 by 158 in portrait.
     */
    private int slidesViewWidth = 280;
    private int slidesViewHeight = 158;
    /**
     * Guards videoPlayed so the played report is posted at most once per activity instance.
     */
    private boolean isPlayerReady = true;
    /**
     * True after the user hides the overlay with the pip button; landscape rotation then leaves
     * the overlay hidden.
     */
    private boolean isPipDisabled = false;
    private boolean isLiveLecture = false;
    /**
     * Counts HEAD probe replies in play(); compared with the number of play paths to know when
     * every probe has answered.
     */
    private int playPathChecks = 0;
    private boolean foundPlayableURL = false;
    /**
     * Set once the player finishes loading; from then on logNotPlayed returns without reporting.
     */
    private boolean canPlay = false;

    /**
     * Chosen playback URL. Once it is set, tryPlaying returns at once, so only the first playable
     * path starts the player.
     */
    private String videoPlayUrl ;

    // viewgroups
    LinearLayout linearLayout;
    /**
     * Container of the main video area; slidesView1 below is the overlay container that holds the
     * pipSlide fragment.
     */
    FrameLayout videoLayout;
    private FrameLayout slidesView1;
    LinearLayout ratingLayout;

    //buttons
    PrivitiaButton downloadButton;
    private PrivitiaButton rateVideo;
    private PrivitiaTextView avgRatingBtn;
    private PrivitiaTextView users;
    private PrivitiaTextView seperator;
    ImageButton addNotesButton;
    ImageButton addBookmarkButton;
    ImageButton addQuestionButton;
    ProgressDialog dialog;

    //fragments
    SlideFragment slideFragment;
    /**
     * pipSlide lives in the landscape overlay, while slideFragment is the Slides tab page; both
     * are moved to the current slide by the controller progress listener.
     */
    SlideFragment pipSlide;

    // View pager
    ViewPager viewPager;
    TabLayout tabLayout;

    /**
     * The next three lists come from the VideoParams parsed in getVideoDetails; slidesList starts
     * empty so size checks before that response do not fail.
     */
    ArrayList<EditingCoord> editingCoords;
    ArrayList<Slides> slidesList = new ArrayList<>();
    ArrayList<Backpack> backpackArrayList;
    private Rating videoRating;

    /**
     * True while the video occupies the small overlay slot and the slides fill the main area.
     * onPagerImageClick sets it; a tap on the video or a landscape rotation clears it.
     */
    private boolean toggleViews;
    /**
     * Set in onResume once videoParams exists. A later getVideoDetails response then refreshes the
     * existing slide tab instead of building the tabs and starting playback again.
     */
    private boolean isVideoPlaying = false;

    /**
     * Overrides the requested orientation from raw sensor angles, but only when system auto-rotate
     * is on. Each band is about 20 degrees wide, and the orientation is reapplied only if it
     * differs from the current one, so steady readings don't re-request it. Lying flat (-1)
     * keeps the current one.
     */
    OrientationEventListener orientationEventListener = new OrientationEventListener(AppController.getInstance()) {
        @Override
        public void onOrientationChanged(int orientation) {
            // A value of 0 means system auto-rotate is off, and the default of 0 covers a missing
            // setting, so the sensor is then ignored.
            int autoRotate = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
            if (autoRotate == 0)
                return;
            int curr = getRequestedOrientation();
            if ((curr != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) && (orientation > 80 && orientation < 100)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } else if (curr != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT && (orientation > 170 && orientation < 190)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
            } else if (curr != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && (orientation > 260 && orientation < 280)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (curr != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && (orientation > 350 || orientation >= 0 && orientation < 10)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    };
    /**
     * Both values are player positions in milliseconds read from the view, not wall-clock times,
     * so their difference is the stretch of video played.
     */
    private long usageStartTime;
    private long usageEndTime;
    /**
     * Set in onPause and cleared in onResume. While it is true, start does not resume the player
     * and no error dialog is created.
     */
    private boolean activityPaused = false;
    /**
     * Set by onError when the player reports an internal error.
     */
    private boolean errorPlayingVideo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        setContentView(R.layout.playback);

        // Both values come from the launching intent; _token is the starting credential that
        // refreshToken exchanges for _refreshedToken.
        timetableId = getIntent().getIntExtra(KEY_TTID, 0);
        _token = getIntent().getStringExtra(KEY_TOKEN);
        playPathChecks = 0;
        videoPlaybackView = findViewById(R.id.videoPlaybackView);
        linearLayout = findViewById(R.id.linearLayout);
        videoLayout = findViewById(R.id.frameLayout);
        slidesView1 = findViewById(R.id.innerFrameLayout);
        downloadButton = findViewById(R.id.download);
        avgRatingBtn = findViewById(R.id.avg_rating);
        users = findViewById(R.id.users);
        rateVideo = findViewById(R.id.rate_video);
        addNotesButton = findViewById(R.id.add_notes_btn);
        addBookmarkButton = findViewById(R.id.add_bookmark_btn);
        addQuestionButton = findViewById(R.id.add_question_btn);
        ratingLayout = findViewById(R.id.ratingLayout);
        seperator = findViewById(R.id.seperator);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);

        // Start and end are 0 and startPosition is still 0 here; setPosition and start push the
        // real values later.
        videoPlaybackView.setFullScreenController(this);
        videoPlaybackView.setStartPosition(0);
        videoPlaybackView.setCurPosition(startPosition);
        videoPlaybackView.setEndPosition(endPosition);
        videoPlaybackView.setFullScreen(false);
        videoPlaybackView.setPlaybackListener(this);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        // Keeps the video at 16:9 across the full width; for example, a width of 1080 gives 1080 *
        // 9 / 16 = 607 after integer division.
        int height = width * 9 / 16;
        videoPlaybackView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        //Media controller View initialization
        controllerView = videoPlaybackView.findViewById(R.id.controllerView);

        final Toolbar toolbar = videoPlaybackView.findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Video");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Keeps the display awake for the whole time this activity's window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // These controls are hidden from the start and nothing in this activity shows them again.
        seperator.setVisibility(View.GONE);
        rateVideo.setVisibility(View.GONE);
        downloadButton.setVisibility(View.GONE);
        addBookmarkButton.setVisibility(View.GONE);
        addNotesButton.setVisibility(View.GONE);
        addQuestionButton.setVisibility(View.GONE);

        controllerView.setOnProgressChangedListener(new VideoControllerView.onProgressChangedListener() {
            @Override
            public void onProgress(int progress) {
                // The controller reports milliseconds while slide time points are in seconds.
                // Slide i matches when timepoint <= seconds < end_point, and the first match wins;
                // for example, progress 65400 gives 65, which selects a slide running from 60 to
                // 90 in both fragments.
                progress = progress / 1000;
                for (int i = 0; i < slidesList.size(); i++) {
                    if (progress < slidesList.get(i).getTimepoint() || progress >= slidesList.get(i).getEnd_point()) {
                        continue;
                    }
                    if (slideFragment != null)
                        slideFragment.setPagerViewPosition(i);
                    if (pipSlide != null)
                        pipSlide.setPagerViewPosition(i);
                    break;
                }
            }

            @Override
            public void hide() {
                // Moves the toolbar up by its own height so it leaves the screen.
                toolbar.animate().y(-toolbar.getHeight()).setDuration(200);
                videoPlaybackView.hidePlayPause();
                int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
                // Without the swap, the slides overlay drops to the bottom edge. With the swap in
                // landscape, the video is the small view, so it is moved instead.
                if (!toggleViews) {
                    slidesView1.animate().y(screenHeight - slidesView1.getHeight()).setDuration(200);
                } else if (toggleViews && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    videoPlaybackView.animate().y(screenHeight - videoPlaybackView.getHeight()).setDuration(200);
                }
            }

            @Override
            public void show() {
                toolbar.animate().y(0).setDuration(200);
                videoPlaybackView.showPlayPause();
                DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                if (!toggleViews) {
                    // Lifts the small view above the controller bar so the bar does not cover it.
                    slidesView1.animate().y(screenHeight - videoPlaybackView.controllerView.getHeight() - slidesView1.getHeight()).setDuration(200);
                } else if (toggleViews && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    videoPlaybackView.animate().y(screenHeight - videoPlaybackView.controllerView.getHeight() - videoPlaybackView.getHeight()).setDuration(200);
                }
            }

            @Override
            public void saveContentUsage() {
                // The end time is read before anything else so the usage span reflects the
                // position at the moment the report is requested.
                setUsageEndTime();
                saveCurrentPosition();
                saveVideoUsage();
            }

        });

        // Starts the load chain; nothing plays until every network step has succeeded.
        refreshToken();

        videoPlaybackView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // When the video is the small view, a tap swaps the two layout params back.
                    // The video takes the overlay's current, full-size params, the overlay takes
                    // the video's small ones, and pipSlide returns to pip mode at the overlay
                    // height.
                    if (toggleViews && slidesView1.getVisibility() == View.VISIBLE) {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        FrameLayout.LayoutParams slideViewParams = (FrameLayout.LayoutParams) slidesView1.getLayoutParams();
                        FrameLayout.LayoutParams videoViewParams = (FrameLayout.LayoutParams) videoPlaybackView.getLayoutParams();
                        videoPlaybackView.setY(dm.heightPixels - videoPlaybackView.getHeight());
                        videoPlaybackView.setLayoutParams(slideViewParams);
                        if (pipSlide != null) {
                            pipSlide.setLayoutHeight(slidesViewHeight);
                            pipSlide.setIsPipMode(true);
                        }
                        toggleViews = false;
                        slidesView1.setLayoutParams(videoViewParams);
                        slidesView1.bringToFront();
                    } else
                        controllerView.toggleShowHide();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        FrameLayout.LayoutParams videLayoutParams = (FrameLayout.LayoutParams) videoPlaybackView.getLayoutParams();
        RelativeLayout.LayoutParams controllerParams = (RelativeLayout.LayoutParams) videoPlaybackView.controllerView.getLayoutParams();
        // Landscape fills the screen with the video. The overlay is a 16:9 box one third of the
        // screen high, for example 1080 high gives 1080 / 3 = 360 and 1080 * 16 / 27 = 640, pinned
        // to the bottom end corner.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            videLayoutParams.width = displayMetrics.widthPixels;
            videLayoutParams.height = displayMetrics.heightPixels;
            controllerParams.width = displayMetrics.widthPixels;
            videoPlaybackView.setLayoutParams(videLayoutParams);
            videoPlaybackView.controllerView.setLayoutParams(controllerParams);
            videoPlaybackView.controllerView.updateFullScreen();
            slidesViewWidth = (displayMetrics.heightPixels * 16) / 27;
            slidesViewHeight = displayMetrics.heightPixels / 3;
            FrameLayout.LayoutParams slideLayoutParams = new FrameLayout.LayoutParams(slidesViewWidth, slidesViewHeight);
            // The swap flag is cleared because both views get fresh params here: the video takes
            // the full screen and the overlay takes the new corner params.
            toggleViews = false;
            slideLayoutParams.gravity = Gravity.BOTTOM | Gravity.END;

            // The pip button and overlay are used only when slides exist, and the overlay stays
            // hidden if the user turned it off earlier.
            if (slidesList != null && slidesList.size() != 0) {
                videoPlaybackView.ShowHidePipButton(true);
                if (!isPipDisabled) {
                    slidesView1.setVisibility(View.VISIBLE);
                }
                slidesView1.setLayoutParams(slideLayoutParams);
                slidesView1.bringToFront();
                if (pipSlide != null) {
                    pipSlide.setIsPipMode(true);
                    pipSlide.setLayoutHeight(slidesViewHeight);
                    // pipSlide is put in pip mode at the new overlay height and then hidden.
                    pipSlide.hide();
                }
            }
            viewPager.setVisibility(View.GONE);
            tabLayout.setVisibility(View.GONE);
            ratingLayout.setVisibility(View.GONE);
            // Switches the window to full screen; the portrait branch reverses both flags.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait restores the fixed overlay size, hides the overlay and pip button, and
            // shows the tabs and rating row again below a 16:9 video.
            slidesViewWidth = 280;
            slidesViewHeight = 158;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            slidesView1.setVisibility(View.GONE);
            videLayoutParams.width = displayMetrics.widthPixels;
            videLayoutParams.height = (videLayoutParams.width * 9) / 16;
            videoPlaybackView.setY(displayMetrics.widthPixels - videoPlaybackView.getHeight());
            videoPlaybackView.setLayoutParams(videLayoutParams);
            controllerParams.width = displayMetrics.widthPixels;
            videoPlaybackView.controllerView.setLayoutParams(controllerParams);
            tabLayout.setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.VISIBLE);
            ratingLayout.setVisibility(View.VISIBLE);
            slidesView1.setVisibility(View.GONE);
            videoPlaybackView.ShowHidePipButton(false);
        }
    }

    /**
     * Exchanges the intent token for a fresh one. Success stores it in _refreshedToken and
     * continues with getUserProfile; a reply without a token field or a network error shows a
     * snackbar and the chain stops.
     */
    public void refreshToken() {
        NetworkUtils.getInstance().regenerateToken(_token, "impartuslc", new VolleyResponseHandler() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    _refreshedToken = jsonObject.getString("token");
                    getUserProfile();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    SnackbarUtils.showSnackbar(VideoPlayerActivity.this.getString(R.string.error_unknown), linearLayout, false);
                }
            }

            @Override
            public void onError(VolleyError error) {
                SnackbarUtils.showSnackbar(VideoPlayerActivity.this.getString(R.string.error_unknown), linearLayout, false);
            }
        });
    }

    public void getUserProfile() {
        // The profile request is made with the original _token, not the refreshed one; its userId
        // is later given to the chat tab.
        Volley.getJsonObjectFromServer(SharedPrefsUtils.getIP(AppController.getInstance()) + AppController.getInstance().getString(R.string.get_user_profile), _token, Request.Method.GET, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject profile) {
                try {
                    userId = profile.getInt("userId");
                    getVideoDetails();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    SnackbarUtils.showSnackbar(VideoPlayerActivity.this.getString(R.string.error_unknown), linearLayout, false);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                SnackbarUtils.showSnackbar(VideoPlayerActivity.this.getString(R.string.error_unknown), linearLayout, false);
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }

    private void getVideoDetails() {
        // The progress dialog stays up until either callback below dismisses it; onDestroy also
        // dismisses it if the activity ends first.
        dialog = ProgressUtils.createProgressDialog(getString(R.string.fetchingData), this);
        dialog.show();

        NetworkUtils.getInstance().getVideoInfoForTT(timetableId, _refreshedToken, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                Type type = new TypeToken<VideoParams>() {
                }.getType();
                // Gson fills only fields marked with @Expose, so VideoParams fields without the
                // annotation stay at their defaults.
                videoParams = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson(jsonObject.toString(), type);
                fcId = videoParams.getFcid();
                // A liveStream value of 3 marks the lecture as live, which adds the chat tab in
                // setupViewPager.
                isLiveLecture = videoParams.getLiveStream() == 3;
                _subjectId = (int) videoParams.getSubjectid();
                _sessionId = videoParams.getSessionId();
                _topic = videoParams.getLecturetopic();
                try {
                    // The title is set inside a try block so a missing action bar only logs an
                    // error instead of stopping the rest of the setup.
                    getSupportActionBar().setTitle(_topic);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "NPE");
                }
                slidesList = videoParams.getSlides();
                backpackArrayList = videoParams.getBackpacks();
                // The Backpack tab lists the local database.
                DBAdapter dbAdapter = new DBAdapter();
                // The database is opened, written and closed around this single save.
                dbAdapter.createDb();
                dbAdapter.saveVideoBackpack(videoParams);
                dbAdapter.closeDb();
                videoId = videoParams.getVid();

                videoRating = videoParams.getRating();
                editingCoords = videoParams.getEditingcoords();

                int tapntoggle = videoParams.getTapntoggle();
                videoPlaybackView.setToggleViews(tapntoggle);
                // The server start position is in seconds and is used only when no position is
                // known yet; for example, startpos 90 gives 90000 ms. A position kept from an
                // earlier pause is left as it is.
                if (curPosition == 0) {
                    curPosition = videoParams.getStartpos() * 1000;
                }
                // The edit coordinates reach the player only when the server sent them.
                boolean isEdit = editingCoords != null & videoPlaybackView != null;
                if (isEdit) {
                    videoPlaybackView.setEdit(editingCoords);
                }
                // Without rating data the row shows 0.0 and 0 students.
                if (videoRating != null) {
                    avgRatingBtn.setText("" + videoRating.getAvgrating());
                    users.setText("" + videoRating.getnStudents());
                } else {
                    avgRatingBtn.setText("0.0");
                    users.setText("0");
                }

                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The overlay fragment is created even when slidesList is empty, but the overlay
                // stays hidden until a landscape rotation with slides shows it.
                pipSlide = SlideFragment.newInstance(slidesList, videoId);
                fragmentTransaction.add(slidesView1.getId(), pipSlide, "pipSlideFragment");
                // commitAllowingStateLoss lets the transaction go ahead even if the response
                // arrives after the activity state was saved, where a plain commit would throw.
                fragmentTransaction.commitAllowingStateLoss();
                slidesView1.setVisibility(View.GONE);

                // The first response builds the tabs and starts play(). When onResume has already
                // marked playback, only the slide list and adapter are refreshed.
                if (!isVideoPlaying) {
                    setupViewPager(viewPager, userId);
                    tabLayout.setupWithViewPager(viewPager);
                    tabLayout.setSelectedTabIndicatorHeight(2);
                    tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.colorAccent));
                    play();
                } else {
                    if (slidesList.size() != 0)
                        slideFragment.setSlidesArrayList(slidesList);
                    viewPager.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // The maxViewsConsumed and unAuthorized codes get a dialog that closes the
                // activity when dismissed; any other error only shows a snackbar.
                if (dialog.isShowing())
                    dialog.dismiss();
                String errorCode = ErrorUtils.showServerError(error);
                if (errorCode.equals("maxViewsConsumed")) {
                    createDialog(getString(R.string.maxviewsConsumed));
                    return;
                } else if (errorCode.equals("unAuthorized")) {
                    createDialog(getString(R.string.unAuthorized));
                    return;
                }
                SnackbarUtils.showSnackbar(ErrorUtils.OnErrorResponse(error), linearLayout, false);
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {
            }
        });
    }

    /**
     * Returns the player position in milliseconds, or 0 when there is no view.
     */
    public int getVideoCurrentPosition() {
        if (videoPlaybackView != null)
            return videoPlaybackView.getCurrentPosition();
        else
            return 0;
    }

    /**
     * Tab order is Slides (only when slides exist), then Chat (only for live lectures), then
     * Backpack, which is always present.
     */
    void setupViewPager(ViewPager viewPager, int userId) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        if (slidesList.size() > 0) {
            slideFragment = SlideFragment.newInstance(this.slidesList, this.videoId);
            adapter.addFragment(slideFragment, getString(R.string.slides));
        }
        if (isLiveLecture)
            adapter.addFragment(RecordedChatFragment.newInstance(timetableId, userId), getString(R.string.chat));
        adapter.addFragment(BackpackFragment.newInstance(_subjectId, _sessionId, videoId, () -> 0, true), getString(R.string.backpack));
        viewPager.setAdapter(adapter);
    }

    // hides the access token carried in playback URLs before they are logged
    private static String maskToken(String url) {
        // The pattern replaces everything up to the next ampersand; for example
        // "id=5&token=abc&x=1" becomes "id=5&token=***&x=1".
        return url.replaceAll("token=[^&]*", "token=***");
    }

    /**
     * Entries are scanned in array order, not in the order their probes finished, and the first
     * one marked result 1 is played. An earlier call that already chose a URL makes later calls
     * return at once.
     */
    private void tryPlaying(JSONArray response) {
        if (!TextUtils.isEmpty(videoPlayUrl))
            return;

        boolean playing = false;
        try {
            for (int i = 0; i < response.length(); i++) {
                JSONObject obj = ((JSONObject) response.get(i));
                if (obj.has("result") && obj.getInt("result") == 1) {
                    // Two fixed hosts are switched from http to https before the URL is used.
                    String url = obj.getString("url").replace("http://a.lectures.example", "https://a.lectures.example").replace("http://b.lectures.example", "https://b.lectures.example");
                    Log.d(TAG, "Playing from:" + maskToken(url));
                    // A URL ending in m3u8 is played as HLS; any other playable URL is handed to
                    // the player with the generic content type.
                    if (url.trim().endsWith("m3u8")) {
                        this.videoPlayUrl = url;
                        videoPlaybackView.setVideoURI(Uri.parse(url));
                        videoPlaybackView.setContentType(VideoPlaybackView.TYPE_HLS);
                    } else {
                        this.videoPlayUrl = url;
                        videoPlaybackView.setVideoURI(Uri.parse(url));
                        videoPlaybackView.setContentType(VideoPlaybackView.TYPE_OTHER);
                    }
                    start();
                    playing = true;
                    break;
                }
            }
            // When no entry is marked playable, the message contains "Unable to connect", so
            // printInternalError shows the unable-to-connect title and logs an id of -1.
            if (!playing) {
                printInternalError("error", new Exception("Unable to connect: Valid playback source not found"));
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void play() {
        if (videoPlaybackView == null)
            return;

        // Probe state is reset so results from an earlier play() call are not counted.
        playPathChecks = 0;
        foundPlayableURL = false;
        NetworkUtils.getInstance().getVideoPlayPaths(_refreshedToken, videoId, new JsonArrayResponseHandler() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    for (int i = 0; i < response.length(); i++) {
                        final JSONObject thisResponse = (JSONObject) response.get(i);
                        // A tp parameter with the current time is inserted before the token, so
                        // each call probes a URL that differs from earlier calls. A URL without
                        // "&token=" is left unchanged.
                        thisResponse.put("url", thisResponse.getString("url").replace("&token=", "&tp=" + System.currentTimeMillis() + "&token="));

                        Log.d(TAG, "Trying:" + maskToken(thisResponse.getString("url")));

                        // Each path gets a HEAD probe with a 10000 ms timeout, and all probes run
                        // at once. An empty path list starts no probe, so tryPlaying is never
                        // called.
                        Volley.makeHeadRequest(thisResponse.getString("url"), 10000, new VolleyResponseHandler() {
                            @Override
                            public void onSuccess(String headResponse) {
                                ++playPathChecks;
                                // A reply whose trimmed text starts with "#EXTM3U" marks the entry
                                // playable (result 1); any other reply marks it 0.
                                if (headResponse.trim().startsWith("#EXTM3U")) {
                                    foundPlayableURL = true;
                                    try {
                                        thisResponse.put("result", 1);
                                        Log.d(TAG, "Can play:" + maskToken(thisResponse.getString("url")));
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                } else {
                                    try {
                                        thisResponse.put("result", 0);
                                        Log.d(TAG, "Can't play:" + maskToken(thisResponse.getString("url")));
                                    } catch (JSONException e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }

                                // Playback is tried as soon as any probe succeeds or when all have
                                // answered. For example, with three paths where the second answers
                                // first and is playable, that entry starts at once and later
                                // replies return early in tryPlaying.
                                if (playPathChecks == response.length() || foundPlayableURL) {
                                    tryPlaying(response);
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                ++playPathChecks;
                                try {
                                    thisResponse.put("result", 0);
                                    Log.d(TAG, "Can't play:" + maskToken(thisResponse.getString("url")));
                                } catch (JSONException e) {
                                    Log.e(TAG, e.toString());
                                }

                                // A failed probe triggers tryPlaying only when it is the last to
                                // answer; if an earlier probe found a playable URL, playback has
                                // already started.
                                if (playPathChecks == response.length()) {
                                    tryPlaying(response);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failing to fetch the paths at all is reported with the unable-to-connect
                // message.
                printInternalError("error", new Exception("Unable to connect: getVideoPlayPaths failed"));
            }
        });
    }

    public void start() {
        // Nothing happens while paused; onResume calls start again once videoParams exists.
        if (videoPlaybackView != null && !activityPaused) {
            videoPlaybackView.setCurPosition(curPosition);
            videoPlaybackView.start();
            // The internal error listener is attached only when the player already exists and
            // needs no preparation.
            if (!videoPlaybackView.isPlayerNeedsPrepare() && videoPlaybackView.getPlayer() != null)
                videoPlaybackView.getPlayer().setInternalErrorListener(this);
        }
    }

    public void pause() {
        if (videoPlaybackView != null) {
            videoPlaybackView.pause();
        }
    }

    /**
     * Arguments are in seconds and stored in milliseconds; current becomes both the resume point
     * and startPosition. A negative rating, such as the -1 from onClick, leaves the player rating
     * unchanged.
     */
    public void setPosition(int start, int current, int end, float rating) {
        curPosition = startPosition = current * 1000;
        endPosition = end * 1000;
        if (videoPlaybackView != null) {
            videoPlaybackView.setStartPosition(start * 1000);
            videoPlaybackView.setCurPosition(curPosition);
            videoPlaybackView.setEndPosition(endPosition);
            if (rating >= 0)
                videoPlaybackView.setRating(rating);
        }
        start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
        // Before getVideoDetails has parsed videoParams there is nothing to resume; the load chain
        // starts playback itself.
        if (videoParams != null) {
            start();
            isVideoPlaying = true;
        }

        orientationEventListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        // The position is read before pause() so the next start resumes at the same point.
        saveCurrentPosition();
        setUsageEndTime();
        pause();
        orientationEventListener.disable();
    }

    @Override
    public void onBackPressed() {
        setUsageEndTime();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (controllerView != null) {
            // Pending controller messages are removed so none run after the activity is gone.
            controllerView.removeMessages();
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * The span is in seconds, derived from player positions; for example, 10000 to 25500 ms gives
     * 15.5. Anything under one whole second is not reported.
     */
    private void saveVideoUsage() {
        float duration = (usageEndTime - usageStartTime) / 1000f;
        if (Float.valueOf(duration).intValue() < 1)
            return;

        int position = this.curPosition;
        int videoDuration = videoPlaybackView.getDuration();
        int division = videoPlaybackView.getToggleViews();
        // The video is split into tapntoggle equal views, and 0 counts as one. For example, a
        // 3600000 ms video with 2 views has 1800000 ms segments, so a position of 2000000 is sent
        // as viewNum 1 and position 200 seconds.
        if (division == 0) division = 1;
        int segmentDuration = (videoDuration / division);
        if (segmentDuration == 0)
            return;
        int view = position / segmentDuration;
        position = position % segmentDuration;

        HashMap<String, String> data = new HashMap<>();
        data.put("position", Integer.toString(position / 1000));
        data.put("duration", Float.toString(duration));
        data.put("viewNum", Integer.toString(view));
        data.put("speed", Float.toString(videoPlaybackView.getAudioSpeed()));
        // The report server comes from the videoReportServer preference, falling back to a fixed
        // default; the chosen playback URL is sent as url2.
        data.put("url", PreferenceManager.getDefaultSharedPreferences(this).getString("videoReportServer", "https://a.lectures.example"));
        data.put("url2", videoPlayUrl);

        // Both callbacks are empty, so a failed usage report is dropped silently.
        NetworkUtils.getInstance().saveContentUsage(videoId, _refreshedToken, data, new VolleyResponseHandler() {
            @Override
            public void onSuccess(String response) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
    }

    /**
     * Keeps the player position in curPosition so start() can restore it later.
     */
    private void saveCurrentPosition() {
        if (videoPlaybackView != null) {
            curPosition = videoPlaybackView.getCurrentPosition();
        }
    }

    private void stop() {
        if (videoPlaybackView != null) {
            videoPlaybackView.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any menu item records the usage end time, not only the home button.
        setUsageEndTime();

        if (id == android.R.id.home) {
            // Home closes the activity with the reverse of the slide-in animation used in
            // onCreate.
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void toggleFullScreen(int didCallback) {
        // Only switches between the plain and user portrait or landscape requests. Other requested
        // values, such as the reverse orientations set by the sensor listener, leave the
        // orientation unchanged, and didCallback is not read.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        else if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
    }

    @Override
    public boolean isFullScreen() {
        return false;
    }

    @Override
    public void onVideoControllerVisibilityChanged(boolean show) {

    }

    @Override
    public void onClick(int position) {
        // Slide positions are seconds within one view, so the jump keeps the current view. For
        // example, with a 3600000 ms video, tapntoggle 2 and a position of 2000000, the base is
        // 1800 seconds, and a slide at 120 seeks to 1920.
        int curPosition = this.videoPlaybackView.getCurrentPosition();
        int division;
        if (videoParams != null) {
            division = videoParams.getTapntoggle();

        } else {
            division = 0;
        }

        if (division == 0)
            division = 1;
        // The same tapntoggle split as in saveVideoUsage, with 0 treated as 1 and a zero-length
        // segment ignored.
        int segmentDuration = (this.videoPlaybackView.getDuration() / division);
        if (segmentDuration == 0)
            return;
        this.setPosition(0, position + (curPosition / segmentDuration) * segmentDuration / 1000, 0, -1);
    }

    @Override
    public void onPagerImageClick() {
        // Swaps the two layout params so the video shrinks into the overlay slot and the slides
        // fill the main area. The overlay is moved to the bottom edge first and the video is
        // brought to the front.
        FrameLayout.LayoutParams slideViewparams = (FrameLayout.LayoutParams) slidesView1.getLayoutParams();
        FrameLayout.LayoutParams videoViewparams = (FrameLayout.LayoutParams) videoPlaybackView.getLayoutParams();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        slidesView1.setY(displayMetrics.heightPixels - slidesView1.getHeight());
        videoPlaybackView.setLayoutParams(slideViewparams);
        slidesView1.setLayoutParams(videoViewparams);
        videoPlaybackView.bringToFront();
        toggleViews = true;
    }

    @Override
    public void show(int controllerHeight) {
        int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        // Used while the video is the small view: the video sits just above a controller of the
        // given height, and hide() puts it back on the bottom edge.
        videoPlaybackView.animate().y(screenHeight - controllerHeight - videoPlaybackView.getHeight()).setDuration(200);
    }

    @Override
    public void hide() {
        int screenHeight = getApplicationContext().getResources().getDisplayMetrics().heightPixels;
        videoPlaybackView.animate().y(screenHeight - videoPlaybackView.getHeight()).setDuration(200);
    }

    private void videoPlayed() {
        // Sends a one-time played report with device, network and URL details; the flag is cleared
        // as soon as the request is queued, whatever its result.
        if (isPlayerReady) {
            String url = PreferenceManager.getDefaultSharedPreferences(this).getString("videoReportServer", "https://a.lectures.example") + String.format(getString(R.string.video_played), this.videoId);

            int osVersionNumber = Build.VERSION.SDK_INT;
            String deviceName = android.os.Build.MODEL;

            // The description is built from string resources, the device model, the SDK level, the
            // connection type, networkOperator and the chosen playback URL.
            String accessFrom = getString(R.string.android_version) + osVersionNumber + getString(R.string.device_name) + deviceName + getString(R.string.network_type) + Connectivity.getConnectionType(this) + getString(R.string.app_version) + "95, Operator:" + networkOperator + getString(R.string.videoplay_url) + videoPlayUrl;
            JSONObject urlObject = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            try {
                urlObject.put("accessFrom", -2);
                urlObject.put("url", accessFrom);
                jsonObject.put("url", urlObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Volley.getJsonObjectFromServer(url, _refreshedToken, Request.Method.POST, jsonObject, new JSONObjectResponseHandler() {
                @Override
                public void onResponse(JSONObject response) {
                }

                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public void onResponseHeader(Map<String, String> headers) {
                }
            });
            isPlayerReady = false;
        }

    }

    /**
     * Called through setVideoUsageStartTime; the span in saveVideoUsage is measured from this
     * position.
     */
    protected void setUsageStartTime() {
        if (videoPlaybackView != null)
            usageStartTime = videoPlaybackView.getCurrentPosition();
    }

    protected void setUsageEndTime() {
        if (videoPlaybackView != null)
            usageEndTime = videoPlaybackView.getCurrentPosition();
    }

    @Override
    public void onPipBtnClick() {
        // Ignored while the video is the small view. Otherwise the overlay is shown or hidden, the
        // flag flips and the button tint follows it.
        if (toggleViews)
            return;
        if (slidesView1.getVisibility() == View.VISIBLE) {
            slidesView1.setVisibility(View.GONE);
        } else {
            slidesView1.setVisibility(View.VISIBLE);
        }
        isPipDisabled = !isPipDisabled;
        videoPlaybackView.TintPipButton(isPipDisabled);
    }

    @Override
    public void onLoadCompleted() {
        // Once loading completes, playback failures are no longer sent by logNotPlayed.
        canPlay = true;
        videoPlayed();
    }

    @Override
    public void onLoadError(int sourceId, IOException e) {

    }

    @Override
    public void onDrmSessionManagerError(Exception e) {

    }

    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {

    }

    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {

    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {

    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {

    }

    @Override
    public void onRendererInitializationError(Exception e) {

    }

    @Override
    public void onError(Exception e) {
        // Player errors are flagged and shown with the same mapping as connection failures.
        errorPlayingVideo = true;
        printInternalError("error", e);
    }

    @Override
    public void saveContentUsage() {
        // Same order as the controller callback: end time, then position, then the report.
        setUsageEndTime();
        saveCurrentPosition();
        saveVideoUsage();
    }

    @Override
    public void setVideoUsageStartTime() {
        setUsageStartTime();
    }

    private void printInternalError(String messageType, Exception e) {
        String logMessage = "";
        String title = "";
        String support = "";
        // Any non-null exception starts at -1 and a null one at 0; the branches below may replace
        // it.
        int errorLogId = (e != null) ? -1 : 0;

        if (e != null && e instanceof ExoPlaybackException) {
            logMessage = e.getMessage();
            // The message text picks the case. "404" sets only the id, and the not-found mapping
            // below fills both title and support text for it.
            if (e.getMessage().contains("Unable to connect")) {
                title = getString(R.string.error_player_unable_to_connect);
            } else if (e.getMessage().contains("404")) {
                errorLogId = ErrorUtils.ERROR_CODE_HTTP_URL_NOT_FOUND;
            } else if (e.getMessage().contains("IllegalStateException")) {
                errorLogId = -3;
                title = getString(R.string.device_not_supported);
            } else {
                errorLogId = -4;
                title = getString(R.string.generic_playback_error);
            }
        } else if (e != null && e instanceof HttpDataSource.InvalidResponseCodeException) {
            // For an HTTP status error, the status code becomes both the id and the log message,
            // so the ErrorUtils comparisons below decide whether a message is shown.
            errorLogId = ((HttpDataSource.InvalidResponseCodeException) e).responseCode;
            logMessage = String.valueOf(errorLogId);
        } else if (e != null && e instanceof FileDataSource.FileDataSourceException) {
            errorLogId = -5;
            title = "Downloaded video not found";
        } else if (e != null) {
            logMessage = e.getMessage();
            if (e.getMessage().contains("Unable to connect")) {
                title = getString(R.string.error_player_unable_to_connect);
            } else {
                errorLogId = -2;
                title = getString(R.string.video_error_404);
                support = getString(R.string.video_support_error_404);
            }
        }

        // The failure is logged with the id before titles are mapped, and only while nothing has
        // played yet.
        logNotPlayed(errorLogId, logMessage);

        if (ErrorUtils.ERROR_CODE_VIDEO_511 == errorLogId) {
            title = getString(R.string.video_error_0_511);
            support = getString(R.string.video_support_0_511);
        } else if (ErrorUtils.ERROR_CODE_VIDEO_520 == errorLogId) {
            title = getString(R.string.video_error_0_520);
            support = getString(R.string.video_support_0_520);
        } else if (ErrorUtils.ERROR_CODE_HTTP_URL_NOT_FOUND == errorLogId) {
            title = getString(R.string.video_error_404);
            support = getString(R.string.video_support_error_404);
        }

        final String msg = title + support;
        // An empty title and support text shows no dialog. This happens, for example, for an HTTP
        // status that matches none of the ErrorUtils codes.
        if (!msg.isEmpty()) {
            if (!activityPaused) {
                createDialog(msg);
            }
        }
    }

    private void logNotPlayed(int errorLogId, String logMessage) {
        // Returns at once after onLoadCompleted, so only failures before playback starts are
        // reported.
        if (canPlay)
            return;

        String methodName = VideoPlayerActivity.class.getSimpleName();
        int osVersionNumber = Build.VERSION.SDK_INT;
        String deviceName = android.os.Build.MODEL;
        // Same device description as in videoPlayed, with the error message added; both callbacks
        // below ignore the result.
        String accessFrom = getString(R.string.android_version) + osVersionNumber + getString(R.string.device_name) +
                deviceName + getString(R.string.network_type) + Connectivity.getConnectionType(this) +
                getString(R.string.app_version) + "95, Operator:" + networkOperator +
                ", ErrorMessage:" + logMessage + getString(R.string.videoplay_url) + videoPlayUrl;

        NetworkUtils.getInstance().videoNotPlayed(_refreshedToken, -2, errorLogId, accessFrom, methodName, this.videoId,
                new JSONObjectResponseHandler() {

                    @Override
                    public void onResponse(JSONObject response) {
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponseHeader(Map<String, String> headers) {

                    }
                });
    }

    private void createDialog(String msg) {
        // No dialog while paused. The dialog cannot be cancelled, and its OK button closes the
        // activity as well as the dialog.
        if (!activityPaused) {
            final Dialog dialog = new Dialog(this);
            dialog.setTitle(R.string.error_playing_video);
            dialog.setContentView(R.layout.dlg_ok);
            dialog.setCancelable(false);
            PrivitiaButton dialogButton = dialog.findViewById(R.id.ok);
            PrivitiaTextView errorMsg = dialog.findViewById(R.id.title);
            errorMsg.setText(msg);
            dialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    finish();
                }
            });
            dialog.show();
        }
    }

}
