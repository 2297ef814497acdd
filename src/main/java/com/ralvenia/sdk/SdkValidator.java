package com.ralvenia.sdk;

import android.content.Context;

/**
 * The SDK's licence check. Keys are issued by the SDK's maker and no key is valid in this build:
 * every key is refused, so the SDK runs unlicensed (security decoder, no parser, no resolver).
 */
final class SdkValidator {

	private SdkValidator() {
	}

	static boolean isValidKey(Context context, String key) {
		return false;
	}
}
