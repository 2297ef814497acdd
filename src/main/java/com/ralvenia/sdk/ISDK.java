package com.ralvenia.sdk;

import com.ralvenia.sdk.decoder.IDecoder;
import com.ralvenia.sdk.parser.IParser;
import com.ralvenia.sdk.resolver.IResolver;

/**
 * What the SDK offers its callers. The parser and the resolver are null until the SDK is
 * initialized with a valid licence key.
 */
public interface ISDK {

	IDecoder getDecoder();

	IParser getParser();

	IResolver getResolver();

	ISdkSettings getSdkSettings();

	IUserData getUserData();

	void setGeolocalizationEnabled(boolean isGeolocalizationEnabled);
}
