/*
 * Builds HTTP requests for the backend's REST endpoints and hands each one to the project's Volley
 * wrapper, which reports the outcome to a handler supplied by the caller; no method here returns
 * data itself. Each instance captures the application context and the stored server base address
 * when it is constructed, and most methods append a path (a literal or a formatted string
 * resource) to that base and send the stored user token with it. Many user actions first log a
 * Firebase Analytics event, reusing the shared mFirebaseAnalytics field. Callers get a new
 * instance from getInstance and then call one request method on it; no other call order is needed.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.CustomResponseHandler;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.networkInteraction.Volley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the captured base address and context, so an instance can be discarded
 * after one call; every public method takes a response handler and returns void.
 */
public class NetworkUtils {
    /**
     * Overwritten on every getInstance call and never read back, so it holds only the most
     * recently created instance.
     */
    private static NetworkUtils instance;

    private Context context;
    private String ip;
    private final static String TAG = "NetworkUtils";
    /**
     * Shared by every method that logs analytics; each one reassigns it from
     * FirebaseAnalytics.getInstance before use, so it carries no state between calls.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Reads the server address once; an instance kept after the stored address changes keeps
     * building URLs against the old one, except followUser, which reads the address again.
     */
    public NetworkUtils() {
        context = AppController.getInstance();
        ip = SharedPrefsUtils.getIP(AppController.getInstance());
    }

    // A fresh instance each call so the current server IP is always picked up
    public static NetworkUtils getInstance() {
        instance = new NetworkUtils();

        return instance;
    }

    /**
     * GET with the stored token; the path is a literal rather than a string resource, like
     * getKarma and the other "/api/user/..." calls.
     */
    public void getDailyDigest(JSONObjectResponseHandler jsonObjectResponseHandler){
        String apiUrl = ip + "/api/user/digest/daily";
        String token = SharedPrefsUtils.getUserToken(AppController.getInstance());
        Volley.getJsonObjectFromServer(apiUrl, token, Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * Logs an "AddedSchedule" event with an empty bundle, then POSTs postData unchanged as the
     * request body; the caller must supply valid JSON text.
     */
    public void addSchedule(String postData,JSONObjectResponseHandler jsonObjectResponseHandler){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        mFirebaseAnalytics.logEvent("AddedSchedule",bundle);
        String apiUrl = ip + context.getString(R.string.post_schedule_add);
        Volley.sendJsonObjectWithBodyToServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, postData, jsonObjectResponseHandler);
    }

    /**
     * The schedule id goes both into the analytics bundle as a string and into the URL through
     * String.format of the resource path.
     */
    public void editSchedule(int ttId, String postData,JSONObjectResponseHandler jsonObjectResponseHandler){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("ttid", String.valueOf(ttId));
        mFirebaseAnalytics.logEvent("EditedSchedule",bundle);
        String apiUrl = ip + String.format(context.getString(R.string.post_schedule_edit),ttId);
        Volley.sendJsonObjectWithBodyToServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, postData, jsonObjectResponseHandler);
    }

