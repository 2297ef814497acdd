package com.garvofen.ralvenia;

import android.app.Dialog;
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
import com.garvofen.common.ralvenia.ui.animations.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.dialogs.DialogBuilder;
import com.garvofen.switcher.AppSettings;
import com.evriza.capptain.android.sdk.activity.CapptainActivity;

public class Ralvenia extends CapptainActivity
{
	/**
	 * Splash screen animations
	 */
	final long shortAnimDuration = RalveniaApplication.getInstance().getResources().getInteger(R.integer.config_shortAnimTime);
	final long longAnimDuration = RalveniaApplication.getInstance().getResources().getInteger(R.integer.config_longAnimTime);
	
	AppSettings appSettings = new AppSettings(RalveniaApplication.getInstance());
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
    	startActivityForResult(termsScreenIntent, 103);
    	
		// Animate the new activity
    	ActivityLauncher.applyTransition(Ralvenia.this, termsScreenIntent);
	}

	final void startScanner(boolean agreedTerms)
	{
		Message msg = new Message();
		// Prepare the Scanner activity
		scanIntent = new Intent(Ralvenia.this, ScreenScanner.class);
		scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
	
	Handler handler = new SplashHandler(this);
	
	private boolean gpsDialogShown = false;
	private boolean userDataDialogShown = false;

	final void showConsentDialogs()
	{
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
    		final boolean accepted = data.getExtras().getBoolean("isAccepted");
    		
    		if (accepted)
    			showConsentDialogs();
    		else if (!accepted)
    			finish();
		}
	}
	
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
				DialogBuilder builder = new DialogBuilder(this);
				builder.setMessage(R.string.nag_rate_app_message);
				builder.setPositiveButton(R.string.nag_rate_app_rate, new RateNagRateListener(this));
				builder.setNegativeButton(R.string.nag_rate_app_later, new RateNagLaterListener(this));
				builder.setNeutralButton(R.string.nag_rate_app_dont_ask_again);
				dialog = builder.create();
				
				// Set the popup as not cancelable with back button
				dialog.setCancelable(false);
				break;
			}
		}
		
		return dialog;
	}
}
