package com.garvofen.common.ralvenia.application;

import android.app.Activity;
import android.content.Intent;

import com.garvofen.common.ralvenia.adapters.HistoryUtils;
import com.garvofen.common.ralvenia.application.ApplicationParserCallback.IDefaultActionReadyCallback;
import com.garvofen.ralvenia.R;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

/**
 * Turns a parse result into a ParseTask: a code with an action (DefaultActionResolver) is to be
 * executed, its title and content told, whatever the tag service answered; a code without one is
 * shown in a dialog: its text, or, for a code read online (indirect, product, unknown), why it
 * could not be read (no connection: the offline message).
 */
public final class TagExecuteManager {

	public enum Action {
		EXECUTE_INTENT, SHOW_INFO_DIALOG, SHOW_OFFLINE_DIALOG
	}

	private TagExecuteManager() {
	}

	/**
	 * The task's callback starts the intent when launch is set, and tells the callback (when
	 * given) that the code's action is ready, with the param.
	 */
	public static ParseTask resolveTagAction(final Activity activity, final Tag tag, final SdkError error, final boolean launch,
			final IDefaultActionReadyCallback ready, final Object param) {
		ParseTask task = new ParseTask();
		final Intent intent = DefaultActionResolver.prepareDefaultAction(activity, tag, error).intent;
		if (null == intent && HistoryUtils.needsProgress(tag) && null != error && SdkError.NONE != error) {
			boolean offline = SdkError.CONNECTION_FAILED == error || SdkError.CONNECTION_TIMEOUT == error
					|| SdkError.RESOLVER_CONNECTION_FAILED == error;
			task.action = offline ? Action.SHOW_OFFLINE_DIALOG : Action.SHOW_INFO_DIALOG;
			task.title = activity.getString(offline ? R.string.message_offline_title : R.string.message_error_title);
			task.message = activity.getString(offline ? R.string.message_offline : R.string.message_cannot_read_code);
			return task;
		}
		String content = tag.getFields().containsKey("TEXT") ? tag.getFields().get("TEXT") : tag.getRawData();
		task.title = null == tag.getTitle() ? "" : tag.getTitle();
		if (null == intent) {
			task.action = Action.SHOW_INFO_DIALOG;
			task.message = content;
			return task;
		}
		task.action = Action.EXECUTE_INTENT;
		task.message = content;
		task.callback = new Runnable() {
			@Override
			public void run() {
				if (launch) {
					activity.startActivity(intent);
				}
				if (null != ready) {
					ready.onDefaultActionReady(intent, error, tag, param);
				}
			}
		};
		return task;
	}
}
