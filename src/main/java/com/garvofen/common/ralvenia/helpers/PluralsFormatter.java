package com.garvofen.common.ralvenia.helpers;

import android.content.Context;

/**
 * Texts that follow a count: the plurals resource's text for it, with the count put in its %d
 * when withCount.
 */
public final class PluralsFormatter {

	private PluralsFormatter() {
	}

	public static String format(Context context, int pluralsId, int count, boolean withCount) {
		return withCount ? context.getResources().getQuantityString(pluralsId, count, count)
				: context.getResources().getQuantityString(pluralsId, count);
	}
}
