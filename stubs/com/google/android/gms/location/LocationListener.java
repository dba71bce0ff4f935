// Stand-in for Google Play services' fused location listener (Google Play services is not on
// these machines).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
