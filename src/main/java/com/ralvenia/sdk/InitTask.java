package com.ralvenia.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.WindowManager;

import com.ralvenia.sdk.utils.SdkUtils;

/**
 * Posted by initialize while the user has not chosen whether scans may carry the location: the
 * first dialog asks, the second tells what was chosen and where to change it; its OK posts the
 * StopTask that stores the choice (pendingState: 1 yes, 0 no). The SDK holds only the
 * application's context, so the dialogs are overlay windows.
 */
final class InitTask implements Runnable {

	private final RalveniaSdk sdk;
	private final Context context;

	InitTask(RalveniaSdk sdk, Context context) {
		this.sdk = sdk;
		this.context = context;
	}

	@Override
	public void run() {
		if (sdk.settings == null || sdk.settings.getGeolocalizationMode() != -1 || sdk.firstDialog != null) {
			return;
		}
		DialogInterface.OnClickListener choice = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				sdk.pendingState = which == DialogInterface.BUTTON_POSITIVE ? 1 : 0;
				showSecondDialog();
			}
		};
		sdk.firstDialog = new AlertDialog.Builder(context)
				.setTitle(SdkUtils.getStringFromResources(context, "sdk_geolocalization_title"))
				.setMessage(SdkUtils.getStringFromResources(context, "sdk_geolocalization_question"))
				.setPositiveButton(android.R.string.yes, choice).setNegativeButton(android.R.string.no, choice)
				.setCancelable(false).create();
		show(sdk.firstDialog);
	}

	private void showSecondDialog() {
		sdk.secondDialog = new AlertDialog.Builder(context)
				.setTitle(SdkUtils.getStringFromResources(context, "sdk_geolocalization_title"))
				.setMessage(SdkUtils.getStringFromResources(context,
						sdk.pendingState == 1 ? "sdk_geolocalization_enabled" : "sdk_geolocalization_disabled"))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sdk.postStop(context);
					}
				}).setCancelable(false).create();
		show(sdk.secondDialog);
	}

	private static void show(AlertDialog dialog) {
		dialog.getWindow().setType(Build.VERSION.SDK_INT >= 26
				? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}
}
