package com.ralvenia.sdk;

import com.ralvenia.sdk.error.SdkError;

/**
 * What the tag service answered: the resolved data (its link or content), and the error.
 */
final class ResolveResult {

	final String response;
	final SdkError error;

	ResolveResult(String response, SdkError error) {
		this.response = response;
		this.error = error;
	}
}
