// Stand-in for Google Play services' location request (Google Play services is not on these
// machines): the settings that FusedLocationProviderApi hands on to the LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;
	public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

	long interval = 3600000, expirationDuration = Long.MAX_VALUE;
	int numUpdates = Integer.MAX_VALUE, priority = PRIORITY_BALANCED_POWER_ACCURACY;
	float smallestDisplacement;

	public static LocationRequest create() {
		return new LocationRequest();
	}

	public LocationRequest setInterval(long millis) {
		interval = millis;
		return this;
	}

	/** Updates are never delivered faster than the interval here, so this is not needed. */
	public LocationRequest setFastestInterval(long millis) {
		return this;
	}

	public LocationRequest setNumUpdates(int numUpdates) {
		this.numUpdates = numUpdates;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters) {
		smallestDisplacement = meters;
		return this;
	}

	public LocationRequest setExpirationDuration(long millis) {
		expirationDuration = millis;
		return this;
	}

	public LocationRequest setPriority(int priority) {
		this.priority = priority;
		return this;
	}
}
