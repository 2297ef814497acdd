/*
 * Builds the app's main screen as a swipeable set of pages behind a splash dialog. The dialog goes
 * up first, and one second later a posted runnable attaches the fragment adapter to the pager,
 * opens page 3 and hooks the title indicator to it. A page listener uses lastViewedPage, the state
 * shared between its callbacks, to start or stop the scanner on page 3 and to reset the history
 * (4) and creation (2) pages when the user leaves them. When a scroll settles on page 1 or 5, the
 * listener jumps to page 4 or 2, so the pages wrap around. Nothing in this class dismisses the
 * splash; removeSplashScreen is public for that, and updateHistoryList refreshes the history
 * pages.
 */
package com.garvofen.ralvenia;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.adapter.MainFragmentAdapter;
import com.garvofen.ralvenia.history.HistoryFragment;
import com.garvofen.ralvenia.menu.MenuConfigActivity;
import com.garvofen.ralvenia.menu.MenuInformationActivity;
import com.garvofen.ralvenia.qrCreation.QrCreationFragment;
import com.garvofen.ralvenia.scanner.ScannerFragment;
import com.viewpagerindicator.TitlePageIndicator;

public class MainActivity extends SherlockFragmentActivity {

	private static final String TAG = "MT_MAIN_ACTIVITY";
	
	private ViewPager viewPager;
	private TitlePageIndicator mainPageIndicator;
	private MainFragmentAdapter mainFragmentAdapter;
	private Dialog splashScreenDialog;
	
	/**
	 * Page shown before the current one. It is set to 3 when the pager is wired, and
	 * onPageSelected overwrites it only at its end.
	 */
	private int lastViewedPage;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The dialog is shown before the theme and layout are applied, so it covers the screen
		// while the layout inflates.
		showSplashScreen();
		setTheme(R.style.MT_Theme);
		setContentView(R.layout.activity_main);
		
		viewPager = (ViewPager) findViewById(R.id.main_pager);
		mainPageIndicator = (TitlePageIndicator) findViewById(R.id.mainPageIndicator);
		
		// The adapter is created here but attached to the pager only inside the delayed runnable.
		mainFragmentAdapter = new MainFragmentAdapter(getSupportFragmentManager(), getResources());
		
		Handler handler = new Handler();
		
		/*
		 * Handler to show the main view after a delay.
		 * This way the showing of the main view happen behind the splash
		 * screen and the view will be shown as soon as that the splash got removed.
		 */
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				viewPager.setAdapter(mainFragmentAdapter);
				// Keeps two pages on each side alive, so from page 3 the pages 1 to 5 all stay
				// created.
				viewPager.setOffscreenPageLimit(2);
				// The listener is attached only after this call, so it does not fire for the start
				// page, and lastViewedPage is set by hand to match.
				viewPager.setCurrentItem(3);
				lastViewedPage = 3;
				mainPageIndicator.setViewPager(viewPager);
				// The listener is registered on the indicator, which is now bound to the pager and
				// receives its page events.
				mainPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					
					@Override
					public void onPageSelected(int position) {
						if(position == 3){
							ScannerFragment scannerFragment = (ScannerFragment) mainFragmentAdapter.getItem(3);
							if(scannerFragment != null){
								scannerFragment.setVisibility(true);
								scannerFragment.startDecoding();
							}
						}
						// Any page other than 3 hides the scanner, but decoding is stopped only
						// when leaving page 3, so a move from 4 to 5 does not stop it again.
						if(position != 3){
							ScannerFragment scannerFragment = (ScannerFragment) mainFragmentAdapter.getItem(3);
							if(scannerFragment != null){
								scannerFragment.setVisibility(false);
								if(lastViewedPage == 3){
									scannerFragment.stopDecoding();
								}								
							}
						}
						// Leaving the history page (4) or the creation page (2) resets that
						// fragment's position to (0, 0).
						if(lastViewedPage == 4){
							HistoryFragment historyFragment = (HistoryFragment) mainFragmentAdapter.getItem(4);
							if(historyFragment != null){
								historyFragment.setPosition(0, 0);
							}
						}
						if(lastViewedPage == 2){
							QrCreationFragment qrCreationFragment = (QrCreationFragment) mainFragmentAdapter.getItem(2);
							if(qrCreationFragment != null){
								qrCreationFragment.setPosition(0, 0);
							}
						}
						// This must stay last so that the checks above compare against the
						// previous page.
						lastViewedPage = position;
					}
					
					@Override
					public void onPageScrolled(int position, float positionOffset,
							int positionOffsetPixels) {
					}
					
					@Override
					public void onPageScrollStateChanged(int state) {
						
						// Acts only once a swipe has settled; setCurrentItem with false jumps
						// without animation, e.g. swiping left from 2 lands on 1 and is moved to
						// 4.
						if(state == ViewPager.SCROLL_STATE_IDLE){
							int curr = viewPager.getCurrentItem();
							if(curr == 1){
								viewPager.setCurrentItem(4, false);
							}
							if(curr == 5){
								viewPager.setCurrentItem(2, false);
							}
						}
					}
				});
			}
		}, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		switch (item.getItemId()) {
		case R.id.menu_options:
			startActivity(new Intent(this, MenuConfigActivity.class));
			res = true;
			break;
		case R.id.menu_info:
			startActivity(new Intent(this, MenuInformationActivity.class));
			res = true;
			break;
		default:
			res = super.onOptionsItemSelected(item);
			break;
		}
		return res;
	}
	
	/**
	 * Method used to remove the SplashScreen view
	 */
	public void removeSplashScreen(){
		// The null check and the reset below make repeated calls harmless.
		if(splashScreenDialog != null){
			splashScreenDialog.dismiss();
			splashScreenDialog = null;
		}
	}

	/**
	 * Method used to show the SplashScreen view
	 */
	public void showSplashScreen(){
	    splashScreenDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
	    splashScreenDialog.setContentView(R.layout.splashscreen);
	    // The dialog cannot be dismissed with the back key, so only removeSplashScreen closes it.
	    splashScreenDialog.setCancelable(false);
	    splashScreenDialog.show();
	}
	
	public void updateHistoryList(){
		// Pages 4 and 1 are both cast to HistoryFragment, so both lists are refreshed.
		HistoryFragment historyFragmentAll = (HistoryFragment) mainFragmentAdapter.getItem(4);
		HistoryFragment historyFragmentDetails = (HistoryFragment) mainFragmentAdapter.getItem(1);
		
		if(historyFragmentAll != null){
			historyFragmentAll.updateList();
		}
		if(historyFragmentDetails != null){
			historyFragmentDetails.updateList();
		}
	}
}
