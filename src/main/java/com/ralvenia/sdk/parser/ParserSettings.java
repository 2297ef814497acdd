package com.ralvenia.sdk.parser;

/**
 * Flags are distinct bits, so they combine: AUTORESOLVE|DEFAULT_ACTIONS equals 3.
 */
public class ParserSettings {
	         
    /**
     * Do resolve on Parse request
     */
    public static final int AUTORESOLVE = 1;
      
    /**
    * Show default detected actions
    */
    public static final int DEFAULT_ACTIONS = 2;
        
}
