/*
 * Builds the settings page: each toggle is set from AppSettings or the synchronization engine on
 * creation, and a click writes its new checked state straight back through
 * ScreenSettingsClickListener. The account, Facebook and Twitter buttons relabel themselves from
 * their connection state. The sign-in and sync-now paths end in updateSyncUI, which posts
 * SyncUiUpdater to the UI thread to redraw the account views. The screen listens to the
 * synchronization engine only between onResume and onPause, and onRestart installs
 * TwitterStateCallback so that a Twitter connection made in another activity relabels the button.
 */
package com.garvofen.common.ralvenia.screen;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvofen.common.facebook.android.SessionEvents;
import com.garvofen.common.twitter.android.PrepareRequestTokenActivity;
import com.garvofen.common.ralvenia.application.ActivityBase;
import com.garvofen.common.ralvenia.application.AppContext;
import com.garvofen.common.ralvenia.synchronization.RalveniaException;
import com.garvofen.common.ralvenia.synchronization.RalveniaLoginDialog;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.ISynchronizationListener;
import com.garvofen.common.ralvenia.synchronization.SynchronizationEngine.SynchronizationError;
import com.garvofen.common.ralvenia.ui.transition.ActivityLauncher;
import com.garvofen.common.ralvenia.ui.utils.ShareCallback;
import com.garvofen.common.ralvenia.ui.utils.ShareUtils;
import com.garvofen.common.ralvenia.helpers.Analytics;
import com.garvofen.ralvenia.R;
import com.garvofen.switcher.AppSettings;

import java.util.Arrays;

/**
 * Implements ISynchronizationListener so the engine can report synchronization starting and
 * ending. Only the two whole-sync callbacks act, and both just refresh the account views.
 */
public class ScreenSettings extends ActivityBase implements ISynchronizationListener {
    /**
     * Snapshot taken once in onCreate, used only for the first label. onResume and
     * TwitterStateCallback read the Twitter state afresh, so this field can lag behind the real
     * state.
     */
    private boolean twitterConnected = false;

    private ToggleButton soundButton;
    private ToggleButton vibrateButton;
    private ToggleButton gpsButton;
    private ToggleButton notifPushButton;
    /**
     * The fields without the private modifier are read by the static nested listeners through
     * their screen reference, because those listeners are not inner classes.
     */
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

    /**
     * One instance serves every toggle and every plain button except Sync now. It tells the views
     * apart by their id.
     */
    View.OnClickListener clickListener = new ScreenSettingsClickListener(this);
    /**
     * Shared by the toggles. It never consumes a touch, so each toggle still flips and fires its
     * click listener.
     */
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
        // setChecked does not fire the OnClickListener, so restoring the stored value here writes
        // nothing back to AppSettings.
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
        // An empty stored currency falls back to "usd". The code is then looked up
        // case-sensitively in the currency_code array, and indexOf gives -1 when it is not there.
        // Spinner positions are treated as indexes into currencyCodes both here and in
        // CurrencySelectListener.
        String currencyCode = appSettings.getCurrency().equalsIgnoreCase("") ? "usd" : appSettings.getCurrency();
        int index = Arrays.asList(currencyCodes).indexOf(currencyCode);
        currencySpinner.setSelection(index);
        // Selecting position p stores currencyCodes[p] as the currency.
        currencySpinner.setOnItemSelectedListener(new CurrencySelectListener(this, currencyCodes));

        // Join Mobile Tag button.
        joinRalveniaButton = (Button) findViewById(R.id.screen_settings_join_ralvenia_button);
        joinRalveniaButton.setOnClickListener(clickListener);

        // Twitter connection state.
        twitterConnected = ShareUtils.isTwitterConnected();

        // Connect/Disconnect with Facebook button.
        facebookConnectButton = (Button) findViewById(R.id.screen_settings_facebook_connect_button);
        facebookConnectButton.setOnClickListener(clickListener);

        // A connected Facebook session shows the disconnect text, otherwise the connect text.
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
        // Sync now has its own listener because it may first have to sign in and then synchronize,
        // through SignInListener with syncAfter set to true.
        syncNowButton.setOnClickListener(new SyncNowClickListener(this));

