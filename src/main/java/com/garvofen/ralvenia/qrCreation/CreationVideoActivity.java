/*
 * Collects a video link, an email and a video service picked from a spinner, checks them when the
 * save item is chosen, and passes them to CreateCodeActivity. When that activity returns under
 * request code 10005, this screen closes as well.
 */
package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.utils.Utils;
import com.garvofen.ralvenia.utils.Validation;

public class CreationVideoActivity extends SherlockActivity {
	private EditText siteUrlEdit;
	private EditText emailEdit;
	private Spinner videoTypeSpinner;
	
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_create_video);

		// Load the Action Bar
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		siteUrlEdit = (EditText) this.findViewById(R.id.url);
		emailEdit = (EditText) findViewById(R.id.email);
		
		videoTypeSpinner = (Spinner) findViewById(R.id.video_type_spinner);
		// The text of the selected entry from the video_types array is what gets sent as the
		// service name.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		videoTypeSpinner.setAdapter(adapter);

		// Keep the URL field prefixed with "http://" or "https://"
		siteUrlEdit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				String siteUrl = siteUrlEdit.getText().toString();
				if (!s.toString().startsWith("http://") && !s.toString().startsWith("https://")) {
					// A partly deleted prefix is dropped before the full one is put back.
					siteUrlEdit.setText("http://" + siteUrl.replaceFirst("^h?t?t?p?s?(:/{0,2}|/{1,2})", ""));
					// setText leaves the cursor at the start, so it is moved to the end to let
					// typing continue after the prefix.
					Selection.setSelection(siteUrlEdit.getText(), siteUrlEdit.getText().length());
				}
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.create, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				this.finish();
				handled = true;
				break;
			}
			// Checks run in the order URL, empty email, email format; the first failure shows an
			// alert and returns true, leaving the form open.
			case R.id.save_code: {
				String siteUrl = siteUrlEdit.getText().toString().trim();
				String email = emailEdit.getText().toString().trim();
				String serviceVideo = videoTypeSpinner.getSelectedItem().toString().trim();

				if (!URLUtil.isValidUrl(siteUrl)) {
					Utils.alertMsg(this, getResources().getString(R.string.invalid_video_url));
					return true;
				}
				if (email.equals("")) {
					Utils.alertMsg(this, getResources().getString(R.string.missing_email));
					return true;
				}
				if (!Validation.isEmailValid(email)) {
					Utils.alertMsg(this, getResources().getString(R.string.invalid_email));
					return true;
				}
				
				saveCode(siteUrl, serviceVideo);
				handled = true;
				break;
			}
		}
		return handled;
	}

	/**
	 * The email is read from the field again, so it must still hold the value that was just
	 * validated.
	 */
	private void saveCode(String siteUrl, String serviceVideo) {
		Intent createCodeIntent = new Intent(this, CreateCodeActivity.class);
		Bundle codeBundle = new Bundle();
		codeBundle.putString("content", siteUrl);
		codeBundle.putString("email", emailEdit.getText().toString().trim());
		codeBundle.putString("serviceVideo", serviceVideo);
		codeBundle.putInt("createType", 3);
		createCodeIntent.putExtras(codeBundle);
		startActivityForResult(createCodeIntent, 10005);
	}

	/**
	 * Any result code for request 10005 closes this screen, whether or not a code was made.
	 */
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		if (reqCode == 10005) {
			this.finish();
		}
	}

}
