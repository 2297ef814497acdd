package com.ralvenia.sdk;

import android.net.Uri;

import com.garvofen.parser.IBarcodeParser;

/**
 * What the SDK answers the barcode parser: an address on the tag service's site
 * (tagservice.example) is one of its codes, whose id is the address's last path segment.
 */
final class ParserSettings implements IBarcodeParser.Callback {

	static final ParserSettings defaults = new ParserSettings();

	static final String TAG_SERVICE_DOMAIN = "tagservice.example";

	@Override
	public String getIndirectId(String uri) {
		Uri parsed = Uri.parse(uri);
		String host = parsed.getHost();
		if (host == null || !(host.equalsIgnoreCase(TAG_SERVICE_DOMAIN) || host.toLowerCase().endsWith("." + TAG_SERVICE_DOMAIN))) {
			return null;
		}
		return parsed.getLastPathSegment();
	}
}
