// Stand-in for Google Play services' fused location provider (Google Play services is not on these
// machines): it hands on to Android's own LocationManager, so whatever feeds the platform
// providers (a device, or Robolectric's shadow) feeds this too.
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {
	private final Map<LocationListener, android.location.LocationListener> mListeners = new HashMap<LocationListener, android.location.LocationListener>();

	FusedLocationProviderApi() {
	}

	/** Location is available while some provider other than the passive one is enabled. */
	public LocationAvailability getLocationAvailability(GoogleApiClient client) {
		for (String provider : client.getLocationManager().getProviders(true))
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider))
				return new LocationAvailability(true);
		return new LocationAvailability(false);
	}

	/** The newest of the enabled providers' last known locations, or null. */
	public Location getLastLocation(GoogleApiClient client) {
		LocationManager lm = client.getLocationManager();
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}

	/** Nothing is batched here, so there is nothing to flush. */
	public void flushLocations(GoogleApiClient client) {
	}

	public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
		removeLocationUpdates(client, listener);
		final int[] left = { request.numUpdates };
		android.location.LocationListener platformListener = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (left[0]-- <= 0)
					return;
				if (left[0] == 0)
					removeLocationUpdates(client, listener);
				listener.onLocationChanged(location);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			@Override
			public void onProviderEnabled(String provider) {
			}

			@Override
			public void onProviderDisabled(String provider) {
			}
		};
		final android.location.LocationListener registered = platformListener;
		mListeners.put(listener, platformListener);
		LocationManager lm = client.getLocationManager();
		for (String provider : lm.getProviders(true))
			lm.requestLocationUpdates(provider, request.interval, request.smallestDisplacement, platformListener, Looper.getMainLooper());
		if (request.expirationDuration < Long.MAX_VALUE) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mListeners.get(listener) == registered)
						removeLocationUpdates(client, listener);
				}
			}, request.expirationDuration);
		}
	}

	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
		android.location.LocationListener platformListener = mListeners.remove(listener);
		if (platformListener != null)
			client.getLocationManager().removeUpdates(platformListener);
	}
}
