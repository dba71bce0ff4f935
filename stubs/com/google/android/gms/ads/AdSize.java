// Stand-in for Google Mobile Ads' banner sizes (Google Play services is not on these machines).
package com.google.android.gms.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int mWidth, mHeight;

	public AdSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	/** Height in dp. */
	public int getHeight() {
		return mHeight;
	}

	@Override
	public String toString() {
		return mWidth + "x" + mHeight;
	}
}
