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
 * This class is used to present the notification when the user hasn't scanned for more than 1 week
 * */
public class NoScan1Week extends CapptainTextAnnouncementActivity
{
	@Override protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// Log activity start
		Analytics.logEvent("no_scan_1_week", "on_create");
		
		// Set an empty content view
		final View emptyContentView = new View(this);
		emptyContentView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		setContentView(emptyContentView);
		
		// Show the default dialog
		showDialog(0);
	}
	
	@Override public Dialog onCreateDialog(int id)
	{
		final NoScan1WeekPositiveListener positiveListener = new NoScan1WeekPositiveListener(this);
		final NoScan1WeekNegativeListener negativeListener = new NoScan1WeekNegativeListener(this);
		
		return DialogFactory.createAnnouncementDialog(this, 0, "notification_no_scans_7_days",
			getResources().getString(R.string.capptain_notification_no_scans_7_days_title),
			getResources().getString(R.string.capptain_notification_no_scans_7_days_message),
			R.drawable.icon, positiveListener, true, negativeListener, true, null);
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		// Log activity end
		Analytics.logEvent("no_scan_1_week", "on_destroy");
	}

	/** The announcement's action: opens its URL (when it has one), reports it and closes. */
	static final class NoScan1WeekPositiveListener implements DialogInterface.OnClickListener
	{
		private final NoScan1Week activity;

		NoScan1WeekPositiveListener(NoScan1Week activity)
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
	static final class NoScan1WeekNegativeListener implements DialogInterface.OnClickListener
	{
		private final NoScan1Week activity;

		NoScan1WeekNegativeListener(NoScan1Week activity)
		{
			this.activity = activity;
		}

		@Override public void onClick(DialogInterface dialog, int which)
		{
			activity.onExit();
		}
	}
}
