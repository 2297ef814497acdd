/*
 * Picks and shows one advertisement when this screen opens, then closes the screen. onCreate
 * starts a WsSelectionRegie service, whose handler stores the returned list of RegieModel entries
 * and calls showRegie for the first one. showRegie enforces a minimum gap in minutes since the
 * last ad, stored as the "date_regie_delay" config. It then acts on the entry's name: show an
 * interstitial, show nothing, or open InterneAdActivity. If an interstitial fails to load,
 * indexRegie advances and the next entry is tried. A background task also fetches an image for the
 * screen density and hands it to the scanner fragment.
 */
package com;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import android.support.v4.app.FragmentActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.garvofen.ralvenia.adapter.MainFragmentAdapter;
import com.garvofen.flashcode.model.RegieModel;
import com.garvofen.ralvenia.scanner.ScannerFragment;
import com.garvofen.flashcode.service.WsSelectionRegie;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.RalveniaApplication;
import com.garvofen.ralvenia.utils.RalveniaConfigs;
import com.garvofen.ralvenia.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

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

public class AdsActivity extends FragmentActivity implements View.OnClickListener {
	
	private static final String TAG = "AdsActivity";
	
	private static final String AD_UNIT_ID = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
	private InterstitialAd interstitial;

	//Service Selection Regie
	private WsSelectionRegie wsSelectionRegie;
	/**
	 * Created in the field initializer, so it handles messages on the thread that builds the
	 * activity; it holds the activity only weakly.
	 */
	private WsSelectionRegieHandler wsSelectionRegieHandler = new WsSelectionRegieHandler(this);
	/**
	 * Position in regieList of the entry now being tried; the handler resets it to 0 and each
	 * interstitial failure adds one.
	 */
	private Integer indexRegie = 0;
	private Boolean isFirstLaunch	= true;
	/**
	 * Kept so onAdFailedToLoad can call showRegie again with the next entry.
	 */
	private List<RegieModel> regieList;
	
	/** Advertising image */
	private Bitmap imgAdvertising;
	/** Redirection URL of the advertising **/
	private String urlRedirectionAdvertising;

