package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * On its own: the licence check answers on a thread of its own that shows its dialog itself, which
 * Robolectric only manages reliably as the first test of its JVM (surefire starts one per class).
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
	@Before
	public void setUp() throws Exception {
		Robo.reset();
	}

	@Test
	public void bannerShowsWhileUnlicensedAndVerifyFails() throws Exception {
		Activity main = Start.launch();
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.ad).getVisibility());
		assertEquals(-1, com.pelmetro.inappbilling.ResponseHandler.verifyKey(main, "SKBI"));
		Robo.app().getSharedPreferences("SKLM", 0).edit().putString("lm_key", "00000000").commit();
		assertEquals(-2, com.pelmetro.inappbilling.ResponseHandler.verifyKey(main, "SKBI"));
		assertEquals(android.view.View.VISIBLE, main.findViewById(R.id.ad).getVisibility());

		BusInfoPreferenceActivity s = SettingsAndMoreTest.settings(new Intent());
		SettingsAndMoreTest.pref(s, "unlock").getOnPreferenceClickListener().onPreferenceClick(SettingsAndMoreTest.pref(s, "unlock"));
		assertTrue(Robo.dialog(), Robo.dialog().matches("(?s).*Device ID for support: SKBI:[0-9a-f]{8}\nVerify\nOK\n"));
		// the licence server refuses: nothing listens where the request goes
		Robo.proxy(0);
		try {
			Robo.press(DialogInterface.BUTTON_NEUTRAL);
			for (int i = 0; i < 500 && !Robo.dialog().contains("Verification Failed"); i++) {
				Thread.sleep(10);
				Robo.idle();
			}
			assertTrue(Robo.dialog(), Robo.dialog().contains("Verification Failed. Check your connecton and try again."));
		} finally {
			Robo.noProxy();
		}
	}
}
