package com.garvofen.common.notifications;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.ralvenia.R;
import com.evriza.capptain.android.sdk.reach.activity.CapptainTextAnnouncementActivity;

/**
 * This class is used to present the notification when the user never scan and the app was downloaded more than 7 days ago
 * */
public class NoScan1WeekSinceDL extends CapptainTextAnnouncementActivity
{
	@Override protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// Log activity start
		Analytics.logEvent("no_scan_1_week_since_dl", "on_create");
		
		// Set an empty content view
		final View emptyContentView = new View(this);
		emptyContentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		setContentView(emptyContentView);
		
		// Show the default dialog
		showDialog(0);
	}
	
	@Override public Dialog onCreateDialog(int id)
	{
		final NeverScan1WeekPositiveListener positiveListener = new NeverScan1WeekPositiveListener(this);
		final NeverScan1WeekNegativeListener negativeListener = new NeverScan1WeekNegativeListener(this);
		
		return DialogFactory.createAnnouncementDialog(this, 0, "notification_never_scan_7_days",
			getResources().getString(R.string.capptain_notification_never_scan_7_days_title),
			getResources().getString(R.string.capptain_notification_never_scan_7_days_message),
			R.drawable.icon, positiveListener, true, negativeListener, true, null);
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		// Log activity end
		Analytics.logEvent("no_scan_1_week_since_dl", "on_destroy");
	}

	/** The announcement's action: opens its URL (when it has one), reports it and closes. */
	static final class NeverScan1WeekPositiveListener implements DialogInterface.OnClickListener
	{
		private final NoScan1WeekSinceDL activity;

		NeverScan1WeekPositiveListener(NoScan1WeekSinceDL activity)
		{
			this.activity = activity;
		}

		@Override public void onClick(DialogInterface dialog, int which)
		{
			activity.onAction();
			activity.finish();
		}
	}

	/** Exit: reports it and closes. */
	static final class NeverScan1WeekNegativeListener implements DialogInterface.OnClickListener
	{
		private final NoScan1WeekSinceDL activity;

		NeverScan1WeekNegativeListener(NoScan1WeekSinceDL activity)
		{
			this.activity = activity;
		}

		@Override public void onClick(DialogInterface dialog, int which)
		{
			activity.onExit();
		}
	}
}
