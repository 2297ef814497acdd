/*
 * On action, attaches the announcement content to the application context, then opens its URL in a
 * matching viewer; if there is no URL or no activity can view it, nothing opens.
 */
package com.evriza.capptain.android.sdk.reach.activity;

import android.content.Intent;
import android.net.Uri;

import com.evriza.capptain.android.sdk.reach.AnnouncementContent;

public abstract class CapptainAnnouncementActivity extends
		CapptainContentActivity {

	@Override
	protected void onAction() {
		((AnnouncementContent) mContent).attach(getApplicationContext());
		String url = ((AnnouncementContent) mContent).getUrl();
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (intent.resolveActivity(getPackageManager()) != null) {
				startActivity(intent);
			}
		}
	}

}
