package com.garvofen.ralvenia.qrCreation;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.garvofen.ralvenia.R;

/**
 * Screen for building a video code: the user enters the video URL, a contact email and the service
 * type, then hands them to CreateCodeActivity.
 */
public class CreationVideoActivity extends CreationSiteActivity {
	private Spinner videoTypeSpinner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoTypeSpinner = (Spinner) findViewById(R.id.video_type_spinner);
		// The spinner entries come from the video_types array, and the selected entry's text is
		// what gets sent as serviceVideo.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.video_types, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		videoTypeSpinner.setAdapter(adapter);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_create_video;
	}

	@Override
	protected int getInvalidUrlMessage() {
		return R.string.invalid_video_url;
	}

	@Override
	protected void addExtras(Bundle codeBundle) {
		codeBundle.putString("serviceVideo", videoTypeSpinner.getSelectedItem().toString().trim());
	}

	@Override
	protected int getCreateType() {
		return 3;
	}
}
