// Stand-in for Google Play services' connection result (Google Play services is not on these
// machines).
package com.google.android.gms.common;

public final class ConnectionResult {
	/** The device offers no location provider. */
	public static final int SERVICE_MISSING = 1;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	@Override
	public String toString() {
		return "ConnectionResult{" + mErrorCode + "}";
	}
}
