package com.quavafen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavafen.service.SensorListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Starts the app under Robolectric (the Android host here) against the stand-in server and
 * prints what it shows. Run by the README's start command, not by the test suite.
 * -DactivityImport=true switches activity import on first, as the user's setting would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("activityImport")) {
            PersistentDataStore.setIsActivityImportEnabled(true, app);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());

        Intent started = shadowOf(app).getNextStartedService();
        if (started != null && SensorListenerService.class.getName().equals(started.getComponent().getClassName())) {
            SensorListenerService service = Robolectric.buildService(SensorListenerService.class, started).create().startCommand(0, 1).get();
            Notification notification = shadowOf(service).getLastForegroundNotification();
            System.out.println("Notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " - " + notification.extras.getString(Notification.EXTRA_TEXT));
        } else {
            System.out.println("Step counting is off (activity import not enabled)");
        }
        server.stop();
    }
}
