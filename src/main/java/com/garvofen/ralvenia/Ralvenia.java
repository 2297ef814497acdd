/*
 * Splash screen that prepares the app and routes to the first real screen. SplashTask sets up
 * shared state in the background, then opens the full terms screen on a first run and otherwise
 * calls startScanner. An accepted terms result leads through showConsentDialogs: the location
 * question first, then the user-data notice, whose button calls startScanner(true). startScanner
 * stores scanIntent and posts a delayed message to SplashHandler. The handler either opens the
 * scanner and finishes, or shows the rating nag; each nag button posts the open-scanner message.
 */
package com.garvofen.ralvenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.ralvenia.sdk.utils.SharedPreferencesUtils;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.common.ralvenia.helpers.DialogFactory;
import com.garvofen.common.ralvenia.screen.ScreenCompleteTerms;
import com.garvofen.common.ralvenia.screen.ScreenScanner;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.switcher.AnalyticsLogger;
import com.garvofen.switcher.AppSettings;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;

public class Ralvenia extends CapptainActivity
{
	/**
	 * Splash screen animations
	 */
	final long shortAnimDuration = RalveniaApplication.getInstance().getResources().getInteger(R.integer.config_shortAnimTime);
	/**
	 * These field initialisers need RalveniaApplication.getInstance() to be non-null, which holds
	 * once the Application constructor has run.
	 */
	final long longAnimDuration = RalveniaApplication.getInstance().getResources().getInteger(R.integer.config_longAnimTime);
	
	AppSettings appSettings = new AppSettings(RalveniaApplication.getInstance());
	/**
	 * Null until startScanner runs; SplashHandler opens nothing while it is null.
	 */
	Intent scanIntent = null;
	
	@Override public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// Show the splash view
		setContentView(R.layout.screen_splash);
		
		// Execute the background splash tasks
		new SplashTask(this).execute();
		
