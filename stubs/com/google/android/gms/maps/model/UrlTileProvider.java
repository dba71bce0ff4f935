// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack): tiles named by URL.
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider implements TileProvider {
	private final int mWidth, mHeight;

	public UrlTileProvider(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public abstract URL getTileUrl(int x, int y, int zoom);
}
