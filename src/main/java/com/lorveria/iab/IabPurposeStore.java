package com.lorveria.iab;

import android.content.Context;

/** The consent store with the GDPR status and the consents an app sets or asks by name. */
public class IabPurposeStore extends IabConsentStore {

    public void setSubjectToGdpr(ConsentStorage.SubjectToGdpr subject, Context context) {
        if (subject == ConsentStorage.SubjectToGdpr.CMPGDPRUnknown) {
            iab(context).edit().remove("IABTCF_gdprApplies").apply();
        } else {
            iab(context).edit().putInt("IABTCF_gdprApplies", subject == ConsentStorage.SubjectToGdpr.CMPGDPREnabled ? 1 : 0).apply();
        }
    }

    public ConsentStorage.SubjectToGdpr getSubjectToGdpr(Context context) {
        switch (iab(context).getInt("IABTCF_gdprApplies", -1)) {
            case 1:
                return ConsentStorage.SubjectToGdpr.CMPGDPREnabled;
            case 0:
                return ConsentStorage.SubjectToGdpr.CMPGDPRDisabled;
            default:
                return ConsentStorage.SubjectToGdpr.CMPGDPRUnknown;
        }
    }

    public boolean isCustomPurposeConsentGiven(String name, Context context) {
        return Boolean.TRUE.equals(getConsent(name, context));
    }

    public boolean isCustomVendorConsentGiven(String id, Context context) {
        return Boolean.TRUE.equals(getConsent(id, context));
    }

    public void setGeoDataConsent(boolean consent, Context context) {
        setConsent(consent, GEODATA, context);
    }

    public void setGeoMediaConsent(boolean consent, Context context) {
        setConsent(consent, GEOMEDIA, context);
    }
}
