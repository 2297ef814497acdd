package com.lorveria.geodata.model;

import org.json.JSONObject;

/** A geodata event sent with the consents it was gathered under; its id is made from the seed. */
public interface ConsentedEvent {
    JSONObject toJson(String seed);

    boolean hasConsentMedia();

    boolean hasConsentData();
}
