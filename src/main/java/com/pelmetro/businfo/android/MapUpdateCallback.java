/*
 * Declares one method, onTap, which receives an int index.
 */
package com.pelmetro.businfo.android;

public interface MapUpdateCallback {
	public void onTap(int index);
}
