package com.garvofen.common.ralvenia.adapters;

import com.ralvenia.sdk.barcode.BarcodeType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;

/**
 * A scanned or created code as the history and my codes show it.
 */
public class HistoryItem {

	/** The item's id: its time of creation for a new item, -1 when it has none. */
	public long id;
	/** The name of its content type. */
	public String type;
	/** The code's raw content, which identifies it in the history. */
	public String rawData;
	public ContentType contentType;
	public BarcodeType barcodeType;
	public String title;
	/** The picture the tag service gave (a URL), or "". */
	public String image;
	/** The key of the icon of its type. */
	public String icon;
	/** The id of its row in my codes, -1 when it has none. */
	public long databaseId;
	/** Whether the user gave it its title. */
	public boolean userEdited;
	/** The time of its last change, in ms. */
	public long timestamp;
	/** Whether it is being parsed right now. */
	public boolean parsing;

	public HistoryItem(long id, String type, String rawData, ContentType contentType, BarcodeType barcodeType,
			String title, String image, long databaseId, boolean userEdited) {
		this.id = id;
		this.type = type;
		this.rawData = rawData;
		this.contentType = contentType;
		this.barcodeType = barcodeType;
		this.title = title;
		this.image = image;
		this.databaseId = databaseId;
		this.userEdited = userEdited;
		this.timestamp = id;
		this.icon = HistoryUtils.getIcon(contentType);
	}

	/** A tag to parse the item again: its raw content, type and title. */
	public static Tag toTag(HistoryItem item) {
		Tag tag = new Tag(item.rawData, item.barcodeType);
		tag.setContentType(item.contentType);
		tag.setTitle(item.title);
		return tag;
	}
}
