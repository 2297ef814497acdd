/*
 * Shows the lookup result for a scanned code in a WebView. It reads the "codeID" extra, loads that
 * CodeItem from the database, or uses a fixed example EAN when the id is -1, and loads a GET URL
 * built from the code, device, locale, screen and optional location. Each finished page stores its
 * title in the item and saves it. Link clicks go to outside apps for market:, several host
 * patterns, mail and tel; sms and vCard links go through startActionView, and other links load in
 * place. vCards are written to the Downloads folder and opened, and returning from that viewer
 * (10001) or from a download (10002) finishes the activity.
 */
package com.garvofen.ralvenia;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;
import com.garvofen.ralvenia.utils.DeviceUuidFactory;
import com.garvofen.ralvenia.utils.RalveniaConfigs;
import com.garvofen.ralvenia.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class ScanResultActivity extends SherlockActivity {

	private static final String TAG = "MT_SCAN_RESULT_ACTIVITY";
	private static String address = "https://codelookup.example/service";
	
	private WebView webviewWTservice;
	private ActionBar actionBar;
	
	private CodeItem codeItem;
	/**
	 * Holds this activity for the anonymous WebView callbacks, where this refers to the callback
	 * object.
	 */
	private ScanResultActivity self;
	
	private RalveniaConfigs configs;
	private DeviceUuidFactory deviceUuidFactory;
	
	/**
	 * Set by saveVCardOnFile, and null when the write failed; callers check it before launching a
	 * viewer.
	 */
	private File savedVCARD = null; 
	/**
	 * Stays null unless the "gps" config matches 1 and a last-known fix exists; getSearchParams
	 * then omits lo and la.
	 */
	private Location location;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_result);
		configs = new RalveniaConfigs(this);
		if(configs.getConfig("gps").equals(1)){
			location = getLocation();
		}
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		self = this;
		deviceUuidFactory = new DeviceUuidFactory(this);
		
		webviewWTservice = (WebView) findViewById(R.id.webview_wt_service);
		
		Intent i = getIntent();
		// getExtras must not be null here; a codeID of -1 selects the example code.
		int codeId = i.getExtras().getInt("codeID");
		
		if(codeId != -1){
			DatabaseManager.init(this);
			codeItem = DatabaseManager.getInstance().getCodeById(codeId);
			showWebview(Utils.generateGetUrlFromMap(address, getSearchParams(codeItem.getFormat(), codeItem.getContent())));
		} else { // Example code
			// codeItem stays null on this path, so onPageFinished saves nothing and
			// startActionView uses its default branch.
			showWebview(Utils.generateGetUrlFromMap(address, getSearchParams("EAN", "9999999999999")));
		}
	}
	
	@SuppressWarnings("deprecation")
	private void showWebview(String url){
		webviewWTservice.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if(codeItem != null){
					codeItem.setTitle(webviewWTservice.getTitle());
					DatabaseManager.init(self);
					DatabaseManager.getInstance().updateCode(codeItem);
				}
			} 
			
			@Override 
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean res = true;
				if(url != null){
					try {
						// The (?i) patterns ignore case, mail(to|): accepts "mailto:" or "mail:",
						// and (.|\\s)* also matches across line breaks.
						if(url.startsWith("market://") ||
								url.matches("(?i)^(http(s|)://|)(www.|)youtube..*") ||
								url.matches("(?i)^(http(s|)://|)play.google.*") ||
								url.matches("(?i)^mail(to|):(.|\\s)*") ||
								url.matches("(?i)^tel:(.|\\s)*")){
							Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							view.getContext().startActivity(goToUrl);
							return res;
						} else {
							if(url.matches("(?i)^sms(|to):(.|\\s)*") || url.matches("(?i)^begin:vcard(.|\\s)*")){
								startActionView(url);
								return res;
							} else {
								view.loadUrl(url);
							}
						}
					} catch(Exception e){
						e.printStackTrace();
						// Reached when no app takes the intent; the toast duration comes from an
						// integer resource.
						Toast.makeText(self, R.string.no_app_msg, getResources().getInteger(R.integer.msg_show_time)).show();
					}
				}
				return false; 
			}
			
		});
		
		webviewWTservice.setDownloadListener(new DownloadListener() {
	          
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype,
                    long contentLength) {            	
            	// A vcard MIME type marks the item as type 4, the type that startActionView
            	// handles as a vCard.
            	if(mimetype.endsWith("vcard") && codeItem != null){
            		codeItem.setType(4);
            	}
            	
            	Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			// Request code 10002 makes onActivityResult finish this activity when the viewer
    			// returns.
    			startActivityForResult(goToUrl, 10002);
            }
       });
		
		
		// Webview settings
		WebSettings webViewSettings = webviewWTservice.getSettings();
		webViewSettings.setJavaScriptEnabled(true);
		webViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// LOAD_NO_CACHE makes every lookup fetch fresh content.
		webViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webViewSettings.setDomStorageEnabled(true);
		webViewSettings.setDatabaseEnabled(true);
		webViewSettings.setLoadWithOverviewMode(true);
		webViewSettings.setUseWideViewPort(true);
		webViewSettings.setBuiltInZoomControls(true);
		webViewSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		
		webviewWTservice.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webviewWTservice.setFocusable(true);
		webviewWTservice.setFocusableInTouchMode(true);
		
		// Load the url
		webviewWTservice.loadUrl(url);
		webviewWTservice.setVisibility(WebView.VISIBLE);
		
	}
	
	
	/**
	 * Builds the query map that Utils.generateGetUrlFromMap turns into the request URL; size is
	 * width x height in pixels, e.g. "720x1280".
	 */
	private Map<String, String> getSearchParams(String format, String content){
		Map<String, String> params = new HashMap<String, String>();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	    int height = displaymetrics.heightPixels;
	    int width = displaymetrics.widthPixels;
	    
		params.put("uuid", deviceUuidFactory.getDeviceUuid().toString());
		params.put("format", format);
		params.put("cont", content);
		params.put("os", "ANDROID");
		params.put("osvers", Build.VERSION.RELEASE);
		params.put("brand", Build.BRAND);
		params.put("model", Build.MODEL);
		// The example path sends an empty type.
		params.put("type", codeItem == null ? "" : codeItem.getTextType());
		params.put("country", getCountryIso());
		params.put("currency", configs.getWSCurrency());
		params.put("locale", Locale.getDefault().toString());
		params.put("flavor", "tagreader");	// Set the vendor name
		params.put("version", "1.0");	// Set the app version
		params.put("build", "20130712"); // Set the build-date
		params.put("size", width+"x"+height);
		
		if(location != null){
			params.put("lo", ""+location.getLongitude());
			params.put("la", ""+location.getLatitude());
		}
		return params;
	}
	
	private void startActionView(String url){
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// A null codeItem counts as type 0, so the URL text alone picks the action in the default
		// branch.
		switch (codeItem == null ? 0 : codeItem.getType()) {
		case 6: {
			// The limit of 3 keeps later colons in the body, e.g. "SMSTO:123:hi:there" gives
			// "smsto:123" as data and "hi:there" as sms_body; the content comes from codeItem, not
			// from the URL.
			String[] res = codeItem.getContent().split(":", 3);
			intent.putExtra("sms_body", res.length > 2 ? res[2] : "");
			intent.setData(Uri.parse((res[0] + ":" + res[1]).toLowerCase()));
			startActivity(intent);
			break;
		}
		case 4: {				
			// The viewer is launched only if the vCard file was written.
			saveVCardOnFile();
			if(savedVCARD != null){
				intent.setDataAndType(Uri.fromFile(savedVCARD), "text/x-vcard");
				startActivityForResult(intent, 10001);
			}
			break;
		}
		default:
			if(url.matches("(?i)^sms(|to):(.|\\s)*")){
				Intent goToUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    			startActivity(goToUrl);
			} else {
				if(url.matches("(?i)^begin:vcard(.|\\s)*")){
					// The file holds codeItem's content, not the URL; with a null codeItem the
					// write fails, savedVCARD is left null and nothing is launched.
					saveVCardOnFile();
					if(savedVCARD != null){
						intent.setDataAndType(Uri.fromFile(savedVCARD), "text/x-vcard");
						startActivityForResult(intent, 10001);
					}
				}
			}
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes close this screen once the launched app returns.
		if(requestCode == 10001){
			finish();
		} else
		// Download started
		if(requestCode == 10002){
			finish();
		} 
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            res = true;
	            break;
	        default:
	            res = super.onOptionsItemSelected(item);
	    }
		return res;
	}
	
	private Location getLocation() {
		LocationManager mlocManager = null;
		mlocManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		
		Criteria criteria = new Criteria();
		// With empty criteria and enabledOnly false, the chosen provider may be disabled, and then
		// the last known location can be null.
		String provider = 	mlocManager.getBestProvider(criteria, false);
		
		Location location;
		if((location = mlocManager.getLastKnownLocation(provider)) == null){
			location = null;			
		}
		
		return location;
	}
	
	private String getCountryIso(){
	      TelephonyManager tm = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
	      String countryCode = tm.getNetworkCountryIso();
	      // Falls back from the network country to the SIM country and then to the default locale,
	      // but only on an empty string; null passes through unchanged.
	      if(countryCode!= null && countryCode.equals("")){
	         countryCode = tm.getSimCountryIso();
	      }
	      if(countryCode!= null && countryCode.equals("")){
	    	  countryCode = Locale.getDefault().getCountry();
	      }
	      return countryCode;
	}
	
	public void saveVCardOnFile(){
		String root = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS).toString();
        File myDir = new File(root);                    
        // Creates the Downloads folder if it is missing.
        myDir.mkdirs();
        Random generator = new Random();
        int nRandom = 10000;
        // Picks a name from 0 to 9999, e.g. "vcard-4821.vcf"; a file that already has that name is
        // deleted and replaced.
        nRandom = generator.nextInt(nRandom);
        String fname = "vcard-"+ nRandom +".vcf";
        savedVCARD = new File (myDir, fname);
        if (savedVCARD.exists ()) savedVCARD.delete (); 
        Writer out = null;
        try {
        	out = new BufferedWriter(new FileWriter(savedVCARD));
        	out.write(codeItem.getContent());
        	out.close();
        } catch (Exception e) {
	            e.printStackTrace();
	            // On failure the partial file is removed and the field is cleared, so callers see
	            // null.
	            savedVCARD.delete();
	            savedVCARD = null;
        } finally {
        	if (out != null) {
        		try {
        			out.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
        }
	}
}
