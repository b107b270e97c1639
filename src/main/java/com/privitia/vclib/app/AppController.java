/*
 * Keeps an app context and a user token, and makes the most recently built controller the static
 * instance. It creates one Volley request queue on first use, adds requests to it with a tag, and
 * cancels them by tag. getInstance returns null until a controller has been constructed.
 */
package com.privitia.vclib.app;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class AppController {

    public static final String TAG = "AppController";
    private RequestQueue mRequestQueue;
    private Context mAppCtx;
    private String mToken;

    /**
     * Each constructor call overwrites this, so getInstance returns the latest controller or null
     * before any exists.
     */
    private static AppController mInstance;

    public AppController(Context context, String token) {
        mInstance = this;
        mAppCtx = context;
        mToken = token;
    }


    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public String getUserToken() {
        return mToken;
    }

    public RequestQueue getRequestQueue() {
        // Created once on first use and then reused; nothing is created while the context is null.
        if (mRequestQueue == null && mAppCtx != null) {
            mRequestQueue = Volley.newRequestQueue(mAppCtx);
        }

        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Unlike the two-argument form, this always applies the default tag.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // If no request was ever added, the queue was never created and there is nothing to
        // cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

}