    /**
     * Deletion is sent as a POST with a body, not as an HTTP DELETE, using the same wrapper call
     * as addSchedule and editSchedule.
     */
    public void deleteSchedule(int ttId,String postData,JSONObjectResponseHandler jsonObjectResponseHandler){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("ttid", String.valueOf(ttId));
        mFirebaseAnalytics.logEvent("DeletedSchedule",bundle);
        String apiUrl = ip + String.format(context.getString(R.string.post_schedule_delete),ttId);
        Volley.sendJsonObjectWithBodyToServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, postData, jsonObjectResponseHandler);
    }

    /**
     * The base URL comes from the caller instead of the stored address, so the same keep-alive
     * path can be probed on any server; a POST with no body.
     */
    public void checkIfInLocalNetwork(String localBaseUrl, VolleyResponseHandler volleyResponseHandler) {
        localBaseUrl += AppController.getInstance().getString(R.string.video_keep_alive);
        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        // Every header map in this class sends the same fixed appVersion value alongside the
        // bearer token.
        header.put("appVersion", String.valueOf(95));
        Volley.getResponseStringFromServer(localBaseUrl, Request.Method.POST, header, null, volleyResponseHandler);
    }

    /**
     * Identical to checkIfInLocalNetwork apart from the argument name; the two differ only in the
     * base URL the caller passes.
     */
    public void checkIfInCloudNetwork(String cloudBaseUrl, VolleyResponseHandler volleyResponseHandler) {
        cloudBaseUrl += AppController.getInstance().getString(R.string.video_keep_alive);
        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));
        Volley.getResponseStringFromServer(cloudBaseUrl, Request.Method.POST, header, null, volleyResponseHandler);
    }

    /**
     * Registers the push token with the server as a single form parameter, deviceToken, in a POST
     * authenticated with the stored user token.
     */
    public void sendFirebaseTokenToServer(String firebaseToken, VolleyResponseHandler volleyResponseHandler) {
        String apiUrl = ip + AppController.getInstance().getString(R.string.subscribe_notification);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        HashMap<String,String> body = new HashMap<>();
        body.put("deviceToken",firebaseToken);
        Volley.getResponseStringFromServer(apiUrl, Request.Method.POST, header, body, volleyResponseHandler);
    }

    /**
     * The lecture id is formatted into the path and the new topic goes as the form field "topic";
     * the raw string response reaches the handler.
     */
    public void editLectureTopic(int lectId, String topic, VolleyResponseHandler volleyResponseHandler) {
        String urlJsonObj = ip + String.format(AppController.getInstance().getString(R.string.edit_lecture_topic), lectId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        HashMap<String,String> body = new HashMap<>();
        body.put("topic", topic);

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, body, volleyResponseHandler);
    }

    /**
     * Logs a "Disco_Actions" event with Action "asked" before building a JSON body; title is the
     * question text, body is always empty, and anonymous is sent as 1 or 0.
     */
    public void askQuestion(JSONObjectResponseHandler jsonObjectResponseHandler, String questionText, long relatedEntityId, boolean anonymous) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","asked");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String apiUrl = ip + AppController.getInstance().getString(R.string.get_Question_thread);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", questionText);
            jsonObject.put("anonymous", anonymous ? 1 : 0);
            jsonObject.put("body", "");
            // A positive relatedEntityId ties the question to a subject and marks it private; zero
            // or a negative id sends a public question with no entity fields. Example: id 42 gives
            // relatedEntityId 42, relatedEntityType "subject", private 1.
            if(relatedEntityId>0) {
                jsonObject.put("relatedEntityId", relatedEntityId);
                jsonObject.put("relatedEntityType", "subject");
                jsonObject.put("private", 1);
            }
            else{
                jsonObject.put("private", 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObject, jsonObjectResponseHandler);
    }

    /**
     * The current time in milliseconds is formatted into the URL as a second argument, so each
     * call requests a different URL.
     */
    public void getRealTimeAudioInfo(int lecttId, JSONObjectResponseHandler objectResponseHandler) {
        String urlJsonObj = ip + String.format(AppController.getInstance().getString(R.string.get_audio_info), lecttId,String.valueOf(System.currentTimeMillis()));
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, objectResponseHandler);
    }

    public void getMasterData(JSONObjectResponseHandler objectResponseHandler) {
        String urlJsonObj = ip + AppController.getInstance().getString(R.string.get_master_data);
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, objectResponseHandler);
    }

    /**
     * from and to are inserted as given, without URL encoding, followed by the current time so
     * repeated calls do not share a URL; the response is a JSON array.
     */
    public void getSchedule(String from, String to, JsonArrayResponseHandler arrayResponseHandler) {
        String url = ip + String.format(AppController.getInstance().getString(R.string.get_schedules), from, to, String.valueOf(System.currentTimeMillis()));
        Volley.getJsonArrayFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), arrayResponseHandler);
    }

    /**
     * The two JSON arguments are stored as string values, so the server receives them as escaped
     * text, not nested structures; for example "[1,2]" becomes "timePoint":"[1,2]". If building
     * the body fails, the request is still sent with whatever was added.
     */
    public void postPreEditPoints(String sectId, String pptJson, String pauseTimeJson, JSONObjectResponseHandler jsonObjectResponseHandler){
        String url = ip + String.format(context.getString(R.string.post_pre_edits), sectId);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("timePoint",pptJson);
            jsonObject.put("pausePlay",pauseTimeJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Volley.sendJsonObjectWithBodyToServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObject.toString(),jsonObjectResponseHandler);
    }

    /**
     * Like getRealTimeAudioInfo, formats the current time into the URL so each request is
     * distinct.
     */
    public void getLocalServerTime(JSONObjectResponseHandler jsonObjectResponseHandler) {
        String url = ip + String.format(AppController.getInstance().getString(R.string.get_server_time), String.valueOf(System.currentTimeMillis()));
        Volley.getJsonObjectFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET,jsonObjectResponseHandler);
    }

    public void getInstituteSetting(JSONObjectResponseHandler jsonObjectResponseHandler){
        String url = ip + String.format(AppController.getInstance().getString(R.string.get_institute_setting));
        Volley.getJsonObjectFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET,jsonObjectResponseHandler);
    }

    /**
     * Literal path; only the stored token varies between callers.
     */
    public void getKarma(JSONObjectResponseHandler jsonObjectResponseHandler){
        String apiUrl = ip + "/api/user/karma";
        Volley.getJsonObjectFromServer(apiUrl ,SharedPrefsUtils.getUserToken(AppController.getInstance()),Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * The lecture id fills the placeholder of the get_lecture_info resource string.
     */
    public void getLectureInfo(int lectureId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + String.format(AppController.getInstance().getString(R.string.get_lecture_info),lectureId);
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * The base address is joined into the pattern before formatting, and userId replaces the %s,
     * so "7" yields ip + "/api/user/insight/7".
     */
    public void getUserInsights(String userId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = String.format(ip + "/api/user/insight/%s", userId);
        Volley.getJsonObjectFromServer(urlJsonObj,SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET,jsonObjectResponseHandler);
    }

    public void getRecommendations(JsonArrayResponseHandler jsonArrayResponseHandler){
        String url = ip + "/api/user/recommendations";
        Volley.getJsonArrayFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void getRecentlyWatched(JsonArrayResponseHandler jsonArrayResponseHandler){
        String url = ip + "/api/user/recentlyWatched";
        Volley.getJsonArrayFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    /**
     * Unlike the other string-response calls, this one passes an extra false argument to the
     * wrapper, as getm3u8Content does.
     */
    public void getCurrentAPIVersion(VolleyResponseHandler volleyResponseHandler) {
        String apiUrl = ip + AppController.getInstance().getString(R.string.get_current_api_ver_url);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(apiUrl, Request.Method.GET, header, null, volleyResponseHandler, false);
    }

    /**
     * The analytics event records the raw search term before encoding; if encoding fails the event
     * has already been logged but no request is sent.
     */
    public void globalSearch(String searchText, int pageNo, String types, JSONObjectResponseHandler jsonObjectResponseHandler) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
            Bundle bundle = new Bundle();
            bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
            bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
            bundle.putString("search_term", searchText);
            mFirebaseAnalytics.logEvent("search", bundle);
            // Encoding turns spaces into "+" and escapes reserved characters, so "cell biology"
            // becomes "cell+biology"; types and pageNo are formatted in unencoded.
            String urlJsonObj = ip + String.format(AppController.getInstance().getString(R.string.global_search), URLEncoder.encode(searchText, "UTF-8"), types, pageNo);
            Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void getVideoInfo(long videoId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String extra = String.format(AppController.getInstance().getString(R.string.get_video_params_videoid), videoId);
        String urlJsonObj = ip + extra;
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * Uses the token passed in rather than the stored one, so a caller can fetch video parameters
     * under a different session.
     */
    public void getVideoInfoForTT(int lectId, String token, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String extra = String.format(AppController.getInstance().getString(R.string.get_video_params), lectId);
        String urlJsonObj = ip + extra;
        Volley.getJsonObjectFromServer(urlJsonObj, token, Request.Method.GET, jsonObjectResponseHandler);
    }

    public void getTruncatedVideoInfo(long videoId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String extra = String.format(AppController.getInstance().getString(R.string.get_video_params_videoid_truncated), videoId);
        String urlJsonObj = ip + extra;
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    public void getAnalytics(JSONObjectResponseHandler jsonObjectResponseHandler) {
        String apiUrl = ip + "/api/user/analytics" + "?q=" + Math.random(); // random query value keeps the response from being cached
        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    public void getYTCourseRelated(int subjectId, int sectionId, int page, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String apiUrl = ip + "/api/subjects/youtube-references/" + subjectId + "/" + sectionId + "?page=" + page;
        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * A long lecture id is appended directly; the path keeps its trailing slash and the response
     * is a JSON array.
     */
    public void getYTVideoRelated(long lectId, JsonArrayResponseHandler jsonArrayResponseHandler) {
        String apiUrl = ip + "/api/videos/" + lectId + "/youtube/";
        Volley.getJsonArrayFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), jsonArrayResponseHandler);
    }

    /**
     * Authenticated with the caller's authToken instead of the stored user token.
     */
    public void getVideoPlayPaths(String authToken, long mediaId, JsonArrayResponseHandler jsonArrayResponseHandler) {
        String apiUrl = ip + "/api/videos/paths/play/" + mediaId;
        Volley.getJsonArrayFromServer(apiUrl, authToken, jsonArrayResponseHandler);
    }

    /**
     * Takes a complete URL, not a path under the stored address, and sends only the appVersion
     * header with no Authorization, since the playlist host may be separate.
     */
    public void getm3u8Content(String m3u8Url, VolleyResponseHandler volleyResponseHandler) {
        HashMap<String,String> header = new HashMap<>();
        header.put("appVersion", String.valueOf(95));
        Volley.getResponseStringFromServer(m3u8Url, Request.Method.GET, header, null, volleyResponseHandler, false);
    }

    /**
     * Logs a "ContentCatalog" event carrying the page number, then POSTs a JSON search request
     * whose body always holds pageSize and pageNumber.
     */
    public void getCatalog(int pageNo,int pageSize, String filterName, ArrayList<String> sessions, ArrayList<String> departments, ArrayList<String> professors, JSONObjectResponseHandler objectResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putInt("PageNo",pageNo);
        mFirebaseAnalytics.logEvent("ContentCatalog",bundle);
        String urlJsonObj = ip + AppController.getInstance().getString(R.string.get_catalog);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pageSize",pageSize);
            jsonObject.put("pageNumber",pageNo);

            JSONObject searhParams = new JSONObject();

            // A null or empty name adds no "name" key, so the server sees no name filter rather
            // than an empty one.
            if(filterName!=null && !filterName.isEmpty())
                searhParams.put("name",filterName);

            // Each list becomes a JSON array only when it is non-null and non-empty; an empty list
            // is treated the same as null.
            if(sessions!=null && sessions.size()>0){
                JSONArray sessionsArray = new JSONArray();
                for(int i=0;i<sessions.size();i++) sessionsArray.put(sessions.get(i).toString());
                searhParams.put("sessions",sessionsArray);
            }

            if(departments!=null && departments.size()>0){
                JSONArray departmentsArray = new JSONArray();
                for(int i=0;i<departments.size();i++) departmentsArray.put(departments.get(i).toString());
                searhParams.put("departments",departmentsArray);
            }

            if(professors!=null && professors.size()>0){
                JSONArray professorsArray = new JSONArray();
                for(int i=0; i<professors.size(); i++) professorsArray.put(professors.get(i).toString());
                searhParams.put("professors",professorsArray);
            }

            // searchParams is attached only if some filter was added. Example: page 2, size 20,
            // name "" and sessions ["S1"] gives
            // {"pageSize":20,"pageNumber":2,"searchParams":{"sessions":["S1"]}}.
            if(searhParams.length()>0) jsonObject.put("searchParams",searhParams);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A POST whose JSON body is passed as an object, unlike the string bodies of
        // sendJsonObjectWithBodyToServer.
        Volley.getJsonObjectFromServer(urlJsonObj,SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST,jsonObject,objectResponseHandler);
    }

    public void getTopics(JsonArrayResponseHandler jsonArrayResponseHandler) {
        String apiUrl = ip + AppController.getInstance().getString(R.string.get_topics);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void getLiveLectures(JsonArrayResponseHandler jsonArrayResponseHandler) {
        String apiUrl = ip + AppController.getInstance().getString(R.string.get_live_lectures);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void getTrendingTopics(JsonArrayResponseHandler jsonArrayResponseHandler){
        String apiUrl = ip + AppController.getInstance().getString(R.string.get_trending_topics);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void searchTopics(String topicString, JsonArrayResponseHandler jsonArrayResponseHandler){
        // topicString is URL-encoded before it goes into the URL, as the text in globalSearch is.
        try {
            String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.search_topics),URLEncoder.encode(topicString, "UTF-8"));
            Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void getFollowers(int userId, JsonArrayResponseHandler jsonArrayResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_user_followers),userId);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void getCoursesFollowing(int userId, int pageNo, JsonArrayResponseHandler jsonArrayResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_courses),userId,pageNo);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void getFollowing(int userId , JsonArrayResponseHandler jsonArrayResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_following),userId);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    public void getProfile(int userId, VolleyResponseHandler volleyResponseHandler) {
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_other_profile), userId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(apiUrl, Request.Method.GET, header, null, volleyResponseHandler);
    }

    public void getFeed(JSONObjectResponseHandler jsonObjectResponseHandler){
        String apiUrl = ip + AppController.getInstance().getString(R.string.get_feed);
        Volley.getJsonObjectFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),Request.Method.GET,jsonObjectResponseHandler);
    }

    public void deleteProfilePic(JSONObjectResponseHandler jsonObjectResponseHandler){
        String apiUrl = ip + AppController.getInstance().getString(R.string.delete_profilepic);
        Volley.getJsonObjectFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),Request.Method.POST,jsonObjectResponseHandler);
    }

    public void getRelatedVideos(long videoId, JsonArrayResponseHandler jsonArrayResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_related_videos),videoId);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    /**
     * Fetches the chat messages of a video.
     */
    public void getChat(long videoId, JsonArrayResponseHandler jsonArrayResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_chat),videoId);
        Volley.getJsonArrayFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),jsonArrayResponseHandler);
    }

    /**
     * timeLimit is inserted as given into the formatted path with no encoding.
     */
    public void getFeedWithTimeLimit(String timeLimit, JSONObjectResponseHandler jsonObjectResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_feed_time_limit),timeLimit);
        Volley.getJsonObjectFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),Request.Method.GET,jsonObjectResponseHandler);
    }

    /**
     * Logs a "viewed" discussion action every time; the question id is appended directly after the
     * get_Question_thread path, the same path askQuestion and postQuestion POST to.
     */
    public void getThreadByQuestionId(int questionId,JSONObjectResponseHandler jsonObjectResponseHandler){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","viewed");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String apiUrl = ip + context.getString(R.string.get_Question_thread) + questionId;
        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * Paged form of getThreadByQuestionId; the page number goes in the pageNo query parameter.
     */
    public void getThreadByQuestionIdPaged(int questionId, int currentPageNo, JSONObjectResponseHandler jsonObjectResponseHandler){
        // Only the first page logs a "viewed" event, so scrolling through later pages of one
        // thread counts as one view.
        if(currentPageNo==0) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
            Bundle bundle = new Bundle();
            bundle.putString("Institute", SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
            bundle.putString("UserType", SharedPrefsUtils.getUserType(AppController.getInstance()));
            bundle.putString("Action", "viewed");
            mFirebaseAnalytics.logEvent("Disco_Actions", bundle);
        }
        // Example: question 12, page 3 gives the thread path + "12?pageNo=3".
        String apiUrl = ip + context.getString(R.string.get_Question_thread) + questionId + "?pageNo=" + currentPageNo;
        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * The marker is sent as the "to" query parameter to fetch posts before it; the request uses
     * the stored token through the wrapper.
     */
    public void getUserPosts(int userId, String marker, JSONObjectResponseHandler jsonObjectResponseHandler){
        String apiUrl = ip + String.format(AppController.getInstance().getString(R.string.get_user_posts),userId);
        // An empty marker requests the first page with no query string; a null marker throws
        // NullPointerException here before any request.
        if(marker.length()>0)
            apiUrl = apiUrl + "?to=" + marker;

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getJsonObjectFromServer(apiUrl,SharedPrefsUtils.getUserToken(AppController.getInstance()),Request.Method.GET,jsonObjectResponseHandler);
    }

    public void getLessonPlanTopics(int subjectId, JsonArrayResponseHandler jsonArrayResponseHandler) {
        String urlJsonObj = ip + String.format(AppController.getInstance().getString(R.string.get_lessonplan_topics), subjectId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getJsonArrayFromServer(urlJsonObj,SharedPrefsUtils.getUserToken(AppController.getInstance()), jsonArrayResponseHandler);
    }

    public void logout(VolleyResponseHandler volleyResponseHandler) {
        String urlJsonObj = ip + AppController.getInstance().getString(R.string.logout);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, null, volleyResponseHandler);
    }

    /**
     * follow is sent unchanged in the body; the analytics event name depends only on whether it
     * equals 0.
     */
    public void followTopic(int topicId, int follow, JSONObjectResponseHandler jsonObjectResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("TopicId",String.valueOf(topicId));
        // 0 logs "Unfollowed-Topic", and every other value, including negatives, logs
        // "Followed-Topic".
        mFirebaseAnalytics.logEvent(follow==0?"Unfollowed-Topic":"Followed-Topic",bundle);
        String urlJsonObj = ip + context.getString(R.string.follow_topic);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("relatedEntityId",topicId);
            jsonObject.put("relatedEntityType","topic");
            jsonObject.put("follow",follow);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObject, jsonObjectResponseHandler);
    }

    /**
     * Posts a chat message to a video conference room as a JSON body with the meeting id under
     * "id".
     */
    public void sendMessageToVC(int meetingId, String message, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + "/api/videoconf/postMessageToChatRoom";

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", meetingId);
            jsonObject.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObject, jsonObjectResponseHandler);
    }

    /**
     * Same body shape as followTopic, with relatedEntityType "user" and the same 0 versus non-zero
     * rule for the event name.
     */
    public void followUser(int userId, int follow, JSONObjectResponseHandler jsonObjectResponseHandler)
    {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("UserId",String.valueOf(userId));
        mFirebaseAnalytics.logEvent(follow==0?"Unfollowed-User":"Followed-User",bundle);
        // Reads the server address from preferences again instead of using the ip field, so this
        // call follows an address changed after the instance was made.
        String urlJsonObj = SharedPrefsUtils.getIP((AppController.getInstance())) + AppController.getInstance().getString(R.string.follow_user);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("relatedEntityId",userId);
            jsonObject.put("relatedEntityType","user");
            jsonObject.put("follow",follow);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObject, jsonObjectResponseHandler);
    }

    /**
     * jsonBody is forwarded as-is, so the caller builds the tag payload; only the question id is
     * formatted into the path.
     */
    public void editQuestionTags(int questionId, String jsonBody, JSONObjectResponseHandler jsonObjectResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","tagged");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String url = ip + String.format(context.getString(R.string.edit_question_tags_url), questionId);
        Volley.sendJsonObjectWithBodyToServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonBody, jsonObjectResponseHandler);
    }

    /**
     * Authenticated with the accessToken argument, and postParams are sent as form fields in a
     * POST.
     */
    public void saveContentUsage(long liveId, String accessToken, HashMap<String, String> postParams, VolleyResponseHandler volleyResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.save_content_usage), liveId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + accessToken);
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * Sends the watched duration as a JSON number in a POST to the formatted path for the video.
     */
    public void saveContentUsageYT(int videoId, float duration, JSONObjectResponseHandler jsonObjectResponseHandler){
        try{
            String url = ip + String.format(context.getString(R.string.save_content_usage_yt), videoId);
            JSONObject jsonObject = new JSONObject();
            // The float is widened to double; org.json rejects NaN and infinite numbers with
            // JSONException, which is logged and no request is sent.
            jsonObject.put("duration",duration);
            Volley.sendJsonObjectWithBodyToServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObject.toString(), jsonObjectResponseHandler);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The answer text and the anonymous flag travel as form fields; the flag is sent as its
     * decimal string, so 1 becomes "1".
     */
    public void postAnswer(long questionId, String answer, int anonyMous, VolleyResponseHandler volleyResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","answered");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String urlJsonObj = ip + String.format(context.getString(R.string.post_answer),questionId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        HashMap<String,String> postParams = new HashMap<>();
        postParams.put("body",answer);
        postParams.put("anonymous", String.valueOf(anonyMous));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * The caller builds postParams; only the live id is formatted into the path.
     */
    public void postNote(long liveId, HashMap<String, String> postParams, VolleyResponseHandler volleyResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.post_note), liveId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * Same request shape as postNote, against the bookmark path for the live id.
     */
    public void postBookmark(long liveId, HashMap<String, String> postParams, VolleyResponseHandler volleyResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.post_bookmark), liveId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * POSTs form fields to the same thread path that askQuestion sends JSON to, and logs the
     * action as "asked-private".
     */
    public void postQuestion(HashMap<String, String> postParams, VolleyResponseHandler volleyResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","asked-private");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String urlJsonObj = ip + String.format(context.getString(R.string.get_Question_thread));

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * Sends the caller's JSON object with the PATCH method to the patch path with the post id
     * appended directly.
     */
    public void patchPost(long postId,JSONObject object,JSONObjectResponseHandler jsonObjectResponseHandler){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","edited");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String urlJsonObj = ip + context.getString(R.string.patch_question) + postId;

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getJsonObjectFromServer(urlJsonObj,SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.PATCH,object,jsonObjectResponseHandler);
    }

    /**
     * Logs a "reported" action, then POSTs the caller's form fields to the report path formatted
     * with id.
     */
    public void reportAbuse(int id, HashMap<String, String> postParams, VolleyResponseHandler volleyResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","reported");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String urlJsonObj = ip + String.format(context.getString(R.string.report_abuse_url), id);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * Takes a CustomResponseHandler and goes through getResponseStringWithHeader, the only call in
     * this class that uses that wrapper method.
     */
    public void postComment(int questionId, String comment, CustomResponseHandler volleyResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","commented");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);

        String urlJsonObj = ip + String.format(context.getString(R.string.post_comment), questionId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        HashMap<String,String> postParams = new HashMap<>();
        postParams.put("comment", comment);

        Volley.getResponseStringWithHeader(urlJsonObj, Request.Method.POST, header, postParams, volleyResponseHandler);
    }

    /**
     * The error details are sent with the caller's authToken; mediaId only forms the URL, while
     * mediaUrl goes into the body.
     */
    public void videoNotPlayed(String authToken, int accessFrom, int errorCode, String userAgent, String mediaUrl, long mediaId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.video_not_played), mediaId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        JSONObject errorDetails = new JSONObject();
        JSONObject body =  new JSONObject();
        try {
            errorDetails.put("accessFrom", accessFrom);
            errorDetails.put("errorCode", errorCode);
            errorDetails.put("ua", userAgent);
            errorDetails.put("url",mediaUrl);

            // The details are nested under a "url" key, for example
            // {"url":{"accessFrom":1,"errorCode":3,"ua":"...","url":"..."}}.
            body.put("url",errorDetails);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Volley.getJsonObjectFromServer(urlJsonObj, authToken, Request.Method.POST, body, jsonObjectResponseHandler);
    }

    public void youtubeVideoPlayed(long videoId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.yt_video_played), videoId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, null, jsonObjectResponseHandler);
    }

    /**
     * Same shape as youtubeVideoPlayed, a POST with a null body, but against the video_played
     * path.
     */
    public void youtubeClassroomVideoPlayed(long videoId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.video_played), videoId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, null, jsonObjectResponseHandler);
    }

    /**
     * Reports how long a download took as "ttd" in the JSON body; the video id and resolution both
     * fill the formatted path.
     */
    public void logVideoDownload(long videoId, String resolution, long timeToDownload) {
        String urlJsonObj = ip + String.format(context.getString(R.string.log_video_download), videoId, resolution);
        JSONObject body = new JSONObject();
        try {
            body.put("ttd", timeToDownload);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        // No handler is taken from the caller; the anonymous handler ignores success, error and
        // headers, so the result of this report is discarded.
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, body, new JSONObjectResponseHandler() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }

            @Override
            public void onResponse(JSONObject jsonObject) {
            }

            @Override
            public void onResponseHeader(Map<String, String> headers) {

            }
        });
    }

    /**
     * The id is appended as a string without encoding; a POST with no body.
     */
    public void feedClicked(String id, VolleyResponseHandler volleyResponseHandler) {
        String urlJsonObj = ip + "/api/feed/click/" + id;

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, header, null, volleyResponseHandler);
    }

    /**
     * object must contain a "source" object; if it does not, the JSONException is logged and
     * nothing is sent.
     */
    public void globalSearchResultClicked(int searchId,String type, JSONObject object, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + "/api/globalsearch/clicked";
        try {
            // org.json returns the nested object itself, so adding searchId and type changes the
            // caller's object as well.
            JSONObject obj = object.getJSONObject("source");
            obj.put("searchId", searchId);
            obj.put("type", type);
            Volley.sendJsonObjectWithBodyToServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, obj.toString(), jsonObjectResponseHandler);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * The vote value is sent as the JSON body {"vote":n}; the form-field map built alongside it is
     * not passed to the wrapper.
     */
    public void vote(int answerId, int vote, JSONObjectResponseHandler jsonObjectResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        // The vote is appended to the action name, so 1 gives "voted-1" and -1 gives "voted--1".
        bundle.putString("Action","voted-" + vote);
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String urlJsonObj = ip + String.format(context.getString(R.string.vote),answerId);

        HashMap<String,String> header = new HashMap<>();
        header.put("Authorization", "Bearer " + SharedPrefsUtils.getUserToken(AppController.getInstance()));
        header.put("appVersion", String.valueOf(95));

        HashMap<String,String> postParams = new HashMap<>();
        postParams.put("vote", String.valueOf(vote));

        try {
            JSONObject obj = new JSONObject();
            obj.put("vote", vote);
            Volley.sendJsonObjectWithBodyToServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, obj.toString(), jsonObjectResponseHandler);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void getTopicInfo(int topicId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.get_topic_info), topicId);
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * A non-empty scrollId is appended with "&" rather than "?", so it joins the query of the
     * formatted topic path; a null scrollId throws NullPointerException.
     */
    public void getTopicDiscussions(int topicId, String scrollId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String urlJsonObj = ip + String.format(context.getString(R.string.get_topic_id), topicId);
        if (scrollId.length() > 0)
            urlJsonObj = urlJsonObj + "&scrollId=" + scrollId;
        Volley.getJsonObjectFromServer(urlJsonObj, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * Accepts a complete URL and uses it without prefixing the stored address.
     */
    public void getPostById(String url, JSONObjectResponseHandler jsonObjectResponseHandler) {
        Volley.getJsonObjectFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * Overload that builds the URL from the post id and the get_post resource string.
     */
    public void getPostById(int pId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        String apiUrl = ip + String.format(context.getString(R.string.get_post), pId);
        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.GET, jsonObjectResponseHandler);
    }

    /**
     * Logs "comment-deleted", then sends a POST with no body to the formatted delete path.
     */
    public void deleteComment(int cId, JSONObjectResponseHandler jsonObjectResponseHandler) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(AppController.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Institute",SharedPrefsUtils.getUserInstitute(AppController.getInstance()));
        bundle.putString("UserType",SharedPrefsUtils.getUserType(AppController.getInstance()));
        bundle.putString("Action","comment-deleted");
        mFirebaseAnalytics.logEvent("Disco_Actions",bundle);
        String apiUrl = ip + String.format(context.getString(R.string.delete_comment), cId);
        Volley.getJsonObjectFromServer(apiUrl, SharedPrefsUtils.getUserToken(AppController.getInstance()), Request.Method.POST, jsonObjectResponseHandler);
    }

    /**
     * Both ids fill the resource path in order, subject first, then course.
     */
    public void getSubjectBookmarks(int subjectId, int courseId, JsonArrayResponseHandler jsonArrayResponseHandler) {
        String url = ip + String.format(AppController.getInstance().getString(R.string.get_subjects_bookmarks), subjectId, courseId);
        Volley.getJsonArrayFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), jsonArrayResponseHandler);
    }

    /**
     * resourceType is inserted as given, so it must already be a valid path segment.
     */
    public void getDiscussions(String resourceType, long resourceId, JsonArrayResponseHandler jsonArrayResponseHandler) {
        String url = ip + String.format(AppController.getInstance().getString(R.string.get_subject_discussion), resourceType, resourceId);
        Volley.getJsonArrayFromServer(url, SharedPrefsUtils.getUserToken(AppController.getInstance()), jsonArrayResponseHandler);
    }

    /**
     * Takes the user token as an argument and sends no appVersion header, unlike the other
     * authenticated calls.
     */
    public void regenerateToken(String userToken, String uniqueAndroidId, VolleyResponseHandler volleyResponseHandler){
        // The base address comes from the default shared preferences key "deviceTokenServer"
        // instead of the stored server address, and falls back to a built-in default when that key
        // is unset.
        String urlJsonObj = PreferenceManager.getDefaultSharedPreferences(AppController.getInstance()).getString("deviceTokenServer", "https://auth.service.example") + "/api/auth/device-token";

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + userToken);

        HashMap<String, String> body = new HashMap<>();
        body.put("deviceId", uniqueAndroidId);

        Volley.getResponseStringFromServer(urlJsonObj, Request.Method.POST, headers, body, volleyResponseHandler);
    }
}
