package com.garvofen.common.ralvenia.helpers;

/**
 * An unlock that waits for several things to end: started with the number of them, it runs the
 * unlock when the last one signals.
 */
public class DelayedUnlockTask {

	private final int count;
	private final Runnable unlock;
	private int pending;

	public DelayedUnlockTask(int count, Runnable unlock) {
		this.count = count;
		this.unlock = unlock;
	}

	/** Starts waiting for the things to end. */
	public synchronized void start() {
		pending = count;
	}

	/** One thing ended: the last one runs the unlock. */
	public void signal() {
		synchronized (this) {
			if (pending == 0 || --pending > 0) {
				return;
			}
		}
		unlock.run();
	}

	/** The things still awaited, 0 when not waiting. */
	public synchronized int getPendingCount() {
		return pending;
	}

	/** Stops waiting, without running the unlock. */
	public synchronized void reset() {
		pending = 0;
	}
}
