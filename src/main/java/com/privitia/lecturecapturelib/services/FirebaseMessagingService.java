/*
 * Turns incoming push messages into system notifications, but only while a user token is stored.
 * Messages from the Freshchat SDK go to that SDK, and other messages that carry a data payload are
 * handled here. onMessageReceived passes the payload to sendNotification, which reads
 * "messageType" and builds a back stack of activity intents. It then hands the resulting
 * PendingIntent to showNotification, which picks a layout or picture by the same messageType and
 * posts the notification. Most notification ids come from the payload's "objectId" or "keyId", so
 * a newer message about the same object replaces the older notification.
 */
package com.privitia.lecturecapturelib.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.freshchat.consumer.sdk.Freshchat;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.activities.CourseDetailsActivity;
import com.privitia.lecturecapturelib.activities.GlobalBackpackActivity;
import com.privitia.lecturecapturelib.activities.HomeActivity;
import com.privitia.lecturecapturelib.activities.MyDigest;
import com.privitia.lecturecapturelib.activities.QuestionActivity;
import com.privitia.lecturecapturelib.activities.ScheduleActivity;
import com.privitia.lecturecapturelib.activities.ShowCommentsActivity;
import com.privitia.lecturecapturelib.activities.VideoActivity;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the app's Firebase messaging service; all state it uses comes from the message
 * payload and shared preferences, and it keeps no fields besides the log tag.
 */
