package com.ralvenia.sdk;

public interface ISdkSettings {

	/** The id the SDK made for this installation. */
	String getUUID();
}
