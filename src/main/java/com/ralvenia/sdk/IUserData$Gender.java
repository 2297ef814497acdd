package com.ralvenia.sdk;

public enum IUserData$Gender {
	MALE, FEMALE, UNKNOWN
}