public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";

    public  FirebaseMessagingService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // An empty stored token means no one is signed in, so every message, Freshchat ones
        // included, is dropped before any notification is built.
        if (SharedPrefsUtils.getUserToken(AppController.getInstance()).equals("")){
            Log.e(TAG, "User not logged in");
            return;
        }

        if (Freshchat.isFreshchatNotification(remoteMessage)) {
            //pass to Freshchat SDK
            Freshchat.getInstance(this).handleFcmMessage(remoteMessage);

        } else if (remoteMessage.getData().size() > 0) {

            sendNotification(remoteMessage);


        }
    }

    /**
     * Every branch except the comments-thread one calls showNotification synchronously. That
     * branch posts its notification later, from a network callback. A null "messageType" cannot be
     * switched on, so the payload must always carry one.
     */
    private void sendNotification(RemoteMessage remoteMessage) {

        Map<String, String> data = remoteMessage.getData();
        String msgType = data.get("messageType");
        Intent notifIntent;
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // A unique action per intent makes each Intent differ under filterEquals. Every
        // PendingIntent below uses request code 0 with FLAG_UPDATE_CURRENT, so without this a new
        // notification would overwrite the extras of an earlier one's intent.
        homeIntent.setAction(Long.toString(System.currentTimeMillis()));

        switch (msgType) {
            case "vc_start_prof":
                // This case reuses the home intent itself, so "openUpcoming" tells the home screen
                // which view to open.
                notifIntent = homeIntent;
                notifIntent.putExtra("openUpcoming", true);
                Intent scheduleIntent = new Intent(getApplicationContext(), ScheduleActivity.class);
                scheduleIntent.setAction(Long.toString(System.currentTimeMillis()));

                PendingIntent contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(notifIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                // Casting "objectId" to an int id means repeated messages for one object replace
                // each other; the value must parse as a decimal integer or Integer.valueOf throws.
                showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                break;
            case "vc_start_student":
            case "vc_cancelled_student":
            case "vc_cancelled_prof":
            case "vc_rescheduled_student":
            case "vc_rescheduled_prof":
                scheduleIntent = new Intent(getApplicationContext(), ScheduleActivity.class);
                scheduleIntent.setAction(Long.toString(System.currentTimeMillis()));

                // TaskStackBuilder puts HomeActivity under ScheduleActivity, so pressing Back from
                // the schedule returns to home rather than leaving the app.
                contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(homeIntent)
                        .addNextIntent(scheduleIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                break;
            case "your_question_answered":
            case "your_answer_upvoted":
            case "your_question_upvoted":
            case "your_answer_commented":
            case "your_question_commented":
            case "your_followed_question_answered":
            case "new_question":
                // QuestionActivity receives the question id as "postID"; all seven question events
                // open the same question screen.
                notifIntent = new Intent(this, QuestionActivity.class);
                notifIntent.putExtra("postID", Integer.valueOf(data.get("objectId")));
                notifIntent.setAction(Long.toString(System.currentTimeMillis()));

                contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(homeIntent)
                        .addNextIntent(notifIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                break;
            case "daily_digest":
                {
                    // The digest screen needs no extras; "objectId" is still read for the
                    // notification id.
                    notifIntent = new Intent(getApplicationContext(), MyDigest.class);
                    notifIntent.setAction(Long.toString(System.currentTimeMillis()));

                    contentIntent = TaskStackBuilder.create(this)
                            .addNextIntent(homeIntent)
                            .addNextIntent(notifIntent)
                            .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                    break;
                }

            // These events need the answer or question JSON itself, so the thread is fetched from
            // the server before any notification is built.
            case "your_answer_commented2":
            case "your_question_commented2":
                NetworkUtils networkUtils = NetworkUtils.getInstance();
                Integer qstnID = Integer.valueOf(data.get("objectId"));
                networkUtils.getThreadByQuestionId(qstnID, new JSONObjectResponseHandler() {
                    @Override
                    public void onResponse(JSONObject jsonResponse) {
                        Intent answerIntent = new Intent(getApplicationContext(), ShowCommentsActivity.class);

                        // Gson turns the whole response into nested maps so the "question" object
                        // can be serialized back to a JSON string for the intent extra.
                        Map<String, Object> questionAnswers = new Gson().fromJson(
                                jsonResponse.toString(),
                                new TypeToken<Map<String, Object>>() {
                                }.getType()
                        );
                        Map<String, Object> postMap = (Map<String, Object>) questionAnswers.get("question");
                        String reqPost = new Gson().toJson(postMap);

                        // "keyId" names the commented post. When it equals "objectId" (e.g. both
                        // "42") the question itself was commented. Otherwise the answers are
                        // scanned for the one whose id matches, e.g. keyId "57" selects the answer
                        // with id 57.
                        if (data.get("objectId").equals(data.get("keyId")))
                            answerIntent.putExtra("post", reqPost);
                        else {
                            try {
                                JSONArray ansArray = (JSONArray)jsonResponse.get("answers");

                                for (int i=0; i < ansArray.length(); i++) {
                                    JSONObject object = (JSONObject) ansArray.get(i);
                                    // Ids are compared as strings. If no answer matches, the
                                    // intent carries no "post" extra.
                                    if (object.get("id").toString().equals( data.get("keyId") ) ) {
                                        answerIntent.putExtra("post", ansArray.get(i).toString());
                                        break;
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e(TAG, e.toString() );
                            }
                        }
                        // The comments screen is keyed by the commented post's id, which may be an
                        // answer id, while qstnIntent below uses the question id.
                        answerIntent.putExtra("postID", Integer.valueOf( data.get("keyId") ) );
                        answerIntent.setAction(Long.toString(System.currentTimeMillis()));

                        Intent qstnIntent = new Intent(getApplicationContext(), QuestionActivity.class);
                        qstnIntent.setAction(Long.toString(System.currentTimeMillis()));
                        qstnIntent.putExtra("postID", Integer.valueOf( data.get("objectId") ) );

                        // The application context is used here because this runs in a callback
                        // after the request completes. The stack is home, then the question, then
                        // the comments screen on top.
                        PendingIntent answerPendingIntent = TaskStackBuilder.create(AppController.getInstance())
                                .addNextIntent(homeIntent)
                                .addNextIntent(qstnIntent)
                                .addNextIntent(answerIntent)
                                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                        // "keyId" is the notification id here, so comments on different answers of
                        // one question get separate notifications.
                        showNotification(answerPendingIntent, data, Integer.valueOf(data.get("keyId")));
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }

                    @Override
                    public void onResponseHeader(Map<String, String> headerMap) {
                    }
                });
                break;

            case "your_lecture_published":
            case "lecture_published":
                Intent videoIntent = new Intent(this, VideoActivity.class);
                // The video id goes in as a Long while subject and session ids are Integers; the
                // payload must carry numeric "subjectId" and "sessionId" for these two events.
                videoIntent.putExtra("video_id", Long.valueOf(data.get("objectId")) );
                videoIntent.setAction(Long.toString(System.currentTimeMillis()));

                Intent courseDetailsIntent = new Intent(this, CourseDetailsActivity.class);
                courseDetailsIntent.putExtra("subjectId", Integer.valueOf(data.get("subjectId")));
                courseDetailsIntent.putExtra("sessionId", Integer.valueOf(data.get("sessionId")));
                // A single space stands in as the subject name because the payload does not carry
                // one.
                courseDetailsIntent.putExtra("subjectName", " ");
                courseDetailsIntent.setAction(Long.toString(System.currentTimeMillis()));

                contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(homeIntent)
                        .addNextIntent(courseDetailsIntent)
                        .addNextIntent(videoIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                break;

            // The matching custom layout in showNotification reads "classroom", "subjectName" and
            // "topic" from the same payload.
            case "lecture_started":
                Intent ongoingLecture = new Intent(getApplicationContext(), ScheduleActivity.class);
                ongoingLecture.setAction(Long.toString(System.currentTimeMillis()));

                contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(homeIntent)
                        .addNextIntent(ongoingLecture)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                break;

            case "backpack_shared":
                Intent backpackIntent = new Intent(getApplicationContext(), GlobalBackpackActivity.class);
                backpackIntent.setAction(Long.toString(System.currentTimeMillis()));

                contentIntent = TaskStackBuilder.create(this)
                        .addNextIntent(homeIntent)
                        .addNextIntent(backpackIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                showNotification(contentIntent, data, Integer.valueOf(data.get("objectId")));
                break;

            // Unrecognized types, including "lecture_published_2" and "your_lecture_published_2",
            // open only the home screen and all share notification id 0. That makes the newest
            // such message replace the previous one; showNotification still applies the
            // big-picture style for the two "_2" types.
            default:
                PendingIntent pendingIntent = TaskStackBuilder.create(this)
                        .addNextIntent(homeIntent)
                        .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                showNotification(pendingIntent, data, 0);
                break;
        }
    }

    private void showNotification(PendingIntent contentIntent, Map<String, String> data, int notifID) {
        // Without a title or body nothing is posted; this also skips messages whose intent could
        // not be built.
        if (contentIntent == null || data.get("title") == null || data.get("body") == null)
            return;

        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Oreo notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not reset its settings, so calling
            // this on every message is harmless. Lights and vibration are turned off for the first
            // creation only.
            NotificationChannel channel = new NotificationChannel("privitia-lecture-capture", "Other", NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(false);
            channel.enableVibration(false);
            mNotificationManager.createNotificationChannel(channel);
        }

        String msgType = data.get("messageType");

        // The single-argument Builder has no channel id, so on Oreo and later it is set just
        // below; without it the system would not show the notification there.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(data.get("title"))
                .setContentText(data.get("body"))
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.orange700))
                .setContentIntent(contentIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("privitia-lecture-capture");
        }

        switch (msgType) {
            case "your_lecture_published_2":
            case "lecture_published_2":
                // Thumbnail URLs are built from the server address saved in preferences.
                String baseURL = SharedPrefsUtils.getIP(AppController.getInstance());
                Bitmap bitmap = null;
                // "type" equal to "0" selects the thumbnail named by "ttid"; any other value uses
                // "fc" plus "fcid". Example: ttid "9" gives base +
                // "/download1/embedded/thumbnails/9.jpg".
                if( data.get("type").equals("0"))
                    bitmap = getBitmapFromURL(getApplicationContext(), baseURL + "/download1/embedded/thumbnails/" + data.get("ttid") + ".jpg" );
                else
                    bitmap = getBitmapFromURL(getApplicationContext(), baseURL + "/download1/embedded/thumbnails/fc" + data.get("fcid") + ".jpg" );

                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                // If the download fails the notification is still posted, just without the
                // picture.
                if(bitmap != null) {
                    bigPictureStyle.bigPicture(bitmap);
                    bigPictureStyle.setSummaryText(data.get("body"));
                    notificationBuilder.setStyle(bigPictureStyle);
                }
                break;
            case "lecture_started":
                RemoteViews ongoingLecture = new RemoteViews(getPackageName(),R.layout.notification_ongoing_lecture);
                // An empty classroom means the lecture has no room, so the localized
                // virtual-classroom label is shown instead.
                if (data.get("classroom").toString().isEmpty()) {
                    ongoingLecture.setTextViewText(R.id.classroom, getResources().getString(R.string.VIRTUAL_CLASSROOM));
                } else {
                    ongoingLecture.setTextViewText(R.id.classroom, data.get("classroom").toString());
                }
                // Shown as "subject: topic", e.g. subjectName "Physics" and topic "Optics" give
                // "Physics: Optics"; both keys must be present.
                ongoingLecture.setTextViewText(R.id.subject, data.get("subjectName").toString() + ": " + data.get("topic").toString());
                notificationBuilder.setCustomBigContentView(ongoingLecture);
                break;
            case "your_lecture_published":
            case "lecture_published":
            case "your_question_answered":
            case "your_answer_upvoted":
            case "your_question_upvoted":
            case "your_answer_commented":
            case "your_question_commented":
            case "your_followed_question_answered":
            case "new_question":
            case "backpack_shared":
            case "vc_start_student":
            case "vc_cancelled_student":
            case "vc_cancelled_prof":
            case "vc_rescheduled_student":
            case "vc_rescheduled_prof":
                // The expanded view repeats the body as large text with the title below, giving
                // the longer body room when the notification is expanded.
                RemoteViews remoteView = new RemoteViews(getPackageName(),
                        R.layout.notification_disco);
                remoteView.setTextViewText(R.id.bigText, data.get("body"));
                remoteView.setTextViewText(R.id.summaryText, data.get("title"));
                notificationBuilder.setCustomBigContentView(remoteView);
                break;
        }
        // Posting with an id that is already showing updates that notification in place instead of
        // adding a second one.
        mNotificationManager.notify(notifID, notificationBuilder.build());
    }

    /**
     * Blocks the calling thread until Glide has loaded the image at its original size;
     * Target.SIZE_ORIGINAL for width and height requests the source dimensions. Returns null when
     * the load fails or the thread is interrupted.
     */
    private static Bitmap getBitmapFromURL(final Context context, final String strURL) {
        try {
            return Glide.with(context)
                    .asBitmap()
                    .load(strURL)
                    .into(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
        } catch (final ExecutionException e) {
            Log.e("VideoDMBradcastReceiver", e.getMessage());
        } catch (final InterruptedException e) {
            Log.e("VideoDMBradcastReceiver", e.getMessage());
        }
        // Reached only after a caught failure; the caller treats null as "no picture".
        return null;
    }

}
