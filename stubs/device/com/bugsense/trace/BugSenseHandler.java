/*
 * Plain stand-in for the crash reporter (com.bugsense.trace) that a device build provides. No
 * report service is rebuilt: a report is written to the Android log.
 */
package com.bugsense.trace;

import android.util.Log;

public class BugSenseHandler {

	private static final String TAG = "BugSense";

	public static void log(String name, Exception exception) {
		Log.e(TAG, name, exception);
	}
}
