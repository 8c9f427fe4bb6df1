/*
 * Gives a host app one entry point to a remote health-data service. It fetches and stores an
 * access token, asks for a data-source URL, uploads daily and constant values, and switches step
 * detection, activity recognition, location tracking and Samsung Health syncing on and off. The
 * constructor must run first, because its one-time setup sets the static initialized flag that
 * most methods check. Token-based calls read what getAccessToken saved through Credentials, pass
 * it to DataUploader, and throw SyncFailedException on a null or unsuccessful SyncResponse. Static
 * flags and stored preferences are shared by every instance, so whether the foreground
 * notification starts or stops depends on which of the three sensors is still on.
 */
package com.garlerex.connector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.NetworkOnMainThreadException;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.IOException;
import java.io.SyncFailedException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

public class Connector {

    private Context context;

    /**
     * Public and mutable, and read only when getAccessToken builds its token request, so a change
     * made before that call takes effect.
     */
    public String partnerUserId;

    /**
     * Sent together with partnerUserId in the token request, and null when either shorter
     * constructor is used.
     */
    public String language;

    /**
     * Used by getAccessToken and by the sensor start and stop calls, while the upload, data-source
     * and Samsung Health start calls use the values stored in Credentials instead.
     */
    private String appId;

    private String appSecret;

    private StepDetector stepDetector;

    private ActivityTracker activityRecognizer;

    private LocationManager locationManager;

    /**
     * Set only by startSHealthIntegration, so on another instance stopSHealthIntegration finds it
     * null and builds a fresh assistant.
     */
    private SamsungHealthAssistant samsungHealth;

    private static final String logTag = Connector.class.getSimpleName();

    /**
     * Static, so only the first Connector in the process does the one-time setup, and every later
     * constructor skips it.
     */
    private static boolean initialized = false;

    /**
     * These three flags only record start and stop calls made in this process, while the
     * is...Enabled methods read AppPreferences instead.
     */
    private static boolean stepDetectionActive = false;

    private static boolean activityRecognitionActive = false;

    private static boolean locationTrackingActive = false;

    /**
     * Leaves both partnerUserId and language null.
     */
    public Connector(Context context, String garlerexAppId, String garlerexAppSecret) {
        this(context, garlerexAppId, garlerexAppSecret, null, null);

    }

    public Connector(Context context, String garlerexAppId, String garlerexAppSecret, String partnerUserId) {
        this(context, garlerexAppId, garlerexAppSecret, partnerUserId, null);
    }

    /**
     * Keeps the application context rather than the given one, so a passed Activity is not
     * retained through this field, although the three trackers below receive the original context.
     */
    public Connector(Context context, String garlerexAppId, String garlerexAppSecret, String partnerUserId, String language) {
        this.context = context.getApplicationContext();
        this.appId = garlerexAppId;
        this.appSecret = garlerexAppSecret;
        this.partnerUserId = partnerUserId;
        this.language = language;

        activityRecognizer = new ActivityTracker(context);
        locationManager = new LocationManager(context);
        stepDetector = new StepDetector(context);

        // Runs the first time only: it loads the SQLCipher native libraries, deletes a named file
        // in the app's files directory if it exists, loads settings and state, and hands the
        // context to UserSynchronizationService.
        if (!initialized) {
            // SQLCipher needs its native libraries loaded before any encrypted database is opened.
            SQLiteDatabase.loadLibs(this.context);
            File file = new File(this.context.getFilesDir(), decodeString('\0', 26, 0).intern());
            if (file.exists()) {
                file.delete();
            }
            // The order is kept: init comes before loadSettings and loadState.
            AppPreferences.init(this.context);
            AppPreferences.loadSettings();
            AppPreferences.loadState();
            UserSynchronizationService.context = this.context;
            // Set last, so if an earlier step throws, the flag stays false and the next
            // constructor repeats the whole setup.
            initialized = true;
        }
    }

    /**
     * Declares NetworkOnMainThreadException, so callers run it off the main thread. It returns the
     * token it also saves, and throws IOException when called before initialization.
     */
    public String getAccessToken() throws IOException, NetworkOnMainThreadException {
        if (initialized) {
            DataUploader uploader = new DataUploader(context);
            SyncResponse response = uploader.requestAccessToken(partnerUserId, language, appId, appSecret);
            // A null response and a failed one both become SyncFailedException. The message is a
            // fixed prefix followed by either a fixed fallback text (when the response is null) or
            // the server's error message.
            if (response == null || !response.isSuccessful())
                throw new SyncFailedException(decodeString('\u0fd8', 24, 46).intern() + (response == null ? decodeString('\u576a', 17, 70).intern() : response.getErrorMessage()));

            // The response body is taken as the token and saved with appId and appSecret, which
            // later token-based calls read back through Credentials.
            String token = response.getBody();
            Credentials credentials = new Credentials();
            credentials.save(token, appId, appSecret);

            return token;
        }
        else
            throw new IOException(decodeString('\0', 20, 26).intern());
    }

