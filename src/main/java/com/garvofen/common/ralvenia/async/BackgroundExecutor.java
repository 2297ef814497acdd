package com.garvofen.common.ralvenia.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs tasks off the main thread, one at a time and in the order they came, whichever executor
 * they were given to: the app's database work is done in sequence.
 */
public class BackgroundExecutor {

	private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable task) {
			Thread thread = new Thread(task, "background");
			thread.setDaemon(true);
			return thread;
		}
	});

	public void execute(Runnable task) {
		WORKER.execute(task);
	}
}
