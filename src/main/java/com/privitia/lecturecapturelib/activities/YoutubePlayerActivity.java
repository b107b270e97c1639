/*
 * Plays one YouTube video and reports usage to the server. onCreate reads the video key, numeric
 * id and classroom flag from the intent, reports the play at once through NetworkUtils and starts
 * player initialization. On success the player loads the video, and a playback listener times each
 * playing stretch. playStartTime and viewDuration are shared between that listener and onPause:
 * playing stamps the start, and pausing or stopping adds the elapsed seconds. onPause closes any
 * open stretch and sends the total to one of two endpoints, chosen by the classroom flag.
 */
package com.privitia.lecturecapturelib.activities;

import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements
        YouTubePlayer.OnInitializedListener {

    /**
     * Intent extra names that callers must use to pass the video key, the numeric id and the
     * classroom flag.
     */
    public static final String VIDEO_KEY = "videoKey";
    public static final String VIDEO_KEY_ID = "videoKeyId";
    public static final String VIDEO_CR_LECTURE = "classroomLecture";
    private String ytId;
    private int videoId;
    private boolean classroomLecture;
    /**
     * Seconds watched, summed over all playing stretches. It is never reset, so each onPause sends
     * the running total since onCreate.
     */
    private float viewDuration = 0;
    /**
     * Wall-clock milliseconds when playback last started, or 0 while not playing; every duration
     * update checks for this 0.
     */
    private long playStartTime;
    JSONObjectResponseHandler dummyObjectResponseHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);
        ytId = getIntent().getStringExtra(VIDEO_KEY);
        videoId = getIntent().getIntExtra(VIDEO_KEY_ID, 0);
        classroomLecture = getIntent().getBooleanExtra(VIDEO_CR_LECTURE, false);
        // Response handler that ignores every callback; it is shared by the play report here and
        // the non-classroom usage report in onPause.
        dummyObjectResponseHandler = new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject response) {
            }

            @Override
            public void onErrorResponse(VolleyError error) {
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {
            }
        };
        if (classroomLecture)
            NetworkUtils.getInstance().youtubeClassroomVideoPlayed(videoId, dummyObjectResponseHandler);
        else
            NetworkUtils.getInstance().youtubeVideoPlayed(videoId, dummyObjectResponseHandler);
        YouTubePlayerView youTubePlayerView = (YouTubePlayerView) findViewById(R.id.youtube_view);
        youTubePlayerView.initialize("YOUR_YOUTUBE_API_KEY",this);

    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                        YouTubeInitializationResult result) {
        Toast.makeText(this,result.toString(),Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes a stretch still open when the activity pauses. For example, a start stamp of
        // 10000 ms and a pause at 25500 ms add 15.5 s. Resetting to 0 keeps a later onPaused from
        // counting the same stretch again.
        if (playStartTime > 0)
            viewDuration += (System.currentTimeMillis() - playStartTime)/1000f;
        playStartTime = 0;
        // Classroom lectures send a usage map with the user token, a fixed position, view number
        // and speed, plus the total duration. Other videos send only the id and the duration.
        if (classroomLecture) {
            HashMap<String, String> data = new HashMap<String, String>();
            data.put("position", "0");
            data.put("duration", Float.toString(viewDuration));
            data.put("viewNum", "1");
            data.put("speed", "1");
            data.put("youtube", "1");
            NetworkUtils.getInstance().saveContentUsage(videoId, SharedPrefsUtils.getUserToken(this), data, new VolleyResponseHandler() {
                @Override
                public void onSuccess(String response) {

                }

                @Override
                public void onError(VolleyError error) {

                }
            });
        }
        else {
            NetworkUtils.getInstance().saveContentUsageYT(videoId, viewDuration, dummyObjectResponseHandler);
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer,
                                        boolean b) {
        youTubePlayer.setShowFullscreenButton(false);
        youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

        youTubePlayer.setPlaybackEventListener(new YouTubePlayer.PlaybackEventListener() {
            @Override
            public void onPlaying() {
                // The start is stamped here, and time is added below only when playStartTime is
                // positive, so a pause without a prior play adds nothing.
                playStartTime = System.currentTimeMillis();
            }

            @Override
            public void onPaused() {
                if (playStartTime > 0)
                    viewDuration += (System.currentTimeMillis() - playStartTime)/1000f;
                playStartTime = 0;
            }

            @Override
            public void onStopped() {
                if (playStartTime > 0)
                    viewDuration += (System.currentTimeMillis() - playStartTime)/1000f;
                playStartTime = 0;
            }

            @Override
            public void onBuffering(boolean b) {

            }

            @Override
            public void onSeekTo(int i) {

            }
        });

        youTubePlayer.loadVideo(ytId);
    }
}
