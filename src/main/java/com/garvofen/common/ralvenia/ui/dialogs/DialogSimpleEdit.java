package com.garvofen.common.ralvenia.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.garvofen.ralvenia.R;

/**
 * This class is responsible for creating a Dialog with a confirm and a
 * cancel button, a scan button and a text editor with a hint text.
 */
public class DialogSimpleEdit {

	/**
	 * Creates an {@link Dialog} with the specified set of dialog buttons.
	 * 
	 * @param context
	 *            the {@link Context}
	 * @param title
	 *            the title for the edit field, hidden if null or empty
	 * @param text
	 *            text to prefill the edit field
	 * @param hint
	 *            hint for the edit field
	 * @param maxLength
	 *            the maximum amount of characters the field accepts
	 * @param set
	 *            the dialog button set to apply
	 * @return the newly created {@link Dialog}
	 * 
	 */
	public static Dialog createDialog(final Context context,
			final String title, final String text, final String hint,
			final int maxLength, final ButtonSet set) {
		// The views looked up below are cast and used without null checks, except the header
		// switcher, so dialog_simple_edit must contain them.
		Dialog dialog = new Dialog(context, R.style.ThemeEditDialog);
		dialog.setTitle(null);
		dialog.setContentView(R.layout.dialog_simple_edit);
		dialog.setCancelable(true);

		// show the scan button in the header
		ViewFlipper vf = (ViewFlipper) dialog
				.findViewById(R.id.header_button_switcher);

		// Only the switcher may be absent. The scan button is still wired below without a check,
		// so the layout must contain it.
		if (vf != null) {
			vf.setDisplayedChild(vf.indexOfChild(dialog
					.findViewById(R.id.header_button_scan)));
		}

		((View) dialog.findViewById(R.id.header_button_scan))
				.setOnClickListener(new DismissClickListener(dialog));

		// set title
		TextView tv = (TextView) dialog
				.findViewById(R.id.dialog_simple_edit_title);
		// Null and empty titles both use GONE, so the title view takes no space at all.
		if (title == null || title.length() == 0) {
			tv.setVisibility(View.GONE);
		} else {
			tv.setVisibility(View.VISIBLE);
			tv.setText(title);
		}
		// set editor properties
		EditText editor = (EditText) dialog
				.findViewById(R.id.dialog_simple_edit_editor);
		// Replaces any length filter the editor already has instead of adding a second one.
		DialogSimpleEdit.setMaxLength(editor, maxLength);

		// update the state of the confirm button(s) according to editor content
		editor.addTextChangedListener(new EditTextWatcher(dialog));

		// The watcher is added before the prefill, so this setText fires it once and the confirm
		// button state matches the prefilled text.
		editor.setText(text == null ? "" : text); // prefill
		editor.setHint(hint == null ? "" : hint); // edit field name

		// Selects the whole prefill so typing replaces it. This must follow setText, because the
		// end index is read from the current text.
		editor.setSelection(0, editor.getText().length()); // select prefill
															// content

		// ask the system to buzz up keyboard if the edit field gets focus
		dialog.setOnShowListener(new ShowListener(context, editor));

		// initialize buttons
		switch (set) {
		case SAVE_CANCEL:
			((Button) dialog
					.findViewById(R.id.dialog_simple_edit_button_leftmost))
					.setText(R.string.misc_save);
			((Button) dialog
					.findViewById(R.id.dialog_simple_edit_button_rightmost))
					.setText(R.string.misc_cancel);
			break;
		// There is no break here. Execution falls into default, which only breaks.
		case CREATE_CANCEL:
			((Button) dialog
					.findViewById(R.id.dialog_simple_edit_button_leftmost))
					.setText(R.string.menu_create);
			((Button) dialog
					.findViewById(R.id.dialog_simple_edit_button_rightmost))
					.setText(R.string.misc_cancel);
		default:
			break;

		}

		// set dialog window to full screen size
		dialog.getWindow().setLayout(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT);

		return dialog;
	}

