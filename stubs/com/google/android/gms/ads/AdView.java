// Stand-in for Google Mobile Ads (part of Google Play services, which these machines lack): a plain
// view that keeps its place in the layout and shows no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	private String mAdUnitId;
	private AdSize mAdSize;

	public AdView(Context context) {
		super(context);
	}

	public void setAdUnitId(String adUnitId) {
		mAdUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize) {
		mAdSize = adSize;
	}

	/** No ad network here: the request is logged and the view stays empty. */
	public void loadAd(AdRequest request) {
		android.util.Log.i("AdView", "loadAd: unit=" + mAdUnitId + " size=" + mAdSize);
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
