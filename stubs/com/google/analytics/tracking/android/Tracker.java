/*
 * Stand-in for Google Analytics v3's Tracker, which no registry serves: send() only logs the hit.
 */
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
	public void send(Map<String, String> params) {
		Log.i("Tracker", "hit " + params);
	}
}
