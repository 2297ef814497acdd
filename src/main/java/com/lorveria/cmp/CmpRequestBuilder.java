package com.lorveria.cmp;

import android.content.Context;

import com.lorveria.cmp.model.CmpModel;
import com.lorveria.helper.DateHelper;
import com.lorveria.iab.IabConsentStore;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CmpRequestBuilder {

    /**
     * Build a ConsentPage payload
     *
     * @param iabConsentInfo The IabConsentStore instance
     * @param currentPageId  The consent page id
     * @param previousConsentList  The previous consent list
     *
     * @return The ConsentPage data
     */
    static JSONObject buildConsentPagePayload(Context context, IabConsentStore iabConsentInfo, String currentPageId,
                                              JSONObject previousConsentList) {
        JSONObject payload = new JSONObject();

        try {
            payload.put("consentPageId", currentPageId);
            // With org.json, put with a null value stores no key. A null page id or IAB value is
            // therefore left out of the payload.
            payload.put("iabConsentString", iabConsentInfo.getConsentString(context));
            payload.put("iabParsedPurposes", iabConsentInfo.getParsedPurposes(context));
            payload.put("iabParsedVendors", iabConsentInfo.getParsedVendors(context));
            payload.put("consentList", previousConsentList);
            // Locale.toString form, for example "en_US".
            payload.put("preferredLanguage", Locale.getDefault().toString());
        } catch (JSONException e) {
            // On an exception the payload is returned with only the fields put before it.
            e.printStackTrace();
        }

        return payload;
    }

    /**
     * Build the data related to the cmp display
     *
     * @param iabConsentInfo The IabConsentStore instance
     * @param cmpModel  The CmpModel instance
     *
     * @return The CMP data
     */
    static JSONObject buildCmpDataPayload(Context context, IabConsentStore iabConsentInfo, CmpModel cmpModel) {
        // The payload is created before any put, so an exception still returns the partly filled
        // object.
        JSONObject payload = null;

        try {
            payload = new JSONObject();

            if (cmpModel != null) {
                payload.put("actions", cmpModel.getActions());
                // Sent as a JSON text string, not as a nested object.
                payload.put("consents", cmpModel.getConsentListJson().toString());
                payload.put("iabConsentString", iabConsentInfo.getConsentString(context));
                payload.put("iabParsedPurposes", iabConsentInfo.getParsedPurposes(context));
                payload.put("iabParsedVendors", iabConsentInfo.getParsedVendors(context));
                payload.put("finalAction", cmpModel.getFinalAction());
            }

            // Always present, even without a model. It holds the send time, not the model's
            // displayedAt.
            payload.put("displayedAt", DateHelper.dateFormat.format(new Date()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }
}
