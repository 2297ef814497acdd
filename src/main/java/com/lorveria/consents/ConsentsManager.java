package com.lorveria.consents;

import android.content.Context;
import android.content.SharedPreferences;

import com.iabtcf.decoder.TCString;
import com.lorveria.helper.LogManager;
import com.lorveria.iab.IabConsentStore;
import com.lorveria.iab.IabPurposeStore;

import org.json.JSONObject;

/**
 * The user's consents for the SDK: geodata, geomedia and the SDK's own vendor consent, kept in the
 * consent store, and the IAB consent string's answers. Consents set before the SDK starts wait on
 * the bare instance getInstance() gives, and the manager the SDK builds takes them over. Each
 * change is told to the listener.
 */
public class ConsentsManager {

    public interface Listener {
        void executeWhenPreferenceHasChanged();
    }

    /** What the backend said of the consents: how many consent pages are still to show. */
    public static final class ConsentsModel {
        private Long isoToDisplayCount;

        public Long getIsoToDisplayCount() {
            return isoToDisplayCount;
        }
    }

    /** When the consent screen was last answered; none yet means the consents are not set. */
    public static final class ConsentStatus {
        private Long lastAskedTimestamp;

        public boolean isConsentSet() {
            return lastAskedTimestamp != null;
        }

        public Long getLastAskedTimestamp() {
            return lastAskedTimestamp;
        }

        public void setLastAskedTimestamp(long timestamp) {
            lastAskedTimestamp = timestamp;
        }

        public void save(Context context) {
            SharedPreferences.Editor editor = status(context).edit();
            if (lastAskedTimestamp == null) {
                editor.remove("last_asked");
            } else {
                editor.putLong("last_asked", lastAskedTimestamp);
            }
            editor.apply();
        }
    }

    /** The three consents as stored (null: not given either way). */
    public static final class Consents {
        final Boolean geoData;
        final Boolean geoMedia;
        final Boolean sdk;

        Consents(Boolean geoData, Boolean geoMedia, Boolean sdk) {
            this.geoData = geoData;
            this.geoMedia = geoMedia;
            this.sdk = sdk;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Consents && String.valueOf(this).equals(String.valueOf(other));
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            return geoData + "/" + geoMedia + "/" + sdk;
        }
    }

    private static ConsentsManager instance;

    private Context context;
    private IabPurposeStore store;
    private Listener listener;
    private Boolean pendingGeoData;
    private Boolean pendingGeoMedia;
    private Boolean pendingSdk;
    private final ConsentsModel consentsModel = new ConsentsModel();
    private ConsentStatus consentStatus;
    private Consents current;

    private ConsentsManager() {
    }

    public ConsentsManager(Context context, IabPurposeStore store, Listener listener) {
        this.context = context.getApplicationContext();
        this.store = store;
        this.listener = listener;
        synchronized (ConsentsManager.class) {
            ConsentsManager early = instance;
            instance = this;
            if (early != null && early.store == null) {
                for (Object[] pending : new Object[][] { { early.pendingGeoData, IabConsentStore.GEODATA },
                        { early.pendingGeoMedia, IabConsentStore.GEOMEDIA }, { early.pendingSdk, IabConsentStore.SDK } }) {
                    if (pending[0] != null) {
                        store.setConsent((Boolean) pending[0], (String) pending[1], this.context);
                    }
                }
            }
        }
        consentStatus = new ConsentStatus();
        long asked = status(this.context).getLong("last_asked", -1);
        consentStatus.lastAskedTimestamp = asked < 0 ? null : asked;
        current = readConsents(this.context);
    }

