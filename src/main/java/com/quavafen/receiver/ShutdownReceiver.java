package com.quavafen.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavafen.service.SensorListenerService;

/**
 * Stops the step-counter service on shutdown; its onDestroy persists the day's count.
 */
public class ShutdownReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            context.stopService(new Intent(context, SensorListenerService.class));
        }
    }
}
