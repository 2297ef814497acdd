package com.ralvenia.sdk.barcode;

import java.util.HashMap;
import java.util.Map;

/**
 * A decoded barcode: its raw text and symbology, and what parsing and resolving add to it (content
 * type, title, resolved data and named fields).
 */
public class Tag {

	private String rawData;

	private final BarcodeType barcodeType;

	private ContentType contentType = ContentType.UNKNOWN;

	private String title = "";

	private String resolvedData;

	private final Map<String, String> fields = new HashMap<String, String>();

	public Tag(String rawData, BarcodeType barcodeType) {
		this.rawData = rawData;
		this.barcodeType = barcodeType;
	}

	public String getRawData() {
		return rawData;
	}

	public void setRawData(String rawData) {
		this.rawData = rawData;
	}

	public BarcodeType getBarcodeType() {
		return barcodeType;
	}

	public ContentType getContentType() {
		return contentType;
	}

	public void setContentType(ContentType contentType) {
		this.contentType = contentType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getResolvedData() {
		return resolvedData;
	}

	public void setResolvedData(String resolvedData) {
		this.resolvedData = resolvedData;
	}

	/**
	 * The live map: callers add and read fields through it.
	 */
	public Map<String, String> getFields() {
		return fields;
	}
}
