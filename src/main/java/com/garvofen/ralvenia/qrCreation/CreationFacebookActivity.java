package com.garvofen.ralvenia.qrCreation;

import android.webkit.URLUtil;

import com.garvofen.ralvenia.R;

/**
 * Screen for building a Facebook page code: the site form, taking a facebook.com address.
 */
public class CreationFacebookActivity extends CreationSiteActivity {

	@Override
	protected boolean isValidUrl(String siteUrl) {
		// As for Twitter, an address without a scheme is taken when it names the site.
		return URLUtil.isValidUrl(siteUrl) || siteUrl.matches("(http(s|)://|)(www.|)facebook.com(/|).*");
	}

	@Override
	protected int getInvalidUrlMessage() {
		return R.string.invalid_facebook_url;
	}

	@Override
	protected int getCreateType() {
		return 1;
	}
}
