/*
 * Runs as a foreground service that shows a fixed ongoing notification. When built with a context,
 * it instead acts as the controller that starts or stops that service. startNotification starts
 * the service along with a repeating alarm that broadcasts to SynchronizationAlarmReceiver.
 * stopNotification stops both, finding the alarm through an equal PendingIntent.
 */
package com.garlerex.connector;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

/**
 * Keeps the tracking notification up while any tracking runs; the periodic sync alarm is set
 * and cancelled with it.
 */
public class ForegroundNotificationHelper extends Service {

    private static final String CHANNEL_ID = "GarlerexConnectorTracking";
    private static final int NOTIFICATION_ID = 4711;

    private Context context;

    /**
     * Used when the system creates the service; context stays null then, so only onStartCommand
     * and onBind can run on such an instance.
     */
    public ForegroundNotificationHelper() {
    }

    ForegroundNotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * The alarm first fires fifteen minutes from now and then about every fifteen minutes, waking
     * the device; the inexact timing lets the system batch it.
     */
    void startNotification() {
        Intent intent = new Intent(context, ForegroundNotificationHelper.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O, a service started this way must soon call startForeground, which
            // onStartCommand does.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, AlarmManager.INTERVAL_FIFTEEN_MINUTES, syncIntent());
    }

    void stopNotification() {
        context.stopService(new Intent(context, ForegroundNotificationHelper.class));
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(syncIntent());
    }

    private PendingIntent syncIntent() {
        // The same request code and target give an equal PendingIntent each time, so cancel finds
        // the alarm set earlier; FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getBroadcast(context, 0, new Intent(context, SynchronizationAlarmReceiver.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Tracking", NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setContentTitle("Activity tracking is on")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation).setOngoing(true).build());
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
