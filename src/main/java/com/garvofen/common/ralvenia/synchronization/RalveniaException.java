package com.garvofen.common.ralvenia.synchronization;

/**
 * A failure of the account's sign-in page (it could not load).
 */
public class RalveniaException extends Exception {

	public RalveniaException(String message) {
		super(message);
	}
}
