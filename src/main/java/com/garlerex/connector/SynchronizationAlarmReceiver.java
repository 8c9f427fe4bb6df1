package com.garlerex.connector;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * The periodic sync alarm's receiver: runs SynchronizationIntentService under a wake lock.
 */
public class SynchronizationAlarmReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SynchronizationIntentService.context = context.getApplicationContext();
        startWakefulService(context, new Intent(context, SynchronizationIntentService.class));
    }
}
