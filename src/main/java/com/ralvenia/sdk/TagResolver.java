package com.ralvenia.sdk;

import android.content.Context;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.resolver.IResolver;
import com.ralvenia.sdk.resolver.IResolverCallback;

/**
 * Asks the tag service about each tag on a thread of its own, and copies its answer (the
 * RESOLVED_* fields and the resolved data) into the tag.
 */
final class TagResolver extends TagThreads implements IResolver {

	TagResolver(Context context) {
	}

	@Override
	public SdkError resolve(final Tag tag, final IResolverCallback listener, final Object invoke) {
		if (tag == null || listener == null) {
			return SdkError.BAD_ARGUMENT;
		}
		return start(tag, new Runnable() {
			@Override
			public void run() {
				listener.onResolverStarted(tag, invoke);
				Tag answer = RalveniaResolverImpl.copyTag(tag);
				ResolveResult result = RalveniaResolverImpl.resolve(answer.getRawData(), answer.getBarcodeType(),
						answer.getContentType(), answer.getFields(), System.getProperty("http.agent"), SdkError.NONE);
				RalveniaResolverImpl.copyResolvedFields(tag, answer);
				tag.setResolvedData(result.response);
				running.remove(tag);
				listener.onResolverFinished(tag, result.error, invoke);
			}
		});
	}

	@Override
	public SdkError cancelResolve(Tag tag) {
		return cancel(tag);
	}
}
