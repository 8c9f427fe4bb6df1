/*
 * A started service that listens to the hardware step counter and turns its running total since
 * boot into per-event step deltas. It keeps today's count, stores walking activity chunks through
 * PersistentDataStore and shows an ongoing notification with today's steps. All counting state
 * sits in static volatile fields shared by every instance in the process; count updates lock
 * STEPS_MUTEX and chunk saving locks PersistentDataStore.ACTIVITY_STORAGE_MUTEX. onStartCommand
 * registers this instance as the single sensor listener, registers a shutdown receiver and shows
 * the notification. onDestroy unregisters and persists today's count, which reRegisterSensor
 * restores on the same day, and onTaskRemoved schedules an alarm that restarts the service.
 */
package com.quavafen.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.quavafen.DateHelper;
import com.quavafen.MainActivity;
import com.quavafen.MoveEffectActivity;
import com.quavafen.PersistentDataStore;
import com.quavafen.R;
import com.quavafen.receiver.ShutdownReceiver;

import java.text.NumberFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SensorListenerService extends Service
        implements SensorEventListener {

    /**
     * Used both as the channel id and as the channel's visible name.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "StepCounterNotification";
    /**
     * One fixed id for startForeground and notify, so each refresh replaces the same notification.
     */
    public static final int NOTIFICATION_ID = 1;

    private final static String WALKING = "walking";

    /**
     * Steps counted since the last written chunk; it grows in updateCurrentSteps and is drained in
     * saveCurrentStepsInChunk.
     */
    private static volatile int unsavedStepCount = 0;
    private static volatile int todaysStepCount = 0;

    private static volatile Date today = DateHelper.now();
    private static volatile Date lastChunkSaveDate;
    private static volatile Date lastStepDate;

    /**
     * Holds the sensor's previous running total; while it still holds the sentinel, the next
     * reading only sets the baseline.
     */
    private static volatile int lastTotalStepCount = PersistentDataStore.NO_TOTAL_STEP_COUNT;
    private static volatile int lastNotificationStepCount = 0;

    /**
     * A save happens once unsaved steps exceed 200, so 201 unsaved steps trigger it and 200 do
     * not.
     */
    private static final int SAVE_STEPS_THRESHOLD = 200;
    private static final int SHOW_NOTIFICATION_THRESHOLD = 10;
    /**
     * Five minutes in microseconds is 300,000,000, which still fits in the int passed as the
     * sensor's maximum report latency.
     */
    private static final long MICROSECONDS_IN_ONE_MINUTE = 60000000L;
    private static final long INTERVAL_FIVE_MINUTES = 5L; // in minutes
    private static final Object STEPS_MUTEX = new Object();
    private static final Object REGISTERED_INSTANCE_MUTEX = new Object();
    private static final String ID_PREFIX = "stepCounter";

    /**
     * Does nothing unless activity import is enabled. From Android O, startForegroundService
     * requires the service to call startForeground soon after, which onStartCommand does through
     * showNotification.
     */
    public static void start(Context context, boolean forceService) {
        if (PersistentDataStore.getIsActivityImportEnabled(context)) {
            Intent i = new Intent(context, SensorListenerService.class);
            if (forceService || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(i);
            } else {
                context.startForegroundService(i);
            }
        }
    }

    /**
     * @param event
     * Called when step counter sensor has recorded a change.
     * Saves steps (if threshold is reached) and refreshed notification.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        // The if below guards only the updateCurrentSteps call; the synchronized block runs for
        // every event, and with no values newSteps stays 0.
        Date now = DateHelper.now();
        int newSteps = 0;
        if (event.values.length > 0)
            newSteps = updateCurrentSteps((int) event.values[0]);
            synchronized (PersistentDataStore.ACTIVITY_STORAGE_MUTEX) {
                // The first event after process start becomes the start of the first chunk.
                if(lastChunkSaveDate == null) lastChunkSaveDate = now;
                long timeElapsedSinceLastSaveInMinutes = calculateTimeElapsedInMinutesSinceLastSave(now);
                // For example, 150 unsaved steps with 6 minutes since the last save trigger a save
                // by time, and 210 steps after 2 minutes trigger one by count.
                if (unsavedStepCount > SAVE_STEPS_THRESHOLD || timeElapsedSinceLastSaveInMinutes > INTERVAL_FIVE_MINUTES) {
                    saveCurrentStepsInChunk(newSteps, now);
                }
                // Set after the save so that saveCurrentStepsInChunk still sees the time of the
                // previous event as the last step.
                lastStepDate = now;
            }
        // For example, 1,011 steps today against 1,000 at the last refresh is a gain of 11, more
        // than 10, so the notification is refreshed.
        if (event.values.length > 0 && todaysStepCount - lastNotificationStepCount > SHOW_NOTIFICATION_THRESHOLD) {
            lastNotificationStepCount = todaysStepCount;
            showNotification();
        }
    }

     private long calculateTimeElapsedInMinutesSinceLastSave(Date now) {
        return DateHelper.getMinutesDifference(lastChunkSaveDate, now);
     }

    /**
     * This is intended to intercept when the system service itself
     * is restarted by the system.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it, which runs this
        // setup again.
        reRegisterSensor();
        registerBroadcastReceiver();
        showNotification();
        return START_STICKY;
    }

    private void showNotification() {
        // From O on, startForeground both keeps the service in the foreground and updates its
        // notification; earlier versions only post the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(NOTIFICATION_ID, getNotification(this));
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify(NOTIFICATION_ID, getNotification(this));
        }
    }

    private Notification getNotification(Context context) {
        int steps = todaysStepCount;
        NumberFormat formatter = NumberFormat.getInstance(Locale.getDefault());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is built with IMPORTANCE_NONE, but its importance is set to MIN before
            // it is created, so MIN is what the channel gets. Creating it on every call is needed
            // because a notification on O+ must name an existing channel.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID,
                    NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationChannel.setBypassDnd(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(context, NOTIFICATION_CHANNEL_ID);
            // The step count is formatted for the default locale, so 1234 shows as "1,234" in a US
            // locale. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all
            // refreshes.
            builder.setContentTitle(context.getString(R.string.steps_message)).setContentText(formatter.format(steps) + " " + context.getString(R.string.steps)).setOngoing(true).setShowWhen(false).setSmallIcon(R.drawable.ic_logo).setContentIntent(PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return builder.build();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            builder.setContentTitle(context.getString(R.string.steps_message)).setContentText(formatter.format(steps) + " " + context.getString(R.string.steps)).setOngoing(true).setShowWhen(false).setSmallIcon(R.drawable.ic_logo).setContentIntent(PendingIntent.getActivity(context, 0,
                    new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
            return builder.build();
        }
    }


    /**
     * @param rootIntent
     * This is being called, when the user has swiped out the app of the task manager
     * However, it is not called if the user has forcefully stopped it via app settings
     * or if the system kills it due to extreme resource conservation problems.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Half a second after the task is swiped away, the alarm set below starts the service
        // again.
        long delayInMilliseconds = 500;
        setAlarmToRestartService(delayInMilliseconds);
    }

    private void setAlarmToRestartService(long delayInMilliseconds) {
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // RTC uses wall-clock time and does not wake the device, and setAndAllowWhileIdle lets
            // the alarm fire during Doze on M and later. Request code 13 identifies this restart
            // PendingIntent.
            mgr.setAndAllowWhileIdle(AlarmManager.RTC,
                    System.currentTimeMillis() + delayInMilliseconds, PendingIntent.getService(this, 13,
                            new Intent(this, SensorListenerService.class), PendingIntent.FLAG_IMMUTABLE));
        } else {
            mgr.set(AlarmManager.RTC,
                    System.currentTimeMillis() + delayInMilliseconds, PendingIntent.getService(this, 13,
                            new Intent(this, SensorListenerService.class), PendingIntent.FLAG_ONE_SHOT));
        }
    }

    private void reRegisterSensor() {
        // re-register sensor listener
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Only one instance may listen at a time, so a listener left by an earlier instance is
        // removed before this one registers.
        synchronized (REGISTERED_INSTANCE_MUTEX) {
            if(registeredInstance != null) {
                try {
                    sensorManager.unregisterListener(registeredInstance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Date savedDayStepCountDate = PersistentDataStore.getSavedDayStepCountDate(this);
            // Restores the stored count only when nothing has been counted in memory yet and the
            // stored date is today, for example after the process restarted during the same day.
            if(todaysStepCount == 0 && savedDayStepCountDate != null && DateHelper.isSameDay(DateHelper.now(), savedDayStepCountDate)) {
                today = savedDayStepCountDate;
                todaysStepCount = PersistentDataStore.getSavedDayStepCount(this);
            }
            registeredInstance = this;
            // SENSOR_DELAY_NORMAL with a five-minute maximum report latency lets the hardware
            // batch step events instead of reporting each one at once.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER), SensorManager.SENSOR_DELAY_NORMAL, (int) (INTERVAL_FIVE_MINUTES * MICROSECONDS_IN_ONE_MINUTE));
        }
    }


    /**
     * Writes unsaved steps as one chunk starting at lastChunkSaveDate. The caller already holds
     * ACTIVITY_STORAGE_MUTEX, and Java monitors are reentrant, so locking it again here does not
     * block.
     */
    void saveCurrentStepsInChunk(int newSteps, Date now) {
        synchronized (PersistentDataStore.ACTIVITY_STORAGE_MUTEX) {
            Date latestChunkSaveDate = lastChunkSaveDate;
            Date latestStepDate = lastStepDate;
            // after a longer pause, the chunk ends at the last step and the new steps stay unsaved
            if(latestStepDate != null && DateHelper.getMinutesDifference(latestChunkSaveDate, now) > 6) {
                now = latestStepDate;
            } else {
                newSteps = 0;
            }
            int unsavedSteps;
            synchronized (STEPS_MUTEX) {
                unsavedSteps = unsavedStepCount;
                unsavedSteps -= newSteps;
                unsavedStepCount = newSteps;
            }
            writeChunk(latestChunkSaveDate, now, unsavedSteps);
            // The next chunk starts where this one ended, which is the last step time after a gap.
            lastChunkSaveDate = now;
        }
    }

    /**
     * Chunks with zero or fewer steps are skipped. The id joins the prefix with the start and end
     * times in milliseconds, and the stored list is read, extended and written back as a whole.
     */
    private void writeChunk(Date start, Date end, int stepsInChunk) {
        if(stepsInChunk > 0) {
            String id = ID_PREFIX + start.getTime() + "_" + end.getTime();
            MoveEffectActivity newActivity = new MoveEffectActivity(id, start, end, WALKING, null, null, null, stepsInChunk, null, true);
            List<MoveEffectActivity> currentActivities = PersistentDataStore.getStepActivities(this);
            currentActivities.add(newActivity);
            PersistentDataStore.setStepActivities(currentActivities, this);
        }
    }

    /**
     * Updates the current amount of steps for today.
     * The OS only sends TYPE_STEP_COUNTER data for TOTAL steps since last reboot!
     * This is why a little magic has to happen here.
     */
    int updateCurrentSteps(int newTotalSteps) {
        synchronized (STEPS_MUTEX) {
            // The sensor reports a running total, so the delta is the new total minus the previous
            // one; for example, 5000 then 5012 gives 12 steps.
            int newSteps = newTotalSteps - lastTotalStepCount;
            if (lastTotalStepCount > PersistentDataStore.NO_TOTAL_STEP_COUNT) {
                // we do did already get a value from the sensor
                // we can now say we are most definitely ready to work!
                Date now = DateHelper.now();
                // The reset happens before the new steps are added, so steps of the first event on
                // a new day count toward that day.
                if (!DateHelper.isSameDay(today, now)) {
                    // reset counter for a new day
                    today = now;
                    todaysStepCount = 0;
                    lastNotificationStepCount = 0;
                }
                unsavedStepCount += newSteps;
                todaysStepCount += newSteps;
            }
            // The baseline moves on every event, including the first one, which only sets it.
            lastTotalStepCount = newTotalSteps;

            return newSteps;
        }
    }

    /**
     * The instance currently registered as sensor listener, guarded by REGISTERED_INSTANCE_MUTEX.
     */
    private static SensorListenerService registeredInstance;

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i("SensorListener", "destroyed sensor listener");
        // Any failure while unregistering, such as a receiver that was never registered, is only
        // printed so that the persisting step below still runs.
        try {
            SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            unregisterReceiver(shutdownReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        synchronized (REGISTERED_INSTANCE_MUTEX) {
            // Only the instance still registered persists today's count, so an older instance
            // destroyed after a newer one registered leaves the stored values alone.
            if(registeredInstance == this) {
                registeredInstance = null;
                PersistentDataStore.setSavedDayStepCountDate(today, this);
                PersistentDataStore.setSavedDayStepCount(todaysStepCount, this);
            }
        }
    }

    /**
     * Registered in onStartCommand for ACTION_SHUTDOWN and removed in onDestroy.
     */
    private final BroadcastReceiver shutdownReceiver = new ShutdownReceiver();

    private void registerBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SHUTDOWN);
        registerReceiver(shutdownReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service only runs as a started service.
        return null;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