		// Log activity start
		Analytics.logEvent("screen_splash", "on_create");
	}
	 
    @Override protected void onPause()
    {
		super.onPause();
	}

	@Override protected void onResume()
    {
		super.onResume();
	}
	
	@Override protected void onDestroy()
	{
		super.onDestroy();
		
		// Log activity end
		Analytics.logEvent("screen_splash", "on_destroy");
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    // Only the first back event is consumed, so back cannot leave the splash; other keys and
	    // repeated back events return false without calling super.
	    if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0)
	    {
	        System.out.println("Back button pressed!");
	        
	        // We capture back presses
	        
	        return true;
	    }
	    
	    return false;
	}
	
	/** 
	 * Show the terms screen activity
	 */
	final void startTermsActivity()
	{
		// Start the terms screen by using an intent and wait for its result
    	final Intent termsScreenIntent = new Intent(Ralvenia.this, ScreenCompleteTerms.class);
    	termsScreenIntent.putExtra("load", false);
    	// Request code 103 is the one matched in onActivityResult.
    	startActivityForResult(termsScreenIntent, 103);
    	
		// Animate the new activity
    	ActivityLauncher.onActivityStarted(Ralvenia.this, termsScreenIntent);
	}

	final void startScanner(boolean agreedTerms)
	{
		Message msg = new Message();
		// Prepare the Scanner activity
		scanIntent = new Intent(Ralvenia.this, ScreenScanner.class);
		scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// There are three cases. Terms just agreed: what 2 after the short delay, with start
		// animation 1. Launch count a non-zero multiple of 5 and not yet rated: what 5, which
		// shows the nag. Otherwise: what 1 after the long delay. For example, launch count 10 and
		// unrated gives the nag, while 0, 7, or any rated count goes straight to the scanner.
		if (agreedTerms)
		{
			AppContext.getInstance().getUsageState().setFirstRun(false);
			AppContext.getInstance().getUsageState().markTermsAccepted();
			scanIntent.putExtra("EXTRA_KEY_START_ANIMATION", 1);
			msg.what = 2;
			handler.sendMessageDelayed(msg, shortAnimDuration);
		}
		else if (AppContext.getInstance().getUsageState().getLaunchCount() != 0 && AppContext.getInstance().getUsageState().getLaunchCount() % 5 == 0 && !AppContext.getInstance().getUsageState().hasRated())
		{
			scanIntent.putExtra("EXTRA_KEY_START_ANIMATION", 2);
			msg.what = 5;
			handler.sendMessageDelayed(msg, shortAnimDuration);
		}
		else
		{
			scanIntent.putExtra("EXTRA_KEY_START_ANIMATION", 2);
			msg.what = 1;
			handler.sendMessageDelayed(msg, longAnimDuration);
		}
	}
	
	/**
	 * Created during construction on the main thread, so its messages are handled on that thread's
	 * looper.
	 */
	Handler handler = new SplashHandler(this);
	
	/**
	 * These flags track progress through the consent steps; each showConsentDialogs call advances
	 * one step.
	 */
	private boolean gpsDialogShown = false;
	private boolean userDataDialogShown = false;

	final void showConsentDialogs()
	{
		// The first call shows dialog 100 and the second shows 101; any later call posts what 1
		// after the short delay, which opens the scanner only if scanIntent is already set.
		if (!gpsDialogShown)
		{
			gpsDialogShown = true;
			
			// Show the GPS consent
			showDialog(100);
		}
		else
		{
			gpsDialogShown = true;
			if (!userDataDialogShown)
			{
				userDataDialogShown = true;
				
				// Show the user consent
				showDialog(101);
			}
			else
			{
				userDataDialogShown = true;
				
				Message msg = new Message();
				msg.what = 1;
				handler.sendMessageDelayed(msg, shortAnimDuration);
			}
		}
	}
	
	final void enableGeolocalization()
	{
		final SharedPreferences prefs = getSharedPreferences("mtag_sdk_settings", MODE_PRIVATE);
		// The value is written only when it is not already 1; -1 is the default for a missing key.
		if (1 != prefs.getInt("MTAG_SDK_GLOBAL_GEOLOCALIZATION_DATA_ENABLED", -1))
		{
			final SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("MTAG_SDK_GLOBAL_GEOLOCALIZATION_DATA_ENABLED", 1);
			SharedPreferencesUtils.apply(editor);
		}
	}
	
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handle the Terms activity result and decide what to do next
		if((requestCode == 103) && (resultCode == RESULT_OK))
		{
    		// Only an OK result for request 103 reaches here; any other result leaves the splash
    		// showing.
    		final boolean accepted = data.getExtras().getBoolean("isAccepted");
    		
    		if (accepted)
    			showConsentDialogs();
    		else if (!accepted)
    			finish();
		}
	}
	
	/**
	 * Android's managed dialogs call this once per id and reuse the result afterwards; an id not
	 * listed here returns null.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		
		switch (id)
		{
			case 100:
			{
				// Log dialog creation
				Analytics.logEvent("screen_splash", "dialog_use_gps");
				
				// Build the dialog
				GpsDialogPositiveListener positiveListener = new GpsDialogPositiveListener(this);
				GpsDialogNegativeListener negativeListener = new GpsDialogNegativeListener(this);
				dialog = DialogFactory.createChoiceDialog(this, 100, positiveListener, negativeListener);
				break;
			}
			case 101:
			{
				// Log dialog creation
				Analytics.logEvent("screen_splash", "dialog_user_data");
				
				// Build the dialog
				UserDataDialogListener positiveListener = new UserDataDialogListener(this);
				dialog = DialogFactory.createConfirmDialog(this, 101, positiveListener);
				break;
			}
			case 102:
			{
				// Log dialog creation
				Analytics.logEvent("screen_splash", "dialog_terms");
				
				// Not cancelable, so only its buttons close it; all three buttons share one
				// listener that switches on the view id.
				dialog = new Dialog(this, R.style.TermsDialog); 
				dialog.setTitle(null);
				dialog.setContentView(R.layout.dialog_terms);
				dialog.setCancelable(false);
				
				TermsDialogClickListener listener = new TermsDialogClickListener(this, dialog);
				dialog.findViewById(R.id.screen_terms_accept_button).setOnClickListener(listener);
				dialog.findViewById(R.id.screen_terms_cancel_button).setOnClickListener(listener);
				dialog.findViewById(R.id.screen_terms_view_all).setOnClickListener(listener);
				break;
			}
			case 104:
			{
				// Log dialog creation
				Analytics.logEvent("screen_splash", "dialog_rate_nag");
				
				// Build the dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.nag_rate_app_message);
				builder.setPositiveButton(R.string.nag_rate_app_rate, new RateNagRateListener(this));
				builder.setNegativeButton(R.string.nag_rate_app_later, new RateNagLaterListener(this));
				builder.setNeutralButton(R.string.nag_rate_app_dont_ask_again, new RateNagDontAskListener(this));
				// Back cannot dismiss the dialog without a choice, and every choice posts the
				// open-scanner message.
				dialog = builder.create();
				
				// Set the popup as not cancelable with back button
				dialog.setCancelable(false);
				break;
			}
		}
		
		return dialog;
	}

	/**
	 * Starts the app while the splash shows: the shared parts; then the terms on the first run,
	 * else the scanner.
	 */
	static final class SplashTask extends AsyncTask<Void, Void, Void>
	{
		private final Ralvenia splash;

		SplashTask(Ralvenia splash)
		{
			this.splash = splash;
		}

		@Override protected Void doInBackground(Void... nothing)
		{
			// Runs off the main thread; it is skipped when the app context was already set up
			// earlier in the same process.
			if (!AppContext.getInstance().isInitialized())
			{
				AnalyticsLogger.init(RalveniaApplication.getInstance());
				AppContext.getInstance().initialize(RalveniaApplication.getInstance());
			}
			return null;
		}

		@Override protected void onPostExecute(Void nothing)
		{
			if (!AppContext.getInstance().isInitialized())
			{
				// The scanner creates the SDK, once the first run's location question is answered.
				AppContext.getInstance().completeInitialization();
			}
			// A first run goes to the full terms screen, whose result arrives in onActivityResult.
			if (AppContext.getInstance().getUsageState().isFirstRun())
				splash.startTermsActivity();
			else
				splash.startScanner(false);
		}
	}

	/** 1 and 2: open the scanner prepared by startScanner and leave; 5: ask for a rating. */
	static final class SplashHandler extends Handler
	{
		private final Ralvenia splash;

		SplashHandler(Ralvenia splash)
		{
			this.splash = splash;
		}

		@Override public void handleMessage(Message msg)
		{
			// Only startScanner's rating case sends 5; messages 1 and 2 both open the scanner.
			if (5 == msg.what)
			{
				splash.showDialog(104);
			}
			else if (null != splash.scanIntent && !splash.isFinishing())
			{
				// Reached only when scanIntent is set and the splash isn't finishing, so a delayed
				// message left after the user declined does nothing.
				splash.startActivity(splash.scanIntent);
				ActivityLauncher.onActivityStarted(splash, splash.scanIntent);
				splash.finish();
			}
		}
	}

	/** Location allowed: the SDK may send it; then the next consent. */
	static final class GpsDialogPositiveListener implements DialogInterface.OnClickListener
	{
		private final Ralvenia splash;

		GpsDialogPositiveListener(Ralvenia splash)
		{
			this.splash = splash;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Sets both the SDK preference and the app setting; because gpsDialogShown is already
			// true, the next call shows the user-data notice.
			splash.enableGeolocalization();
			AppContext.getInstance().getSettings().setGeolocationEnabled(true);
			splash.showConsentDialogs();
		}
	}

	static final class GpsDialogNegativeListener implements DialogInterface.OnClickListener
	{
		private final Ralvenia splash;

		GpsDialogNegativeListener(Ralvenia splash)
		{
			this.splash = splash;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Declining still moves on to the user-data notice.
			AppContext.getInstance().getSettings().setGeolocationEnabled(false);
			splash.showConsentDialogs();
		}
	}

	/** The user data notice read: the terms count as accepted, and the scanner opens with its tutorial. */
	static final class UserDataDialogListener implements DialogInterface.OnClickListener
	{
		private final Ralvenia splash;

		UserDataDialogListener(Ralvenia splash)
		{
			this.splash = splash;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			splash.startScanner(true);
		}
	}

	/** The short terms: accept goes on to the consents, cancel leaves, "view all" shows the full terms. */
	static final class TermsDialogClickListener implements View.OnClickListener
	{
		private final Ralvenia splash;
		private final Dialog dialog;

		TermsDialogClickListener(Ralvenia splash, Dialog dialog)
		{
			this.splash = splash;
			this.dialog = dialog;
		}

		public void onClick(View view)
		{
			// View all opens the full terms screen and leaves this dialog open behind it.
			if (R.id.screen_terms_view_all == view.getId())
			{
				splash.startTermsActivity();
				return;
			}
			dialog.dismiss();
			if (R.id.screen_terms_accept_button == view.getId())
				splash.showConsentDialogs();
			else
				splash.finish();
		}
	}

	/** Rate: the app's store page opens, and the nag stops; then the scanner. */
	static final class RateNagRateListener implements DialogInterface.OnClickListener
	{
		final Ralvenia splash;

		RateNagRateListener(Ralvenia splash)
		{
			this.splash = splash;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			AppContext.getInstance().getUsageState().setRated(true);
			// Without a store app, startActivity throws; the throw is caught so the scanner still
			// opens.
			try
			{
				splash.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + splash.getPackageName())));
			}
			catch (Throwable t)
			{
				// no store on the device
			}
			// Message what 1 with no delay opens the scanner that startScanner prepared before the
			// nag.
			splash.handler.sendEmptyMessage(1);
		}
	}

	static final class RateNagLaterListener implements DialogInterface.OnClickListener
	{
		private final Ralvenia splash;

		RateNagLaterListener(Ralvenia splash)
		{
			this.splash = splash;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Nothing is stored, so the nag returns at the next launch count that is a multiple of
			// 5.
			splash.handler.sendEmptyMessage(1);
		}
	}

	/** Don't ask again: the nag stops, as after a rating; then the scanner. */
	static final class RateNagDontAskListener implements DialogInterface.OnClickListener
	{
		private final Ralvenia splash;

		RateNagDontAskListener(Ralvenia splash)
		{
			this.splash = splash;
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// Marks the app as rated without opening the store, so startScanner's rating case
			// never matches again.
			AppContext.getInstance().getUsageState().setRated(true);
			splash.handler.sendEmptyMessage(1);
		}
	}
}
