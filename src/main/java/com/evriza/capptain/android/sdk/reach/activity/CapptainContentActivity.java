package com.evriza.capptain.android.sdk.reach.activity;

import android.app.Activity;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.reach.AnnouncementContent;
import com.evriza.capptain.android.sdk.reach.NotificationContent;

/**
 * A screen showing a Reach content, read from the intent that started it. Subclasses run the
 * content's action in onAction; onExit reports that the user left it and closes the screen.
 */
public abstract class CapptainContentActivity extends Activity {

	protected NotificationContent mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContent = new AnnouncementContent(getIntent().getExtras());
	}

	/** What the content's action does; nothing here. */
	protected void onAction() {
	}

	protected void onExit() {
		mContent.sendFeedback(this, "exit");
		finish();
	}
}
