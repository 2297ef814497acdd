package com.ralvenia.sdk;

import com.ralvenia.sdk.barcode.Tag;
import com.ralvenia.sdk.error.SdkError;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Work on tags, each on a thread of its own, which a cancel interrupts. */
abstract class TagThreads {

	final Map<Tag, Thread> running = new ConcurrentHashMap<Tag, Thread>();

	SdkError start(Tag tag, Runnable work) {
		Thread thread = new Thread(work);
		running.put(tag, thread);
		thread.start();
		return SdkError.NONE;
	}

	/** Stops the tag's work; its callback then finishes with CONNECTION_CANCELLED. */
	SdkError cancel(Tag tag) {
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
