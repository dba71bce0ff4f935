/*
 * Tests, under Robolectric, the bus app's list screens: the route list by company, stop search by
 * name, routes through a stop, the nearby-stops screen, stored items and the task list. Each test
 * opens a screen as a user would, often by clicking a button on the entry screen from
 * Start.launch(). fromMain and next start the next activity from the intent the previous one
 * fired, and rows reads each list back as one string. Expected strings therefore pin both the data
 * and the row layout. fromMain keeps the intent it followed in asked, so a test can send the
 * opened screen's result back to the entry screen.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StopsAndListsTest {
	@Before
	public void setUp() throws Exception {
		Robo.reset();
		// Every test starts with autocheckprompted stored as true in the BusInfoNG preferences,
		// before any screen reads it.
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
	}

	/** Starts the screen that the entry screen's button opens, as the entry screen starts it. */
	private static Intent asked;

	/**
	 * Clicks the button and follows the intent it started for a result, keeping that intent in
	 * asked for a later receiveResult. If the click started nothing for a result, Robolectric
	 * returns null and .intent throws a NullPointerException.
	 */
	static Activity fromMain(Activity main, int button) {
		main.findViewById(button).performClick();
		asked = shadowOf(main).getNextStartedActivityForResult().intent;
		return next(asked);
	}

	static Activity next(Intent i) {
		try {
			// Builds the activity class named by the intent's component and runs setup(), which
			// takes it through create, start, resume and visible. Robo.idle() then runs the work
			// that was posted meanwhile. A class name that does not resolve fails the test as an
			// AssertionError.
			Activity a = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
			Robo.idle();
			return a;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The texts of the list's rows as its adapter draws them. */
	static String rows(ListView lv) {
		// Each row's trimmed text is followed by '|', so three rows give "a|b|c|" and an empty
		// adapter gives "". A list with no adapter throws here, which is why the poll loop below
		// checks for null first.
		StringBuilder sb = new StringBuilder();
		ListAdapter a = lv.getAdapter();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(Start.texts(a.getView(i, null, lv)).trim()).append('|');
		return sb.toString();
	}

	static void tap(ListView lv, int position) {
		// The row view is built fresh from the adapter, so the item-click listener gets a real row
		// and its id even though the list was never laid out.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		Robo.idle();
	}

	@Test
	public void routeListByCompanyOpensTheRoute() throws Exception {
		Activity main = Start.launch();
		RouteList rl = (RouteList) fromMain(main, R.id.Button03);
		ListView lv = rl.findViewById(R.id.listview1);
		assertEquals("1\nFerry Pier↔Clock Tower|2\nUniversity Gate→Hill Park Terminus|N1\nFerry Pier↔Lakeside Park|", rows(lv));
		rl.findViewById(R.id.dbbutton).performClick();
		android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		// The company chooser offers 5 entries, and picking index 1 must replace the three routes
		// shown first.
		assertEquals(5, chooser.getListView().getAdapter().getCount());
		chooser.getListView().performItemClick(null, 1, 1);
		// Waits for the list to reload, for at most 200 rounds of 10 ms, idling the main looper
		// each round. It stops once the rows no longer start with route "1". If they never change,
		// the next assertion fails.
		for (int i = 0; i < 200 && rows(lv).startsWith("1\n"); i++) {
			Thread.sleep(10);
			Robo.idle();
		}
		assertEquals("3\nCentral Market↺Hill Park Terminus|12 (express)\nOld Town Square↔Lakeside Park|", rows(lv));
		tap(lv, 1);
		// Hands RouteList's result back to the entry screen as the answer to asked. The entry
		// screen then starts RouteSearch itself, and row 1 ("12 (express)") must become
		// currentRoute 5.
		shadowOf(main).receiveResult(asked, shadowOf(rl).getResultCode(), shadowOf(rl).getResultIntent());
		Intent route = shadowOf(main).getNextStartedActivity();
		assertEquals(5, ((RouteSearch) next(route)).currentRoute);

		// a company chosen before the screen's menu is made
		org.robolectric.android.controller.ActivityController<RouteList> early = Robolectric.buildActivity(RouteList.class).create();
		early.get().findViewById(R.id.dbbutton).performClick();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		// Only after the company is picked does the screen go through start, resume and visible.
		// The poll loop then also waits while the adapter is still null.
		lv = early.start().resume().visible().get().findViewById(R.id.listview1);
		for (int i = 0; i < 200 && (lv.getAdapter() == null || rows(lv).startsWith("1\n")); i++) {
			Thread.sleep(10);
			Robo.idle();
		}
		assertEquals("3\nCentral Market↺Hill Park Terminus|12 (express)\nOld Town Square↔Lakeside Park|", rows(lv));
	}

	@Test
	public void stopSearchShowsTheRoutesThroughTheStopAndOpensOne() throws Exception {
		Activity main = Start.launch();
		StopSearchActivity ss = (StopSearchActivity) fromMain(main, R.id.Button05);
		((EditText) ss.findViewById(R.id.as_criteria)).setText("market");
		ListView lv = ss.findViewById(R.id.as_result);
		// Typing the text alone runs the search. Rows are stop name then road, so row 1 is Central
		// Market on Market Street.
		assertEquals("Market Quarter|Central Market\nMarket Street|Central Market\nQueen's Road|", rows(lv));
		tap(lv, 1);
		FindStopResult fsr = (FindStopResult) next(shadowOf(ss).getNextStartedActivity());
		assertEquals("Routes via Central Market", fsr.getTitle().toString());
		ListView routes = ((android.support.v4.app.ListFragment) fsr.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		// Each route is listed once per direction, with its fare.
		assertEquals("1 towards Clock Tower\nHK$6.4|1 towards Ferry Pier\nHK$6.4|N1 towards Lakeside Park\nHK$12.8|N1 towards Ferry Pier\nHK$12.8|3 towards Hill Park Terminus\nHK$3.5|",
				rows(routes));
		tap(routes, 1);
		RouteSearch rs = (RouteSearch) next(shadowOf(fsr).getNextStartedActivity());
		assertEquals(3, ((android.support.design.widget.TabLayout) rs.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
		ListView stops = (ListView) ((RouteSearch.PagerAdapter) ((android.support.v4.view.ViewPager) rs.findViewById(R.id.viewpager)).getAdapter())
				.getItem(3).getView().findViewById(R.id.list1);
		View centralMarket = stops.getAdapter().getView(2, null, stops).findViewById(android.R.id.text1);
		// Tapping "1 towards Ferry Pier" opens RouteSearch on tab 3. The stop row at position 2
		// there must carry the opaque colour 0xFF004000 as its background.
		assertEquals(0xFF004000, ((android.graphics.drawable.ColorDrawable) centralMarket.getBackground()).getColor());
	}

	@Test
	public void stopFoundByNameAndRoadListsItsRoutes() {
		// With index -1, the stop is given by name and road instead. Only three routes come back
		// here, against the five listed for Central Market on Market Street above.
		FindStopResult fsr = (FindStopResult) next(new Intent(Robo.app(), FindStopResult.class).putExtra("index", -1)
				.putExtra("name", "Central Market").putExtra("road", "Queen's Road").putExtra("itemstring", "Central Market"));
		ListView routes = ((android.support.v4.app.ListFragment) fsr.getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
		assertEquals("1 towards Ferry Pier\nHK$6.4|N1 towards Ferry Pier\nHK$12.8|3 towards Hill Park Terminus\nHK$3.5|", rows(routes));
		tap(routes, 0);
		Intent route = shadowOf(fsr).getNextStartedActivity();
		assertEquals("1 2 4 2", route.getIntExtra("id", 0) + " " + route.getIntExtra("bound", 0) + " " + route.getIntExtra("src", 0) + " " + route.getIntExtra("srctype", 0));
	}

	@Test
	public void whereAmIListsNearbyStopsAndFlipsMapAndList() throws Exception {
		Robo.grantLocation();
		Robo.moveTo(22.30001, 114.17001);
		Activity main = Start.launch();
		WhereAmI w = (WhereAmI) fromMain(main, R.id.Button04);
		assertEquals("22.30001N, 114.17001E", ((TextView) w.findViewById(R.id.GPSPositionValue)).getText().toString());
		assertTrue(w.getFragmentManager().findFragmentById(R.id.content_frame) instanceof com.google.android.gms.maps.MapFragment);
		w.findViewById(R.id.map_button).performClick();
		Robo.idle();
		WhereAmI.ResultListFragment list = (WhereAmI.ResultListFragment) w.getFragmentManager().findFragmentById(R.id.content_frame);
		String rows = rows(list.getListView());
		// Rows are sorted nearest first, with distances to two decimals. The regex pins only the
		// third distance's whole metres (232).
		assertTrue(rows, rows.matches("Ferry Pier\\(1\\.\\d\\dm\\)\nPier Road\\|Ferry Pier\\(\\d+\\.\\d\\dm\\)\nPier Road\\|Central Market\\(232\\.\\d\\dm\\)\nMarket Street\\|"));
		tap(list.getListView(), 2);
		Intent routes = shadowOf(w).getNextStartedActivity();
		assertEquals(FindStopResult.class.getName(), routes.getComponent().getClassName());
		// The third nearby stop opens FindStopResult with index 3.
		assertEquals(3, routes.getIntExtra("index", 0));
		w.findViewById(R.id.map_button).performClick();
		Robo.idle();
		assertTrue(w.getFragmentManager().findFragmentById(R.id.content_frame) instanceof com.google.android.gms.maps.MapFragment);

		// denied once before: the screen asks again
		shadowOf(Robo.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(Robo.app().getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION, true);
		// Permission is denied and a rationale is due, so a fresh WhereAmI must request location
		// again, with request code 0.
		assertEquals(0, shadowOf(Robolectric.buildActivity(WhereAmI.class).setup().get()).getLastRequestedPermission().requestCode);
	}

	@Test
	public void nearbyStopsAreWithinTheCutOffNearestFirst() {
		ArrayList<Utility.PositionSearchResult> found = Utility.findStopsWithCoordinate(Robo.app(), 22.30001, 114.17001);
		assertEquals(3, found.size());
		assertEquals(1, found.get(0)._id);
		// Only the three stops within 250 m of the point come back, nearest (_id 1) first. A point
		// far from all stops gives an empty list.
		assertTrue(found.get(1).distance <= found.get(2).distance && found.get(2).distance < 250);
		assertEquals(0, Utility.findStopsWithCoordinate(Robo.app(), 22.2, 114.0).size());
	}

	@Test
	public void storedItemsOpenTheSavedRoute() throws Exception {
		RouteSearch rs = RouteSearchTest.open(3);
		rs.findViewById(R.id.button01).performClick();
		HistoryActivity history = (HistoryActivity) next(shadowOf(rs).getNextStartedActivityForResult().intent);
		tap(history.getListView(), 0);
		// Confirming the first history entry of route 3 must make it the only stored item, listed
		// as "3|".
		Robo.press(DialogInterface.BUTTON_POSITIVE);

		Activity main = Start.launch();
		StoredItemsActivity stored = (StoredItemsActivity) fromMain(main, R.id.Button06);
		assertEquals("3|", rows(stored.getListView()));
		tap(stored.getListView(), 0);
		assertEquals(3, ((RouteSearch) next(shadowOf(stored).getNextStartedActivity())).currentRoute);
	}

	@Test
	public void taskListKeepsTheOpenScreensInOrder() throws Exception {
		Activity main = Start.launch();
		RouteList rl = (RouteList) fromMain(main, R.id.Button03);
		String[] tasks = Utility.getTasks(main);
		// The newest entry of getTasks is the most recently opened screen's title.
		assertEquals(rl.getTitle().toString(), tasks[tasks.length - 1]);
		Utility.setCurrentTask(main);
		assertTrue(rl.isFinishing());
		// setCurrentTask(main) finishes the screens opened above main, so main's toString()
		// becomes the newest entry. Once main finishes, it drops out of the list.
		assertEquals(main.toString(), Utility.getTasks(main)[Utility.getTasks(main).length - 1]);
		main.finish();
		assertTrue(!java.util.Arrays.asList(Utility.getTasks(main)).contains(main.toString()));
	}
}
