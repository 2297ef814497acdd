/*
 * Holds fixed int codes from 10001 to 10005, each one naming a separate kind of result request.
 */
package com.garvofen.ralvenia.utils;

public class RequestCode {

	public static final int VCARD_ACTION_VIEW_RESULT 	= 10001;
	public static final int ACTION_VIEWS_RESULT 		= 10002;
	public static final int CONTACT_RESULT				= 10003;
	public static final int SCAN_RESULT					= 10004;
	public static final int CREATION_CODE_RESULT		= 10005;
}
