/*
 * Lists the kinds of data field a barcode can carry.
 */
package com.ralvenia.sdk.barcode;

public enum FieldType {

	UNKNOWN, INDIRECT_ID, TEXT, URI, VCARD, VCAL_EVENT, PHONE_NUMBER, MSG_TO, MSG_SUBJECT, MSG_BODY, JA_URL, JA_APP_NAME, JA_PARAMS, PRODUCT_ID, WIFI_SSID, PASSWORD;

	/**
	 * Returns the declaration position, so reordering or inserting constants changes every later
	 * number.
	 */
	public int toInt() {
		return ordinal();
	}
}
