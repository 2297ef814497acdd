package com.garvofen.common.ralvenia.adapters;

import android.net.Uri;

import com.garvofen.common.ralvenia.database.utils.ThumbHistoryType;
import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;

import java.util.Map;

/**
 * How history entries are typed, iconed and titled.
 */
public final class HistoryUtils {

	private HistoryUtils() {
	}

	/** The value of the thumb_url column, by which the history is filtered (ThumbHistoryType). */
	public static String getThumbValue(ContentType type) {
		if (type == null) {
			return ThumbHistoryType.NOTES.text;
		}
		switch (type) {
			case WEB:
			case ANDROID_MARKET:
				return ThumbHistoryType.URL.text;
			case INDIRECT_WEB:
				return ThumbHistoryType.URL_INDI.text;
			case CONTACT:
				return ThumbHistoryType.VCARD.text;
			case INDIRECT_CONTACT:
				return ThumbHistoryType.VCARD_INDI.text;
			case PRODUCT:
				return ThumbHistoryType._1D.text;
			case SMS:
			case MMS:
				return ThumbHistoryType.SMS.text;
			case CALL:
				return ThumbHistoryType.PHONE.text;
			case WIFI:
				return ThumbHistoryType.WIFI.text;
			default:
				return ThumbHistoryType.NOTES.text;
		}
	}

	/** The content type a thumb_url value stands for. */
	public static ContentType fromThumbValue(String thumb) {
		for (ContentType type : new ContentType[] { ContentType.WEB, ContentType.INDIRECT_WEB, ContentType.CONTACT,
				ContentType.INDIRECT_CONTACT, ContentType.PRODUCT, ContentType.SMS, ContentType.CALL, ContentType.WIFI }) {
			if (getThumbValue(type).equals(thumb)) {
				return type;
			}
		}
		return ContentType.TEXT;
	}

	/** The key of the drawable of the type's icon. */
	public static String getIcon(ContentType type) {
		return "type_" + getThumbValue(type).toLowerCase().replace('-', '_');
	}

	public static String getContentTypeName(ContentType type) {
		return type == null ? ContentType.UNKNOWN.name() : type.name();
	}

	/**
	 * Whether the tag is parsed online (an indirect code, a product, or one whose type is not known
	 * yet), so that a progress sign is worth showing while it is.
	 */
	public static boolean needsProgress(Tag tag) {
		ContentType type = tag.getContentType();
		return type == null || type == ContentType.UNKNOWN || type == ContentType.INDIRECT_WEB
				|| type == ContentType.INDIRECT_CONTACT || type == ContentType.PRODUCT;
	}

	/**
	 * A title for a tag that has none: the one the tag service gave, else what the content is
	 * about (a web site's host, a contact's name, a phone number, a product code, the text).
	 */
	public static String createDefaultTitle(Tag tag) {
		Map<String, String> fields = tag.getFields();
		if (fields.containsKey("RESOLVED_TITLE") && fields.get("RESOLVED_TITLE").trim().length() > 0) {
			return fields.get("RESOLVED_TITLE").trim();
		}
		String title;
		switch (tag.getContentType()) {
			case WEB:
			case INDIRECT_WEB:
			case ANDROID_MARKET:
				title = fields.containsKey("URI") ? Uri.parse(fields.get("URI")).getHost() : null;
				break;
			case CONTACT:
			case INDIRECT_CONTACT:
				title = join(fields.get("CONTACT_FIRST_NAME"), fields.get("CONTACT_LAST_NAME"));
				break;
			case CALL:
				title = fields.get("PHONE_NUMBER");
				break;
			case SMS:
			case MMS:
			case EMAIL:
				title = fields.get("MSG_TO");
				break;
			case PRODUCT:
				title = fields.get("PRODUCT_ID");
				break;
			default:
				title = null;
				break;
		}
		if (title == null || title.trim().length() == 0) {
			title = tag.getRawData();
		}
		title = title.trim();
		return title.length() > 40 ? title.substring(0, 40) : title;
	}

	private static String join(String first, String second) {
		String joined = ((first == null ? "" : first.trim()) + " " + (second == null ? "" : second.trim())).trim();
		return joined.length() == 0 ? null : joined;
	}

	/**
	 * A title from what the tag service sent when it sent none: a product's brand and code, an
	 * indirect code's content; "" when there is nothing to make one of.
	 */
	public static String resolveTitle(String rawData, ContentType type, Map<String, String> resolvedData) {
		if (type == ContentType.PRODUCT && resolvedData.containsKey("RESOLVED_BRAND")) {
			return (resolvedData.get("RESOLVED_BRAND").trim() + " " + rawData).trim();
		}
		if (resolvedData.containsKey("RESOLVED_CONTENT")) {
			return resolvedData.get("RESOLVED_CONTENT").trim();
		}
		return "";
	}
}
