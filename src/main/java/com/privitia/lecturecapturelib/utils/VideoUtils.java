/*
 * Opens a video in the matching player after asking the server whether it is hosted on YouTube.
 * The lookup goes through NetworkUtils with a callback, so the activity starts later from that
 * callback, not before startActivity returns.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.activities.YoutubePlayerActivity;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoUtils {

    public static void startActivity(final Context context, final long videoId, final int currentPos) {
        NetworkUtils.getInstance().getTruncatedVideoInfo(videoId, new JSONObjectResponseHandler() {
            @Override
            public void onResponse(JSONObject resp) {
                try {
                    // A YouTube response starts the YouTube player with the key and id taken from
                    // the response. currentPos is not passed there, so the start position applies
                    // only to VideoActivity.
                    if (resp.getBoolean("youtube")) {
                        Intent intent = new Intent(context, YoutubePlayerActivity.class);
                        intent.putExtra("videoKey", resp.getString("videoId"));
                        intent.putExtra("videoKeyId", resp.getInt("id"));
                        intent.putExtra("classroomLecture", true);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, VideoActivity.class);
                        intent.putExtra("video_id", videoId);
                        intent.putExtra("current_pos", currentPos);
                        context.startActivity(intent);
                    }
                } catch (JSONException e) {
                    Log.e("VideoUtils", e.getMessage());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Intent intent = new Intent(context, VideoActivity.class);
                intent.putExtra("video_id", videoId);
                intent.putExtra("current_pos", currentPos);
                context.startActivity(intent);
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }
}
