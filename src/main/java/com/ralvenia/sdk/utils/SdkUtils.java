package com.ralvenia.sdk.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

/**
 * Resources looked up by name (so that the app may or may not define them) and the display size.
 */
public final class SdkUtils {

	private SdkUtils() {
	}

	/** The string resource of that name, or the name itself when the app has none. */
	public static String getStringFromResources(Context context, String name) {
		int id = getResourceId(context, name, "string");
		return id == 0 ? name : context.getString(id);
	}

	/** The id of the app's resource of that name and type, 0 when there is none. */
	public static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static Rect getDisplaySize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
	}
}
