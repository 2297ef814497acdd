package com.ralvenia.sdk.activity;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

final class NfcUtils {

	/**
	 * Parse NDEF Message containing one or more records. Text and URI records
	 * are supported: the data of the last record is returned, or null if it
	 * could not be read.
	 */
	static class NdefMessageParser {
		private NdefMessageParser() {
		}

		/**
		 * Parse the given message. Since NDefMessage.getRecords() never returns
		 * a null array, this handles only existing records.
		 */
		public static String parse(NdefMessage message) {
			return getRecords(message.getRecords());
		}

		public static String getRecords(NdefRecord[] records) {
			String data = null;

			// Each record overwrites data, so the result comes from the last record, even when
			// that record yields null. An empty record array returns null.
			for (NdefRecord record : records) {
				// Parsers are tried in a fixed order: URI first, then text, then the URI fallback.
				Uri uri = UriParser.from(record).getUri();
				if (uri == null) {
					TextParser textParser = TextParser.from(record);
					if (textParser == null) {
						UriFallbackParser fallbackParser = UriFallbackParser.from(record);
						IUriParser parser = fallbackParser.getParser();
						Uri local = parser.getUri();
						data = local == null ? null : local.toString();
					} else
						data = textParser.getText();
				} else
					data = uri.toString();
			}
			return data;
		}

	}

}
