package com.evriza.capptain.android.sdk.reach;

/**
 * Maps a screen URL to in-app area and overlay ids; handles notifications.
 */
public interface CapptainNotifier {

	public Integer getInAppAreaId(String screenUrl);

	public Integer getOverlayViewId(String screenUrl);

	public boolean handleNotification(NotificationContent notification);

}