        autoSyncButton = (ToggleButton) findViewById(R.id.screen_settings_autosync);
        autoSyncButton.setOnClickListener(clickListener);
        autoSyncButton.setOnTouchListener(touchListener);
        // SyncUiUpdater reads lastSyncTextView, autoSyncButton and joinRalveniaButton, so all
        // three must be assigned before this call. On the UI thread runOnUiThread runs it at once.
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
        // Paired with addListener in onResume, so the engine calls this screen back only while it
        // is in the foreground.
        AppContext.getInstance().getSynchronizationEngine().removeListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // onRestart runs on return from a stopped state, for example after
        // PrepareRequestTokenActivity, and it runs before onResume. The callback relabels the
        // Twitter button when ShareUtils reports a new state.
        ShareUtils.setTwitterStateCallback(new TwitterStateCallback(this));
    }

    @Override
    protected void onResume() {
        super.onResume();

		/* Refresh twitter button text */
	    twitterConnectButton.setText(ShareUtils.isTwitterConnected()
	                ? R.string.settings_disconnect_twitter
		            : R.string.settings_connect_twitter);
        // Refreshing after registering means a synchronization that ended while the screen was
        // paused is still shown.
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
        // updateSyncUI goes through runOnUiThread, so these callbacks can arrive on any thread.
        updateSyncUI();
    }

    @Override
    public void onSynchronizationStarted(int synchronizationTarget) {
        updateSyncUI();
    }

    protected void updateSyncUI() {
        // A new SyncUiUpdater is made for each call. runOnUiThread runs it at once on the UI
        // thread and queues it from any other thread.
        runOnUiThread(new SyncUiUpdater(this));
    }


    /** Signs in (then runs the next step), or tells the sign-in failed. */
    static final class SignInListener implements RalveniaLoginDialog.DialogListener {
        private final ScreenSettings screen;
        /**
         * true when the sign-in was started by Sync now: a successful sign-in then starts a full
         * synchronization. false when it was started by the join button, which only signs in.
         */
        private final boolean syncAfter;

        SignInListener(ScreenSettings screen, boolean syncAfter) {
            this.screen = screen;
            this.syncAfter = syncAfter;
        }

        /**
         * Every outcome, including errors and cancel, refreshes the views, so the account label
         * follows the engine's login state whatever the dialog ended with.
         */
        public void onComplete(android.os.Bundle values) {
            if (syncAfter) {
                AppContext.getInstance().getSynchronizationEngine().startSynchronization(SynchronizationEngine.SYNCHRONIZE_ALL);
            }
            screen.updateSyncUI();
        }

        public void onRalveniaError(SynchronizationError error) {
            screen.updateSyncUI();
        }

        public void onError(RalveniaException e) {
            screen.updateSyncUI();
        }

        public void onCancel() {
            screen.updateSyncUI();
        }
    }

    private void open(Intent intent) {
        // ActivityLauncher is told of the same intent after startActivity has been called.
        startActivity(intent);
        ActivityLauncher.onActivityStarted(this, intent);
    }

    /** The settings' buttons: the toggles keep their setting; the others sign in or out, or open a page. */
    static final class ScreenSettingsClickListener implements View.OnClickListener {
        private final ScreenSettings screen;

        ScreenSettingsClickListener(ScreenSettings screen) {
            this.screen = screen;
        }

        public void onClick(View view) {
            SynchronizationEngine engine = AppContext.getInstance().getSynchronizationEngine();
            // Views that are not toggles give false here. Only the toggle cases read this value.
            boolean checked = view instanceof ToggleButton && ((ToggleButton) view).isChecked();
            switch (view.getId()) {
                case R.id.screen_settings_sound_button:
                    screen.appSettings.setSoundEnabled(checked);
                    break;
                case R.id.screen_settings_vibrate_button:
                    screen.appSettings.setVibrationEnabled(checked);
                    break;
                case R.id.screen_settings_gps_button:
                    screen.appSettings.setGeolocationEnabled(checked);
                    break;
                case R.id.screen_settings_notif_push_button:
                    screen.appSettings.setPushNotifEnabled(checked);
                    break;
                case R.id.screen_settings_lottery_button:
                    screen.appSettings.setLotteryAllowed(checked);
                    break;
                case R.id.screen_settings_autosync:
                    // Auto-sync is kept by the engine rather than by AppSettings. SyncUiUpdater
                    // reads it back from the engine.
                    engine.setAutoSyncAllowed(screen, checked);
                    break;
                case R.id.screen_settings_join_ralvenia_button:
                    // The same button signs out or signs in, depending on hasLogin. Sign-out
                    // refreshes the labels at once, while sign-in refreshes them from
                    // SignInListener when the dialog ends.
                    if (engine.hasLogin()) {
                        engine.logout(screen);
                        screen.updateSyncUI();
                    } else {
                        engine.showLoginDialog(screen, new SignInListener(screen, false));
                    }
                    break;
                case R.id.screen_settings_facebook_connect_button:
                    // The stored Facebook token is removed whether or not a session was connected.
                    // The logout begin and finish events bracket the removal only when one was,
                    // and the label returns to the connect text in both cases.
                    boolean connected = ShareUtils.isFacebookConnected(screen);
                    if (connected) {
                        SessionEvents.notifyLogoutBegin();
                    }
                    PreferenceManager.getDefaultSharedPreferences(screen).edit().remove(ShareUtils.FACEBOOK_TOKEN).commit();
                    if (connected) {
                        SessionEvents.notifyLogoutFinish();
                    }
                    screen.facebookConnectButton.setText(R.string.settings_connect_facebook);
                    break;
                case R.id.screen_settings_twitter_connect_button:
                    // When connected, both the token and the secret are removed and the label
                    // flips back. Otherwise the request-token activity is opened, and the label is
                    // updated later by TwitterStateCallback or onResume.
                    if (ShareUtils.isTwitterConnected()) {
                        PreferenceManager.getDefaultSharedPreferences(screen).edit().remove(ShareUtils.TWITTER_TOKEN)
                                .remove(ShareUtils.TWITTER_SECRET).commit();
                        screen.twitterConnectButton.setText(R.string.settings_connect_twitter);
                    } else {
                        screen.open(new Intent(screen, PrepareRequestTokenActivity.class));
                    }
                    break;
                case R.id.screen_settings_terms_and_conditions_button:
                    // The terms screen is opened with EXTRA_HIDE_BUTTONS set to true.
                    screen.open(new Intent(screen, ScreenCompleteTerms.class).putExtra(ScreenCompleteTerms.EXTRA_HIDE_BUTTONS, true));
                    break;
                case R.id.screen_settings_privacy_policy_button:
                    screen.open(new Intent(screen, ScreenPrivacyPolicy.class));
                    break;
                default:
                    break;
            }
        }
    }

    /** Touches are left to the buttons. */
    static final class ScreenSettingsTouchListener implements View.OnTouchListener {
        ScreenSettingsTouchListener(ScreenSettings screen) {
        }

        public boolean onTouch(View view, MotionEvent event) {
            // Returning false leaves the event unconsumed, so the view's own touch handling and
            // its click listener still run.
            return false;
        }
    }

    /**
     * Maps the spinner position straight onto the code array given in onCreate. Clearing the
     * selection changes nothing.
     */
    static final class CurrencySelectListener implements AdapterView.OnItemSelectedListener {
        private final ScreenSettings screen;
        private final String[] codes;

        CurrencySelectListener(ScreenSettings screen, String[] codes) {
            this.screen = screen;
            this.codes = codes;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            screen.appSettings.setCurrency(codes[position]);
        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** Synchronises now; signs in first when needed. */
    static final class SyncNowClickListener implements View.OnClickListener {
        private final ScreenSettings screen;

        SyncNowClickListener(ScreenSettings screen) {
            this.screen = screen;
        }

        public void onClick(View view) {
            SynchronizationEngine engine = AppContext.getInstance().getSynchronizationEngine();
            if (engine.hasLogin()) {
                engine.startSynchronization(SynchronizationEngine.SYNCHRONIZE_ALL);
            } else {
                engine.showLoginDialog(screen, new SignInListener(screen, true));
            }
        }
    }

    /** Shows the account's state: signed in or not, automatic sync, the last synchronisation. */
    static final class SyncUiUpdater implements Runnable {
        private final ScreenSettings screen;

        SyncUiUpdater(ScreenSettings screen) {
            this.screen = screen;
        }

        public void run() {
            SynchronizationEngine engine = AppContext.getInstance().getSynchronizationEngine();
            long last = engine.getLastSyncTime();
            // A last sync time of 0 or below means never synced. Otherwise the date and the time
            // are formatted with the device's formats, joined by a space and put into
            // settings_last_sync.
            screen.lastSyncTextView.setText(last > 0 ? screen.getString(R.string.settings_last_sync,
                    DateFormat.getDateFormat(screen).format(last) + " " + DateFormat.getTimeFormat(screen).format(last))
                    : screen.getString(R.string.settings_never_synced));
            screen.autoSyncButton.setChecked(engine.isAutoSyncAllowed(screen));
            // The account button reads sign out while a login exists and join otherwise.
            screen.joinRalveniaButton.setText(engine.hasLogin() ? R.string.settings_sign_out : R.string.settings_join);
        }
    }

    /** The Twitter account's state changed: the button says so. */
    static final class TwitterStateCallback implements ShareCallback {
        private final ScreenSettings screen;

        TwitterStateCallback(ScreenSettings screen) {
            this.screen = screen;
        }

        public void share() {
        }

        public void onShareFinished(boolean connected) {
            // A connected account shows the disconnect text, and a disconnected one the connect
            // text.
            screen.twitterConnectButton.setText(connected ? R.string.settings_disconnect_twitter : R.string.settings_connect_twitter);
        }
    }
}
