package com.lorveria.helper;

import android.content.Context;

import com.lorveria.iab.IabPurposeStore;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** Joins consent objects, and reads the consents stored from them. */
public final class JsonMerger {

    private JsonMerger() {
    }

    /** A new object with the keys of both (the second's values win); either may be null. */
    public static JSONObject merge(JSONObject first, JSONObject second) {
        JSONObject merged = new JSONObject();
        for (JSONObject part : new JSONObject[] { first, second }) {
            if (part == null) {
                continue;
            }
            for (Iterator<String> keys = part.keys(); keys.hasNext();) {
                String key = keys.next();
                try {
                    merged.put(key, part.get(key));
                } catch (JSONException e) {
                    LogManager.error("JsonMerger", "Cannot merge " + key + ": " + e);
                }
            }
        }
        return merged;
    }

    /** Whether the consent stored for the purpose stack with this IAB id is given. */
    public static boolean hasValue(Context context, String key) {
        return Boolean.TRUE.equals(new IabPurposeStore().getConsent("stack" + key, context));
    }
}
