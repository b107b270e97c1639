/*
 * Turns failed network requests into user-facing messages from string resources and, on
 * authorization failures, drives logout. showError maps a raw code, showServerError reads the
 * Volley response body, and OnErrorResponse maps the Volley error subclass; all three send a 401
 * to Logout. Logout asks the server to end the session through NetworkUtils and, on success or a
 * 401 reply, calls LogoutfromAppSide, which wipes preferences and the database and opens the login
 * screen. Context and resources all come from the AppController singleton, which must exist before
 * any call.
 */
package com.privitia.lecturecapturelib.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.privitia.android.LoginActivity;
import com.privitia.lecturecapturelib.R;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorUtils {
    /**
     * Only 401 and 409 are tested in this class; the remaining statuses are provided for callers.
     */
    public static final int ERROR_CODE_HTTP_BAD_REQUEST = 400;
    public static final int ERROR_CODE_HTTP_AUTH_REQUIRED = 401;
    public static final int ERROR_CODE_HTTP_REQUEST_FORBIDDEN = 403;
    public static final int ERROR_CODE_HTTP_HOST_NOT_FOUND = 504;
    public static final int ERROR_CODE_HTTP_URL_NOT_FOUND = 404;
    public static final int ERROR_CODE_HTTP_OK = 200;
    public static final int ERROR_CODE_VIDEO_511 = 511;
    public static final int ERROR_CODE_VIDEO_520 = 520;
    public static final int ERROR_CODE_NOT_SUPPORTED_BY_SERVER = 501;
    public static final int ERROR_CODE_METHOD_NOT_ALLOWED = 405;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 500;
    public static final int ERROR_CODE_CONFLICT=409;

    /**
     * Checks for an active network first: with none, errorCode is ignored and the no-connection
     * text is returned. Otherwise 401 returns error_401 and starts Logout, 409 has its own text,
     * and every other code, even 200, gets the default server error. Example: showError(404) while
     * online returns default_server_error.
     */
    public static String showError(int errorCode) {

        String errorMessage;
        ConnectivityManager mCM = (ConnectivityManager) AppController.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = mCM.getActiveNetworkInfo();
        if (netinfo == null) {
            errorMessage = AppController.getInstance().getString(R.string.err_no_connection);
            return errorMessage;
        }

        switch (errorCode){

            case ERROR_CODE_HTTP_AUTH_REQUIRED: {
                errorMessage = AppController.getInstance().getString(R.string.error_401);
                // Logout runs asynchronously, so the message reaches the caller at once and the
                // login redirect comes later.
                Logout(errorMessage);
            }

            break;
            case  ERROR_CODE_CONFLICT:{
                errorMessage = AppController.getInstance().getString(R.string.error_409);
            }
            break;
            default:
                errorMessage = AppController.getInstance().getString(R.string.default_server_error);
        }

        return errorMessage;
    }

    /**
     * Returns an empty string unless the error carries a response body. A 401 yields error_401 and
     * starts Logout. Otherwise the body is decoded with the platform default charset, and two
     * exact bodies, maxViewsConsumed and unAuthorized, are returned unchanged. Any other body is
     * parsed as JSON and its message field returned; if parsing fails or the field is absent, the
     * result stays empty.
     */
    public static String  showServerError(VolleyError error)
    {
        String errorString="";
        if (error != null && error.networkResponse != null) {

            NetworkResponse networkResponse = error.networkResponse;
            if (networkResponse != null && networkResponse.data != null) {

                if(networkResponse.statusCode == ERROR_CODE_HTTP_AUTH_REQUIRED) {
                    errorString = AppController.getInstance().getString(R.string.error_401);
                    Logout(errorString);

                }

                else {

                    String errorstring = new String(networkResponse.data);
                    // The comparison is whole-string and case-sensitive, so a quoted or padded
                    // body falls through to JSON parsing.
                    if (errorstring.equals("maxViewsConsumed") || errorstring.equals("unAuthorized")) {
                        errorString = errorstring;
                    }
                    else {
                        String message = trimMessage(errorstring, "message");
                        if (message != null)
                            errorString = message;
                    }

                }
            }


        }
        return errorString;
    }

    /**
     * Malformed JSON and a missing key both raise JSONException, which is logged and turned into
     * null. Example: {"message":"Denied"} with key message returns Denied.
     */
    public static String trimMessage(String json,String key){
        String trimmedString = null;
        try{
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }
        return trimmedString;
    }

    /**
     * Local data is cleared only from the callbacks, so nothing is wiped until the server request
     * finishes.
     */
    public static void Logout(final String responseMessage){
        NetworkUtils.getInstance().logout(new VolleyResponseHandler() {

            @Override
            public void onSuccess(String response) {
                // Passes the caller's message rather than the server response, so the login screen
                // shows why the session ended.
                LogoutfromAppSide(responseMessage);

            }

            @Override
            public void onError(VolleyError error) {
                // A 401 reply means the session is already invalid, so local logout goes ahead
                // with the standard 401 text. Any other failure leaves the user signed in and
                // shows nothing.
                if (error != null && error.networkResponse != null && error.networkResponse.statusCode == ERROR_CODE_HTTP_AUTH_REQUIRED) {
                    String errorMessage = AppController.getInstance().getString(R.string.error_401);
                    LogoutfromAppSide(errorMessage);
                }


            }}
        );
    }

    /**
     * Picks a message by Volley error subclass and then appends " : " and the HTTP status when a
     * response exists. NoConnectionError extends NetworkError, so it must be tested before
     * NetworkError to get its own text. An unlisted subclass or null yields an empty string.
     * Example: a ServerError with status 503 returns the error_server text followed by " : 503".
     */
    public static String OnErrorResponse(VolleyError error) {
        String errorString = "";
        if (error instanceof NoConnectionError) {
            // The device's connection state decides between the no-network and no-connection
            // texts.
            if (!isConnected(AppController.getInstance()))
                errorString = AppController.getInstance().getString(R.string.err_no_network);
            else {
                errorString = AppController.getInstance().getString(R.string.err_no_connection);
            }
        } else if (error instanceof ServerError) {
            errorString = AppController.getInstance().getString(R.string.error_server);
        } else if (error instanceof AuthFailureError) {
            errorString = AppController.getInstance().getString(R.string.error_401);
            Logout(errorString);


        } else if (error instanceof ParseError) {
            errorString = AppController.getInstance().getString(R.string.error_parse);
        } else if (error instanceof NetworkError) {
            errorString = AppController.getInstance().getString(R.string.error_network);


        } else if (error instanceof TimeoutError) {
            errorString = AppController.getInstance().getString(R.string.error_timeout);

        }
        // Applies after every branch, so even an unmatched error with a response becomes " : "
        // plus its status.
        if (error != null && error.networkResponse != null) {
            errorString += " : " + error.networkResponse.statusCode;
        }
        return errorString;
    }

    /**
     * True whenever any active network is reported; whether it can actually reach a server is not
     * checked.
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null;

    }

    /**
     * Clears shared preferences and the database, then opens the login screen from the application
     * context. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context,
     * and CLEAR_TASK drops the existing back stack so signed-in screens cannot be reached with
     * Back. The message travels in the unauthorized_user extra.
     */
    public static void LogoutfromAppSide(String responseMessage){
        SharedPrefsUtils.clearPrefs(AppController.getInstance());
        DBAdapter dbAdapter = new DBAdapter();
        dbAdapter.createDb();
        dbAdapter.clearDb();
        dbAdapter.closeDb();
                /* Send the users to Login screen and put message in intent */
        Intent loginIntent = new Intent(AppController.getInstance(), LoginActivity.class);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        loginIntent.putExtra("unauthorized_user", responseMessage);
        AppController.getInstance().startActivity(loginIntent);
    }
}
