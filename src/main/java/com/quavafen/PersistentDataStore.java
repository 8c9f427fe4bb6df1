/*
 * Keeps the user's login, messaging token, daily step count and its date, last opened menu entry,
 * activity-import and first-run flags, a step-activity list and per-date sensor logs in one
 * private SharedPreferences file, and each getter falls back to a default when its key is absent.
 * Each setter gets its own editor and commits synchronously, so a value can be read back as soon
 * as the call returns. Activities are stored as one Gson JSON string under a single key. reset
 * clears the credentials, the import flag, the menu entry and the activity list, but leaves the
 * first-run flag, token, step data and sensor logs untouched.
 */
package com.quavafen;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;
import com.quavafen.appConfig.MenuItem;
import com.quavafen.appConfig.MenuItemType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PersistentDataStore {
    public static boolean DEFAULT_IS_FIRST_RUN                              = true;
    public static boolean DEFAULT_IS_ACTIVITY_IMPORT_ENABLED                = false;
    /**
     * SharedPreferences cannot hold a null long, so this sentinel is stored in place of a missing
     * date and mapped back to null on read.
     */
    public static long NULL_DATE                                            = -1L;
    public static MenuItemType DEFAULT_LAST_MENU_ITEM_TYPE                  = MenuItemType.EVENTS;
    public static String DEFAULT_LAST_MENU_ITEM_URL                         = "/event/overview";
    public static int DEFAULT_STEPS                                         = 0;
    public static int NO_TOTAL_STEP_COUNT                                   = -1;
    /**
     * A null default makes readActivitiesFromString hand back a new empty list when nothing has
     * been stored.
     */
    public static String NO_ACTIVITIES                                      = null;

    /**
     * Shared lock object for callers to synchronize on; the methods in this class do not acquire
     * it themselves.
     */
    public static final Object ACTIVITY_STORAGE_MUTEX                       = new Object();

    public static void setUserCredentials(UserCredentials userCredentials, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        editor.putString("username", userCredentials.getUsername());
        editor.putString("password", userCredentials.getPassword());
        // commit() blocks until the change is written to disk, unlike apply(); the setters below
        // follow the same pattern.
        editor.commit();
    }

    public static UserCredentials getUserCredentials(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);

        // Absent keys read as null, so before any login or after reset callers get a
        // UserCredentials with null fields rather than a null object.
        String username = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("password", null);

        return new UserCredentials(username, password);
    }

    public static void setFirebaseToken(String token, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        editor.putString("firebaseToken", token);
        editor.commit();
    }

    public static String getFirebaseToken(Context context) {
        return getSharedPreferences(context).getString("firebaseToken", null);
    }

    public static void resetCurrentPassword(Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        // Putting a null string removes the key, so a later getUserCredentials keeps the username
        // but returns a null password.
        editor.putString("password", null);
        editor.commit();
    }

    public static void setIsActivityImportEnabled(Boolean isActivityImportEnabled, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        editor.putBoolean("isActivityImportEnabled", isActivityImportEnabled);
        editor.commit();
    }

    public static boolean getIsActivityImportEnabled(Context context) {
        return getSharedPreferences(context).getBoolean("isActivityImportEnabled", DEFAULT_IS_ACTIVITY_IMPORT_ENABLED);
    }

    public static Date getSavedDayStepCountDate(Context context) {
        // A stored millisecond timestamp becomes a Date; both an absent key and a stored -1 give
        // null.
        long savedTime = getSharedPreferences(context).getLong("savedDayStepCountDate", PersistentDataStore.NULL_DATE);

        if (savedTime == PersistentDataStore.NULL_DATE) {
            return null;
        } else {
            return new Date(savedTime);
        }
    }

    public static void setSavedDayStepCountDate(Date savedDayStepCountDate, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        // A null date is written as NULL_DATE so that the getter turns it back into null.
        editor.putLong("savedDayStepCountDate", savedDayStepCountDate != null ? savedDayStepCountDate.getTime() : PersistentDataStore.NULL_DATE);
        editor.commit();
    }

    public static Integer getSavedDayStepCount(Context context) {
        // An absent count reads as DEFAULT_STEPS, 0, so the boxed result is never null.
        return getSharedPreferences(context).getInt("savedDayStepCount", DEFAULT_STEPS);
    }

    public static void setSavedDayStepCount(int saveDayStepCount, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        editor.putInt("savedDayStepCount", saveDayStepCount);
        editor.commit();
    }

    private static SharedPreferences getSharedPreferences(Context context) {
        // Every key, including the per-date sensor log keys, lives in this single private file and
        // therefore shares one key namespace.
        return context.getSharedPreferences("com.quavafen.app.user", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static void reset(Context context) {
        setUserCredentials(new UserCredentials(null, null), context);
        setIsActivityImportEnabled(DEFAULT_IS_ACTIVITY_IMPORT_ENABLED, context);
        resetLastMenuItemToDefault(context);
        // An empty list is written as a JSON empty array rather than removing the key, so
        // getStepActivitiesString then returns that array text and not NO_ACTIVITIES.
        setStepActivities(new ArrayList<>(), context);
    }

    public static void resetLastMenuItemToDefault(Context context) {
        setLastMenuItem(new MenuItem(DEFAULT_LAST_MENU_ITEM_TYPE, DEFAULT_LAST_MENU_ITEM_URL), context);
    }

    public static boolean getIsFirstRun(Context context) {
        return getSharedPreferences(context).getBoolean("isFirstRun", DEFAULT_IS_FIRST_RUN);
    }

    public static void setIsFirstRun(Boolean isFirstRun, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        editor.putBoolean("isFirstRun", isFirstRun);
        editor.commit();
    }

    public static MenuItem getLastMenuItem(Context context) {
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // The menu type is stored as its integer id and turned back into an enum with fromId; when
        // nothing is saved, the events overview entry is used.
        int lastMenuItemType = sharedPreferences.getInt("lastMenuItemType", DEFAULT_LAST_MENU_ITEM_TYPE.getId());
        String lastMenuItemUrl = sharedPreferences.getString("lastMenuItemUrl", DEFAULT_LAST_MENU_ITEM_URL);

        return new MenuItem(MenuItemType.fromId(lastMenuItemType), lastMenuItemUrl);
    }

    public static String getLastMenuItemUrl(Context context) {
        return getSharedPreferences(context).getString("lastMenuItemUrl", DEFAULT_LAST_MENU_ITEM_URL);
    }

    public static MenuItemType getLastMenuItemType(Context context) {
        int lastMenuItemType = getSharedPreferences(context).getInt("lastMenuItemType", DEFAULT_LAST_MENU_ITEM_TYPE.getId());

        return MenuItemType.fromId(lastMenuItemType);
    }

    public static void setLastMenuItem(MenuItem menuItem, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        // Type and URL go into the same commit, so a later read sees both values from one save.
        editor.putInt("lastMenuItemType", menuItem.getType().getId());
        editor.putString("lastMenuItemUrl", menuItem.getUrl());
        editor.commit();
    }

    public static boolean has(String key, Context context) {
        // Tests only for the raw key, so it works for any name written here, including the date
        // strings used by the sensor log.
        return getSharedPreferences(context).contains(key);
    }

    public static String getStepActivitiesString(Context context) {
        return getSharedPreferences(context).getString("activityList", NO_ACTIVITIES);
    }

    public static List<MoveEffectActivity> getStepActivities(Context context) {
        return readActivitiesFromString(getStepActivitiesString(context));
    }

    public static List<MoveEffectActivity> readActivitiesFromString(String activityString) {
        List<MoveEffectActivity> activitiesToPersist = new ArrayList<>();

        // A null string skips parsing and leaves the empty list; otherwise Gson builds the list,
        // and malformed JSON makes Gson throw its parse exception.
        if (activityString != null) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass captures the generic List element type, which Gson
            // needs in order to build MoveEffectActivity objects rather than plain maps.
            activitiesToPersist = gson.fromJson(activityString, new TypeToken<List<MoveEffectActivity>>(){}.getType());
        }
        return activitiesToPersist;
    }

    public static void setStepActivities(List<MoveEffectActivity> activities, Context context) {
        // The whole list is serialized again and replaces the stored value; nothing is appended.
        String json = new Gson().toJson(activities);

        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        editor.putString("activityList", json);
        editor.commit();
    }

    public static void setSensorLog(String date, String sensorLogEntry, Context context) {
        SharedPreferences.Editor editor = getSharedPreferencesEditor(context);
        // Appends to whatever is already stored under that date with no separator, so storing "a"
        // and then "b" leaves "ab"; callers must add their own delimiters.
        String oldEntry = getSensorLog(date, context);
        editor.putString(date, oldEntry + sensorLogEntry);
        editor.commit();
    }

    public static String getSensorLog(String date, Context context) {
        // An unseen date reads as an empty string, so its first append stores just the new entry.
        return getSharedPreferences(context).getString(date, "");
    }
}
