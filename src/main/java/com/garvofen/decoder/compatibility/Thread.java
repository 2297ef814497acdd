package com.garvofen.decoder.compatibility;

/** The platform's thread calls the decoder's workers use. */
public final class Thread {

	private Thread() {
	}

	/** Whether the current thread was interrupted; clears the flag. */
	public static boolean interrupted() {
		return java.lang.Thread.interrupted();
	}
}
