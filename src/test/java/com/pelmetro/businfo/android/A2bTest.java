/*
 * Robolectric tests of the trip search in A2b and the screens it opens: AreaSelector, A2bDetails
 * and RouteSearch. A trip end is set in one of two ways. choose fakes AreaSelector's answer. The
 * selector helper runs a real AreaSelector on the intent A2b started, and answer hands its result
 * back. Helpers idle the main looper after each action, so queued work and dialogs appear before
 * the assertions. The expected texts and ids rest on the app's data, where Harbourfront is area 1,
 * Old Town area 3 and Hill Park area 5.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class A2bTest {
	/**
	 * Robo.reset clears state left by earlier tests. The preference is written before any activity
	 * is built, so it is in place when A2b starts.
	 */
	@Before
	public void setUp() throws Exception {
		Robo.reset();
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
	}

	static A2b startA2b() {
		// setup runs create, start and resume, and the idle then drains what they posted.
		A2b a2b = Robolectric.buildActivity(A2b.class).setup().get();
		Robo.idle();
		return a2b;
	}

	/** Gives an end of the trip as AreaSelector returns it. */
	static void choose(A2b a2b, int button, int type, int result, String name) {
		// The click makes A2b start AreaSelector for a result. That intent is taken back and
		// answered at once with RESULT_OK, so AreaSelector itself never runs. source is true only
		// for the start button, and result_str and raw_str both carry the name. For example,
		// (ab_area2, 0, 5, "Hill Park") sets the destination to area 5.
		a2b.findViewById(button).performClick();
		Intent asked = shadowOf(a2b).getNextStartedActivityForResult().intent;
		shadowOf(a2b).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("source", button == R.id.ab_area1)
				.putExtra("type", type).putExtra("result", result).putExtra("result_str", name).putExtra("raw_str", name));
	}

	/** Searches from Harbourfront to Hill Park, which no route joins: the interchange search starts at once. */
	static A2b harbourfrontToHillPark() {
		// Both ends are given as type 0: Harbourfront as area 1 and Hill Park as area 5.
		A2b a2b = startA2b();
		choose(a2b, R.id.ab_area1, 0, 1, "Harbourfront");
		choose(a2b, R.id.ab_area2, 0, 5, "Hill Park");
		a2b.findViewById(R.id.button1).performClick();
		Robo.idle();
		return a2b;
	}

	static String results(A2b a2b) {
		ListView lv = a2b.findViewById(R.id.listview1);
		StringBuilder sb = new StringBuilder();
		// The adapter is null before any search, which gives an empty string. Each row is an
		// A2bAdvancedResult printed by its toString, one a line.
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			A2b.A2bAdvancedResult r = (A2b.A2bAdvancedResult) lv.getAdapter().getItem(i);
			sb.append(r).append('\n');
		}
		return sb.toString();
	}

	static String label(Activity a) {
		return ((TextView) a.findViewById(R.id.label3)).getText().toString();
	}

	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Each item's toString is followed by '|', so a list of two items reads "a|b|".
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(lv.getAdapter().getItem(i)).append('|');
		return sb.toString();
	}

	static void tap(ListView lv, int position) {
		// The row view comes from the adapter, and the position is passed as the id too. The idle
		// lets the click's effects, such as a new list level or a dialog, settle.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Robo.idle();
	}

	/**
	 * selector sets this and answer reads it. answer must therefore follow the selector call for
	 * the same screen, and a second selector call replaces the stored intent.
	 */
	private static Intent asked;

	static AreaSelector selector(A2b a2b, int button) {
		a2b.findViewById(button).performClick();
		asked = shadowOf(a2b).getNextStartedActivityForResult().intent;
		// The selector is built from exactly the intent A2b started, so it sees the extras A2b
		// gave it.
		AreaSelector as = Robolectric.buildActivity(AreaSelector.class, asked).setup().get();
		Robo.idle();
		return as;
	}

	/** Hands AreaSelector's answer back to A2b, as Android does when the selector finishes. */
	static void answer(A2b a2b, AreaSelector as) {
		// The selector must already be finishing with a result. Its result code and intent are
		// handed to A2b under the request of the stored intent.
		assertTrue(as.isFinishing());
		shadowOf(a2b).receiveResult(asked, shadowOf(as).getResultCode(), shadowOf(as).getResultIntent());
	}

	@Test
	public void areaSelectorBrowsesSearchesAndMovesBack() {
		A2b a2b = startA2b();
		AreaSelector as = selector(a2b, R.id.ab_area1);
		ListView lv = as.findViewById(R.id.as_result);
		// The top level lists the districts. Tapping a district lists its areas under a back row.
		// Tapping an area lists a whole-area row, then its stops as "name\nroad".
		assertEquals("Harbour District|Hill District|", rows(lv));
		tap(lv, 0);
		assertEquals(".. (back)|Harbourfront|Market Quarter|Old Town|", rows(lv));
		tap(lv, 2);
		// both Central Market stops share a stop group: listed once
		assertEquals(".. (back)|Use the whole area: Market Quarter|Central Market\nMarket Street|", rows(lv));
		// Back moves up one level to the areas again and keeps the screen open.
		as.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(".. (back)|Harbourfront|Market Quarter|Old Town|", rows(lv));
		((EditText) as.findViewById(R.id.as_criteria)).setText("clock");
		// Typing into the criteria field lists the matching stops across all areas.
		assertEquals("Clock Tower\nTower Road|", rows(lv));
		tap(lv, 0);
		// Choosing a stop asks what to take: the stop, its area, or all stops in its area. Item 0
		// takes the stop, which A2b labels as a stop group.
		assertEquals("Clock Tower\nTower Road\nThis stop\nThe area of this stop\nAll stops in this area\n", Robo.dialog());
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		Robo.idle();
		answer(a2b, as);
		assertEquals("Clock Tower (stop group)", ((Button) a2b.findViewById(R.id.ab_area1)).getText().toString());
		// After button04, the destination shows the same stop group as the start.
		a2b.findViewById(R.id.button04).performClick();
		assertEquals("Clock Tower (stop group)", ((Button) a2b.findViewById(R.id.ab_area2)).getText().toString());

		as = selector(a2b, R.id.ab_area1);
		lv = as.findViewById(R.id.as_result);
		// Tap 0 enters Harbour District, tap 2 enters Market Quarter, and tap 1 picks "Use the
		// whole area", so the start becomes an area.
		tap(lv, 0);
		tap(lv, 2);
		tap(lv, 1);
		answer(a2b, as);
		assertEquals("Market Quarter (area)", ((Button) a2b.findViewById(R.id.ab_area1)).getText().toString());
		// a source of another type clears the destination
		assertEquals("(choose)", ((Button) a2b.findViewById(R.id.ab_area2)).getText().toString());
		a2b.findViewById(R.id.button1).performClick();
		// With the destination cleared, searching shows an error dialog. Its title is dropped
		// before comparing.
		assertEquals("Choose both the start and the destination first.\nOK\n", Robo.dialog().replace("Error\n", ""));

		// started with no extras, a stop found by name answers at once with its area, the default
		as = Robolectric.buildActivity(AreaSelector.class).setup().get();
		Robo.idle();
		((EditText) as.findViewById(R.id.as_criteria)).setText("clock");
		tap((ListView) as.findViewById(R.id.as_result), 0);
		// The answer names the stop's area, Old Town, rather than the stop.
		assertEquals("Old Town", shadowOf(as).getResultIntent().getStringExtra("result_str"));
	}

	@Test
	public void areaSelectorFindsTheNearestStopAndHearsVoice() {
		// A speech recognizer is offered so the voice button can work. The position is set before
		// the selector starts so that Ferry Pier is the nearest stop.
		Robo.offerSpeechRecognizer();
		Robo.moveTo(22.30001, 114.17001);
		A2b a2b = startA2b();
		AreaSelector as = selector(a2b, R.id.ab_area1);
		// denied once before: the tap asks again
		shadowOf(Robo.app().getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
		// The position menu item asks for fine location. The request's code and permissions are
		// then answered as granted, as the system does after the user allows it.
		shadowOf(as).clickMenuItem(R.id.menu_pos);
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(as).getLastRequestedPermission();
		Robo.grantLocation();
		as.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		Robo.idle();
		// The nearest stop gets the same three-way choice. Item 1, the area of this stop, makes
		// the start Harbourfront (area).
		assertEquals("Ferry Pier\nPier Road\nThis stop\nThe area of this stop\nAll stops in this area\n", Robo.dialog());
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		Robo.idle();
		answer(a2b, as);
		assertEquals("Harbourfront (area)", ((Button) a2b.findViewById(R.id.ab_area1)).getText().toString());

		as = selector(a2b, R.id.ab_area2);
		// The voice button starts the recognizer for a result. Answering with one heard phrase,
		// Library, narrows the list to the matching stop.
		as.findViewById(R.id.as_speech).performClick();
		Intent listen = shadowOf(as).getNextStartedActivityForResult().intent;
		java.util.ArrayList<String> heard = new java.util.ArrayList<>();
		heard.add("Library");
		shadowOf(as).receiveResult(listen, Activity.RESULT_OK, new Intent().putStringArrayListExtra(android.speech.RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals("Library\nCollege Road|", rows((ListView) as.findViewById(R.id.as_result)));
	}

	@Test
	public void directSearchListsRoutesAndOpensTheRouteWithBothEnds() {
		A2b a2b = startA2b();
		choose(a2b, R.id.ab_area1, 0, 1, "Harbourfront");
		choose(a2b, R.id.ab_area2, 0, 3, "Old Town");
		// Harbourfront to Old Town has a direct route. The list shows it, and a dialog offers the
		// search with one interchange, which the negative button declines.
		a2b.findViewById(R.id.button1).performClick();
		assertEquals("Direct routes only", label(a2b));
		assertEquals("1.1:1[1,4] (Direct) (0.0+6.4=6.4)\n", results(a2b));
		assertTrue(Robo.dialog().startsWith("Routes with one interchange\n"));
		Robo.press(DialogInterface.BUTTON_NEGATIVE);
		tap((ListView) a2b.findViewById(R.id.listview1), 0);
		Intent route = shadowOf(a2b).getNextStartedActivity();
		assertEquals(RouteSearch.class.getName(), route.getComponent().getClassName());
		// Opening the result starts RouteSearch with the route id, its bound and both ends. The
		// ends arrive with type 1, although choose gave type 0.
		assertEquals("id=1 bound=1 src=1 srctype=1 dst=3 dsttype=1", "id=" + route.getIntExtra("id", 0) + " bound=" + route.getIntExtra("bound", 0)
				+ " src=" + route.getIntExtra("src", 0) + " srctype=" + route.getIntExtra("srctype", 0)
				+ " dst=" + route.getIntExtra("dst", 0) + " dsttype=" + route.getIntExtra("dsttype", 0));
	}

	@Test
	public void interchangeSearchFindsTheBestTripsAndShowsTheirDetails() {
		A2b a2b = harbourfrontToHillPark();
		// No route joins Harbourfront and Hill Park, so the interchange search runs and finds
		// three two-leg trips.
		assertEquals("3 results", label(a2b));
		// The regex removes each row's trailing parenthesised part and its newline, leaving
		// "leg->leg|" for each trip.
		assertEquals("1.1:1[1,2]->3.1:3[1,4]|4.1:N1[1,4]->2.1:2[2,3]|4.1:N1[1,3]->3.1:3[2,4]|",
				results(a2b).replaceAll(" \\([^)]*\\)\n", "|"));
		// The first dialog shown is the search's progress dialog. Its maximum is the number of
		// variations compared, six here, and it has closed by the end.
		android.app.ProgressDialog pd = (android.app.ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertEquals(6, pd.getMax()); // variations compared
		assertTrue(!pd.isShowing());

		tap((ListView) a2b.findViewById(R.id.listview1), 0);
		Intent details = shadowOf(a2b).getNextStartedActivity();
		A2bDetails d = Robolectric.buildActivity(A2bDetails.class, details).setup().get();
		Robo.idle();
		// These are trip 0's details. The fares of the two legs, HK$6.4 and HK$3.5, add up to
		// HK$9.9.
		assertEquals("1 → 3 HK$9.9", ((TextView) d.findViewById(R.id.text1)).getText() + " → " + ((TextView) d.findViewById(R.id.text2)).getText()
				+ " " + ((TextView) d.findViewById(R.id.text4)).getText());
		assertEquals("HK$6.4 HK$3.5", ((TextView) d.findViewById(R.id.text7)).getText() + " " + ((TextView) d.findViewById(R.id.text8)).getText());
		StaticList leg1 = d.findViewById(R.id.list1), leg2 = d.findViewById(R.id.list2);
		// The first leg lists two stops and the second four, so the map receives 2 + 4 = 6 stops.
		assertEquals(2, leg1.getAdapter().getCount());
		assertEquals(4, leg2.getAdapter().getCount());
		shadowOf(d).clickMenuItem(R.id.menu_map);
		Intent map = shadowOf(d).getNextStartedActivity();
		assertEquals(6, ((java.util.ArrayList<?>) map.getSerializableExtra("stops")).size());
		shadowOf(d).clickMenuItem(R.id.menu_pos);
		// Navigation starts as a service with one item per leg. Stop index 3 of the second leg,
		// its fourth and final stop, is flagged last.
		Intent nav = shadowOf(d).getNextStartedService();
		java.util.ArrayList<NavigationService.NavigationItem> items = nav.getParcelableArrayListExtra("data");
		assertEquals(2, items.size());
		assertTrue(items.get(1).stops.get(3).last);
	}

	@Test
	public void nightRoutesAreLeftOutOnlyWhenTheSettingSaysSo() {
		// Night setting "0" keeps the N1 trips, and setting "2" leaves them out so that only 1->3
		// stays. Each pass writes the setting before running a fresh search.
		String[] expected = { "1->3 N1->2 N1->3 ", "1->3 " };
		String[] night = { "0", "2" };
		for (int i = 0; i < 2; i++) {
			Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putString("night", night[i]).commit();
			A2b a2b = harbourfrontToHillPark();
			StringBuilder sb = new StringBuilder();
			ListView lv = a2b.findViewById(R.id.listview1);
			for (int r = 0; r < lv.getAdapter().getCount(); r++) {
				A2b.A2bAdvancedResult ar = (A2b.A2bAdvancedResult) lv.getAdapter().getItem(r);
				sb.append(ar.route1item.route).append("->").append(ar.route2item.route).append(' ');
			}
			assertEquals(expected[i], sb.toString());
		}
	}

	@Test
	public void longPressShowsRouteInfoAndTimetableOfEachLeg() {
		A2b a2b = harbourfrontToHillPark();
		// The long-pressed first trip offers four items. Id 2 shows a route's information dialog,
		// and id 1 shows a timetable.
		android.view.ContextMenu menu = Robo.contextMenu(a2b.findViewById(R.id.listview1), 0);
		assertEquals(4, menu.size());
		a2b.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, menu.findItem(2));
		assertTrue(Robo.dialog(), Robo.dialog().startsWith("Circular: Central Market↺Hill Park Terminus\n"));
		a2b.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, menu.findItem(1));
		assertTrue(Robo.dialog(), Robo.dialog().startsWith("<b>Ferry Pier ↔ Clock Tower</b>_Mon"));
	}

	/** Holds the interchange search at its first query until the test lets it go on. */
	public static class GatedProvider extends DatabaseProvider {
		/**
		 * Both latches count once. reached opens when the query arrives, and go holds that query
		 * on its worker thread until the test releases it. Because they are static and single-use,
		 * they hold only the first such query in the JVM.
		 */
		static final java.util.concurrent.CountDownLatch reached = new java.util.concurrent.CountDownLatch(1);
		static final java.util.concurrent.CountDownLatch go = new java.util.concurrent.CountDownLatch(1);

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Only this path waits; every other query passes straight to the provider.
			if (uri.getPath().endsWith("a2b/i/2")) {
				reached.countDown();
				try {
					go.await();
				} catch (InterruptedException e) {
					// query cannot throw InterruptedException, so an interrupt while waiting is
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
			}
			return super.query(uri, projection, selection, args, sortOrder);
		}
	}

	@Test
	public void cancellingTheInterchangeSearchStopsIt() throws Exception {
		// The gated provider takes the app provider's authority, and each AsyncTask runs on a new
		// thread. The search can therefore block without blocking the main looper that the test
		// drives.
		Robolectric.setupContentProvider(GatedProvider.class, DatabaseProvider.Contract.AUTHORITY);
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		A2b a2b = startA2b();
		choose(a2b, R.id.ab_area1, 0, 1, "Harbourfront");
		choose(a2b, R.id.ab_area2, 0, 5, "Hill Park");
		a2b.findViewById(R.id.button1).performClick();
		// The progress dialog is cancelled while the search is held at the gate. Only then is the
		// query let go, so the task goes on after the cancel.
		assertTrue(GatedProvider.reached.await(10, java.util.concurrent.TimeUnit.SECONDS));
		ShadowDialog.getLatestDialog().cancel();
		Robo.idle();
		GatedProvider.go.countDown();
		// This polls for up to 500 × 10 ms = 5 s. It idles the looper each time so that what the
		// worker thread posted is delivered.
		for (int i = 0; i < 500 && !label(a2b).equals("Search cancelled"); i++) {
			Thread.sleep(10);
			Robo.idle();
		}
		assertEquals("Search cancelled", label(a2b));
		// A cancelled search leaves the list empty.
		assertEquals("", results(a2b));
	}
}
