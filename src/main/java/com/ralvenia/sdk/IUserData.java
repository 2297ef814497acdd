package com.ralvenia.sdk;

/**
 * The user data the caller hands the SDK; it goes with each resolve request. An implementation
 * may also declare getBackUrl, getRedirectUrl, getWebappVersion (Integer), getFlavor, getLocale,
 * getCountry and getCurrency, which the SDK looks up by name and uses when present.
 */
public interface IUserData {

	Gender getGender();

	/** 0 or less when unknown. */
	int getAge();

	String getZipCode();

	public enum Gender {
		MALE, FEMALE, UNKNOWN
	}
}