	/** The adapter for fragments **/
	private MainFragmentAdapter mainFragmentAdapter;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_Light_NoTitleBar);
		setContentView(R.layout.activity_ads);

		getIntent().getExtras();
		mainFragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), getResources());
		RalveniaApplication ralveNiaApp = (RalveniaApplication) getApplication();
	    wsSelectionRegie = new WsSelectionRegie(ralveNiaApp, wsSelectionRegieHandler, this);
		// Nothing is shown until the service answers through wsSelectionRegieHandler.
		wsSelectionRegie.start();
	}
	
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.butClose){
			finish();
		}
	}


	/** Show regie function */
	public void showRegie(List<RegieModel> showRegieList, Integer indexRegie)
	{
		// Either shows the entry at indexRegie or finishes the activity; every path ends one of
		// these two ways.
		RalveniaApplication ralveNiaApp = (RalveniaApplication) getApplication();
		RalveniaConfigs ralveniaConfigs = new RalveniaConfigs(ralveNiaApp);

		// The same pattern is used to write the timestamp in onAdLoaded and InterneAdActivity, so
		// parsing matches what was stored.
		SimpleDateFormat sdf = new SimpleDateFormat("yyy-MM-dd HH:mm:ss");
		Date dateLast = new Date();
		Boolean dateExistenceChecker = false;
		try
		{
			// If the key is missing, dateLast stays at now and the checker stays false. If parsing
			// fails, the checker is already true and dateLast is now, so diff is 0 and the ad is
			// skipped unless the delay is 0 or less.
			if((String) ralveniaConfigs.getConfig("date_regie_delay") != null){
				dateExistenceChecker = true;
				dateLast = sdf.parse((String) ralveniaConfigs.getConfig("date_regie_delay"));
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}

		// Minutes elapsed since the last ad was shown
		Long now = new Date().getTime()/60000;
		Long lastStamp = dateLast.getTime()/60000;
		// Whole minutes since the last ad was shown. Example: last shown at 10:00 and now 10:25
		// gives diff 25; with regie_delay 30 the check below fails and the activity finishes.
		long diff = now - lastStamp;


		// The config value is unboxed to int, so it must be stored as a non-null Integer.
		int delay = (Integer) ralveniaConfigs.getConfig("regie_delay");
		// No ad shown yet: the delay counts as elapsed
		if (!dateExistenceChecker) {
			diff = (long) delay;
		}


		this.isFirstLaunch	= false;
		// An index past the end of the list, for example after every interstitial entry has
		// failed, ends the screen.
		if((showRegieList != null) && (showRegieList.size()>indexRegie) && (diff>=delay))
		{
			RegieModel regie = showRegieList.get(indexRegie);
			// Names are matched exactly; any other name finishes the activity.
			if(regie.getRegieName().equals("adMobs"))
				showInterstirialAdMobs();
			else if(regie.getRegieName().equals("NoAd"))
				finish();
			else if(regie.getRegieName().equals("Interne")){
				Intent intent = new Intent(getApplicationContext() , InterneAdActivity.class);
				intent.putExtra("imageUrl" ,regie.getRegieImageUrl());
				intent.putExtra("url" ,regie.getRegieUrl() );
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				// The intent is still delivered after finish(); NO_ANIMATION suppresses the
				// transition between the two screens.
				finish();
				startActivity(intent);
				}else
					finish();

		}else{
			finish();
		}
	}

	/**
	 * The image fetch runs only when a network is available, but the interstitial request is
	 * always made.
	 */
	public void showInterstirialAdMobs(){
		if(Utils.isNetworkAvailable(this))
			new loadAdvertising().execute();
		interstitial = new InterstitialAd(this);
		// Set the adUnitId
		interstitial.setAdUnitId(AD_UNIT_ID);
		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();
		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);

		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Remember when the ad was shown, then display it
				RalveniaApplication ralveNiaApp = (RalveniaApplication) getApplication();
				RalveniaConfigs ralveniaConfigs = new RalveniaConfigs(ralveNiaApp);
				// The timestamp is written only once an ad has loaded, so failed attempts do not
				// restart the delay.
				ralveniaConfigs.setConfig("date_regie_delay" , new SimpleDateFormat("yyy-MM-dd HH:mm:ss")
						.format(new Date()));
				displayInterstitial();
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Fall back to the next regie
				indexRegie++;
				// diff is unchanged because no timestamp was written. Example: for the list
				// [adMobs, Interne], a failure moves to index 1 and opens InterneAdActivity.
				showRegie(regieList, indexRegie);
			}
			
			@Override
			public void onAdClosed() {
				// Dismissing the interstitial ends this screen as well.
				finish();
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}


	public void displayInterstitial() {
		// Called from onAdLoaded, so the ad is normally loaded at this point.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
	public void showInterstitielInterne() {

	}

	/************************************************************
	 ********************HandlerClass****************************
	 ************************************************************/
	
	private static class WsSelectionRegieHandler extends Handler {

		/**
		 * A weak reference keeps queued messages from holding a finished activity in memory.
		 */
		private final WeakReference<AdsActivity> mActivity;

		public WsSelectionRegieHandler(AdsActivity activity)
		{
			mActivity = new WeakReference<AdsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			AdsActivity adsActiviy = mActivity.get();
			// The activity may already have been garbage-collected
			if (adsActiviy != null){
				Bundle conf = msg.getData();
				conf.getString("http://apiv2.ralvenia.com/selectionRegieV2.php");

				// The list is read from the service object rather than from the message. The index
				// is reset so that retries start from the first entry.
				List<RegieModel> myListe = adsActiviy.wsSelectionRegie.jsonReturned();
				adsActiviy.indexRegie = 0;
				adsActiviy.regieList = myListe;
				adsActiviy.showRegie(myListe, 0);
			}
		}
	}

	/**
	 * Async Class extends Background Task for retrieving JSON Data from Server
	 */
	class loadAdvertising extends AsyncTask<String, String, Void> {

		/**
		 * Shared between the three steps of doInBackground: the response stream, then its text.
		 */
		InputStream is          = null;
		String result           = "";


		@Override
		protected Void doInBackground(String... params) {

			// Create list for HTTP of URL for POST method
			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// Request the JSON at the URL
			try {
				HttpClient client = new DefaultHttpClient();
				// The POST body is an empty form.
				HttpPost request = new HttpPost("http://habillage.example/index_android.php");
				request.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();

				// Retreive request result
				is = entity.getContent();
			} catch (UnsupportedEncodingException e) {
				Log.e("UnsuppongException", e.toString());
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


			// Convert response to a string using String Builder
			try {
				// If the request failed, is is null and the reader constructor throws. That is
				// caught here and result stays empty, so the JSON parse below fails and
				// imgAdvertising stays null.
				BufferedReader bReader = new BufferedReader(new InputStreamReader(is, "iso-8859-1"), 8);
				StringBuilder sBuilder = new StringBuilder();

				String line = null;
				while ((line = bReader.readLine()) != null) {
					sBuilder.append(line + "\n");
				}

				result = sBuilder.toString();

			} catch (Exception e) {
				Log.e("StringBuieredReader", "Error converting result " + e.toString());
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			// Now parse the string to a JSON object
			try {
				JSONObject jsonObjectRoot = new JSONObject(result);
				// All three size keys must be present; if any one is missing, a JSONException is
				// thrown before any field is set.
				JSONObject jsonObject640 = jsonObjectRoot.getJSONObject("640");
				JSONObject jsonObject420 = jsonObjectRoot.getJSONObject("420");
				JSONObject jsonObject280 = jsonObjectRoot.getJSONObject("280");

				String imageUrl;
				float imageDensity = getResources().getDisplayMetrics().density;
				// Example: density 3.0 uses "640", 1.5 uses "420" and 1.0 uses "280".
				if(imageDensity >= 2.0){
					imageUrl = jsonObject640.getString("img");
					urlRedirectionAdvertising = jsonObject640.getString("lien");
				} else if(imageDensity >= 1.5){
					imageUrl = jsonObject420.getString("img");
					urlRedirectionAdvertising = jsonObject420.getString("lien");
				} else{
					imageUrl = jsonObject280.getString("img");
					urlRedirectionAdvertising = jsonObject280.getString("lien");
				}

				try {
					URL urlAdvertising = new URL(imageUrl);
					try {
						InputStream imgStream = urlAdvertising.openStream();
						try {
							// decodeStream returns null if the bytes are not a decodable image.
							imgAdvertising = BitmapFactory.decodeStream(imgStream);
						} finally {
							imgStream.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				Log.e("JSONException", "Error: " + e.toString());
			}

			// Results travel through the outer fields imgAdvertising and
			// urlRedirectionAdvertising, not through the return value.
			return null;
		}



		@Override
		protected void onPostExecute(Void result)
		{
			// Runs on the main thread. Adapter position 3 must be a ScannerFragment, and the image
			// passed to it may be null.
			ScannerFragment scannerFragment = (ScannerFragment) mainFragmentAdapter.getItem(3);
			scannerFragment.setAdvertisingImage(imgAdvertising);
		}

	}


}
