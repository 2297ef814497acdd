package com.garvofen.parser;

import com.ralvenia.sdk.barcode.FieldType;

import java.net.URLDecoder;
import java.util.Locale;

/**
 * Recognises the usual barcode payloads: 1D product codes, vCards, tel:, SMS/MMS (smsto:, sms:,
 * mmsto:), e-mail (mailto:, MATMSG:), Wi-Fi (WIFI:), store links, web addresses (the tag service's
 * own being indirect codes) and, failing all, text.
 */
public class Parser implements IBarcodeParser {

	private Callback callback;

	@Override
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	@Override
	public ContentType parse(String text, BarcodeTypeInternal type, ParseOptions result) {
		String lower = text.trim().toLowerCase(Locale.US);
		if (type == BarcodeTypeInternal.BarcodeType1D) {
			add(result, FieldType.PRODUCT_ID, text.trim());
			return ContentType.ContentType_Product;
		}
		if (lower.startsWith("begin:vcard")) {
			add(result, FieldType.VCARD, text);
			return ContentType.ContentType_Contact;
		}
		// The app's own created codes: "01" + phone + "|" + title, and "041".."044" (http://,
		// http://www., https://, https://www.) or "04" (another scheme) + address + "|" + title.
		if (lower.matches("^01\\+?[0-9]+\\|(?s).*")) {
			add(result, FieldType.PHONE_NUMBER, text.trim().substring(2, text.trim().indexOf('|')));
			return ContentType.ContentType_Call;
		}
		if (lower.matches("^04([1-4][^|\\s]+|[a-z][^|\\s]*)\\|(?s).*")) {
			String address = text.trim().substring(2, text.trim().indexOf('|'));
			int scheme = "1234".indexOf(address.charAt(0));
			String[] schemes = { "http://", "http://www.", "https://", "https://www." };
			add(result, FieldType.URI, scheme < 0 ? address : schemes[scheme] + address.substring(1));
			return ContentType.ContentType_Web;
		}
		if (lower.startsWith("tel:")) {
			add(result, FieldType.PHONE_NUMBER, text.trim().substring(4));
			return ContentType.ContentType_Call;
		}
		if (lower.startsWith("smsto:") || lower.startsWith("mmsto:")) {
			// smsto:number:body
			String[] parts = text.trim().substring(6).split(":", 2);
			add(result, FieldType.MSG_TO, parts[0]);
			add(result, FieldType.MSG_BODY, parts.length > 1 ? parts[1] : "");
			return lower.startsWith("sms") ? ContentType.ContentType_Sms : ContentType.ContentType_Mms;
		}
		if (lower.startsWith("sms:")) {
			// sms:number?body=text
			String rest = text.trim().substring(4);
			int query = rest.indexOf('?');
			add(result, FieldType.MSG_TO, query < 0 ? rest : rest.substring(0, query));
			add(result, FieldType.MSG_BODY, query < 0 ? "" : queryValue(rest.substring(query + 1), "body"));
			return ContentType.ContentType_Sms;
		}
		if (lower.startsWith("mailto:")) {
			String rest = text.trim().substring(7);
			int query = rest.indexOf('?');
			add(result, FieldType.MSG_TO, query < 0 ? rest : rest.substring(0, query));
			add(result, FieldType.MSG_SUBJECT, query < 0 ? "" : queryValue(rest.substring(query + 1), "subject"));
			add(result, FieldType.MSG_BODY, query < 0 ? "" : queryValue(rest.substring(query + 1), "body"));
			return ContentType.ContentType_Email;
		}
		if (lower.startsWith("matmsg:")) {
			// MATMSG:TO:a@b;SUB:subject;BODY:text;;
			String rest = text.trim().substring(7);
			add(result, FieldType.MSG_TO, keyedValue(rest, "TO"));
			add(result, FieldType.MSG_SUBJECT, keyedValue(rest, "SUB"));
			add(result, FieldType.MSG_BODY, keyedValue(rest, "BODY"));
			return ContentType.ContentType_Email;
		}
		if (lower.startsWith("wifi:")) {
			// WIFI:T:WPA;S:network;P:password;;
			String rest = text.trim().substring(5);
			add(result, FieldType.WIFI_SSID, keyedValue(rest, "S"));
			add(result, FieldType.PASSWORD, keyedValue(rest, "P"));
			return ContentType.ContentType_Wifi;
		}
		if (lower.startsWith("market://") || lower.matches("^(https?://)?play\\.google\\.com/store/apps/.*")) {
			add(result, FieldType.URI, text.trim());
			return ContentType.ContentType_AndroidMarket;
		}
		if (lower.matches("^(https?://|www\\.)\\S+$")) {
			String uri = lower.startsWith("www.") ? "http://" + text.trim() : text.trim();
			add(result, FieldType.URI, uri);
			String id = callback == null ? null : callback.getIndirectId(uri);
			if (id != null) {
				add(result, FieldType.INDIRECT_ID, id);
				return ContentType.ContentType_IndirectWeb;
			}
			return ContentType.ContentType_Web;
		}
		add(result, FieldType.TEXT, text);
		return ContentType.ContentType_Text;
	}

	private static void add(ParseOptions result, FieldType type, String value) {
		result.fields.add(new ParsedField(type, value));
	}

	// The decoded value of a URL query parameter, "" when absent.
	private static String queryValue(String query, String name) {
		for (String pair : query.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0 && pair.substring(0, equals).equalsIgnoreCase(name)) {
				try {
					return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
				} catch (Exception e) {
					return pair.substring(equals + 1);
				}
			}
		}
		return "";
	}

	// The value of "KEY:value;" in a MeCard-style text (backslash escapes ';' ':' ',' and '\').
	private static String keyedValue(String text, String key) {
		int i = 0;
		while (i < text.length()) {
			int colon = text.indexOf(':', i);
			if (colon < 0) {
				break;
			}
			StringBuilder value = new StringBuilder();
			int j = colon + 1;
			for (; j < text.length() && text.charAt(j) != ';'; j++) {
				if (text.charAt(j) == '\\' && j + 1 < text.length()) {
					j++;
				}
				value.append(text.charAt(j));
			}
			if (text.substring(i, colon).equalsIgnoreCase(key)) {
				return value.toString();
			}
			i = j + 1;
		}
		return "";
	}
}
