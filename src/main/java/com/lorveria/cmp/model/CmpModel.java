package com.lorveria.cmp.model;

import android.content.Context;

import com.iabtcf.decoder.TCString;
import com.lorveria.iab.IabPurposeStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the consent screen keeps: the consent list shown and answered, the pages and the action
 * taken, when it showed, how many starts of the SDK went by since (each retrieve is one), whether
 * the consent was asked during this start, and the time of a send to the backend that failed
 * (a check then waits).
 */
public class CmpModel {

    private static final String PREFERENCES = "lorveria_cmp_model";

    private String consentList;
    private Long lastSendFailureTs;
    private int launchCount;
    private Long displayedAt;
    private String lastConsentPageId;
    private boolean consentAsked;
    private JSONArray actions = new JSONArray();
    private String finalAction;
    private String consentPageId;
    private int producerId;

    /** The kept model, one more start counted; the CMP id is that of the stored consent string. */
    public static CmpModel retrieve(Context context) {
        CmpModel model = new CmpModel();
        try {
            JSONObject json = new JSONObject(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("model", "{}"));
            model.consentList = json.has("consentList") ? json.getString("consentList") : null;
            model.lastSendFailureTs = json.has("lastSendFailureTs") ? json.getLong("lastSendFailureTs") : null;
            model.launchCount = json.optInt("launchCount");
            model.displayedAt = json.has("displayedAt") ? json.getLong("displayedAt") : null;
            model.lastConsentPageId = json.has("lastConsentPageId") ? json.getString("lastConsentPageId") : null;
            model.consentAsked = json.optBoolean("consentAsked");
            model.actions = json.has("actions") ? json.getJSONArray("actions") : new JSONArray();
            model.finalAction = json.has("finalAction") ? json.getString("finalAction") : null;
            model.consentPageId = json.has("consentPageId") ? json.getString("consentPageId") : null;
        } catch (JSONException e) {
            model = new CmpModel();
        }
        try {
            String consentString = new IabPurposeStore().getConsentString(context);
            model.producerId = consentString == null ? 0 : TCString.decode(consentString).getCmpId();
        } catch (RuntimeException e) {
            model.producerId = 0;
        }
        model.launchCount++;
        model.save(context);
        return model;
    }

    public void save(Context context) {
        JSONObject json = new JSONObject();
        try {
            json.put("consentList", consentList).put("lastSendFailureTs", lastSendFailureTs).put("launchCount", launchCount)
                    .put("displayedAt", displayedAt).put("lastConsentPageId", lastConsentPageId).put("consentAsked", consentAsked)
                    .put("actions", actions).put("finalAction", finalAction).put("consentPageId", consentPageId);
        } catch (JSONException e) {
            return;
        }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("model", json.toString()).apply();
    }

    /** A new round of consent: asked during this start, and no failed send pending any more. */
    public void reset() {
        consentAsked = true;
        lastSendFailureTs = null;
    }

    public String getConsentList() {
        return consentList;
    }

    public void setConsentList(String consentList) {
        this.consentList = consentList;
    }

    /** The consent list as an object; empty when there is none. */
    public JSONObject getConsentListJson() {
        try {
            return consentList == null ? new JSONObject() : new JSONObject(consentList);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void setLastSendFailureTs(Long timestamp) {
        lastSendFailureTs = timestamp;
    }

    /** The time of the failed send that waits to be made again; null when none waits. */
    public Long getPendingCheck() {
        return lastSendFailureTs;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    public Long getDisplayedAt() {
        return displayedAt;
    }

    public void setDisplayedAt(long displayedAt) {
        this.displayedAt = displayedAt;
    }

    public String getLastConsentPageId() {
        return lastConsentPageId;
    }

    public void setLastConsentPageId(String lastConsentPageId) {
        this.lastConsentPageId = lastConsentPageId;
    }

    public boolean isConsentAsked() {
        return consentAsked;
    }

    public void clearConsentAsked() {
        consentAsked = false;
    }

    /** The actions taken on the consent screen, with their time. */
    public JSONArray getActions() {
        return actions;
    }

    public String getFinalAction() {
        return finalAction;
    }

    /** The user's answer; it joins the actions. */
    public void setFinalAction(String finalAction) {
        this.finalAction = finalAction;
        try {
            actions.put(new JSONObject().put("action", finalAction).put("at", System.currentTimeMillis()));
        } catch (JSONException e) {
            // plain values
        }
    }

    public void setConsentPageId(String consentPageId) {
        this.consentPageId = consentPageId;
    }

    public int getProducerId() {
        return producerId;
    }
}
