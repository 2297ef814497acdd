/*
 * Builds the settings screen from `RalveniaConfigs`. Four switches and a currency spinner are
 * first set from stored values, and only then do they get listeners. Switch states are stored as
 * the integers 1 or 0 under "sound", "vibration", "gps" and "notifications". The currency is
 * stored as the chosen string from the `currency` array.
 */
package com.garvofen.ralvenia.menu;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.utils.RalveniaConfigs;

import java.util.Arrays;

import org.jraf.android.backport.switchwidget.Switch;

/**
 * Settings screen. Each control writes its key to RalveniaConfigs as soon as it changes, and
 * there is no separate save step.
 */
public class MenuConfigActivity extends SherlockActivity {

	private Switch volumeSwitch;
	private Switch vibrationSwitch;
	private Switch gpsSwitch;
	private Switch notificationSwitch;
	private Spinner currencySpinner;
	private String[] currency;
	private ActionBar actionBar;
	private RalveniaConfigs configs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu_option);
		configs = new RalveniaConfigs(this);
		
		actionBar = getSupportActionBar();

		actionBar.setDisplayHomeAsUpEnabled(true);

		// The spinner adapter below is built from the same `R.array.currency`, so a spinner
		// position indexes this array directly.
		currency = getResources().getStringArray(R.array.currency);
		currencySpinner = (Spinner) findViewById(R.id.spinner_currency);				
		// The action bar's themed context styles the spinner rows to match the action bar theme.
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(actionBar.getThemedContext(), R.array.currency, android.R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		currencySpinner.setAdapter(spinnerAdapter);
		
		volumeSwitch = (Switch) findViewById(R.id.switch_volume);
		vibrationSwitch = (Switch) findViewById(R.id.switch_vibrate);
		gpsSwitch = (Switch) findViewById(R.id.switch_gps);
		notificationSwitch = (Switch) findViewById(R.id.switch_notifications);
		
		// `getConfig` returns an `Object`, and `equals(1)` compares it with a boxed `Integer` 1.
		// The switch is checked only when the stored value is exactly `Integer` 1; a 0, a `Long`
		// or a string "1" leaves it off.
		volumeSwitch.setChecked(configs.getConfig("sound").equals(1));
		vibrationSwitch.setChecked(configs.getConfig("vibration").equals(1));
		gpsSwitch.setChecked(configs.getConfig("gps").equals(1));
		notificationSwitch.setChecked(configs.getConfig("notifications").equals(1));
		// The stored currency string is turned back into a position by searching the array. A
		// string absent from the array gives `indexOf` = -1.
		currencySpinner.setSelection(Arrays.asList(currency).indexOf((String) configs.getConfig("currency")));
		
		// Listeners are attached only after the initial `setChecked` calls, so loading the stored
		// state does not write it back.
		volumeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				configs.setConfig("sound", isChecked ? 1:0);
			}
		});
		
		vibrationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				configs.setConfig("vibration", isChecked ? 1:0);
			}
		});
		
		gpsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				configs.setConfig("gps", isChecked ? 1:0);
			}
		});
		
		notificationSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				configs.setConfig("notifications", isChecked ? 1:0);
			}
		});
		
		// A `Spinner` may report its initial selection once it is laid out, which writes the
		// current currency again unchanged.
		currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				configs.setConfig("currency", currency[position]);
			}
			// With nothing selected, the stored currency is left as it was.
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            finish();
	            break;
	    	default:
	    		ret = super.onOptionsItemSelected(item);
	    		break;
	    }
	    return ret;
	}
}
