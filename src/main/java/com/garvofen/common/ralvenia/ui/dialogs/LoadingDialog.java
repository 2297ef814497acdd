package com.garvofen.common.ralvenia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.garvofen.ralvenia.R;

/**
 * A small dialog with a spinner and a message, shown while something loads.
 */
public class LoadingDialog extends Dialog {

	private final TextView message;

	public LoadingDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_loading);
		message = (TextView) findViewById(R.id.dialog_loading_message);
	}

	public void setMessage(String text) {
		message.setText(text);
	}
}
