package com.garvofen.ralvenia.qrCreation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garvofen.common.ralvenia.tools.QrBitmapFactory;
import com.garvofen.ralvenia.R;
import com.garvofen.ralvenia.db.CodeItem;
import com.garvofen.ralvenia.db.DatabaseManager;
import com.garvofen.ralvenia.utils.Utils;

/**
 * Shows the QR code of what a creation form hands over and keeps it among the created codes; the
 * save action sends it to the form's e-mail address. createType: 0 site, 1 Facebook, 2 Twitter,
 * 3 video (with serviceVideo), 4 vCard (the "vcard" array: first name, last name, phone, company,
 * email, site); the others carry a URL in "content".
 */
public class CreateCodeActivity extends SherlockActivity {

	private String content;
	private String email;
	private String subject;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_code);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle extras = getIntent().getExtras();
		email = extras.getString("email");
		subject = getString(R.string.app_name);
		if (extras.getInt("createType") == 4) {
			content = createVCard(extras.getStringArray("vcard"));
		} else {
			content = extras.getString("content");
		}
		if (extras.getString("serviceVideo") != null) {
			subject += " - " + extras.getString("serviceVideo");
		}

		((ImageView) findViewById(R.id.create_code_image)).setImageBitmap(QrBitmapFactory.createQrBitmap(this, content, 1, 250));
		((TextView) findViewById(R.id.create_code_content)).setText(content);

		if (savedInstanceState == null) {
			CodeItem code = Utils.saveCode(this, "QR", content);
			code.isCreatedByApp(true);
			DatabaseManager.getInstance().updateCode(code);
		}
	}

	// vCard 2.1 with N as last name;first name and only the fields that were filled in.
	private static String createVCard(String[] vcard) {
		StringBuilder result = new StringBuilder("BEGIN:VCARD\nVERSION:2.1\n");
		result.append("N:").append(vcard[1]).append(';').append(vcard[0]).append(";;;\n");
		result.append("TEL;CELL:").append(vcard[2]).append('\n');
		if (vcard[3].length() != 0) {
			result.append("ORG:").append(vcard[3]).append('\n');
		}
		if (vcard[4].length() != 0) {
			result.append("EMAIL;INTERNET:").append(vcard[4]).append('\n');
		}
		if (vcard[5].length() != 0) {
			result.append("URL:").append(vcard[5]).append('\n');
		}
		return result.append("END:VCARD").toString();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.create, menu);
		menu.findItem(R.id.save_code).setIcon(R.drawable.create_save_blue);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.save_code:
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				send.putExtra(Intent.EXTRA_SUBJECT, subject);
				send.putExtra(Intent.EXTRA_TEXT, content);
				startActivity(Intent.createChooser(send, getString(R.string.share_msg)));
				setResult(RESULT_OK);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
