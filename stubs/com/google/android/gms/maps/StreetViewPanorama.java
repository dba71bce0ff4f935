// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack): a panorama that keeps the position it is
// moved to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class StreetViewPanorama {
	private LatLng mPosition;

	StreetViewPanorama() {
	}

	public void setPosition(LatLng position) {
		mPosition = position;
	}
}
