// Stand-in for Google Play services' location availability (Google Play services is not on these
// machines).
package com.google.android.gms.location;

public final class LocationAvailability {
	private final boolean mAvailable;

	LocationAvailability(boolean available) {
		mAvailable = available;
	}

	public boolean isLocationAvailable() {
		return mAvailable;
	}
}
