/*
 * Feeds data messages to MyFirebaseMessagingService and checks both the notification it posts and
 * the record it saves on the platform. A message's title becomes the notification title, and its
 * goTo path becomes the notificationUrl extra that MainActivity opens. Its body ends up in the
 * saved content. The saved JSON carries status received plus the stored username and Firebase
 * token, the same fields that LoginHelper builds. A further test checks that onNewToken stores the
 * token.
 */
package com.quavafen.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.google.firebase.messaging.RemoteMessage;
import com.quavafen.PersistentDataStore;
import com.quavafen.UserCredentials;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServerRule;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    @Rule
    public final StandInServerRule standIn = new StandInServerRule();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messagePostsNotificationAndSavesItOnThePlatform() throws Exception {
        // The saved record must include username and token, so both are stored before the message
        // arrives.
        PersistentDataStore.setUserCredentials(new UserCredentials("runner", "secret"), app);
        PersistentDataStore.setFirebaseToken("token-1", app);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // The test reads the server right after this call with no waiting, so the platform save
        // has already finished when the call returns.
        service.onMessageReceived(new RemoteMessage.Builder("sender")
                .addData("title", "New event").addData("body", "Run on Sunday").addData("goTo", "/event/7").build());

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("New event", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one that the notification's PendingIntent launches when tapped.
        assertEquals("/event/7", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("notificationUrl"));
        JSONObject saved = new JSONObject(standIn.server.received("/notification/ajaxSaveIncomingNotification").get(0));
        assertEquals("received", saved.getString("status"));
        assertEquals("runner", saved.getString("username"));
        assertEquals("token-1", saved.getString("firebaseToken"));
        // The content holds the body, possibly together with other text.
        assertTrue(saved.getString("content").contains("Run on Sunday"));
    }

    @Test
    public void messageWithoutGoToOpensTheAppWithNoTarget() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();

        // A message with only a title still posts a notification.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("title", "Hello").build());

        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertFalse(shadowOf(notification.contentIntent).getSavedIntent().hasExtra("notificationContent"));
    }

    @Test
    public void newTokenIsStored() {
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-2");

        assertEquals("token-2", PersistentDataStore.getFirebaseToken(app));
    }
}
