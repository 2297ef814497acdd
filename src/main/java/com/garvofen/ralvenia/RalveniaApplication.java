package com.garvofen.ralvenia;

import android.app.Application;

import com.garvofen.switcher.AnalyticsLogger;

/**
 * Application instance
 */
public class RalveniaApplication extends Application {

	// Application reference
	private static RalveniaApplication instance = null;
		
	public static RalveniaApplication getInstance() {
		return instance;
	}
	
	/**
	 * Constructor
	 */
	public RalveniaApplication() {
		super();
		instance = this;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The server settings can be read from any screen, whichever starts first.
		AnalyticsLogger.init(this);
		
		AnalyticsLogger.log("RalveniaApplication", "info", "onCreate()");
	}
	
	@Override
	public void onTerminate() {
		super.onTerminate();

		AnalyticsLogger.log("RalveniaApplication", "info", "onTerminate()");
    }
	
}
