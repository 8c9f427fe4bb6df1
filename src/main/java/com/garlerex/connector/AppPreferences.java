/*
 * Caches two SharedPreferences files, settings and state, in one shared in-memory map, and writes
 * each change both to the map and to the chosen file. init must run first, because every static
 * method and each Editor goes through the static preferences instance. Reads see only what
 * loadSettings, loadState or an Editor has put into the map. An Editor change shows in the map at
 * once, while the file write runs later through apply.
 */
package com.garlerex.connector;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connector's preferences: settings (store 0) and state (store 1), each a SharedPreferences
 * file, read into memory by loadSettings() and loadState().
 */
final class AppPreferences {

    static AppPreferences preferences;

    private static final String[] STORES = {"garlerex_connector_settings", "garlerex_connector_state"};

    private final Context context;
    /**
     * Both stores share this map, so a key that is present in both files holds the value from
     * whichever load ran last.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private AppPreferences(Context context) {
        this.context = context.getApplicationContext();
    }

    static void init(Context context) {
        preferences = new AppPreferences(context);
    }

    static void loadSettings() {
        preferences.values.putAll(preferences.store((byte) 0).getAll());
    }

    static void loadState() {
        preferences.values.putAll(preferences.store((byte) 1).getAll());
    }

    private SharedPreferences store(byte store) {
        // Store 0 is settings and 1 is state; any other index throws
        // ArrayIndexOutOfBoundsException.
        return context.getSharedPreferences(STORES[store], Context.MODE_PRIVATE);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        // An Integer stored under the key is not a Long, so the default comes back.
        return value instanceof Long ? (Long) value : defaultValue;
    }

    String getString(String key) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : null;
    }

    final class Editor {
        private final SharedPreferences.Editor editor;

        Editor(byte store) {
            editor = store(store).edit();
        }

        Editor putBoolean(String key, boolean value) {
            values.put(key, value);
            editor.putBoolean(key, value);
            return this;
        }

        Editor putLong(String key, long value) {
            values.put(key, value);
            editor.putLong(key, value);
            return this;
        }

        Editor putString(String key, String value) {
            // ConcurrentHashMap rejects null values, so a null clears the key instead;
            // SharedPreferences also treats a null string as a removal.
            if (value == null) {
                values.remove(key);
            } else {
                values.put(key, value);
            }
            editor.putString(key, value);
            return this;
        }

        void apply() {
            editor.apply();
        }
    }
}
