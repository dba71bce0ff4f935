// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack): a change of the camera, worked out from where the camera is.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
	abstract CameraPosition apply(CameraPosition current);
}
