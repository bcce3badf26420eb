/*
 * Lazily creates one app-wide analytics tracker from the global_tracker XML configuration and
 * returns that same instance on every call; the method is synchronized, so concurrent first calls
 * build only one.
 */
package com.lanvavik.app.utility;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import io.fluenzity.app.R;

public class AnalyticsTrackers {

	private static GoogleAnalytics analytics;
	private static Tracker tracker;

	public static synchronized Tracker getTracker(Context context) {
		if  (tracker == null) {
			if (analytics == null) {
				analytics = GoogleAnalytics.getInstance(context);
			}
			tracker = analytics.newTracker(R.xml.global_tracker);
		}
		return tracker;
	}
}
