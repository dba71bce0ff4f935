/*
 * Declares loading from a Bundle, seeking to a scroll value, and setting a tap callback.
 */
package com.pelmetro.businfo.android;

import android.os.Bundle;

public interface MapUpdateInterface {
	public void initData(Bundle values);
	public void seekTo(int scroll);
	public void setCallback(MapUpdateCallback callback);
}
