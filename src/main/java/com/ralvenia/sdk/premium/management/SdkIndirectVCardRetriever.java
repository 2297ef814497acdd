/*
 * Fetches an indirect vCard for a tag: getUrl asks the data holder for a redirect URL built from
 * the tag's indirect id and barcode type with the VCARD parameter, and processWebRespond records
 * the HTTP status and body for getReturnCode and getData. Status 200 or 302 marks DATA_OK and any
 * other DATA_NONE; an exception while reading clears the data and marks DATA_FAILED.
 */
package com.ralvenia.sdk.premium.management;

import com.ralvenia.sdk.decoder.Tag;
import com.ralvenia.sdk.premium.parser.Parser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

public class SdkIndirectVCardRetriever extends Parser.IndirectRetriever {
	private String mData = null;
	/**
	 * Stays 200 until a response is processed.
	 */
	private int mReturnCode = HttpStatus.SC_OK;

	public SdkIndirectVCardRetriever(Tag tag, String url_id) {
		super(tag, url_id);
	}

	@Override
	public String getUrl() {
		return getSdkDataHolder()
				.loadRedirectUrl(getIndirectDataId(),
						getTag().getBarcodeType().value,
						SdkDataHolder.URL_PARAM_TYPE.VCARD.value, false, true).toString();
	}

	@Override
	public void processWebRespond(HttpResponse respond) {
		try {
			mReturnCode = respond.getStatusLine().getStatusCode();
			// Read before the status check, so getData also returns the body of non-OK responses.
			mData = EntityUtils.toString(respond.getEntity());
			if (HttpStatus.SC_OK != mReturnCode
					&& HttpStatus.SC_MOVED_TEMPORARILY != mReturnCode) {
				setRetrieverResult(INDIRECT_RETRIEVER_RESULT.DATA_NONE);
			} else {
				setRetrieverResult(INDIRECT_RETRIEVER_RESULT.DATA_OK);
			}
		} catch (Exception e) {
			mData = null;
			setRetrieverResult(INDIRECT_RETRIEVER_RESULT.DATA_FAILED);
		}
	}

	@Override
	public boolean isRedirectionAllowed() {
		return true;
	}

	@Override
	public String getData() {
		return mData;
	}

	public int getReturnCode() {
		return mReturnCode;
	}
}
