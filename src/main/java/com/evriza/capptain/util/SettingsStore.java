package com.evriza.capptain.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.evriza.capptain.ICapptainService;

import java.util.List;

/**
 * Capptain's settings: the meta-data of the application in the manifest ("capptain:..." keys),
 * and the service the agent binds to, found by the ICapptainService action it declares.
 */
public final class SettingsStore {

	private SettingsStore() {
	}

	/** The application's manifest meta-data; empty when there is none. */
	public static Bundle getSettings(Context context) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? new Bundle() : metaData;
		} catch (PackageManager.NameNotFoundException e) {
			return new Bundle();
		}
	}

	/** Sends the broadcast to the given package only. */
	public static void broadcast(Context context, Intent intent, String packageName) {
		intent.setPackage(packageName);
		context.sendBroadcast(intent);
	}

	/** An explicit intent for the first service of this app declaring the action, or null. */
	public static Intent getServiceIntent(Context context) {
		Intent intent = new Intent(ICapptainService.class.getName()).setPackage(context.getPackageName());
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty()) {
			return null;
		}
		return intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
	}
}
