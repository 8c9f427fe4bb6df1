/*
 * Shows the platform web app in one JavaScript-enabled WebView and starts the step-counter service
 * on creation. onCreate registers the notification channel named by firebase_default_channel_id.
 * It then picks the start URL from the launching intent's notificationUrl extra, else from the
 * stored last menu item, and resolves it through RequestHelper.getAbsoluteUrlString. onNewIntent
 * does the same lookup for a notification tapped while the activity already exists.
 */
package com.quavafen;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.quavafen.service.SensorListenerService;

/**
 * Shows the platform page in a WebView: a tapped notification's URL, else the last menu item.
 */
public class MainActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);

        // Notification channels exist only from API 26. Creating one again with an existing id
        // updates that channel rather than adding a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    getString(R.string.firebase_default_channel_id), getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }

        String url = getIntent().getStringExtra("notificationUrl");
        // A relative path such as /event/7 is joined to the platform base URL. An absolute URL
        // passes through unchanged, as RequestHelperTest shows.
        webView.loadUrl(RequestHelper.getAbsoluteUrlString(url != null ? url : PersistentDataStore.getLastMenuItemUrl(this)));

        // MainActivityTest expects this to start no service until activity import is enabled.
        SensorListenerService.start(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the latest notification, so later reads see the
        // new extra.
        setIntent(intent);
        String url = intent.getStringExtra("notificationUrl");
        // Without the extra, the page already shown stays.
        if (url != null) {
            webView.loadUrl(RequestHelper.getAbsoluteUrlString(url));
        }
    }
}
