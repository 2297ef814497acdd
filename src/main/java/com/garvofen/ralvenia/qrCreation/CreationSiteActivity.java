package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.webkit.URLUtil;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.utils.Utils;
import com.garvofen.ralvenia.utils.Validation;

/**
 * Screen for building a website code: the user enters the site URL and a contact email,
 * then hands them to CreateCodeActivity.
 */
public class CreationSiteActivity extends SherlockActivity {
	private EditText siteUrlEdit;
	private EditText emailEdit;
	
	private ActionBar actionBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_create_site);

		// Load the Action Bar
		actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		siteUrlEdit = (EditText) this.findViewById(R.id.url);
		emailEdit = (EditText) findViewById(R.id.email);
		
		// Keep the URL field prefixed with "http://" (or "https://")
		siteUrlEdit.addTextChangedListener(new TextWatcher() {
			private String previousUrl = "";
			private int editStart;
			private int editBefore;
			private int editCount;

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editStart = start;
				editBefore = before;
				editCount = count;
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				previousUrl = s.toString();
			}

			public void afterTextChanged(Editable s) {
				String siteUrl = siteUrlEdit.getText().toString();
				if (!s.toString().startsWith("http://") && !s.toString().startsWith("https://")) {
					int prefixEnd = previousUrl.indexOf("://") + 3;
					if (editCount == 0 && prefixEnd > 2 && editStart < prefixEnd) {
						siteUrl = previousUrl.substring(Math.max(prefixEnd, editStart + editBefore));
					}
					siteUrlEdit.setText("http://" + siteUrl);
					// setText puts the cursor at the start, so it is moved to the end to let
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
			case R.id.save_code: {
				String siteUrl = siteUrlEdit.getText().toString().trim();
				String email = emailEdit.getText().toString().trim();

				if (!isValidUrl(siteUrl)) {
					Utils.alertMsg(this, getResources().getString(getInvalidUrlMessage()));
					return true;
				}
				// The empty check runs before the format check so a blank email shows the
				// missing-email message, not the invalid-email one.
				if (email.equals("")) {
					Utils.alertMsg(this, getResources().getString(R.string.missing_email));
					return true;
				}
				if (!Validation.isEmailValid(email)) {
					Utils.alertMsg(this, getResources().getString(R.string.invalid_email));
					return true;
				}
				
				saveCode(siteUrl);
				handled = true;
				break;
			}
		}
		return handled;
	}

	private void saveCode(String siteUrl) {
		Intent createCodeIntent = new Intent(this, CreateCodeActivity.class);
		Bundle codeBundle = new Bundle();
		codeBundle.putString("content", siteUrl);
		// This is the same trimmed email that was validated in onOptionsItemSelected; the field
		// has not been read in between.
		codeBundle.putString("email", emailEdit.getText().toString().trim());
		codeBundle.putInt("createType", getCreateType());
		createCodeIntent.putExtras(codeBundle);
		// The request code 10005 must match the one checked in onActivityResult.
		startActivityForResult(createCodeIntent, 10005);
	}

	protected boolean isValidUrl(String siteUrl) {
		return URLUtil.isValidUrl(siteUrl);
	}

	protected int getInvalidUrlMessage() {
		return R.string.invalid_site;
	}

	/** The kind of code CreateCodeActivity is handed: 0 for a website. */
	protected int getCreateType() {
		return 0;
	}

	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		// Any result for this request, including a cancel, closes this screen as well.
		if (reqCode == 10005) {
			this.finish();
		}
	}

}
