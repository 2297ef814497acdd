package com.evriza.capptain.android.sdk;

/**
 * The name an activity is reported under: its class's simple name without the "Activity" ending
 * (ScreenScannerActivity is "ScreenScanner"); the full name for a class without a simple name.
 */
public final class ClassNameHelper {

	private ClassNameHelper() {
	}

	public static String getClassName(Class<?> type) {
		String name = type.getSimpleName();
		if (name.length() == 0) {
			return type.getName();
		}
		if (name.endsWith("Activity") && name.length() > "Activity".length()) {
			name = name.substring(0, name.length() - "Activity".length());
		}
		return name;
	}
}
