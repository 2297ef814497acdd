package com.lorveria.iab;

/** What the IAB framework's gdprApplies value says. */
public final class ConsentStorage {

    public enum SubjectToGdpr {
        CMPGDPRUnknown, CMPGDPREnabled, CMPGDPRDisabled
    }

    private ConsentStorage() {
    }
}
