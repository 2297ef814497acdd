package com.ralvenia.sdk;

import android.app.Activity;
import android.content.Context;

import com.garvofen.parser.IBarcodeParser;
import com.garvofen.parser.ParseOptions;
import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.parser.IParser;
import com.ralvenia.sdk.parser.IParserCallback;
import com.ralvenia.sdk.parser.ParserSettings;

/**
 * Parses each tag on a thread of its own: its content type and fields, then with AUTORESOLVE what
 * the tag service knows of it. The callback hears of the start and of the end, on that thread.
 */
final class TagParser extends TagThreads implements IParser {

	private Context context;

	TagParser(Context context) {
		this.context = context;
	}

	@Override
	public SdkError parse(final Tag tag, final IParserCallback callback, final int parserSettings, Activity invokerActivity, final Object invoke) {
		if (tag == null || callback == null) {
			return SdkError.BAD_ARGUMENT;
		}
		return start(tag, new Runnable() {
			@Override
			public void run() {
				callback.onParsingStarted(tag, invoke);
				SdkError error = parseNow(tag);
				if ((parserSettings & ParserSettings.AUTORESOLVE) != 0) {
					ResolveResult result = RalveniaResolverImpl.resolve(tag.getRawData(), tag.getBarcodeType(),
							tag.getContentType(), tag.getFields(), System.getProperty("http.agent"), error);
					tag.setResolvedData(result.response);
					error = result.error;
				}
				running.remove(tag);
				callback.onParsingFinished(tag, RalveniaResolverImpl.applyInterruption(error), invoke);
			}
		});
	}

	// The content type and fields, or the parse error.
	private SdkError parseNow(Tag tag) {
		IBarcodeParser parser = RalveniaResolverImpl.createParser();
		if (parser == null || context == null) {
			return SdkError.NOT_READY;
		}
		ParseOptions options = new ParseOptions();
		IBarcodeParser.ContentType type = parser.parse(tag.getRawData(),
				RalveniaResolverImpl.toParserBarcodeType(tag.getBarcodeType()), options);
		tag.setContentType(RalveniaResolverImpl.convertContentType(type));
		SdkError error = RalveniaResolverImpl.populateTag(context, tag, options);
		RalveniaResolverImpl.extractIds(tag, options);
		return error;
	}

	/** Stops the tag's parse; its callback then finishes with CONNECTION_CANCELLED. */
	@Override
	public SdkError cancelParse(Tag tag) {
		return cancel(tag);
	}

	@Override
	void release() {
		super.release();
		context = null;
	}
}
