package com.ralvenia.sdk;

import android.content.Context;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;
import com.ralvenia.sdk.resolver.IResolver;
import com.ralvenia.sdk.resolver.IResolverCallback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Asks the tag service about each tag on a thread of its own, and copies its answer (the
 * RESOLVED_* fields and the resolved data) into the tag.
 */
final class TagResolver implements IResolver {

	private final Map<Tag, Thread> running = new ConcurrentHashMap<Tag, Thread>();

	TagResolver(Context context) {
	}

	@Override
	public SdkError resolve(final Tag tag, final IResolverCallback listener, final Object invoke) {
		if (tag == null || listener == null) {
			return SdkError.BAD_ARGUMENT;
		}
		Thread thread = new Thread(new Runnable() {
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
		running.put(tag, thread);
		thread.start();
		return SdkError.NONE;
	}

	@Override
	public SdkError cancelResolve(Tag tag) {
		Thread thread = tag == null ? null : running.remove(tag);
		if (thread == null) {
			return SdkError.NOT_FOUND;
		}
		thread.interrupt();
		return SdkError.NONE;
	}

	void release() {
		for (Thread thread : running.values()) {
			thread.interrupt();
		}
		running.clear();
	}
}
