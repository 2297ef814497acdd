package com.garvofen.common.ralvenia.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.garvofen.ralvenia.R;

/**
 * The app's dialogs, made for Activity.showDialog(id). Each button's listener comes with a flag
 * that, when set, removes the dialog from the activity once clicked, so that the next showDialog
 * builds it again; each click is logged under the dialog's name.
 */
public final class DialogFactory {

	private DialogFactory() {
	}

	private static DialogInterface.OnClickListener button(final Activity activity, final int id, final String name,
			final String event, final DialogInterface.OnClickListener listener, final boolean remove) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Analytics.logEvent(name, event);
				if (remove) {
					activity.removeDialog(id);
				}
				if (listener != null) {
					listener.onClick(dialog, which);
				}
			}
		};
	}

	/** A Reach announcement: its title, message and icon, with an action and an exit button. */
	public static Dialog createAnnouncementDialog(Activity activity, int id, String name, String title, String message,
			int icon, DialogInterface.OnClickListener positive, boolean removeOnPositive,
			DialogInterface.OnClickListener negative, boolean removeOnNegative, DialogInterface.OnCancelListener cancel) {
		return new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton(R.string.capptain_action, button(activity, id, name, "positive", positive, removeOnPositive))
				.setNegativeButton(R.string.capptain_exit, button(activity, id, name, "negative", negative, removeOnNegative))
				.setOnCancelListener(cancel).create();
	}
}