    static SharedPreferences status(Context context) {
        return context.getApplicationContext().getSharedPreferences("lorveria_consent_status", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentsManager getInstance() {
        if (instance == null) {
            instance = new ConsentsManager();
        }
        return instance;
    }

    private void set(Boolean value, String key) {
        if (store == null) {
            if (IabConsentStore.GEODATA.equals(key)) {
                pendingGeoData = value;
            } else if (IabConsentStore.GEOMEDIA.equals(key)) {
                pendingGeoMedia = value;
            } else {
                pendingSdk = value;
            }
            return;
        }
        store.setConsent(value, key, context);
        syncConsents();
    }

    public void setGeoDataConsent(boolean consent) {
        set(consent, IabConsentStore.GEODATA);
    }

    public void setGeoMediaConsent(boolean consent) {
        set(consent, IabConsentStore.GEOMEDIA);
    }

    public void setSinglespotConsent(boolean consent) {
        set(consent, IabConsentStore.SDK);
    }

    /** The SDK's vendor consent, as the app sets it. */
    public void setConsent(Boolean consent) {
        set(consent, IabConsentStore.SDK);
    }

    public ConsentsModel getConsentsModel() {
        return consentsModel;
    }

    public ConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public IabConsentStore getIabConsentStore() {
        return store;
    }

    /** Takes what the backend's device answer says of the consents. */
    public void updateFromResponse(JSONObject response) {
        if (response.has("iso_to_display_count")) {
            consentsModel.isoToDisplayCount = response.optLong("iso_to_display_count");
        }
    }

    /** Whether locations may be collected: geodata or geomedia, and the SDK's vendor consent. */
    public boolean hasConsent(Context context) {
        return (getGeoDataConsent(context) || getGeoMediaConsent(context)) && getSinglespotConsent(context);
    }

    /** Reads the stored consents again; a change is told to the listener. */
    public void syncConsents() {
        updateConsents(readConsents(context));
    }

    public void updateConsents(Consents consents) {
        if (!consents.equals(current)) {
            current = consents;
            if (listener != null) {
                listener.executeWhenPreferenceHasChanged();
            }
        }
    }

    public void saveIabConsentString(String consentString, Context context) {
        store.saveConsentString(consentString, context);
    }

    /** Forgets the consents and that they were asked. */
    public void resetConsents() {
        if (store == null) {
            pendingGeoData = null;
            pendingGeoMedia = null;
            pendingSdk = null;
            return;
        }
        store.clearConsents(context);
        consentStatus.lastAskedTimestamp = null;
        consentStatus.save(context);
        syncConsents();
    }

    public static Consents readConsents(Context context) {
        IabConsentStore store = new IabPurposeStore();
        return new Consents(store.getConsent(IabConsentStore.GEODATA, context), store.getConsent(IabConsentStore.GEOMEDIA, context),
                store.getConsent(IabConsentStore.SDK, context));
    }

    public static boolean getGeoDataConsent(Context context) {
        return Boolean.TRUE.equals(new IabPurposeStore().getConsent(IabConsentStore.GEODATA, context));
    }

    public static boolean getGeoMediaConsent(Context context) {
        return Boolean.TRUE.equals(new IabPurposeStore().getConsent(IabConsentStore.GEOMEDIA, context));
    }

    public static boolean getSinglespotConsent(Context context) {
        return Boolean.TRUE.equals(new IabPurposeStore().getConsent(IabConsentStore.SDK, context));
    }

    /** The decoded consent string; null when there is none or it cannot be read. */
    private static TCString decode(String consentString) {
        try {
            return consentString == null ? null : TCString.decode(consentString);
        } catch (RuntimeException e) {
            LogManager.error("ConsentsManager", "Unreadable consent string: " + e);
            return null;
        }
    }

    private interface Bits {
        boolean has(TCString decoded, int id);
    }

    private static boolean check(String consentString, int id, Bits bits) {
        TCString decoded = decode(consentString);
        try {
            return decoded != null && bits.has(decoded, id);
        } catch (RuntimeException e) {
            // a field the string's version does not carry
            return false;
        }
    }

    /** The special feature's opt-in (LorveRia.isIABSpecialFeatureOptedIn). */
    public static boolean isPurposeConsentGiven(int id, String consentString) {
        return check(consentString, id, new Bits() {
            @Override
            public boolean has(TCString decoded, int feature) {
                return decoded.getSpecialFeatureOptIns().contains(feature);
            }
        });
    }

    /** The purpose's consent (LorveRia.isConsentGivenForIABPurpose). */
    public static boolean isPurposeConsentGivenLegacy(int id, String consentString) {
        return check(consentString, id, new Bits() {
            @Override
            public boolean has(TCString decoded, int purpose) {
                return decoded.getPurposesConsent().contains(purpose);
            }
        });
    }

    /** The purpose's legitimate interest (LorveRia.isLegitimateInterestGivenForIABPurpose). */
    public static boolean isPurposeConsentGivenAlt(int id, String consentString) {
        return check(consentString, id, new Bits() {
            @Override
            public boolean has(TCString decoded, int purpose) {
                return decoded.getPurposesLITransparency().contains(purpose);
            }
        });
    }

    /** The vendor's legitimate interest (LorveRia.isLegitimateInterestGivenForIABVendor). */
    public static boolean isVendorConsentGiven(int id, String consentString) {
        return check(consentString, id, new Bits() {
            @Override
            public boolean has(TCString decoded, int vendor) {
                return decoded.getVendorLegitimateInterest().contains(vendor);
            }
        });
    }

    /** The vendor's consent (LorveRia.isConsentGivenForIABVendor). */
    public static boolean isVendorConsentGivenAlt(int id, String consentString) {
        return check(consentString, id, new Bits() {
            @Override
            public boolean has(TCString decoded, int vendor) {
                return decoded.getVendorConsent().contains(vendor);
            }
        });
    }
}