    /**
     * Needs a token saved by an earlier getAccessToken call, and throws IOException with none
     * stored before any request is made.
     */
    public String getDataSourceUrl() throws IOException, NetworkOnMainThreadException {
        if (initialized) {
            Credentials credentials = new Credentials();
            String accessToken = credentials.getAccessToken();

            if (accessToken == null)
                throw new IOException(decodeString('\0', 67, 87).intern());

            // These locals shadow the fields, so the stored credentials are sent, not the
            // constructor values.
            String appId = credentials.getAppId();
            String appSecret = credentials.getAppSecret();

            DataUploader uploader = new DataUploader(context);
            SyncResponse response = uploader.requestDataSourceUrl(accessToken, appId, appSecret);
            if (response == null || !response.isSuccessful())
                throw new SyncFailedException(decodeString('\0', 31, 154).intern() + (response == null ? decodeString('\u576a', 17, 70).intern() : response.getErrorMessage()));

            return response.getBody();
        }
        else
            throw new IOException(decodeString('\0', 20, 26).intern());
    }

    /**
     * Passes this connector to a WebViewUrlLoader bound to the given WebView, and does no
     * initialized check.
     */
    public void handleDataSourceConnection(WebView web) {
        new WebViewUrlLoader(web).execute(this);

    }

    /**
     * needsGoogleFit picks the task: DataSourceConnectionTask, which does not receive autoRetry,
     * or DirectConnectionTask, which does. Both get the application context, data source id,
     * WebView and callback, and run with this connector.
     */
    public void handleDataSourceDirectConnection(boolean needsGoogleFit, int dataSource, boolean autoRetry, WebView web, ConnectorCallback callback) {
        if (needsGoogleFit) {
            DataSourceConnectionTask dataSourceConnectionTaskGoogleFit = new DataSourceConnectionTask(context, dataSource, web, callback);
            dataSourceConnectionTaskGoogleFit.execute(this);
        } else {
            DirectConnectionTask directConnectionTask = new DirectConnectionTask(context, dataSource, autoRetry, web, callback);
            directConnectionTask.execute(this);
        }


    }

    public void enableCookieDeletion(boolean enable) {
        // Writes under the same key that isCookieDeletionEnabled reads.
        AppPreferences.preferences.new Editor((byte) 0).putBoolean(decodeString('\0', 29, 185).intern(), enable).apply();
    }

    public boolean isCookieDeletionEnabled() {
        // Defaults to true when the key was never written.
        return AppPreferences.preferences.getBoolean(decodeString('\0', 29, 185).intern(), true);

    }

    /**
     * Each of the five overloads boxes its value and forwards it to uploadDailyValueInternal, so
     * all share one set of checks and error handling.
     */
    public boolean uploadDailyDynamicValue(Date date, int dynamicValueType, long value) throws IOException, NetworkOnMainThreadException {
        return uploadDailyValueInternal(date, dynamicValueType, value);
    }

    public boolean uploadDailyDynamicValue(Date date, int dynamicValueType, double value) throws IOException, NetworkOnMainThreadException {
        return uploadDailyValueInternal(date, dynamicValueType, value);
    }

    public boolean uploadDailyDynamicValue(Date date, int dynamicValueType, boolean value) throws IOException, NetworkOnMainThreadException {

        return uploadDailyValueInternal(date, dynamicValueType, value);
    }

    public boolean uploadDailyDynamicValue(Date date, int dynamicValueType, String value) throws IOException, NetworkOnMainThreadException {
        return uploadDailyValueInternal(date, dynamicValueType, value);
    }

    public boolean uploadDailyDynamicValue(Date date, int dynamicValueType, Date value) throws IOException, NetworkOnMainThreadException {
        return uploadDailyValueInternal(date, dynamicValueType, value);
    }

