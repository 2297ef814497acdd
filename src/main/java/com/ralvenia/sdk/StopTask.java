package com.ralvenia.sdk;

import android.content.Context;

/**
 * Ends the InitTask dialogs and stores the user's choice: the geolocalization mode, and the
 * location turned on or off accordingly.
 */
final class StopTask implements Runnable {

	private final RalveniaSdk sdk;

	StopTask(RalveniaSdk sdk, Context context) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		sdk.dismissFirstDialog();
		sdk.dismissSecondDialog();
		if (sdk.settings != null && sdk.pendingState != -1) {
			sdk.settings.setGeolocalizationMode(sdk.pendingState);
			sdk.setGeolocalizationEnabled(sdk.pendingState == 1);
		}
		sdk.pendingState = -1;
	}
}
