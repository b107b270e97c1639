/*
 * Base activity that listens for connectivity changes while it is in the foreground and builds a
 * network and SIM operator label for subclasses to read. The receiver is registered in onResume
 * and unregistered in onPause, so each registration is paired with one removal.
 */
package com.privitia.lecturecapturelib.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.privitia.lecturecapturelib.receivers.NetworkBroadcastReceiver;

public class BaseActivity extends AppCompatActivity {

    protected String networkOperator;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    private IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkBroadcastReceiver = new NetworkBroadcastReceiver();
        intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

        try {
            TelephonyManager telephonyManager = (TelephonyManager) BaseActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
            String operatorname = telephonyManager.getNetworkOperatorName();
            String simOperatorname = telephonyManager.getSimOperatorName();
            // Joins both names with a dash, e.g. "A" and "B" give "A-B"; either side may be empty.
            networkOperator = operatorname + "-" + simOperatorname;
        } catch (Exception e) {
            // Any failure while reading the telephony service leaves the fixed label "none"
            // instead of null.
            networkOperator = "none";
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.registerReceiver(networkBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must mirror onResume, since unregistering a receiver that is not registered throws.
        this.unregisterReceiver(networkBroadcastReceiver);
    }
}
