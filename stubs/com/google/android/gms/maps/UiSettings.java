// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack).
package com.google.android.gms.maps;

public final class UiSettings {
	private boolean mMyLocationButtonEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		mMyLocationButtonEnabled = enabled;
	}
}
