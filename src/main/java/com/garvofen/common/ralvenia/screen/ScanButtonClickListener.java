package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;

/**
 * A screen's header scan button: the scanner opens, and the screen leaves.
 */
class ScanButtonClickListener implements View.OnClickListener {

	private final Activity screen;

	ScanButtonClickListener(Activity screen) {
		this.screen = screen;
	}

	public void onClick(View view) {
		final Intent intent = new Intent(screen, ScreenScanner.class);
		screen.startActivity(intent);
		ActivityLauncher.onActivityStarted(screen, intent);
		screen.finish();
	}
}
