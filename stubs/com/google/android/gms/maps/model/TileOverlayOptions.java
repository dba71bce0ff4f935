// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack).
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
	TileProvider tileProvider;

	public TileOverlayOptions tileProvider(TileProvider tileProvider) {
		this.tileProvider = tileProvider;
		return this;
	}
}
