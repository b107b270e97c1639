/*
 * Reads the saved user profile on each broadcast, works out which server address the app should
 * use, and records that choice in shared preferences. When a network is active, it probes the
 * local address first through NetworkUtils. A failed local probe falls through to a cloud probe,
 * which writes "cloud" or "none". With no active network, it writes "none" straight away. Both
 * handlers read the context, localIp and instance fields that onReceive sets, so they only give
 * meaningful results after onReceive has stored them.
 */
package com.privitia.lecturecapturelib.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.VolleyError;
import com.privitia.lecturecapturelib.app.AppController;
import com.privitia.lecturecapturelib.db.DBAdapter;
import com.privitia.lecturecapturelib.handler.VolleyResponseHandler;
import com.privitia.lecturecapturelib.models.UserProfile;
import com.privitia.lecturecapturelib.utils.DateUtils;
import com.privitia.lecturecapturelib.utils.NetworkUtils;
import com.privitia.lecturecapturelib.utils.SharedPrefsUtils;

public class NetworkBroadcastReceiver extends BroadcastReceiver{
    private static String TAG = "NetworkReceiver";
    String localIp;
    String instance;
    private Context context;

    /**
     * A successful local probe saves the local address as the server address, with connection type
     * "local" and the current refresh time.
     */
    private VolleyResponseHandler localProbeHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            SharedPrefsUtils.saveNetworkRefreshTime(AppController.getInstance(),DateUtils.today());
            SharedPrefsUtils.saveIP(context, localIp);
            SharedPrefsUtils.saveConnectionType(context, "local");
        }

        @Override
        public void onError(VolleyError error) {
            // A failed local probe is not final: it chains into the cloud probe for the same
            // instance, so one broadcast can make two requests in a row.
            NetworkUtils.getInstance().checkIfInCloudNetwork(instance, cloudProbeHandler);
        }
    };

    private VolleyResponseHandler cloudProbeHandler = new VolleyResponseHandler() {
        @Override
        public void onSuccess(String response) {
            SharedPrefsUtils.saveNetworkRefreshTime(AppController.getInstance(),DateUtils.today());
            SharedPrefsUtils.saveIP(context, instance);
            SharedPrefsUtils.saveConnectionType(context, "cloud");
        }

        @Override
        public void onError(VolleyError error) {
            // Even when the cloud probe fails, the instance address is still saved, with type
            // "none", so readers of the saved IP always find an address.
            SharedPrefsUtils.saveNetworkRefreshTime(AppController.getInstance(),DateUtils.today());
            SharedPrefsUtils.saveIP(context, instance);
            SharedPrefsUtils.saveConnectionType(context, "none");
        }
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context=context;
        // The profile is read and the database closed before any request starts, so the
        // asynchronous handlers never use the database.
        DBAdapter dbAdapter=new DBAdapter();
        dbAdapter.createDb();
        UserProfile userProfile=dbAdapter.getUserProfile();
        dbAdapter.closeDb();
        // Without a profile nothing is probed or saved, and the preferences keep their previous
        // values.
        if(userProfile!=null) {
            localIp=userProfile.getLocalip();
            instance=userProfile.getInstance();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            if (activeNetwork != null) {
                if(localIp.equals("http://"))
                    NetworkUtils.getInstance().checkIfInCloudNetwork(instance, cloudProbeHandler);
                else{
                    NetworkUtils.getInstance().checkIfInLocalNetwork(localIp, localProbeHandler);
                }
            } else{
                SharedPrefsUtils.saveNetworkRefreshTime(AppController.getInstance(),DateUtils.today());
                SharedPrefsUtils.saveIP(context, instance);
                SharedPrefsUtils.saveConnectionType(context, "none");
            }
        }
    }

}
