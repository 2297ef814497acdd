package com.ralvenia.sdk.activity;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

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

	interface IUriParser {
		Uri getUri();
	}

	/** A URI record (well-known URI, absolute URI, smart poster); its URI is null otherwise. */
	static final class UriParser implements IUriParser {
		private final NdefRecord record;

		private UriParser(NdefRecord record) {
			this.record = record;
		}

		static UriParser from(NdefRecord record) {
			return new UriParser(record);
		}

		@Override
		public Uri getUri() {
			try {
				return record.toUri();
			} catch (RuntimeException e) {
				return null;
			}
		}
	}

	/** A well-known text record: a status byte (bit 7 set for UTF-16, low bits the language code's length), the language, then the text. */
	static final class TextParser {
		private final String text;

		private TextParser(String text) {
			this.text = text;
		}

		/** Null when the record is no text record. */
		static TextParser from(NdefRecord record) {
			byte[] payload = record.getPayload();
			if (record.getTnf() != NdefRecord.TNF_WELL_KNOWN || !Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)
					|| payload.length == 0) {
				return null;
			}
			Charset charset = (payload[0] & 0x80) == 0 ? Charset.forName("UTF-8") : Charset.forName("UTF-16");
			int languageLength = payload[0] & 0x3f;
			if (1 + languageLength > payload.length) {
				return null;
			}
			return new TextParser(new String(payload, 1 + languageLength, payload.length - 1 - languageLength, charset));
		}

		String getText() {
			return text;
		}
	}

	/** Any other record whose payload is the text of a URI (a "text/uri-list" MIME record, say). */
	static final class UriFallbackParser {
		private final NdefRecord record;

		private UriFallbackParser(NdefRecord record) {
			this.record = record;
		}

		static UriFallbackParser from(NdefRecord record) {
			return new UriFallbackParser(record);
		}

		IUriParser getParser() {
			return new IUriParser() {
				@Override
				public Uri getUri() {
					String text = new String(record.getPayload(), Charset.forName("UTF-8")).trim();
					return text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:\\S+$") ? Uri.parse(text) : null;
				}
			};
		}
	}
}