    /**
     * Performs no initialized check and depends only on a stored token. Returns true on success
     * and otherwise throws, so it never returns false.
     */
    private boolean uploadDailyValueInternal(Date date, int dynamicValueType, Object value) throws IOException, NetworkOnMainThreadException {
        Credentials credentials = new Credentials();
        String accessToken = credentials.getAccessToken();
        if (accessToken == null)
            throw new IOException(decodeString('\0', 67, 87).intern());

        String appId = credentials.getAppId();
        String appSecret = credentials.getAppSecret();

        DataUploader uploader = new DataUploader(context);
        SyncResponse response = uploader.uploadDailyDynamicValue(accessToken, appId, appSecret, date, dynamicValueType, value);
        if (response == null || !response.isSuccessful())
            throw new SyncFailedException(decodeString('\u7544', 35, 214).intern() + (response == null ? decodeString('\u576a', 17, 70).intern() : response.getErrorMessage()));

        return true;
    }

    /**
     * Same flow as the daily overloads but without a date, and likewise returns true or throws.
     */
    public boolean uploadConstantValue(int constantValueType, long value) throws IOException, NetworkOnMainThreadException {

        return uploadConstantValueInternal(constantValueType, value);
    }

    public boolean uploadConstantValue(int constantValueType, double value) throws IOException, NetworkOnMainThreadException {

        return uploadConstantValueInternal(constantValueType, value);
    }

    public boolean uploadConstantValue(int constantValueType, boolean value) throws IOException, NetworkOnMainThreadException {

        return uploadConstantValueInternal(constantValueType, value);
    }

    public boolean uploadConstantValue(int constantValueType, String value) throws IOException, NetworkOnMainThreadException {

        return uploadConstantValueInternal(constantValueType, value);
    }

    public boolean uploadConstantValue(int constantValueType, Date value) throws IOException, NetworkOnMainThreadException {

        return uploadConstantValueInternal(constantValueType, value);
    }

    private boolean uploadConstantValueInternal(int constantValueType, Object value) throws IOException, NetworkOnMainThreadException {
        Credentials credentials = new Credentials();
        String accessToken = credentials.getAccessToken();
        if (accessToken == null)
            throw new IOException(decodeString('\0', 67, 87).intern());

        String appId = credentials.getAppId();
        String appSecret = credentials.getAppSecret();

        DataUploader uploader = new DataUploader(context);

        SyncResponse response = uploader.uploadConstantValue(accessToken, appId, appSecret, constantValueType, value);

        if (response == null || !response.isSuccessful())
            throw new SyncFailedException(decodeString('\u7544', 35, 214).intern() + (response == null ? decodeString('\u576a', 17, 70).intern() : response.getErrorMessage()));

        return true;
    }

