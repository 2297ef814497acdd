package com.lorveria.network;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on the main thread after a delay (milliseconds given at creation, seconds through
 * setDelay). execute() throttles: a task waiting from an earlier execute is dropped for the new
 * one; schedule() only adds the task.
 */
public class DelayedExecutor {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delayMillis;
    private Runnable pending;

    public DelayedExecutor(long delayMillis) {
        this.delayMillis = delayMillis;
    }

    public synchronized void setDelay(int seconds) {
        delayMillis = seconds * 1000L;
    }

    public synchronized void execute(Runnable task) {
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        pending = task;
        handler.postDelayed(task, delayMillis);
    }

    public synchronized void schedule(Runnable task) {
        handler.postDelayed(task, delayMillis);
    }
}
