package com.garvofen.common.ralvenia.ui.transition;

import android.app.Activity;
import android.content.Intent;

import com.garvofen.ralvenia.R;

/**
 * The screens' transitions: a started screen slides in from the right while the other fades;
 * a finishing one fades out.
 */
public final class ActivityLauncher {

	private ActivityLauncher() {
	}

	/** Called right after startActivity. */
	public static void onActivityStarted(Activity activity, Intent intent) {
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.fadeout);
	}

	/** Called when the screen finishes. */
	public static void onActivityFinishing(Activity activity) {
		activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
	}
}
