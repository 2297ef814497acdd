/*
 * Declares how ManagedAsyncTask instances are tracked per Activity: adding, removing, attaching to
 * or detaching from an Activity, and querying running tasks and their count.
 */
package com.garvofen.common.asynctaskmanager;

import android.app.Activity;

import java.util.List;

public interface IAsyncTaskManager {
	public void removeAsyncTask(ManagedAsyncTask task);
	public void attachAsyncTasksToActivity(Activity activity);
	public void detachAsyncTasksFromActivity(Activity activity);
	public void addAsyncTask(Activity activity, ManagedAsyncTask task);
	public List getRunningTasks(Activity activity);
	public int getAsyncTasksCount(Activity activity);


}
