// Stand-in for Google Analytics' tracker (Google Play services is not on these machines): each hit
// is logged with the current screen name instead of being sent to a server.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Tracker", mTrackingId + " screen=" + mScreenName + " hit=" + hit);
	}
}
