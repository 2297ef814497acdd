package com.ralvenia.sdk;

import android.content.Context;
import android.os.Build;

/**
 * The SDK's entry point: one instance for the process, made by createSdk with the caller's
 * licence key and user data, and dropped by shutdownSdk.
 */
public final class Sdk {

	private static RalveniaSdk instance = null;

	private Sdk() {
	}

	/** The SDK made by createSdk, or null. */
	public static synchronized ISDK Instance() {
		return instance;
	}

	/**
	 * Makes the SDK when there is none and initializes it; a second call keeps the instance there
	 * is, which initialize leaves as it was.
	 */
	public static synchronized void createSdk(Context context, String key, IUserData userData) {
		if (instance == null) {
			instance = new RalveniaSdk();
		}
		instance.initialize(context, key, userData);
	}

	public static synchronized void shutdownSdk() {
		if (instance != null) {
			instance.shutdown();
			instance = null;
		}
	}

	public static int getAndroidApiVersion() {
		return Build.VERSION.SDK_INT;
	}
}
