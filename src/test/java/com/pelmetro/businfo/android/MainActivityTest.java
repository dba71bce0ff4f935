/*
 * Checks that each of the six main-screen buttons starts its own screen. The launcher activity is
 * started as on a device, and buttons and screen classes are paired by index.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		Activity main = Start.launch();
		int[] buttons = { R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05, R.id.Button06 };
		Class<?>[] screens = { RouteSearch.class, A2b.class, RouteList.class, WhereAmI.class, StopSearchActivity.class, StoredItemsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			// Each click is checked against the latest started intent, so a click that starts
			// nothing fails the test.
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}
}