	/**
	 * Gets the text from the edit text field in the dialog
	 * 
	 * @param dialog
	 * 
	 * @return the text from the edit field
	 */
	public static String getEditorText(final Dialog dialog) {
		// Returns the trimmed text, or null if the layout has no editor. For example, "  abc "
		// becomes "abc".
		return (dialog
				.findViewById(R.id.dialog_simple_edit_editor) != null) ? ((EditText) dialog
				.findViewById(R.id.dialog_simple_edit_editor)).getText()
				.toString().trim() : null;
	}

	/**
	 * Sets the click listener for the left visible button
	 * 
	 * @param dialog
	 * @param listener
	 * 
	 */
	public static void setLeftButtonListener(final Dialog dialog,
			final View.OnClickListener listener) {
		if (dialog.findViewById(R.id.dialog_simple_edit_button_leftmost) != null) {
			dialog.findViewById(R.id.dialog_simple_edit_button_leftmost)
					.setOnClickListener(listener);
		}
	}

	/**
	 * Sets the maximum amount of characters the editor safely allows to be
	 * input
	 * 
	 * @param editor
	 *            e.g. EditText
	 * @param maxLength
	 *            the max number of characters
	 */
	protected static void setMaxLength(final EditText editor, int maxLength) {
		// Keeps every other filter in place. The first LengthFilter found is swapped in its slot,
		// and otherwise the new filter is appended. Example with maxLength 20: [A, Length(10)]
		// becomes [A, Length(20)], and [A] becomes [A, Length(20)].
		InputFilter lFilter = new InputFilter.LengthFilter(maxLength);
		InputFilter[] fArray;

		if ((fArray = editor.getFilters()) != null) {
			for (int i = 0; i < fArray.length; i++) {
				if (fArray[i] instanceof InputFilter.LengthFilter) {
					fArray[i] = lFilter;
					editor.setFilters(fArray);
					return;
				}
			}
			InputFilter[] finalFArray = new InputFilter[fArray.length + 1];
			System.arraycopy(fArray, 0, finalFArray, 0, fArray.length);
			finalFArray[fArray.length] = lFilter;
			editor.setFilters(finalFArray);
		} else {
			// When the editor reports no filters, the length filter becomes the only one.
			editor.setFilters(new InputFilter[] { lFilter });
		}
	}

	/**
	 * Sets the click listener for the right visible button. On cancel in
	 * {@link ButtonSet#CREATE_CANCEL}
	 * 
	 * @param dialog
	 * @param listener
	 * 
	 * 
	 */
	public static void setRightButtonListener(final Dialog dialog,
			final View.OnClickListener listener) {
		if (dialog.findViewById(R.id.dialog_simple_edit_button_rightmost) != null) {
			dialog.findViewById(R.id.dialog_simple_edit_button_rightmost)
					.setOnClickListener(listener);
		}
	}

	/**
	 * This enumeration represents different "sets" of buttons in an dialog.
	 * 
	 * 
	 */
	public enum ButtonSet {
		/**
		 * Dialog will show <tt>create</tt> and <tt>cancel</tt> buttons
		 */
		CREATE_CANCEL,
		/**
		 * Dialog will show <tt>save</tt> and <tt>cancel</tt> buttons
		 */
		SAVE_CANCEL;

	}

	/** The header's scan button closes the dialog. */
	static final class DismissClickListener implements View.OnClickListener {
		private final Dialog dialog;

		DismissClickListener(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onClick(View view) {
			dialog.dismiss();
		}
	}

	/** The confirm button (the leftmost) is enabled only while the editor holds some text. */
	static final class EditTextWatcher implements TextWatcher {
		private final Dialog dialog;

		EditTextWatcher(Dialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void afterTextChanged(Editable text) {
			View confirm = dialog.findViewById(R.id.dialog_simple_edit_button_leftmost);
			if (confirm != null) {
				confirm.setEnabled(text.toString().trim().length() > 0);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}
	}

	/** Once the dialog shows, the editor takes the focus and the keyboard comes up. */
	static final class ShowListener implements DialogInterface.OnShowListener {
		private final Context context;
		private final EditText editor;

		ShowListener(Context context, EditText editor) {
			this.context = context;
			this.editor = editor;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			editor.requestFocus();
			((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editor,
					InputMethodManager.SHOW_IMPLICIT);
		}
	}
}
