package com.lorveria.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

/** The SDK's saved objects: JSON (Gson) in its own preferences, one key each. */
public final class StorageHelper {

    private static final Gson GSON = new Gson();

    private StorageHelper() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("lorveria_storage", Context.MODE_PRIVATE);
    }

    /** The list saved under the key; an empty one when none is. */
    public static <T> ArrayList<T> loadList(String key, Class<T[]> type, Context context) {
        T[] items = load(context, key, type);
        return items == null ? new ArrayList<T>() : new ArrayList<T>(Arrays.asList(items));
    }

    public static int loadInt(String key, Context context) {
        return preferences(context).getInt(key, 0);
    }

    /** The object saved under the key; null when none is. */
    public static <T> T load(Context context, String key, Class<T> type) {
        String json = preferences(context).getString(key, null);
        return json == null ? null : GSON.fromJson(json, type);
    }

    /** Saves the object (a null one removes the key). */
    public static void save(Context context, String key, Object value) {
        if (value == null) {
            preferences(context).edit().remove(key).apply();
        } else {
            preferences(context).edit().putString(key, GSON.toJson(value)).apply();
        }
    }

    public static void saveInt(String key, int value, Context context) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
