package com.evriza.capptain.android.sdk.reach.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvofen.ralvenia.R;

/**
 * A text announcement: its title and body, an action button that runs the announcement's action
 * (opening its URL) and an exit button.
 */
public class CapptainTextAnnouncementActivity extends CapptainAnnouncementActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capptain_text_announcement);
		((TextView) findViewById(R.id.capptain_title)).setText(mContent.getTitle());
		((TextView) findViewById(R.id.capptain_body)).setText(mContent.getBody());
		findViewById(R.id.capptain_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onAction();
				finish();
			}
		});
		findViewById(R.id.capptain_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onExit();
			}
		});
	}
}
