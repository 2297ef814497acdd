package com.garvofen.common.ralvenia.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * The app's alert dialogs; a neutral button given only its text just closes the dialog.
 */
public class DialogBuilder extends AlertDialog.Builder {

	public DialogBuilder(Context context) {
		super(context);
	}

	public DialogBuilder setNeutralButton(int textId) {
		setNeutralButton(textId, null);
		return this;
	}
}
