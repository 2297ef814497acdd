package com.evriza.capptain.android.sdk.reach;

import android.content.Context;
import android.os.Bundle;

import com.evriza.capptain.android.sdk.CapptainAgent;

/**
 * A Reach content as it reaches the app, in the extras of the intent that shows it: "id",
 * "title" and "body". What the user does with it goes back to the service as feedback.
 */
public class NotificationContent {

	protected final Bundle data;

	public NotificationContent(Bundle data) {
		this.data = data == null ? new Bundle() : data;
	}

	public String getTitle() {
		return data.getString("title");
	}

	public String getBody() {
		return data.getString("body");
	}

	/** Reports what became of the content: "action" or "exit". */
	public void sendFeedback(Context context, String feedback) {
		CapptainAgent.getInstance(context).sendReachFeedback(context.getPackageName(), feedback, data.getString("id"), null);
	}
}
