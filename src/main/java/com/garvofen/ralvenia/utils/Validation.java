package com.garvofen.ralvenia.utils;

import android.util.Patterns;

public class Validation {

	public static boolean isEmailValid(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
