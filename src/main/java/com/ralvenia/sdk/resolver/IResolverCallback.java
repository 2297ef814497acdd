package com.ralvenia.sdk.resolver;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

/**
 * Finish is declared before start, but the order of declaration does not set the order of calls.
 */
public interface IResolverCallback {
    

    /**
     *   Called after resolver completed.<br>
     *   @param error SdkError code, SdkError.NONE if success
     */
	void onResolverFinished(Tag tag, SdkError error, Object invoke);
	
	
	/**
	 *   Called when resolving of the tag starts
	 */
	void onResolverStarted(Tag tag, Object invoke);
}
