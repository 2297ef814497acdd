package com.evriza.capptain.android.sdk.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evriza.capptain.util.SettingsStore;

/**
 * Broadcast receiver that requests a GCM registration for the configured
 * sender, if one is set.
 * 
 */
public class CapptainGCMEnabler extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// With no stored sender, no registration is requested.
		String sender = SettingsStore.getSettings(context).getString(
				"capptain:gcm:sender");
		if (sender != null) {
			// The "app" PendingIntent identifies this package to the registration service;
			// whitespace around the stored sender is trimmed. A service intent must name its
			// package since Android 5.
			context.startService(new Intent(
					"com.google.android.c2dm.intent.REGISTER").setPackage("com.google.android.gms").putExtra("app",
					PendingIntent.getBroadcast(context, 0, new Intent(), 0))
					.putExtra("sender", sender.trim()));
		}
	}

}
