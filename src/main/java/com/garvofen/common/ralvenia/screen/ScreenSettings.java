package com.garvofen.common.ralvenia.screen;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.ISynchronizationListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AppSettings;

import java.util.Arrays;

public class ScreenSettings extends ActivityBase implements ISynchronizationListener {
    private boolean twitterConnected = false;

    private ToggleButton soundButton;
    private ToggleButton vibrateButton;
    private ToggleButton gpsButton;
    private ToggleButton notifPushButton;
    ToggleButton autoSyncButton;
    private ToggleButton lotteryButton;
    private Spinner currencySpinner;
    ScrollView scrollView;
    TextView lastSyncTextView;
    Button joinRalveniaButton;
    Button facebookConnectButton;
    Button twitterConnectButton;
    Button syncNowButton;
    private Button termsButton;
    private Button privacyPolicyButton;

    AppSettings appSettings;
    private Resources resources;

    View.OnClickListener clickListener = new ScreenSettingsClickListener(this);
    private View.OnTouchListener touchListener = new ScreenSettingsTouchListener(this);

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logEvent("screen_settings", "on_create");
        setContentView(R.layout.screen_settings);
        appSettings = AppContext.getInstance().getSettings();
        resources = getResources();

        // Sound toggle onclicklistener
        soundButton = (ToggleButton) findViewById(R.id.screen_settings_sound_button);
        soundButton.setOnClickListener(clickListener);
        soundButton.setChecked(appSettings.isSoundEnabled());

        soundButton.setOnTouchListener(touchListener);

        // Vibrate toggle onclicklistener
        vibrateButton = (ToggleButton) findViewById(R.id.screen_settings_vibrate_button);
        vibrateButton.setOnClickListener(clickListener);
        vibrateButton.setChecked(appSettings.isVibrationEnabled());

        vibrateButton.setOnTouchListener(touchListener);

        // GPS toggle onclicklistener
        gpsButton = (ToggleButton) findViewById(R.id.screen_settings_gps_button);
        gpsButton.setOnClickListener(clickListener);
        gpsButton.setChecked(appSettings.isGeolocationEnabled());

        gpsButton.setOnTouchListener(touchListener);

        // PushNotif toggle onclicklistener
        notifPushButton = (ToggleButton) findViewById(R.id.screen_settings_notif_push_button);
        notifPushButton.setOnClickListener(clickListener);
        notifPushButton.setChecked(appSettings.isPushNotifEnabled());

        notifPushButton.setOnTouchListener(touchListener);

		// Lottery toggle onclicklistener
		lotteryButton = (ToggleButton) findViewById(R.id.screen_settings_lottery_button);
		lotteryButton.setOnClickListener(clickListener);
		lotteryButton.setChecked(appSettings.isLotteryAllowed());

		lotteryButton.setOnTouchListener(touchListener);

		// Currency spinner
        String[] currencyCodes = resources.getStringArray(R.array.currency_code);
        currencySpinner = (Spinner) findViewById(R.id.screen_settings_currency_spinner);
        String currencyCode = appSettings.getCurrency().equalsIgnoreCase("") ? "usd" : appSettings.getCurrency();
        int index = Arrays.asList(currencyCodes).indexOf(currencyCode);
        currencySpinner.setSelection(index);
        currencySpinner.setOnItemSelectedListener(new CurrencySelectListener(this, currencyCodes));

        // Join Mobile Tag button.
        joinRalveniaButton = (Button) findViewById(R.id.screen_settings_join_ralvenia_button);
        joinRalveniaButton.setOnClickListener(clickListener);

        // Twitter connection state.
        twitterConnected = ShareUtils.isTwitterConnected();

        // Connect/Disconnect with Facebook button.
        facebookConnectButton = (Button) findViewById(R.id.screen_settings_facebook_connect_button);
        facebookConnectButton.setOnClickListener(clickListener);

        facebookConnectButton.setText(ShareUtils.isFacebookConnected(ScreenSettings.this)
            ? R.string.settings_disconnect_facebook
            : R.string.settings_connect_facebook);

        // Connect/Disconnect with Twitter button.
	    twitterConnectButton = (Button) findViewById(R.id.screen_settings_twitter_connect_button);
	    twitterConnectButton.setOnClickListener(clickListener);

	    twitterConnectButton.setText(twitterConnected
	            ? R.string.settings_disconnect_twitter
	            : R.string.settings_connect_twitter);

        // Terms and conditions button
    	termsButton = (Button) findViewById(R.id.screen_settings_terms_and_conditions_button);
        termsButton.setOnClickListener(clickListener);

        privacyPolicyButton = (Button) findViewById(R.id.screen_settings_privacy_policy_button);
        privacyPolicyButton.setOnClickListener(clickListener);

        scrollView = (ScrollView) findViewById(R.id.screen_settings_scroll_view);

        lastSyncTextView = (TextView) findViewById(R.id.screen_settings_last_synch_textview);

        syncNowButton = (Button) findViewById(R.id.screen_settings_sync_now_button);
        syncNowButton.setOnClickListener(new SyncNowClickListener(this));

        autoSyncButton = (ToggleButton) findViewById(R.id.screen_settings_autosync);
        autoSyncButton.setOnClickListener(clickListener);
        autoSyncButton.setOnTouchListener(touchListener);
        updateSyncUI();

	    // Copyright
	    TextView txtV = (TextView) findViewById(R.id.screen_settings_copyright_text);
	    if (txtV != null) {
		    try {
			    PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			    txtV.setText(String.format(getResources().getString(R.string.settings_copyright), pi.versionName));
		    } catch (Throwable e) {}
	    }
    }

    @Override
    public void updateProgress(int progress) {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Analytics.logEvent("screen_settings", "on_destroy");
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppContext.getInstance().getSynchronizationEngine().removeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        ShareUtils.setTwitterStateCallback(new TwitterStateCallback(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

		/* Refresh twitter button text */
	    twitterConnectButton.setText(ShareUtils.isTwitterConnected()
	                ? R.string.settings_disconnect_twitter
		            : R.string.settings_connect_twitter);
        AppContext.getInstance().getSynchronizationEngine().addListener(this);
        updateSyncUI();
    }

    @Override
    public void onItemSynchronizationFinished(int synchronizationTarget, SynchronizationError error) {
    }

    @Override
    public void onItemSynchronizationStarted(int synchronizationTarget) {
    }

    @Override
    public void onSynchronizationFinished(int error, SynchronizationError errorId) {
        updateSyncUI();
    }

    @Override
    public void onSynchronizationStarted(int synchronizationTarget) {
        updateSyncUI();
    }

    protected void updateSyncUI() {
        runOnUiThread(new SyncUiUpdater(this));
    }

}
