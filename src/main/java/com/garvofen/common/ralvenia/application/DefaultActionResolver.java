package com.garvofen.common.ralvenia.application;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Intents.Insert;

import com.ralvenia.sdk.barcode.ContentType;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

import java.util.Map;

/**
 * What running a parsed code means: the intent that opens its address, dials its number, writes
 * its SMS or e-mail, or adds its contact (from the fields the parse found, whatever the tag
 * service answered); none for plain text, for what the parse could not read, or a cancelled parse.
 */
public final class DefaultActionResolver {

	/** The code's action: its intent, null when it only has a text to show. */
	public static final class DefaultAction {
		public Intent intent;
	}

	private DefaultActionResolver() {
	}

	private static String field(Map<String, String> fields, String key) {
		String value = fields.get(key);
		return null == value ? "" : value.trim();
	}

	public static DefaultAction prepareDefaultAction(Activity activity, Tag tag, SdkError error) {
		DefaultAction action = new DefaultAction();
		if (null == tag || null == tag.getContentType() || SdkError.CONNECTION_CANCELLED == error) {
			return action;
		}
		Map<String, String> fields = tag.getFields();
		String link = field(fields, "RESOLVED_LINK").length() > 0 ? field(fields, "RESOLVED_LINK") : field(fields, "URI");
		ContentType type = tag.getContentType();
		switch (type) {
			case WEB:
			case INDIRECT_WEB:
			case ANDROID_MARKET:
			case PRODUCT:
				if (link.length() > 0) {
					action.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				}
				break;
			case CALL:
				action.intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(field(fields, "PHONE_NUMBER"))));
				break;
			case SMS:
			case MMS:
				action.intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(field(fields, "MSG_TO"))))
						.putExtra("sms_body", field(fields, "MSG_BODY"));
				break;
			case EMAIL:
				action.intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + field(fields, "MSG_TO")))
						.putExtra(Intent.EXTRA_SUBJECT, field(fields, "MSG_SUBJECT")).putExtra(Intent.EXTRA_TEXT, field(fields, "MSG_BODY"));
				break;
			case CONTACT:
			case INDIRECT_CONTACT:
				action.intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)
						.putExtra(ContactsContract.Intents.Insert.NAME,
								(field(fields, "CONTACT_FIRST_NAME") + " " + field(fields, "CONTACT_LAST_NAME")).trim())
						.putExtra(ContactsContract.Intents.Insert.EMAIL, field(fields, "CONTACT_EMAIL_OTHER"));
				// The card's numbers fill the insert screen's three phones, with their types.
				String[] slots = { Insert.PHONE, Insert.SECONDARY_PHONE, Insert.TERTIARY_PHONE };
				String[] slotTypes = { Insert.PHONE_TYPE, Insert.SECONDARY_PHONE_TYPE, Insert.TERTIARY_PHONE_TYPE };
				String[] keys = { "CONTACT_PHONE_MOBILE", "CONTACT_PHONE_HOME", "CONTACT_PHONE_WORK", "CONTACT_PHONE_OTHER" };
				int[] types = { Phone.TYPE_MOBILE, Phone.TYPE_HOME, Phone.TYPE_WORK, Phone.TYPE_OTHER };
				int slot = 0;
				for (int i = 0; i < keys.length; i++) {
					for (String number : field(fields, keys[i]).split("###")) {
						if (number.trim().length() > 0 && slot < slots.length) {
							action.intent.putExtra(slots[slot], number.trim()).putExtra(slotTypes[slot], types[i]);
							slot++;
						}
					}
				}
				break;
			default:
				break;
		}
		return action;
	}
}
