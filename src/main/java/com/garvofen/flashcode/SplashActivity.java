/*
 * Shows a splash layout and turns on Crashlytics collection, then after one second starts LorveRia
 * with on-demand location requests and the consent screen at launch. When the consent flow
 * completes, whatever its outcome, the callback opens the MainActivity imported from the ralvenia
 * package.
 */
package com.garvofen.flashcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.actionbarsherlock.app.SherlockActivity;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvofen.ralvenia.MainActivity;
import com.garvofen.ralvenia.R;
import com.lorveria.LorveRia;

public class SplashActivity extends SherlockActivity {

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);
        activity = this;

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        // The 1000 ms delay keeps the splash layout on screen before the consent flow starts.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initializeSingleSpot();
            }
        }, 1000);
    }

    /**
     * SPK : Proximity kit configuration
     */
    private void initializeSingleSpot() {
        LorveRia.CMPEventsHandler cmpEventsHandler = new LorveRia.CMPEventsHandler() {
            @Override
            public void onCMPDisplay() {

            }

            @Override
            public void onCMPSettingsDisplay() {

            }

            @Override
            public void onCMPSettingsClose() {

            }

            @Override
            public void onCMPConsentsChanged() {

            }

            // Called on success and on failure alike; error is not read, so the app opens either
            // way.
            @Override
            public void onCMPCompletion(boolean success, Error error) {
                launchApp();
            }
        };

        LorveRia.init(this, LorveRia.LocationRequestMode.onDemand, LorveRia.CmpMode.atLaunch, cmpEventsHandler);
    }

    private void launchApp() {
        Intent i = new Intent(SplashActivity.this, MainActivity.class);
        SplashActivity.this.startActivity(i);
    }
}
