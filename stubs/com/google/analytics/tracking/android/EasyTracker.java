/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry serves: one Tracker for the
 * app, whose hits are only logged.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {
	private static EasyTracker instance;

	public static EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}
}
