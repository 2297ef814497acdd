package com.garvofen.common.ralvenia.database.content;

/**
 * Column names for the creation and last-change timestamps of a synchronized resource.
 */
public interface DateTimeSynchronizationItem {
	/**
	 * MS timestamp indicating when the corresponding resource was created
	 */
	String CREATE_TIME_MILLISECONDS = "create_time_milliseconds";
	/**
	 * MS timestamp indicating the most recent change to the corresponding resource
	 */
	String LAST_CHANGE_TIME_MILLISECONDS = "last_change_time_milliseconds";
}
