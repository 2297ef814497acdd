/*
 * Hosts the app's main swipeable screen: a ViewPager of fragments where page 3 runs the camera
 * scanner, and pages past either end jump back so the strip wraps around. onCreate also starts
 * push-token registration, a launch web call, ad initialisation, an advertising download that
 * feeds the scanner fragment, a full-screen AdsActivity, an in-app update check and a location
 * permission prompt. The page listener keeps lastViewedPage so that scanning starts on entering
 * page 3 and stops on leaving it. Background results come back through Handlers that hold the
 * activity weakly, and through the AsyncTask's onPostExecute on the UI thread.
 */
package com.garvofen.flashcode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.AdsActivity;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garvofen.RalveNiaApp;
import com.garvofen.flashcode.adapter.MainFragmentAdapter;
import com.garvofen.flashcode.history.HistoryFragment;
import com.garvofen.flashcode.menu.MenuConfigActivity;
import com.garvofen.flashcode.menu.MenuInformationActivity;
import com.garvofen.flashcode.qrCreation.QrCreationFragment;
import com.garvofen.flashcode.scanner.ScannerFragment;
import com.garvofen.flashcode.service.WsGCMRegister;
import com.garvofen.flashcode.service.WsLaunch;
import com.garvofen.flashcode.singleton.InAppUpdateSingleton;
import com.garvofen.flashcode.utils.Analytics;
import com.garvofen.flashcode.utils.DebugLog;
import com.garvofen.flashcode.utils.GCMClientManager;
import com.garvofen.flashcode.utils.RalveniaConfigs;
import com.garvofen.flashcode.utils.Utils;
import com.garvofen.ralvenia.R;
import com.viewpagerindicator.TitlePageIndicator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MT_MAIN_ACTIVITY";
    private MainFragmentAdapter mainFragmentAdapter;
    private ViewPager viewPager;
    private TitlePageIndicator mainPageIndicator;
    /**
     * Banner bitmap set by loadAdvertising on a background thread; it stays null when the download
     * or decoding fails, and is passed to the scanner fragment as it is.
     */
    private Bitmap imgAdvertising;
    /**
     * Target opened by onClickAdvertising; it is set from the "lien" field of the chosen size
     * before the image itself is downloaded, so it can be set even when no image arrives.
     */
    private String urlRedirectionAdvertising;

    private Dialog splashScreenDialog;

    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";
    private InterstitialAd interstitial;

    private WsGCMRegister wsGCMRegister;
    private WsLaunch wsLaunch;
    /**
     * The handlers are created with the activity and hold it only weakly, so a late web-service
     * reply does not keep a destroyed activity in memory.
     */
    private WsNotificationRegisterHandler wsGCMRegisterHandler = new WsNotificationRegisterHandler(this);
    /**
     * Guards the launch call in onCreate; it starts false on every new instance, so each created
     * activity sends the call once.
     */
    private Boolean isFirstLaunch = false;
    private WsLaunchHandler wsLaunchHandler = new WsLaunchHandler(this);

    /**
     * Page selected before the current one; onPageSelected reads it to know which page is being
     * left, and updates it last.
     */
    private int lastViewedPage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.trackOpeningApp(MainActivity.this);

        Utils.getBatchHelper(this).sendNbScan();
        initializeActionBar();
        setTheme(R.style.MT_Theme);
        setContentView(R.layout.activity_main);
        final RalveNiaApp ralveNiaApp = (RalveNiaApp) getApplication();

        GCMClientManager pushClientManager = new GCMClientManager(this, "YOUR_GCM_SENDER_ID");
        pushClientManager.registerIfNeeded(new GCMClientManager.RegistrationCompletedHandler() {
            @Override
            public void onSuccess(String registrationId, boolean isNewRegistration) {
                DebugLog.d(TAG, "NOTIFFFFF IDD  " + registrationId);
                // A null id skips both storing it under "notifications_id" and the server
                // registration done by WsGCMRegister.
                if (registrationId != null) {
                    RalveniaConfigs ralveniaConfigs = new RalveniaConfigs(MainActivity.this);
                    ralveniaConfigs.setConfig("notifications_id", registrationId);
                    wsGCMRegister = new WsGCMRegister(ralveNiaApp, wsGCMRegisterHandler);
                    wsGCMRegister.start();
                }
            }

            @Override
            public void onFailure(String ex) {
                super.onFailure(ex);
            }
        });

        if (!isFirstLaunch) {
            // The flag is set before starting, so this instance does not start the launch call
            // twice.
            isFirstLaunch = true;
            wsLaunch = new WsLaunch(ralveNiaApp, wsLaunchHandler, this);
            wsLaunch.start();
        }

        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        // Without a connection the advertising task is skipped and the scanner gets no banner.
        if (Utils.isNetworkAvailable(this)) {
            new loadAdvertising().execute();
        }

        // Opens AdsActivity at once on top of this screen, with no transition, while this activity
        // keeps initialising underneath.
        Intent i = new Intent(getApplicationContext(), AdsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);

        viewPager = findViewById(R.id.main_pager);
        mainPageIndicator = findViewById(R.id.mainPageIndicator);
        mainFragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), getResources());

        // Pager setup waits 1000 ms; until then the pager has no adapter and no listener, although
        // mainFragmentAdapter already exists for updateHistoryList and the ad task.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                viewPager.setAdapter(mainFragmentAdapter);
                viewPager.setOffscreenPageLimit(2);
                // Starts on page 3, the scanner, and seeds lastViewedPage to match, so the first
                // page change is seen as leaving the scanner.
                viewPager.setCurrentItem(3);
                lastViewedPage = 3;
                mainPageIndicator.setViewPager(viewPager);
                mainPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {

                    }

                    @Override
                    public void onPageSelected(int i) {
                        if (i == 3) {
                            ScannerFragment scannerFragment = (ScannerFragment) mainFragmentAdapter.getItem(3);
                            // Switch on camera decoding
                            if (scannerFragment != null) {
                                scannerFragment.setVisibility(true);
                                scannerFragment.startDecoding();
                            }
                        }

                        // Any other page hides the scanner, but decoding is stopped only when the
                        // page being left is 3, so moving between two non-scanner pages does not
                        // call stopDecoding again.
                        if (i != 3) {
                            ScannerFragment scannerFragment = (ScannerFragment) mainFragmentAdapter.getItem(3);
                            // Stop camera decoding
                            if (scannerFragment != null) {
                                scannerFragment.setVisibility(false);

                                if (lastViewedPage == 3) {
                                    scannerFragment.stopDecoding();
                                }
                            }
                        }

                        // Leaving page 4 or page 2 resets that fragment's position to 0,0, so it
                        // is back at its start when shown again.
                        if (lastViewedPage == 4) {
                            HistoryFragment historyFragment = (HistoryFragment) mainFragmentAdapter.getItem(4);
                            if (historyFragment != null) {
                                historyFragment.setPosition(0, 0);
                            }
                        }

                        if (lastViewedPage == 2) {
                            QrCreationFragment qrCreationFragment = (QrCreationFragment) mainFragmentAdapter.getItem(2);
                            if (qrCreationFragment != null) {
                                qrCreationFragment.setPosition(0, 0);
                            }
                        }

                        // Updated after all the checks above, because they need the page that was
                        // just left.
                        lastViewedPage = i;
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                        // Wrap-around happens only once scrolling settles: page 1 jumps to 4 and
                        // page 5 jumps to 2, without animation. Example: swiping from 2 to 1 ends
                        // on 4, and swiping from 4 to 5 ends on 2, so the strip appears endless.
                        if (i == ViewPager.SCROLL_STATE_IDLE) {
                            int actualItem = viewPager.getCurrentItem();
                            switch (actualItem) {
                                case 1:
                                    viewPager.setCurrentItem(4, false);
                                    break;
                                case 5:
                                    viewPager.setCurrentItem(2, false);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                });
            }
        }, 1000);

        // Checks for an in-app update each time the activity is created.
        InAppUpdateSingleton.getInstance().updateIfAvailable(this);

        checkLocationRuntimePermission();
    }

    /**
     * Any exception, such as a null action bar, is recorded to Crashlytics instead of stopping
     * onCreate.
     */
    private void initializeActionBar() {
        try {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setLogo(R.drawable.ic_launcher);
            getSupportActionBar().setDisplayUseLogoEnabled(true);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_info:
                startActivity(new Intent(this, MenuInformationActivity.class));
                return true;
            case R.id.menu_options:
                startActivity(new Intent(this, MenuConfigActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Both pager positions 4 and 1 hold a HistoryFragment, so both are refreshed to keep them in
     * step; a null fragment is skipped.
     */
    public void updateHistoryList() {
        HistoryFragment historyFragment = (HistoryFragment) mainFragmentAdapter.getItem(4);
        HistoryFragment savedFragment = (HistoryFragment) mainFragmentAdapter.getItem(1);
        if (historyFragment != null) {
            historyFragment.updateList();
        }
        if (savedFragment != null) {
            savedFragment.updateList();
        }
    }

    /**
     * Shows the interstitial only if one exists and has finished loading; otherwise it does
     * nothing.
     */
    public void displayInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
        }
    }


    /**
     * Click handler for the banner; it opens the link in a browser only when the link is longer
     * than 10 characters, so a null or very short value is ignored.
     */
    public void onClickAdvertising(View view) {
        if (urlRedirectionAdvertising != null && urlRedirectionAdvertising.length() > 10) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlRedirectionAdvertising));
            startActivity(browserIntent);
        }
    }

    /**
     * Prompts only when neither coarse nor fine location is granted; holding either one is enough
     * to skip the dialog.
     */
    private void checkLocationRuntimePermission() {
        if (!checkSinglePermission(Manifest.permission.ACCESS_COARSE_LOCATION) &&
                !checkSinglePermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            new MaterialDialog.Builder(this)
                    .title(com.k.basemanager.R.string.app_name)
                    .content(R.string.geoloc_background_permission)
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @SuppressLint("InlinedApi")
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Asks for both location permissions under request code 4; the answer
                            // arrives through the activity's permission result callback.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                                    4);
                        }
                    })
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }

    private boolean checkSinglePermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Receives the reply to the push-token registration call; it only logs one value from the
     * message data, and only while the activity still exists.
     */
    private static class WsNotificationRegisterHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public WsNotificationRegisterHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                DebugLog.d(TAG, "Notification Register Response " + msg.getData().getString("http://apiv2.ralvenia.com/tokenAndroid.php"));
            }
        }
    }

    /**
     * Receives the launch call's reply and behaves the same way, logging the value under the same
     * data key while the activity still exists.
     */
    private static class WsLaunchHandler extends Handler {
        private final WeakReference<MainActivity> mActivity;

        public WsLaunchHandler(MainActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = mActivity.get();
            if (activity != null) {
                DebugLog.d(TAG, "Notification Register Response " + msg.getData().getString("http://apiv2.ralvenia.com/tokenAndroid.php"));
            }
        }
    }


    /**
     * Sends a POST with an empty form, picks the image size that fits the screen density,
     * downloads that bitmap and then hands it to the scanner fragment on the UI thread. Each
     * failure along the way is logged and the task still runs to the end.
     */
    class loadAdvertising extends AsyncTask<String, String, Void> {
        InputStream inputStream = null;
        String result = "";

        protected Void doInBackground(String... params) {
            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            try {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httppost = new HttpPost("https://ads.example/index_android.php");
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity entity = response.getEntity();
                // If the request fails, inputStream stays null; the reader below then throws,
                // result stays empty and JSON parsing fails too, so the task ends without an
                // image.
                inputStream = entity.getContent();
            } catch (UnsupportedEncodingException e) {
                Log.e("Unsupception", e.toString());
                e.printStackTrace();
            } catch (ClientProtocolException e) {
                Log.e("ClientProtocolException", e.toString());
                e.printStackTrace();
            } catch (IllegalStateException e) {
                Log.e("IllegalStateException", e.toString());
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("IOException", e.toString());
                e.printStackTrace();
            }

            try {
                // Reads the body as ISO-8859-1, line by line, adding a newline after each line.
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"), 8);
                StringBuilder sb = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                result = sb.toString();
            } catch (Exception e) {
                Log.e("StrredReader", "Error converting result " + e.toString());
            } finally {
                // The stream is closed whether or not reading succeeded.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // All three keys "640", "420" and "280" must be present even though only one is
                // used; if one is missing, JSONException is thrown and neither the link nor the
                // image is set.
                JSONObject jsonObjectRoot = new JSONObject(result);
                JSONObject imgHighQuality = jsonObjectRoot.getJSONObject("640");
                JSONObject imgMediumQuality = jsonObjectRoot.getJSONObject("420");
                JSONObject imgLowQuality = jsonObjectRoot.getJSONObject("280");
                float density = MainActivity.this.getResources().getDisplayMetrics().density;
                String urlImg;
                // Density picks the size: 2.0 or more uses "640", 1.5 up to 2.0 uses "420", and
                // below 1.5 uses "280". For example, density 3.0 takes "640", 1.75 takes "420" and
                // 1.0 takes "280".
                if (density >= 2.0) {
                    urlImg = imgHighQuality.getString("img");
                    urlRedirectionAdvertising = imgHighQuality.getString("lien");
                } else if (density >= 1.5) {
                    urlImg = imgMediumQuality.getString("img");
                    urlRedirectionAdvertising = imgMediumQuality.getString("lien");
                } else {
                    urlImg = imgLowQuality.getString("img");
                    urlRedirectionAdvertising = imgLowQuality.getString("lien");
                }
                try {
                    URL url = new URL(urlImg);
                    InputStream imgStream = url.openStream();
                    try {
                        // decodeStream returns null when the data is not a decodable image, so
                        // imgAdvertising can be null even after a download that succeeded.
                        imgAdvertising = BitmapFactory.decodeStream(imgStream);
                    } finally {
                        imgStream.close();
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                Log.e("JSONException", "Error: " + e.toString());
            }
            return null;
        }

        /**
         * Runs on the UI thread after doInBackground and passes the bitmap, which may be null, to
         * the fragment at page 3.
         */
        protected void onPostExecute(Void v) {
            ScannerFragment scannerFragment = (ScannerFragment) mainFragmentAdapter.getItem(3);
            if (scannerFragment != null) {
                scannerFragment.setAdvertisingImage(imgAdvertising);
            }
        }
    }
}
