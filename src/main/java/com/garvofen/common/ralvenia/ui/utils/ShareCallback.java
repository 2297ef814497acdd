package com.garvofen.common.ralvenia.ui.utils;

/**
 * A share step run by ShareUtils.startShareTask, or told of a sharing account's state.
 */
public interface ShareCallback {

	/** The step's work, in the background. */
	void share() throws Exception;

	/** Then, on the main thread: whether it worked (or whether the account is now connected). */
	void onShareFinished(boolean success);
}
