/*
 * Lists kinds of barcode content, each tagged with a short category string.
 */
package com.ralvenia.sdk.barcode;

public enum ContentType {

	UNKNOWN("note"),

	TEXT("note"), WEB("web"), CONTACT("vcard"), CALENDAR("note"), SMS("sms"), MMS(
			"sms"), EMAIL("note"), CALL("call"), VISIO("note"), ANDROID_MARKET(
			"web"), JAVA_APP("note"), INDIRECT_WEB("web"), INDIRECT_CONTACT(
			"vcard"), INDIRECT_CALENDAR("note"), PRODUCT("1d"), WIFI("note");

	/**
	 * Several constants share a value, for example "note" or "web", so the value does not identify
	 * one constant.
	 */
	public String value;

	private ContentType(String value) {
		this.value = value;
	}
}
