// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return position;
			}
		};
	}

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
			}
		};
	}

	public static CameraUpdate zoomTo(final float zoom) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				return new CameraPosition(current.target, zoom, current.tilt, current.bearing);
			}
		};
	}

	/**
	 * Centres the bounds at the largest zoom at which their span still fits one 256-unit world
	 * tile's width per zoom step (the padding is ignored, as nothing is drawn).
	 */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current) {
				double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude,
						(bounds.northeast.latitude - bounds.southwest.latitude) * 2);
				float zoom = span <= 0 ? GoogleMap.MAX_ZOOM : (float) Math.min(GoogleMap.MAX_ZOOM, Math.max(2, Math.log(360 / span) / Math.log(2)));
				return new CameraPosition(bounds.getCenter(), zoom, current.tilt, current.bearing);
			}
		};
	}
}
