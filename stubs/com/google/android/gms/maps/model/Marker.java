// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack): a marker that the stand-in map keeps in its list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final MarkerOptions mOptions;
	private final List<Marker> mMap;

	/** Made by GoogleMap.addMarker, which hands in the list that holds the map's markers. */
	public Marker(MarkerOptions options, List<Marker> map) {
		mOptions = options;
		mMap = map;
	}

	public String getTitle() {
		return mOptions.title;
	}

	public String getSnippet() {
		return mOptions.snippet;
	}

	public LatLng getPosition() {
		return mOptions.position;
	}

	public void remove() {
		mMap.remove(this);
	}

	/** Nothing is drawn here, so there is no info window to open. */
	public void showInfoWindow() {
	}

	@Override
	public String toString() {
		return "Marker{" + getTitle() + " @ " + getPosition() + "}";
	}
}
