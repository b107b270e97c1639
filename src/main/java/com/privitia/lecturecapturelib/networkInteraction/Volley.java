/*
 * Wraps Volley request building for the library. Each static method builds one request, wires its
 * success and error callbacks straight to the caller's handler, and adds it to the queue that
 * AppController.getInstance() provides. The JSON object and array methods build their own headers
 * from authCode, while the string and multipart methods send the header and param maps the caller
 * passes. Two methods also hand raw response headers to the handler from parseNetworkResponse, and
 * several replace the retry policy to fix the timeout and retry count.
 */
package com.privitia.lecturecapturelib.networkInteraction;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.handler.CustomResponseHandler;
import com.privitia.lecturecapturelib.handler.JSONObjectResponseHandler;
import com.privitia.lecturecapturelib.handler.JsonArrayResponseHandler;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Volley {

    private static final String TAG = "Volley";

    /**
     * Sends no body whatever the method, so even a POST here carries nothing. The parsed
     * JSONObject goes to onResponse, and any VolleyError, including a malformed body, goes to
     * onErrorResponse.
     */
    public static void getJsonObjectFromServer(final String url, final String authCode, int method,
                                               final JSONObjectResponseHandler
                                                       responseHandler){
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, null,
            //Success listener
            new Response.Listener <JSONObject>() {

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
                // Headers are rebuilt on each call. Authorization is Bearer followed by authCode,
                // and appVersion is always the string 95, the same in all four JSON helpers.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + authCode);
                headers.put("appVersion", String.valueOf(95));
                return headers;
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj _req");
    }

    /**
     * This overload serializes data as the request body, sent as application/json in UTF-8 by
     * JsonRequest. It also calls onResponseHeader before the body is parsed.
     */
    public static void getJsonObjectFromServer(final String url, final String authCode, int method,
                                               JSONObject data, final JSONObjectResponseHandler
                                                       responseHandler){
        final JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, data,
            //Success listener
            new Response.Listener <JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    responseHandler.onResponse(response);
                }
            },
                //error listener
            new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e(TAG, url + "Error: " + error.getMessage());
                    responseHandler.onErrorResponse(error);
                }
            }) {
            //Getting headers of the request
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Authorization", "Bearer " + authCode);
                headers.put("appVersion", String.valueOf(95));
                return headers;
            }

            @Override
            protected Response <JSONObject> parseNetworkResponse(NetworkResponse response) {
                // response.headers may hold only the last value of a repeated header, such as
                // Set-Cookie.
                // The handler gets the headers on the network thread, before onResponse and before
                // parsing is known to succeed. It gets them even if parsing later fails and
                // onErrorResponse runs.
                responseHandler.onResponseHeader(response.headers);

                // Decoding stays with JsonObjectRequest, which picks the charset from the
                // Content-Type header and turns a malformed body into a ParseError for
                // onErrorResponse.
                return super.parseNetworkResponse(response);
            }
        };
        // Queued under the same tag string as the other JSON requests in this class.
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj _req");
    }

    /**
     * Sends an already serialized JSON string. The null JSONObject passed to the constructor
     * leaves the body to getBody below, while the content type stays JsonRequest's
     * application/json; charset=utf-8. Unlike the data overload, no response headers are
     * forwarded.
     */
    public static void sendJsonObjectWithBodyToServer(final String url, final String authCode,
                                             int method, final String jsonString,
                                             final JSONObjectResponseHandler responseHandler){

        JsonObjectRequest jsonObjReq = new JsonObjectRequest(method, url, null,
            //Success listener
            new Response.Listener <JSONObject>() {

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
                headers.put("Authorization", "Bearer " + authCode);
                headers.put("appVersion", String.valueOf(95));
                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    // A null jsonString throws NullPointerException here, which this catch does
                    // not handle.
                    return jsonString.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    uee.printStackTrace();
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",
                        jsonString, "utf-8");
                    return null;
                }
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonObjReq, "json_obj _req");
    }

    //get JSONArrayList from the given url using the authcode for authentication
    public static void getJsonArrayFromServer(final String url, final String authCode,
                                              final JsonArrayResponseHandler responseHandler){
        VolleyLog.d(TAG,"Url: " + url);
        // Always a GET with no body, so unlike the object helpers there is no method or data
        // parameter. The response must parse as a JSON array, or onErrorResponse gets a
        // ParseError.
        JsonArrayRequest appListRequest = new JsonArrayRequest(Request.Method.GET, url, null,
            //Success Listener
            new Response.Listener <JSONArray>() {

                @Override
                public void onResponse(JSONArray response) {
                    responseHandler.onResponse(response);
                }
            },
            //Error Listener
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.e(TAG, url + " Error:  " + error.getMessage());
                    responseHandler.onErrorResponse(error);
                }
            }){
            /**
             * Passing some request headers
             * */
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Authorization", "Bearer "+authCode);
                    headers.put("appVersion", String.valueOf(95));
                    return headers;
                }
            };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(appListRequest, "json_obj _req");

    }

    //check whether given url is accessible in the given time
    //on success call the listener with response string
    public static void makeHeadRequest(final String url, int timeoutMillis, final VolleyResponseHandler
            volleyResponseHandler){

        // This sends a GET rather than a HEAD, so the full body is downloaded and decoded to a
        // string. timeoutMillis is the only attempt's timeout, since the retry policy set below
        // allows 0 retries, so a single timeout reaches onError as a TimeoutError.
        final StringRequest stringReq = new StringRequest(Request.Method.GET,
            url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VolleyLog.d(TAG, url + response);
                // Reached only for a 2xx status. Any other status, a timeout or a failed
                // connection goes to onError instead.
                volleyResponseHandler.onSuccess(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e(TAG, url + " Error: " + error.getMessage());
                volleyResponseHandler.onError(error);
            }
        });

        //setting the time out value
        stringReq.setRetryPolicy(new DefaultRetryPolicy(timeoutMillis, 0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringReq, "head _req");
    }

    /**
     * Sends the caller's headers and params with a 2500 ms timeout and no retries. With
     * JsonValidityCheck true, a body that StringUtils.validJson rejects reaches onError as a
     * VolleyError with the message Invalid Json instead of onSuccess. With false, every successful
     * body reaches onSuccess.
     */
    public static void getResponseStringFromServer(String url, int reqMethod,
                                                   final Map<String, String> headers,
                                                   final Map<String, String> params,
                                                   final VolleyResponseHandler uiHandler,
                                                   final boolean JsonValidityCheck){

        final StringRequest stringReq = new StringRequest(reqMethod,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                VolleyLog.d(TAG, url + response.toString());
                //Allow the "response" param in the listener to be string if and only if JSON is valid
                if (JsonValidityCheck) {
                    if (StringUtils.validJson(response)) {
                        uiHandler.onSuccess(response);
                    } else {
                        uiHandler.onError(new VolleyError("Invalid Json"));
                    }
                }
                else{
                    uiHandler.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.e(TAG, url + " Error: " + error.getMessage());
                uiHandler.onError(error);
            }
        }) {

            //Passing some request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The caller's map is returned as is, so unlike the JSON helpers no Authorization
                // or appVersion header is added unless the caller put it in.
                return headers;
            }

            // Volley form-encodes these into the body only for methods that carry one, such as
            // POST or PUT. A GET sends none of them, and they are not added to the url.
            @Override
            public Map<String, String> getParams() {
                //Post param, give HashMap<String, String> here
                return params;
            }

        };

        // 2500 Sets the time after which the request will timeout
        stringReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringReq, "string _req");

    }

    //the response must be valid JSON
    public static void getResponseStringFromServer(String url, int reqMethod,
                                                   final Map<String, String> headers,
                                                   final Map<String, String> params,
                                                   final VolleyResponseHandler uiHandler){
        // The same request with JsonValidityCheck fixed to true.
        getResponseStringFromServer(url, reqMethod, headers, params, uiHandler, true);
    }

    /**
     * Always checks the body as JSON, like the checked string request, but reports through a
     * CustomResponseHandler that also receives the response headers. It sets no retry policy, so
     * Volley's default timeout and retry count apply instead of the single 2500 ms try above.
     */
    public static void getResponseStringWithHeader(String url, int reqMethod, final HashMap<String, String> headers,
                                                  final HashMap<String, String> params,
                                                   final CustomResponseHandler uiHandler) {

        Log.i("Volley", "Url = "+url);
        StringRequest postRequest = new StringRequest(reqMethod,
                url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                //Allow the "response" param in the listener to be string if and only if JSON is valid

                    if (StringUtils.validJson(response)) {
                        uiHandler.onSuccess(response);
                    } else {
                        uiHandler.onError(new VolleyError("Invalid JSON"));
                    }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d(TAG, "Error: " + error.getMessage());
                uiHandler.onError(error);
            }
        }) {
            //Passing some request headers
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both maps come from the caller and are sent without changes.
                return headers;
            }

            // Post param, give HashMap<String, String> here
            @Override
            public Map<String, String> getParams() {
                return params;
            }


            @Override
            protected Response <String> parseNetworkResponse(NetworkResponse response) {
                // Headers are passed even when the body later fails the JSON check and onError
                // runs.
                uiHandler.onResponseHeader(response.headers);
                return super.parseNetworkResponse(response);
            }
        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(postRequest, "string _req");

    }


    //make the multipart request
    public static void getMultipartResponseFromServer(String url, final Map<String, String> headers,
                                                      final Map<String, String> params, File multipartBody,
                                                      String filename, String mimeType, final String name,
                                                      final VolleyResponseHandler uiHandler){

        // Uploads the file as one part alongside the form params. Unlike the other helpers, the
        // caller gets the raw body back with no JSON check.
        MultipartRequest multipartRequest = new MultipartRequest(url, headers, multipartBody,
            new Response.Listener <NetworkResponse>() {
                @Override
                public void onResponse(NetworkResponse response) {
                    // Decoded with the platform default charset, since the String constructor is
                    // given none.
                    String responseString = new String(response.data);

                    uiHandler.onSuccess(responseString);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                    uiHandler.onError(error);
                }
            }) {

            @Override
            public Map <String, String> getHeaders() throws AuthFailureError {
                return headers;
            }

            @Override
            protected Map <String, String> getParams() {
                return params;
            }

            @Override
            protected Map <String, DataPart> getByteData() {
                Map <String, DataPart> params = new HashMap <>();
                // The map holds exactly one part, keyed by name and built from filename, the File
                // and mimeType.
                params.put(name, new DataPart(filename, multipartBody, mimeType));
                return params;
            }
        };
        // The timeout of 0 is passed to the HTTP stack unchanged; HttpURLConnection treats 0 as no
        // time limit. The retry count stays Volley's default.
        multipartRequest.setRetryPolicy(new DefaultRetryPolicy(
                0,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Queued without a tag, unlike every other request in this class.
        AppController.getInstance().addToRequestQueue(multipartRequest);

    }
}
