// Stand-in for the Google Maps Android API (part of Google Play services, which these machines lack): the fragment that holds the plain panorama
// and hands it to getStreetViewPanoramaAsync's callback on the main thread.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class StreetViewPanoramaFragment extends Fragment {
	private final StreetViewPanorama mPanorama = new StreetViewPanorama();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	public void getStreetViewPanoramaAsync(final OnStreetViewPanoramaReadyCallback callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.onStreetViewPanoramaReady(mPanorama);
			}
		});
	}

	public StreetViewPanorama getStreetViewPanorama() {
		return mPanorama;
	}
}
