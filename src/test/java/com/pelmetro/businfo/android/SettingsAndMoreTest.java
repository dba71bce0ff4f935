/*
 * Checks the entry screen, settings, history size, data updates, next-departure lookups, logging,
 * crash reports, and the details and test screens, each from the state that Robo.reset gives.
 * Network tests point the JVM proxy at a local server, or at a closed port, and clear it in
 * finally so later tests connect normally. Crash tests replace the default uncaught-exception
 * handler and set it back to null at the end. The helpers build the settings screen, find a
 * preference by key and choose a list value the way its dialog would.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndMoreTest {
	@Before
	public void setUp() throws Exception {
		Robo.reset();
	}

	/**
	 * Builds and resumes the settings screen, then idles the looper so that work it posted during
	 * startup has run.
	 */
	static BusInfoPreferenceActivity settings(Intent intent) {
		BusInfoPreferenceActivity s = Robolectric.buildActivity(BusInfoPreferenceActivity.class, intent).setup().get();
		Robo.idle();
		return s;
	}

	static Preference pref(BusInfoPreferenceActivity s, String key) {
		// The preference fragment is looked up in the container with id android.R.id.text1.
		return ((PreferenceFragmentCompat) s.getSupportFragmentManager().findFragmentById(android.R.id.text1)).findPreference(key);
	}

	/** Picks a value of a list preference as its dialog does. */
	static void pick(Preference p, String value) {
		// The change listener can refuse a value, as it can for a dialog choice, and only an
		// accepted value is stored.
		if (p.callChangeListener(value))
			((android.support.v7.preference.ListPreference) p).setValue(value);
		Robo.idle();
	}

	@Test
	public void entryScreenRestartsInTheNewLanguageWithSettingsOpen() throws Exception {
		// Changing the language finishes settings and hands its result to the entry screen. The
		// entry screen then finishes and starts itself again with showsettings set. That fresh
		// instance reopens settings at once and labels its button in the new language.
		Activity main = Start.launch();
		assertTrue(main.getActionBar().isShowing());
		assertTrue(Start.texts(main.getWindow().getDecorView()), Start.texts(main.getWindow().getDecorView()).endsWith("BusInfo NG\nSettings\n"));
		shadowOf(main).clickMenuItem(R.id.menu_pref);
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		BusInfoPreferenceActivity s = settings(asked);
		pick(pref(s, "language"), "2");
		assertTrue(s.isFinishing());
		// (settings restarted itself, so Robolectric no longer knows the request code of its intent)
		((MainActivity) main).onActivityResult(1, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertTrue(main.isFinishing());
		// Robo.started skips any other starts queued before the restart.
		Intent restart = Robo.started(MainActivity.class);
		assertTrue(restart.getBooleanExtra("showsettings", false));
		Activity main2 = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(BusInfoPreferenceActivity.class.getName(), shadowOf(main2).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("路線搜尋", ((TextView) main2.findViewById(R.id.Button01)).getText().toString());
	}
	@Test
	public void menuOnTheEntryScreenOpensEachScreen() throws Exception {
		Class<?>[] screens = { RouteSearch.class, A2b.class, RouteList.class, WhereAmI.class, StopSearchActivity.class, null, BusInfoPreferenceActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// A fresh entry screen is launched for each menu row. The null entry is the separator,
			// which starts nothing or leaves the entry screen open. Every other row starts its
			// screen and finishes the entry screen.
			Activity main = Start.launch();
			android.app.ListFragment menu = (android.app.ListFragment) main.getFragmentManager().getFragments().get(0);
			ListView lv = menu.getListView();
			// scrolling the separator into view and out again recycles the rows by their view types
			for (int row : new int[] { 5, 0 }) {
				lv.setSelection(row);
				Robo.idle();
			}
			// getView with no recycled view supplies the clicked row's own view as the click's
			// view argument.
			lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
			Intent started = shadowOf(main).getNextStartedActivity();
			if (screens[i] == null) {
				assertTrue(started == null || !main.isFinishing());
				continue;
			}
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void settingsShowAndStoreEachPreference() {
		BusInfoPreferenceActivity s = settings(new Intent());
		// Each summary shows the preference's current value. Picking night 2 and reminder 5
		// updates the summaries and writes the values as strings, and unticking osk stores false.
		assertEquals("Remind me 2 stops before the end", pref(s, "navigationreminder").getSummary().toString());
		assertEquals("Always include", pref(s, "night").getSummary().toString());
		assertEquals("GPS and network", pref(s, "gps").getSummary().toString());
		assertEquals("BusInfo NG 4.0.10", pref(s, "about").getSummary().toString());
		assertEquals("Data date: 2026/11/1", pref(s, "checknow").getSummary().toString());
		pick(pref(s, "night"), "2");
		pick(pref(s, "navigationreminder"), "5");
		assertEquals("Never include", pref(s, "night").getSummary().toString());
		assertEquals("Remind me 5 stops before the end", pref(s, "navigationreminder").getSummary().toString());
		((android.support.v7.preference.CheckBoxPreference) pref(s, "osk")).setChecked(false);
		android.content.SharedPreferences sp = Robo.app().getSharedPreferences("BusInfoNG", 0);
		// The three stored values are joined into one string, so a single failure shows all of
		// them.
		assertEquals("2 5 false", sp.getString("night", null) + " " + sp.getString("navigationreminder", null) + " " + sp.getBoolean("osk", true));
		// The about preference is clicked through its listener, and its dialog names the app and
		// version.
		pref(s, "about").getOnPreferenceClickListener().onPreferenceClick(pref(s, "about"));
		assertTrue(Robo.dialog(), Robo.dialog().contains("Mobile BusInfo NG V4.0.10"));
	}

	@Test
	public void languageSwitchesTheScreensAndTheData() {
		BusInfoPreferenceActivity s = settings(new Intent());
		// Language 3 restarts settings and changes both the tab titles and the route data that
		// route search reads.
		pick(pref(s, "language"), "3");
		assertEquals(BusInfoPreferenceActivity.class.getName(), Robo.started(BusInfoPreferenceActivity.class).getComponent().getClassName());
		RouteSearch rs = RouteSearchTest.open(1);
		assertEquals("资料", ((android.support.design.widget.TabLayout) rs.findViewById(R.id.sliding_tabs)).getTabAt(0).getText().toString());
		assertTrue(((TextView) rs.findViewById(R.id.label2)).getText().toString().startsWith("渡轮码头↔钟楼"));
	}

	@Test
	public void historyKeepsTheNewestEntriesUpToTheCount() {
		// With historycount at 1, routes 1, 2 and 3 are saved in turn. The load list for route
		// search is then expected to hold three items, with route 3 at item 1 and route 2 at item
		// 2.
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putString("historycount", "1").commit();
		for (int id : new int[] { 1, 2, 3 }) {
			RouteSearch rs = RouteSearchTest.open(id);
			rs.findViewById(R.id.button01).performClick();
			HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, shadowOf(rs).getNextStartedActivityForResult().intent).setup().get();
			ListView l = h.getListView();
			l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
			Robo.press(DialogInterface.BUTTON_POSITIVE);
		}
		Intent load = new Intent(Robo.app(), HistoryActivity.class).putExtra("classname", RouteSearch.class.getName());
		HistoryActivity h = Robolectric.buildActivity(HistoryActivity.class, load).setup().get();
		assertEquals(3, h.getListAdapter().getCount());
		assertEquals("3", h.getListAdapter().getItem(1).toString().split("\n")[0]);
		assertEquals("2", h.getListAdapter().getItem(2).toString().split("\n")[0]);
	}
	static String read(java.io.File f) throws java.io.IOException {
		// Reads the whole file as UTF-8 text.
		return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/** A streamed zip: its deflated entry records no size in its header. */
	static void zip(java.io.File to, String name, String text) throws java.io.IOException {
		// try-with-resources closes the stream, which finishes the entry and writes the central
		// directory; without that step the file is not a readable zip.
		try (java.util.zip.ZipOutputStream zos = new java.util.zip.ZipOutputStream(new java.io.FileOutputStream(to))) {
			zos.putNextEntry(new java.util.zip.ZipEntry(name));
			zos.write(text.getBytes("UTF-8"));
		}
	}

	@Test
	public void updateIsOfferedDownloadedAndThenRead() throws Exception {
		// A copy of the built raw data, plus a data_e.zip with one replaced timetable, is served
		// as the data of the given date. Through the proxy, the app asks about automatic checks,
		// offers the update, installs it, shows the new timetable and info, and reports nothing
		// newer on a second check.
		java.io.File dir = java.nio.file.Files.createTempDirectory("update").toFile();
		for (java.io.File f : new java.io.File("target/data/raw").listFiles())
			java.nio.file.Files.copy(f.toPath(), new java.io.File(dir, f.getName()).toPath());
		zip(new java.io.File(dir, "data_e.zip"), "0_2.txt", "Timetable of 1 December");
		com.pelmetro.businfo.updateserver.UpdateServer server = new com.pelmetro.businfo.updateserver.UpdateServer("2026-12-1", dir);
		Robo.proxy(server.getPort());
		try {
			Start.launch();
			assertTrue(Robo.dialog().contains("Check for new bus data automatically when the app starts?"));
			Robo.press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(Robo.dialog(), Robo.dialog().contains("Bus data of 2026/12/1 is available. Download it now?"));
			Robo.press(DialogInterface.BUTTON_POSITIVE);
			assertTrue(Robo.dialog(), Robo.dialog().contains("The bus data has been updated."));
			assertEquals("2026/12/1", Robo.app().getSharedPreferences("BusInfoNG", 0).getString("dbdate", null));

			RouteSearch rs = RouteSearchTest.open(2);
			assertEquals("Timetable of 1 December", shadowOf((android.webkit.WebView) rs.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data);
			assertTrue(((TextView) rs.findViewById(R.id.label2)).getText().toString().startsWith("One way: University Gate→Hill Park Terminus"));

			BusInfoPreferenceActivity s = settings(new Intent());
			assertEquals("Data date: 2026/12/1", pref(s, "checknow").getSummary().toString());
			pref(s, "checknow").getOnPreferenceClickListener().onPreferenceClick(pref(s, "checknow"));
			Robo.idle();
			assertTrue(Robo.dialog(), Robo.dialog().contains("You already have the newest bus data."));
		} finally {
			// Clearing the proxy and stopping the server in finally means a failed assert never
			// leaves later tests routed to a stopped server.
			Robo.noProxy();
			server.stop();
		}
	}

	@Test
	public void checkNowReadsALongAnswer() throws Exception {
		// The notes field holds 2000 characters, so the date has to be read out of a long answer.
		byte[] body = ("{\"d\":\"2026-12-1\",\"notes\":\"" + "x".repeat(2000) + "\"}").getBytes("UTF-8");
		// Binding to loopback port 0 lets the system choose a free port. The proxy then sends the
		// app's request here whatever host it names.
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
				new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// Giving the exact body length makes the server send a fixed Content-Length instead of
			// chunking the body.
			exchange.sendResponseHeaders(200, body.length);
			try (java.io.OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		server.start();
		try {
			BusInfoPreferenceActivity s = settings(new Intent());
			Robo.proxy(server.getAddress().getPort());
			pref(s, "checknow").getOnPreferenceClickListener().onPreferenceClick(pref(s, "checknow"));
			Robo.idle();
			assertTrue(Robo.dialog(), Robo.dialog().contains("Bus data of 2026/12/1 is available. Download it now?"));
		} finally {
			Robo.noProxy();
			server.stop(0);
		}
	}

	@Test
	public void nextDepartureEndsInNoDataWhenTheServersCannotBeReached() throws Exception {
		RouteSearch rs = RouteSearchTest.open(1);
		// Row 1 of the outward stop tab opens the stop dialog. With the proxy on a closed port,
		// the neutral button's lookup cannot connect, and the dialog reports that there is no
		// data.
		RouteSearch.StationsFragment forward = (RouteSearch.StationsFragment) ((RouteSearch.PagerAdapter)
				((android.support.v4.view.ViewPager) rs.findViewById(R.id.viewpager)).getAdapter()).getItem(2);
		((ListView) forward.findViewById(R.id.list1)).performItemClick(null, 1, 1);
		Robo.proxy(0);
		try {
			Robo.press(DialogInterface.BUTTON_NEUTRAL);
		} finally {
			Robo.noProxy();
		}
		assertEquals("Next departure: Central Market\nNo departure data is available for this stop.\nOK\n", Robo.dialog());
	}

	@Test
	public void logFileAndCrashReport() throws Exception {
		// a fresh process: nothing logged yet and no crash handler installed
		for (String field : new String[] { "_bw", "_ueh" }) {
			java.lang.reflect.Field f = Log.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		}
		final Throwable[] passedOn = new Throwable[1];
		// This handler is installed before launch and records the throwable handed on to it, which
		// shows that the app's handler passes the exception along.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
		try {
			Start.launch();
			Log.i("LogTest", "hello");
			java.io.File dir = android.os.Environment.getExternalStorageDirectory();
			assertTrue(read(new java.io.File(dir, "tmp-skbilog.txt")).contains("[INFO]LogTest: hello\n"));
			RuntimeException boom = new RuntimeException("boom");
			// The handler now in place is expected to write the log so far, the stack trace and
			// the version to skbilog.txt. It should also hand the exception on and start an alert
			// screen.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
			String report = read(new java.io.File(dir, "skbilog.txt"));
			assertTrue(report, report.contains("[INFO]LogTest: hello\njava.lang.RuntimeException: boom") && report.contains("Version Name: 4.0.10"));
			assertTrue(passedOn[0] == boom);
			Intent alert = null;
			// The alert may start after the handler returns, so the test polls up to 500 times, 10
			// ms apart, which is about five seconds.
			for (int i = 0; i < 500 && (alert = shadowOf(Robo.app()).getNextStartedActivity()) == null; i++)
				Thread.sleep(10);
			assertEquals("Unhandled Exception", alert.getStringExtra("title"));
		} finally {
			// Setting the handler back to null keeps this test's handler out of later tests in the
			// same JVM.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void exceptionReporterWritesItsDumpAndShowsTheReport() throws Exception {
		Activity main = Start.launch();
		// A no-op default handler is installed, so any throwable passed on to it is dropped.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
		try {
			java.io.File dump = new java.io.File(Robo.app().getFilesDir(), "dump.txt");
			// The reporter writes the stack trace to the given file and then starts its report
			// screen. That screen's neutral button shows the stack trace.
			new com.pelmetro.exceptionreporter.ExceptionReporterHandler(main, "BusInfo NG", dump.getPath())
					.uncaughtException(Thread.currentThread(), new IllegalStateException("broken"));
			assertTrue(read(dump).startsWith("java.lang.IllegalStateException: broken"));
			Intent report = null;
			for (int i = 0; i < 500 && (report = shadowOf(Robo.app()).getNextStartedActivity()) == null; i++)
				Thread.sleep(10);
			Robolectric.buildActivity(com.pelmetro.exceptionreporter.ExceptionReporterActivity.class, report).setup();
			assertTrue(Robo.dialog(), Robo.dialog().contains("BusInfo NG has trigger an unhandled exception."));
			Robo.press(DialogInterface.BUTTON_NEUTRAL);
			assertTrue(Robo.dialog(), Robo.dialog().startsWith("Stacktrace\njava.lang.IllegalStateException: broken"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void detailsAndTestScreensOpenByIntent() {
		// The extras open route 1's outward direction; the title, the ends and the four stops are
		// checked.
		Details d = Robolectric.buildActivity(Details.class, new Intent().putExtra("id", 1).putExtra("bound", 1)
				.putExtra("route", "1").putExtra("db", 0)).setup().get();
		assertEquals("Route 1", d.getTitle().toString());
		assertEquals("Ferry Pier->Clock Tower", ((TextView) d.findViewById(R.id.label1)).getText().toString());
		assertEquals(4, ((ListView) d.findViewById(R.id.listview1)).getAdapter().getCount());

		// TestActivity embeds ShowMap through LocalActivityManager on resume, which Robolectric 4.18.1
		// cannot run on SDK 35 (IPackageManager.getSdkSandboxPackageName): its layout is made, and the
		// map is started as it would embed it.
		TestActivity t = Robolectric.buildActivity(TestActivity.class).create().get();
		// The screen is only created, not resumed, so just its layout is checked. The map is then
		// started directly with embed set, and the second child of its main layout is expected to
		// be hidden.
		assertEquals(1, ((android.view.ViewGroup) t.findViewById(android.R.id.content)).getChildCount());
		ShowMap embedded = MapsAndNavigationTest.map(new Intent().putExtra("embed", true));
		assertEquals(android.view.View.GONE, ((android.widget.FrameLayout) embedded.findViewById(R.id.mainlayout)).getChildAt(1).getVisibility());
	}
}
