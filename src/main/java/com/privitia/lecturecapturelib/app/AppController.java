/*
 * Holds process-wide singletons for the app. onCreate stores the instance for getInstance, opens
 * the writable database once, and sets the upload service's namespace with a pool of one upload.
 * It also creates the shared upload progress list. The Volley request queue is built lazily on
 * first use, and the image loader and its LRU bitmap cache are built lazily on top of it. cache
 * therefore stays null until getImageLoader has run.
 */
package com.privitia.lecturecapturelib.app;

import android.app.Application;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.privitia.lecturecapturelib.db.DBHelper;
import com.privitia.lecturecapturelib.utils.LruBitmapCache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.gotev.uploadservice.UploadService;

public class AppController extends Application {
    public static final String TAG = AppController.class.getSimpleName();

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    private static AppController mInstance;
    private LruBitmapCache cache;

    /**
     * Static but handed out through an instance getter; replaced by a new empty list on each
     * onCreate.
     */
    private static ArrayList<String> uploadProgress;
    public ArrayList<String> getUploadProgress() {
        return uploadProgress;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Requesting the writable database at startup makes the helper create or upgrade the
        // schema before any screen uses it.
        DBHelper.getInstance().getWritableDatabase();
        UploadService.NAMESPACE = "com.privitia.android";
        // A pool size of 1 makes queued uploads run one at a time.
        UploadService.UPLOAD_POOL_SIZE = 1;
        uploadProgress = new ArrayList<>();
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        // Ensures mRequestQueue is non-null before it is handed to ImageLoader.
        getRequestQueue();
        if (mImageLoader == null) {
            cache = new LruBitmapCache();
            mImageLoader = new ImageLoader(mRequestQueue, cache);
        }
        return this.mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to the class-name TAG, so cancelPendingRequests(TAG) also
        // cancels these requests.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no request was ever queued, since the queue is created only on first
        // use.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public LruBitmapCache getCache() {
        return cache;
    }

    /**
     * Matches by substring, so every cached bitmap whose key contains key is dropped.
     * getImageLoader must have run first, because this dereferences both cache and mRequestQueue.
     */
    public void removeKey(String key) {

        LruBitmapCache bitmapCache = cache;
        Map<String, Bitmap> bitmaps = bitmapCache.snapshot();
        Set<String> keys = bitmaps.keySet();
        Iterator iterator = keys.iterator();
        while (iterator.hasNext()) {
            String sKey = (String) iterator.next();
            if (sKey.contains(key)) {
                mRequestQueue.getCache().remove(key);
                bitmapCache.remove(sKey);
            }
        }
    }
}
