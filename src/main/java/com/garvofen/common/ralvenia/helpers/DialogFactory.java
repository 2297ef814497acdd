package com.garvofen.common.ralvenia.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvofen.common.ralvenia.ui.dialogs.DialogSimpleEdit;
import com.garvofen.ralvenia.R;

/**
 * The app's dialogs, made for Activity.showDialog(id). Each button's listener comes with a flag
 * that, when set, removes the dialog from the activity once clicked, so that the next showDialog
 * builds it again; each click is logged under the dialog's name. A button without a listener
 * cancels the dialog (its cancel listener hears of it).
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
				} else {
					dialog.cancel();
				}
			}
		};
	}

	private static AlertDialog.Builder builder(Activity activity, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
		if (title != null && title.length() > 0) {
			builder.setTitle(title);
		}
		return builder;
	}

	/** A message with an OK button. */
	public static Dialog createMessageDialog(Activity activity, int id, String name, String title, String message,
			DialogInterface.OnCancelListener cancel, boolean removeOnOk, DialogInterface.OnClickListener ok) {
		return builder(activity, title, message).setPositiveButton(R.string.ok, button(activity, id, name, "ok", ok, removeOnOk))
				.setOnCancelListener(cancel).create();
	}

	/** A message with an OK button that just closes it. */
	public static Dialog createTextDialog(Activity activity, int id, String name, String title, String message,
			DialogInterface.OnClickListener ok) {
		return createMessageDialog(activity, id, name, title, message, null, true, ok);
	}

	/** A question with Yes and No. */
	public static Dialog createConfirmationDialog(Activity activity, int id, String name, String title, String message,
			DialogInterface.OnClickListener yes, boolean removeOnYes, DialogInterface.OnClickListener no, boolean removeOnNo,
			DialogInterface.OnCancelListener cancel) {
		return builder(activity, title, message)
				.setPositiveButton(android.R.string.yes, button(activity, id, name, "yes", yes, removeOnYes))
				.setNegativeButton(android.R.string.no, button(activity, id, name, "no", no, removeOnNo)).setOnCancelListener(cancel).create();
	}

	/**
	 * A question with buttons of its own: their texts, and the events their clicks are logged
	 * under; an icon when iconId is not -1.
	 */
	public static Dialog createConfirmationDialog(Activity activity, int id, String name, String title, String message,
			int iconId, String positiveText, String positiveEvent, DialogInterface.OnClickListener positive,
			boolean removeOnPositive, String negativeText, String negativeEvent, DialogInterface.OnClickListener negative,
			boolean removeOnNegative, DialogInterface.OnCancelListener cancel) {
		AlertDialog.Builder builder = builder(activity, title, message)
				.setPositiveButton(positiveText, button(activity, id, name, positiveEvent, positive, removeOnPositive))
				.setNegativeButton(negativeText, button(activity, id, name, negativeEvent, negative, removeOnNegative))
				.setOnCancelListener(cancel);
		if (iconId != -1) {
			builder.setIcon(iconId);
		}
		return builder.create();
	}

	/** The location consent (dialog 100): allow or not. */
	public static Dialog createChoiceDialog(Activity activity, int id, DialogInterface.OnClickListener allow,
			DialogInterface.OnClickListener refuse) {
		return builder(activity, activity.getString(R.string.consent_gps_title), activity.getString(R.string.consent_gps_message))
				.setPositiveButton(R.string.consent_allow, button(activity, id, "dialog_use_gps", "allow", allow, true))
				.setNegativeButton(R.string.consent_refuse, button(activity, id, "dialog_use_gps", "refuse", refuse, true))
				.setCancelable(false).create();
	}

	/** The notice on the user's data (dialog 101): OK. */
	public static Dialog createConfirmDialog(Activity activity, int id, DialogInterface.OnClickListener ok) {
		return builder(activity, activity.getString(R.string.consent_user_data_title), activity.getString(R.string.consent_user_data_message))
				.setPositiveButton(R.string.ok, button(activity, id, "dialog_user_data", "ok", ok, true)).setCancelable(false).create();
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

	/** An editor of one line of text (DialogSimpleEdit). */
	public static Dialog createEditDialog(Context context, String title, String text, String hint, int maxLength,
			DialogSimpleEdit.ButtonSet set) {
		return DialogSimpleEdit.createDialog(context, title, text, hint, maxLength, set);
	}

	/** The editor of an edit dialog. */
	public static View getInputView(Dialog dialog) {
		return dialog.findViewById(R.id.dialog_simple_edit_editor);
	}

	/**
	 * Wires an edit dialog's buttons: save (left) and cancel (right), the latter closing it when
	 * it has no listener; cancel is what the back key does. focusOrDismiss is the view to focus
	 * first, or a listener of the dialog's end.
	 */
	public static void setupEditDialog(final Activity activity, final int id, final Dialog dialog, final String name,
			final View.OnClickListener save, final boolean removeOnSave, final View.OnClickListener cancelButton,
			final boolean removeOnCancel, DialogInterface.OnCancelListener cancel, Object focusOrDismiss) {
		DialogSimpleEdit.setLeftButtonListener(dialog, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.logEvent(name, "save");
				if (save != null) {
					save.onClick(view);
				}
				if (removeOnSave) {
					activity.removeDialog(id);
				}
			}
		});
		DialogSimpleEdit.setRightButtonListener(dialog, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.logEvent(name, "cancel");
				if (cancelButton != null) {
					cancelButton.onClick(view);
				} else {
					dialog.cancel();
				}
				if (removeOnCancel) {
					activity.removeDialog(id);
				}
			}
		});
		dialog.setOnCancelListener(cancel);
		if (focusOrDismiss instanceof View) {
			((View) focusOrDismiss).requestFocus();
		} else if (focusOrDismiss instanceof DialogInterface.OnDismissListener) {
			dialog.setOnDismissListener((DialogInterface.OnDismissListener) focusOrDismiss);
		}
	}

	/**
	 * The lottery invitation: its message, a "don't show again" box and, when showTerms, a box
	 * accepting its terms (whose text opens them), with participate, OK and to-the-results
	 * buttons.
	 */
	public static Dialog createLotteryDialog(final Activity activity, int id, final String name, String title, String message,
			String dontShowText, String participateText, String toResultText, String termsText, boolean showTerms,
			CompoundButton.OnCheckedChangeListener dontShow, CompoundButton.OnCheckedChangeListener terms,
			View.OnClickListener participate, View.OnClickListener ok, View.OnClickListener toResult,
			DialogInterface.OnCancelListener cancel) {
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_lottery);
		if (title != null && title.length() > 0) {
			dialog.setTitle(title);
		}
		((TextView) dialog.findViewById(R.id.dialog_lottery_message)).setText(message);
		CheckBox dontShowBox = (CheckBox) dialog.findViewById(R.id.dialog_lottery_dont_show);
		dontShowBox.setText(dontShowText);
		dontShowBox.setOnCheckedChangeListener(dontShow);
		CheckBox termsBox = (CheckBox) dialog.findViewById(R.id.dialog_lottery_terms);
		termsBox.setText(termsText);
		termsBox.setOnCheckedChangeListener(terms);
		termsBox.setVisibility(showTerms ? View.VISIBLE : View.GONE);
		((TextView) dialog.findViewById(R.id.dialog_lottery_participate)).setText(participateText);
		dialog.findViewById(R.id.dialog_lottery_participate).setOnClickListener(participate);
		dialog.findViewById(R.id.dialog_lottery_ok).setOnClickListener(ok);
		((TextView) dialog.findViewById(R.id.dialog_lottery_to_result)).setText(toResultText);
		dialog.findViewById(R.id.dialog_lottery_to_result).setOnClickListener(toResult);
		dialog.setOnCancelListener(cancel);
		Analytics.logEvent(name, "show");
		return dialog;
	}

	/** A web page in a dialog, under its title. */
	public static Dialog createWebViewDialog(Activity activity, int id, String name, String title, String url) {
		WebView page = new WebView(activity);
		page.setWebViewClient(new WebViewClient());
		page.loadUrl(url);
		Analytics.logEvent(name, "show");
		return new AlertDialog.Builder(activity).setTitle(title).setView(page).setPositiveButton(R.string.ok, null).create();
	}
}
