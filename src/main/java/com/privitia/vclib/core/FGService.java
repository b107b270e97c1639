package com.privitia.vclib.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.privitia.lecturecapturelib.R;

/**
 * Foreground service that keeps the app alive while the screen is captured. Its notification has
 * a Stop action that broadcasts the stop action ScreenPublisher listens for; the same action sent
 * to this service stops it.
 */
public class FGService extends Service {
    private static final String TAG = "FGService";
    public static final String CHANNEL_ID = "ScreenShareChannel";
    public static final String ACTION_STOP = "com.privitia.vclib.screencast.stopScreenShare";
    private static final int NOTIFICATION_ID = 5899;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        // Both the start and the stop intent come through startForegroundService, so the service
        // goes to the foreground before it stops.
        startForeground(NOTIFICATION_ID, buildNotification(intent.getStringExtra("inputExtra")));
        if (ACTION_STOP.equals(intent.getAction())) {
            Log.v(TAG, "Stopping screen share service");
            stopForeground(true);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private Notification buildNotification(String text) {
        Intent stopIntent = new Intent(ACTION_STOP);
        stopIntent.setPackage(getPackageName());
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            piFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent stopPendingIntent = PendingIntent.getBroadcast(this, 0, stopIntent, piFlags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Sharing screen")
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_launcher)
                .setOngoing(true)
                .addAction(0, "Stop", stopPendingIntent)
                .build();
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen Share",
                    NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
