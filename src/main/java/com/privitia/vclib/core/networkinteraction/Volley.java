package com.privitia.vclib.core.networkinteraction;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.privitia.vclib.app.AppController;
import com.privitia.vclib.core.handlers.JSONObjectResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Static helpers that build the Janus requests and add them to vclib's AppController queue, with
 * the retry policy the caller gives (10 s for requests, 60 s for the long poll).
 */
public class Volley {

    private static final String TAG = "Volley";

    /**
     * Sends jsonString as the raw request body; the handler gets the parsed JSON answer.
     */
    public static void sendJsonObjectWithBodyToServer(final String url, int method, final String jsonString,
                                                      final JSONObjectResponseHandler responseHandler,
                                                      DefaultRetryPolicy retryPolicy) {

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, null,
            //Success listener
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    responseHandler.onResponse(response);
                }
            },
            //error listener
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e(TAG, url + " Error: " + error.getMessage());
                    responseHandler.onErrorResponse(error);
                }
            }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + AppController.getInstance().getUserToken());
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return jsonString.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                        jsonString, "utf-8");
                    return null;
                }
            }
        };
        jsonObjReq.setRetryPolicy(retryPolicy);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");
    }

    /**
     * Request with no body, used for the long poll. Each poll URL is distinct, so the answer is not
     * cached.
     */
    public static void getJsonObjectFromServer(final String url, int method,
                                               final JSONObjectResponseHandler responseHandler,
                                               DefaultRetryPolicy retryPolicy) {
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, null,
            //Success listener
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    responseHandler.onResponse(response);
                }
            },
            //error listener
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e(TAG, url + " Error: " + error.getMessage());
                    responseHandler.onErrorResponse(error);
                }
            }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + AppController.getInstance().getUserToken());
                return headers;
            }
        };
        jsonObjReq.setRetryPolicy(retryPolicy);
        jsonObjReq.setShouldCache(false);

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj_req");
    }
}
