package com.garvofen.common.asynctaskmanager;

import android.os.AsyncTask;

/** An AsyncTask that an IAsyncTaskManager keeps with the activity it works for. */
public abstract class ManagedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
