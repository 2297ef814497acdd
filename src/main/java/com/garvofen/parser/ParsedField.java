package com.garvofen.parser;

import com.ralvenia.sdk.barcode.FieldType;

public class ParsedField {
	public final FieldType type;
	public final char[] value;

	public ParsedField(FieldType type, String value) {
		this.type = type;
		this.value = value == null ? null : value.toCharArray();
	}
}
