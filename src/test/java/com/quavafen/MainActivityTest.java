/*
 * Starts MainActivity under Robolectric against the local server and checks three things: the URL
 * its WebView loads, the notification channel, and whether the step service starts. loadedUrl
 * finds the WebView as the only child of the content view, where setContentView puts it, and reads
 * the last loaded URL from its shadow. The first test covers the default page and the
 * activity-import setting that gates the service. The second test opens a notification path both
 * at creation and through onNewIntent on the same instance.
 */
package com.quavafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.quavafen.service.SensorListenerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    private static String loadedUrl(MainActivity activity) {
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void startShowsLastMenuItemCreatesChannelAndLeavesStepServiceOffUntilImportIsEnabled() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With nothing stored, the last menu item URL defaults to /event/overview, which is joined
        // to the server base URL.
        assertEquals(standIn.server.url() + "/event/overview", loadedUrl(activity));
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        assertNotNull(notificationManager.getNotificationChannel(app.getString(R.string.firebase_default_channel_id)));
        // With activity import off, MainActivity's start call leaves no started service behind.
        assertNull(shadowOf(app).getNextStartedService());

        PersistentDataStore.setIsActivityImportEnabled(true, app);
        // A second start reads the setting again, so this time the service starts.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(SensorListenerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void notificationUrlIsOpenedAtStartAndOnNewIntent() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("notificationUrl", "/event/7")).setup();
        assertEquals(standIn.server.url() + "/event/7", loadedUrl(controller.get()));

        // newIntent on the same controller goes through onNewIntent, not through a new onCreate.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("notificationUrl", "/event/8"));
        assertEquals(standIn.server.url() + "/event/8", loadedUrl(controller.get()));
    }
}
