package com.ralvenia.sdk.parser;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

/**
 * Reports one parse; onParsingFinished gives SdkError.NONE on success and any other value on
 * failure.
 */
public interface IParserCallback {
    
     /**
     *   Called when parsing of the tag starts
     */
    void onParsingStarted(Tag tag, Object invoke);
    
    /**
     *   Called after parse completed.<br>
     *   @param error SdkError code, SdkError.NONE if success
     */
    void onParsingFinished(Tag tag, SdkError error, Object invoke);

}
