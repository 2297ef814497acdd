package com.lorveria.iab;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.iabtcf.decoder.TCString;
import com.iabtcf.utils.IntIterable;
import com.lorveria.helper.LogManager;

/**
 * The consents: the IAB TCF consent string with its purpose and vendor bits, where the framework
 * puts them (the app's default preferences, IABTCF_ keys), and the SDK's own consents by storage
 * key (geodata, geomedia, the SDK's vendor, stacks, custom purposes and vendors).
 */
public class IabConsentStore {

    public static final String GEODATA = "geodata_consent";
    public static final String GEOMEDIA = "geomedia_consent";
    public static final String SDK = "sdk_consent";

    static SharedPreferences iab(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    private static SharedPreferences consents(Context context) {
        return context.getApplicationContext().getSharedPreferences("lorveria_consents", Context.MODE_PRIVATE);
    }

    public String getConsentString(Context context) {
        return iab(context).getString("IABTCF_TCString", null);
    }

    /** The purposes' consent bits, "1" or "0" from purpose 1 on. */
    public String getParsedPurposes(Context context) {
        return iab(context).getString("IABTCF_PurposeConsents", null);
    }

    /** The vendors' consent bits, "1" or "0" from vendor 1 on. */
    public String getParsedVendors(Context context) {
        return iab(context).getString("IABTCF_VendorConsents", null);
    }

    /** Keeps the consent string and its decoded bits; a null or unreadable string removes them. */
    public void saveConsentString(String consentString, Context context) {
        SharedPreferences.Editor editor = iab(context).edit();
        TCString decoded = null;
        try {
            decoded = consentString == null ? null : TCString.decode(consentString);
        } catch (RuntimeException e) {
            LogManager.error("IabConsentStore", "Unreadable consent string: " + e);
        }
        if (decoded == null) {
            editor.remove("IABTCF_TCString").remove("IABTCF_PurposeConsents").remove("IABTCF_VendorConsents").apply();
            return;
        }
        editor.putString("IABTCF_TCString", consentString).putString("IABTCF_PurposeConsents", bits(decoded.getPurposesConsent(), 24))
                .putString("IABTCF_VendorConsents", bits(decoded.getVendorConsent(), 0)).apply();
    }

    private static String bits(IntIterable ids, int length) {
        int last = length;
        for (int id : ids) {
            last = Math.max(last, id);
        }
        StringBuilder bits = new StringBuilder();
        for (int id = 1; id <= last; id++) {
            bits.append(ids.contains(id) ? '1' : '0');
        }
        return bits.toString();
    }

    /** Stores a consent under its key; null removes it. */
    public void setConsent(Boolean consent, String storageKey, Context context) {
        if (consent == null) {
            consents(context).edit().remove(storageKey).apply();
        } else {
            consents(context).edit().putBoolean(storageKey, consent).apply();
        }
    }

    /** The consent stored under the key; null when none is. */
    public Boolean getConsent(String storageKey, Context context) {
        SharedPreferences consents = consents(context);
        return consents.contains(storageKey) ? consents.getBoolean(storageKey, false) : null;
    }

    /** Forgets every consent of the SDK's own. */
    public void clearConsents(Context context) {
        consents(context).edit().clear().apply();
    }
}
