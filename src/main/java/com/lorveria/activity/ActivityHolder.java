package com.lorveria.activity;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The screen the SDK was started from (held weakly, so it is not kept alive); null from a non-screen context. */
public final class ActivityHolder {

    private static WeakReference<Activity> activity = new WeakReference<Activity>(null);

    private ActivityHolder() {
    }

    public static void set(Activity started) {
        activity = new WeakReference<Activity>(started);
    }
}
