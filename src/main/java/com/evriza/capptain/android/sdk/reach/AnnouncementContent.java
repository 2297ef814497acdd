package com.evriza.capptain.android.sdk.reach;

import android.content.Context;
import android.os.Bundle;

/**
 * An announcement: a Reach content with an action, the "url" it opens.
 */
public class AnnouncementContent extends NotificationContent {

	public AnnouncementContent(Bundle data) {
		super(data);
	}

	/** Ties the announcement's action to the app it runs in, and reports it. */
	public void attach(Context context) {
		sendFeedback(context, "action");
	}

	public String getUrl() {
		return data.getString("url");
	}
}
