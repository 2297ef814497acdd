package com.garvofen.common.ralvenia.adapters;

import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;

/**
 * An entry of one of my lists: a history item kept in a list, with its row in the list.
 */
public class AdTagItem extends HistoryItem {

	/** Whether its content is being run right now. */
	public boolean isExecuting;

	/** rowId is the entry's row in the list items table. */
	public AdTagItem(long rowId, String rawData, ContentType contentType, BarcodeType barcodeType, String title,
			String image, boolean userEdited) {
		super(rowId, HistoryUtils.getContentTypeName(contentType), rawData, contentType, barcodeType, title, image, rowId,
				userEdited);
	}
}