    /**
     * Checks run in order: initialized, hardware support, stored token. Each failure throws
     * IOException before any state changes.
     */
    public void startStepDetection() throws IOException {
        if (!initialized)
            throw new IOException(decodeString('\0', 20, 26).intern());

        if (!isStepDetectionSupported())
            throw new IOException(decodeString('\uae52', 45, 249).intern());

        String accessToken = new Credentials().getAccessToken();
        if (accessToken == null)
            throw new IOException(decodeString('\0', 67, 87).intern());

        // The static flag turns repeated calls into no-ops until stopStepDetection clears it.
        if (!stepDetectionActive) {
            stepDetectionActive = true;

            final Intent servIntent = new Intent(context, StepDetectionService.class);
            servIntent.putExtra(decodeString('\0', 6, 294).intern(), accessToken);

            // Detection is enabled before the service starts.
            StepDetector.enableDetection();
            // From API 26 a service started from the background has to use startForegroundService,
            // and the service must then call startForeground promptly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(servIntent);
            } else {
                context.startService(servIntent);
            }

            // The shared notification and the server support call happen only when neither other
            // sensor is reported enabled. Example: with activity recognition already on, starting
            // step detection skips both.
            if (!isActivityRecognitionEnabled() && !isLocationTrackingEnabled()) {
                new ForegroundNotificationHelper(context).startNotification();
                DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), false);
                // The last argument is the data source type's raw value as text. The constructor
                // gets false in every start path and true in every stop path.
                operation.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));
            }
        }
    }

    /**
     * Returns silently when not initialized or when detection is not active.
     */
    public void stopStepDetection() {
        if (initialized) {
            if (stepDetectionActive) {
                stepDetectionActive = false;
                final Intent servIntent = new Intent(context, StepDetectionService.class);
                context.stopService(servIntent);
                StepDetector.disableDetection();

                final Intent serviceIntent = new Intent(context, ForegroundNotificationHelper.class);
                context.stopService(serviceIntent);
                // Mirrors the start check: the notification is stopped and the support operation
                // runs with true only when the other two sensors are reported off.
                if (!isActivityRecognitionEnabled() && !isLocationTrackingEnabled()) {
                    new ForegroundNotificationHelper(context).stopNotification();
                    String accessToken = new Credentials().getAccessToken();

                    DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), true);
                    operation.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));

                }

            }
        }
    }

    public boolean isStepDetectionSupported() {
        // False before initialization, and otherwise asks the package manager for a system feature
        // whose name comes from decodeString.
        return initialized && context.getPackageManager().hasSystemFeature(decodeString('\u7637', 35, 300).intern());
    }

    public boolean isStepDetectionEnabled() {

        // Reads the stored preference, not the static stepDetectionActive flag, and defaults to
        // false.
        return initialized && AppPreferences.preferences.getBoolean(decodeString('\0', 16, 335).intern(), false);
    }

    /**
     * Same guard order as startStepDetection, minus the hardware support check.
     */
    public void startActivityRecognition() throws IOException {
        if (!initialized)
            throw new IOException(decodeString('\0', 20, 26).intern());

        String accessToken = new Credentials().getAccessToken();
        if (accessToken == null)
            throw new IOException(decodeString('\0', 67, 87).intern());

        if (!activityRecognitionActive) {
            activityRecognitionActive = true;
            // The static enable call comes before this instance's tracker starts its updates.
            ActivityTracker.enableTracking();
            activityRecognizer.startActivityUpdates();
            if (!isStepDetectionEnabled() && !isLocationTrackingEnabled()) {
                new ForegroundNotificationHelper(context).startNotification();
                DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), false);
                operation.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));
            }
        }
    }

    public void stopActivityRecognition() {
        if (!initialized)
            return;

        if (activityRecognitionActive) {
            activityRecognitionActive = false;
            ActivityTracker.disableTracking();
            activityRecognizer.stopActivityUpdates();
            if (!isStepDetectionEnabled() && !isLocationTrackingEnabled()) {
                new ForegroundNotificationHelper(context).stopNotification();
                String accessToken = new Credentials().getAccessToken();

                DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), true);
                operation.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));

            }
        }
    }

    public boolean isActivityRecognitionEnabled() {

        return initialized && AppPreferences.preferences.getBoolean(decodeString('\0', 25, 351).intern(), false);
    }


    /**
     * Has no already-active guard, so every call reapplies the chosen mode and restarts updates,
     * and a second call with the other value switches modes.
     */
    public void startLocationTracking(boolean lowFrequencyMode) throws IOException {
        if (!initialized)
            throw new IOException(decodeString('\0', 20, 26).intern());

        String accessToken = new Credentials().getAccessToken();
        if (accessToken == null)
            throw new IOException(decodeString('\0', 67, 87).intern());

        // Checks the runtime permission and throws IOException when it is not granted, before the
        // flag, notification or mode change.
        if (ActivityCompat.checkSelfPermission(context, decodeString('\0', 39, 376).intern()) != PackageManager.PERMISSION_GRANTED)
            throw new IOException(decodeString('\0', 82, 415).intern());


        locationTrackingActive = true;
        if (!isStepDetectionEnabled() && !isActivityRecognitionEnabled()) {
            new ForegroundNotificationHelper(context).startNotification();
            DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), false);
            operation.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));
        }

        // Low frequency turns background tracking on and normal tracking off, then restarts
        // low-frequency updates. High frequency does the reverse, so each branch clears the other
        // mode's flag.
        if (lowFrequencyMode) {
            LocationManager.enableBackgroundTracking();
            LocationManager.disableTracking();
            locationManager.restartLowFrequencyUpdates();

        } else {
            LocationManager.enableTracking();
            LocationManager.disableBackgroundTracking();
            locationManager.restartHighFrequencyUpdates();
        }
    }

    /**
     * Returns when not initialized. When active, it clears both mode flags and stops updates
     * before the shared notification check.
     */
    public void stopLocationTracking() {
        if (!initialized)
            return;

        if (locationTrackingActive) {
            locationTrackingActive = false;
            LocationManager.disableBackgroundTracking();
            LocationManager.disableTracking();
            locationManager.stopUpdates();

            if (!isStepDetectionEnabled() && !isActivityRecognitionEnabled()) {
                new ForegroundNotificationHelper(context).stopNotification();
                String accessToken = new Credentials().getAccessToken();

                DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), true);
                operation.execute(accessToken, appId, appSecret, String.valueOf(DataSourceType.GARLEREX_CONNECTOR.getRawValue()));
            }
        }
    }

    public boolean isLocationTrackingEnabled() {

        // True if either stored mode flag is set. It does not look at locationTrackingActive, and
        // unlike the other is...Enabled methods it has no initialized check.
        return Connector.readLocationBestAccuracyFlag() || Connector.readLocationTrackingFlag();
    }

    public boolean isLocationBestAccuracy() {

        return Connector.readLocationBestAccuracyFlag();
    }

    private static boolean readLocationBestAccuracyFlag() {

        return AppPreferences.preferences.getBoolean(decodeString('\0', 27, 497).intern(), false);
    }

    private static boolean readLocationTrackingFlag() {

        return AppPreferences.preferences.getBoolean(decodeString('\0', 31, 524).intern(), false);
    }

    /**
     * Requires all three stored credentials and does no initialized check. The Activity goes to
     * the assistant, while SynchronizationIntentService gets only its application context.
     */
    public void startSHealthIntegration(Activity activity) throws IOException {
        Credentials credentials = new Credentials();
        String token = credentials.getAccessToken();
        String appId = credentials.getAppId();
        String appSecret = credentials.getAppSecret();
        if (token == null || appId == null || appSecret == null)
            throw new IOException(decodeString('\0', 67, 87).intern());

        SynchronizationIntentService.context = activity.getApplicationContext();

        samsungHealth = new SamsungHealthAssistant(token, appId, appSecret, activity);
        // connect receives the connector's application context rather than the activity.
        samsungHealth.connect(context);
        Log.i(logTag, decodeString('\0', 27, 555).intern());
        // Reports the SAMSUNG data source with false, as the sensor start paths do.
        DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), false);
        operation.execute(token, appId, appSecret, String.valueOf(DataSourceType.SAMSUNG.getRawValue()));

    }

    public boolean isSHealthIntegrationEnabled() {

        return initialized && AppPreferences.preferences.getBoolean(decodeString('\u405e', 29, 582).intern(), false);
    }

    /**
     * @return whether Samsung Health is installed on the device
     */
    public boolean isSHealthSupported(Activity activity) {
        // Builds a throwaway assistant only to ask whether the app is installed, and returns false
        // before initialization.
        return initialized && new SamsungHealthAssistant("", "", "", activity).isSamsungHealthInstalled(context);
    }

    /**
     * Returns silently when no token is stored. Disconnect runs only when the stored integration
     * flag is set, reusing this instance's assistant or building one with no activity. The support
     * call with true runs whenever a token exists, even if the flag was off.
     */
    public void stopSHealthIntegration() {
        Credentials credentials = new Credentials();
        String token = credentials.getAccessToken();
        String appId = credentials.getAppId();


        if (token == null)
            return;

        if (isSHealthIntegrationEnabled()) {
            (samsungHealth != null ? samsungHealth : new SamsungHealthAssistant(token, appId, appSecret, null)).disconnect();
            Log.i(logTag, decodeString('\0', 27, 611).intern());
        }


        DataSourceSupportOperation operation = new DataSourceSupportOperation(new WeakReference<>(context), true);
        operation.execute(token, appId, appSecret, String.valueOf(DataSourceType.SAMSUNG.getRawValue()));

    }

    /**
     * Filled once by the static initializer and read by every decodeString call.
     */
    private static char[] decodeTable;
    private static long decodeKey;

    static {
        // Runs when the class loads, so the table and key exist before any method calls
        // decodeString.
        Connector.initKeyTable();
    }

    // Decodes a string of the given size from the key table, starting at arrayOffset.
    private static String decodeString(char xorValue, int size, int arrayOffset) {
        // Each output char is the table char at arrayOffset + i, XORed with i times decodeKey and
        // with xorValue. The cast to char keeps only the low 16 bits of the long result. Example:
        // at i = 0 the middle term is zero, so the first char is decodeTable[arrayOffset] ^
        // xorValue. Callers must keep arrayOffset + size within the 638-char table, and they
        // intern the result so equal texts share one String.
        char[] result = new char[size];
        int i = 0;
        while (true) {
            if (!(i < size))
                break;
            result[i] = (char) (decodeTable[arrayOffset + i] ^ i * decodeKey ^ xorValue);
            i += 1;
        }
        return new String(result);
    }

    /**
     * Reads the literal's ISO-8859-1 bytes as chars, two bytes each in ByteBuffer's default
     * big-endian order, and copies exactly 638 of them into the table. Any failure is rethrown
     * unchanged through sneakyThrow.
     */
    static void initKeyTable() {
        try {
            decodeKey = 1587615996774405762L;
            char[] out = new char[638];
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(out, 0, 638);
            decodeTable = out;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Rethrows the Throwable without wrapping it. The unchecked cast to T lets a checked exception
     * leave a method that does not declare it. It never returns normally, and callers write throw
     * sneakyThrow(e) only to satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
