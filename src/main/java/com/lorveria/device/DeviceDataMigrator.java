package com.lorveria.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Moves what an older version of the SDK kept under its former name ("com.singlespot" preference
 * files) to the current files, once: the device's ids, then its settings.
 */
public final class DeviceDataMigrator {

    private static DeviceDataMigrator instance;
    private final Context context;

    private DeviceDataMigrator(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized DeviceDataMigrator getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceDataMigrator(context);
        }
        return instance;
    }

    public void migrateLegacyData() {
        move("com.singlespot.device", "lorveria_device");
    }

    public void migratePreferences(Context context) {
        move("com.singlespot.preferences", "lorveria_device_config");
    }

    /** Copies each legacy value the current file lacks, then empties the legacy file. */
    private void move(String legacyName, String currentName) {
        SharedPreferences legacy = context.getSharedPreferences(legacyName, Context.MODE_PRIVATE);
        if (legacy.getAll().isEmpty()) {
            return;
        }
        SharedPreferences current = context.getSharedPreferences(currentName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = current.edit();
        for (Map.Entry<String, ?> entry : legacy.getAll().entrySet()) {
            if (current.contains(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value != null) {
                editor.putString(entry.getKey(), value.toString());
            }
        }
        editor.commit();
        legacy.edit().clear().commit();
    }
}
