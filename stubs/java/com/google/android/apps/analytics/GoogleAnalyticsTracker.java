// Stand-in for the Google Analytics v1 tracker: records nothing, sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * All three arguments are ignored here, whereas the library's start schedules dispatch.
	 */
	public void start(String accountId, int dispatchPeriod, Context context) {
	}

	public void setCustomVar(int index, String name, String value) {
	}

	public void setCustomVar(int index, String name, String value, int scope) {
	}

	public void trackPageView(String page) {
	}

	public void stop() {
	}
}
