/*
 * Declares starting and cancelling the resolving of a Tag, each returning an SdkError, with
 * completion reported to an IResolverCallback.
 */
package com.ralvenia.sdk.resolver;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

public interface IResolver {
	
    SdkError cancelResolve(Tag tag);
    
    SdkError resolve(Tag tag, IResolverCallback listener, Object invoke);
  

}
