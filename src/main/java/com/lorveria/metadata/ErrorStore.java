package com.lorveria.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

/** The errors not sent to the backend yet, kept across starts. */
public class ErrorStore {

    private final SharedPreferences preferences;

    public ErrorStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("lorveria_errors", Context.MODE_PRIVATE);
    }

    public synchronized void save(ErrorResponse error) {
        JSONArray errors = getErrors();
        errors.put(error.toJson());
        preferences.edit().putString("errors", errors.toString()).apply();
    }

    public synchronized JSONArray getErrors() {
        try {
            return new JSONArray(preferences.getString("errors", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Drops the first count errors (those sent). */
    public synchronized void remove(int count) {
        JSONArray errors = getErrors();
        JSONArray left = new JSONArray();
        for (int i = count; i < errors.length(); i++) {
            left.put(errors.opt(i));
        }
        preferences.edit().putString("errors", left.toString()).apply();
    }
}
