/*
 * History types, each with a text label that toString() returns; ALL's label is empty and PHONE's
 * is "TEL".
 */
package com.garvofen.common.ralvenia.database.utils;

public enum ThumbHistoryType {
	ALL(""), URL("URL"), URL_INDI("URL-INDI"), VCARD("VCARD"), VCARD_INDI("VCARD-INDI"), _1D(
			"1D"), SMS("SMS"), NOTES("NOTES"), PHONE("TEL"), STARRED("STARRED"), WIFI("WIFI");

	public String text;

	ThumbHistoryType(final String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}

}
