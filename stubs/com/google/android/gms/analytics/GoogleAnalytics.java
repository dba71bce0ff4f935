// Stand-in for Google Analytics (part of Google Play services, which these machines lack): it
// hands out trackers that log the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
	private GoogleAnalytics() {
	}

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
