package com.lorveria.cmp.model;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's consent page settings: the page (its id, address and content), whether to ask,
 * how long (days) or how many starts before asking again, and whether the consent string is
 * the backend's alone (locked).
 */
public class SPTCmpServerConfig {

    private static final String PREFERENCES = "lorveria_cmp_server_config";

    private String consentPageId;
    private boolean consentStringLocked;
    private String consentPageUrl;
    private String consentPageContent;
    private boolean shouldAskConsent = true;
    private long minDays;
    private int minLaunches;

    /** The settings of the answer; null when it holds no consent page. */
    public static SPTCmpServerConfig fromJSON(JSONObject json) {
        if (json == null || !json.has("consent_page_id")) {
            return null;
        }
        SPTCmpServerConfig config = new SPTCmpServerConfig();
        config.updateFromJSON(json);
        return config;
    }

    /** The settings kept; null before the backend first gave some. */
    public static SPTCmpServerConfig retrieved(Context context) {
        try {
            String json = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("config", null);
            return json == null ? null : fromJSON(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** Takes the settings the answer holds; the others stay. */
    public void updateFromJSON(JSONObject json) {
        consentPageId = json.has("consent_page_id") ? json.optString("consent_page_id", null) : consentPageId;
        consentStringLocked = json.optBoolean("consent_string_locked", consentStringLocked);
        consentPageUrl = json.has("consent_page_url") ? json.optString("consent_page_url", null) : consentPageUrl;
        consentPageContent = json.has("consent_page_content") ? json.optString("consent_page_content", null) : consentPageContent;
        shouldAskConsent = json.optBoolean("should_ask_consent", shouldAskConsent);
        minDays = json.optLong("min_days", minDays);
        minLaunches = json.optInt("min_launches", minLaunches);
    }

    public void save(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("consent_page_id", consentPageId).put("consent_string_locked", consentStringLocked)
                    .put("consent_page_url", consentPageUrl).put("consent_page_content", consentPageContent)
                    .put("should_ask_consent", shouldAskConsent).put("min_days", minDays).put("min_launches", minLaunches);
        } catch (JSONException e) {
            return;
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("config", json.toString()).apply();
    }

    public String getConsentPageId() {
        return consentPageId;
    }

    public boolean getConsentStringLocked() {
        return consentStringLocked;
    }

    /** The page's address; the text "null" when there is none. */
    public String getConsentPageUrl() {
        return String.valueOf(consentPageUrl);
    }

    /** The page's HTML; the text "null" when there is none. */
    public String getConsentPageContent() {
        return String.valueOf(consentPageContent);
    }

    public boolean getShouldAskConsent() {
        return shouldAskConsent;
    }

    public long getMinDays() {
        return minDays;
    }

    public int getMinLaunches() {
        return minLaunches;
    }
}
