package com.lorveria.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The visit and place settings: defaults, replaced by the values the backend sends (the "config"
 * object of its device answer), which are kept for the next starts.
 */
public final class ConfigValues {

    private static final String PREFERENCES = "lorveria_config_values";
    private static final Map<String, Integer> DEFAULTS = new HashMap<String, Integer>();
    private static final Map<String, Integer> values = new HashMap<String, Integer>();

    static {
        DEFAULTS.put("VISIT_MANAGER_TMIN", 10); // minutes in one place that make a visit
        DEFAULTS.put("VISIT_GROUP_DISTANCE_FILTER", 150); // metres: one place
        DEFAULTS.put("VISIT_BUFFER_SIZE", 200); // visits kept
        DEFAULTS.put("WORK_FILTER_SIMPLE_RANGE_START_1", 8); // a morning at work
        DEFAULTS.put("WORK_FILTER_SIMPLE_RANGE_END_1", 13);
        DEFAULTS.put("WORK_FILTER_SIMPLE_RANGE_START_2", 13); // an afternoon at work
        DEFAULTS.put("WORK_FILTER_SIMPLE_RANGE_END_2", 19);
        DEFAULTS.put("WORK_FILTER_RANGE_START_MIN", 7); // a day at work: arrival
        DEFAULTS.put("WORK_FILTER_RANGE_START_MAX", 11);
        DEFAULTS.put("WORK_FILTER_RANGE_END_MIN", 15); // and departure
        DEFAULTS.put("WORK_FILTER_RANGE_END_MAX", 20);
    }

    private ConfigValues() {
    }

    /** The value of the key: the backend's, else the default. */
    public static synchronized Integer getInteger(String key) {
        return values.containsKey(key) ? values.get(key) : DEFAULTS.get(key);
    }

    /** Takes the integers of the answer's "config" object, and keeps them. */
    public static synchronized void update(JSONObject response, Context context) {
        JSONObject config = response == null ? null : response.optJSONObject("config");
        if (config == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
        for (Iterator<String> keys = config.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = config.opt(key);
            if (value instanceof Number) {
                values.put(key, ((Number) value).intValue());
                editor.putInt(key, ((Number) value).intValue());
            }
        }
        editor.apply();
    }

    /** Loads the values kept from the backend's last answer. */
    public static synchronized void migrate(Context context) {
        values.clear();
        for (Map.Entry<String, ?> entry : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                values.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }
}
