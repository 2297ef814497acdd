/*
 * Declares starting and cancelling the parsing of a Tag, each returning an SdkError, with progress
 * reported to an IParserCallback.
 */
package com.ralvenia.sdk.parser;

import android.app.Activity;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

public interface IParser {
    
    SdkError cancelParse(Tag tag);
    
    SdkError parse(Tag tag, IParserCallback callback, int parserSettings, Activity invokerActivity, Object invoke);
}
