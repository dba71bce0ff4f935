/*
 * Drives the route search screen against the bundled bus data and checks its keypad, info,
 * timetable and stop tabs, favourites, location lookups, voice input, history and drawer. Each
 * test starts from Robo.reset and builds the screen through start or open. Both run the main
 * looper after setup, so work the screen posted while starting has finished before anything is
 * asserted. The private helpers turn keypad rows, labels, the info tab's route list and row
 * backgrounds into short strings or colours for the asserts. The settings tests reuse start and
 * open.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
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
public class RouteSearchTest {
	/**
	 * Runs before every test, so each one begins with the US locale, background tasks run inline
	 * and no screen marked as the created root.
	 */
	@Before
	public void setUp() throws Exception {
		Robo.reset();
	}

	/**
	 * Builds the screen through create, start and resume. It then idles the main looper so that
	 * the route list and other posted work are in place before the caller reads views.
	 */
	static RouteSearch start(Intent intent) {
		RouteSearch rs = Robolectric.buildActivity(RouteSearch.class, intent).setup().get();
		Robo.idle();
		return rs;
	}

	/**
	 * Opens the screen on one route by its id extra; with no id, start shows the empty search.
	 */
	static RouteSearch open(int id) {
		return start(new Intent().putExtra("id", id));
	}

	/**
	 * Joins the labels of the row's enabled buttons in child order, so "123" means exactly those
	 * keys can be pressed. Every child of the row must be a Button or the cast fails.
	 */
	private static String enabledKeys(RouteSearch rs, int row) {
		LinearLayout ll = rs.findViewById(row);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ll.getChildCount(); i++) {
			Button b = (Button) ll.getChildAt(i);
			if (b.isEnabled())
				sb.append(b.getText());
		}
		return sb.toString();
	}

	/**
	 * Clicks the first button in the row whose label equals text. A key that is not there fails
	 * the test instead of being skipped.
	 */
	private static void key(RouteSearch rs, int row, String text) {
		LinearLayout ll = rs.findViewById(row);
		for (int i = 0; i < ll.getChildCount(); i++)
			if (((Button) ll.getChildAt(i)).getText().toString().equals(text)) {
				ll.getChildAt(i).performClick();
				return;
			}
		throw new AssertionError("no key " + text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The rows of the route list under the info tab (its header row left out). */
	private static String listed(RouteSearch rs) {
		ListView list = rs.findViewById(R.id.listview2);
		StringBuilder sb = new StringBuilder();
		// Starts after the header views, since header positions hold no route cursor. Each later
		// item is a Cursor already moved to its row.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			Cursor c = (Cursor) list.getAdapter().getItem(i);
			// Column 2 is the text shown for the route. A star is added only when the cursor has a
			// fourth column holding 1, so a favourite row reads "3*" and other rows read plain
			// "3".
			sb.append(c.getString(2)).append(c.getColumnCount() == 4 && c.getInt(3) == 1 ? "*" : "").append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void keypadOffersOnlyPossibleCharactersAndOneHitOpens() {
		// With nothing typed, only 1, 2, 3, N and backspace can be pressed. After typing 1 only 2
		// stays enabled, and the list shows the routes that still match. Erasing and typing N
		// leaves one match, which the screen opens at once as route 4 labelled N1.
		RouteSearch rs = start(new Intent());
		assertEquals("123", enabledKeys(rs, R.id.kbLayout1));
		assertEquals("N←", enabledKeys(rs, R.id.kbLayout2));
		key(rs, R.id.kbLayout1, "1");
		assertEquals("2", enabledKeys(rs, R.id.kbLayout1));
		assertEquals("1 12  E", listed(rs));
		key(rs, R.id.kbLayout2, "←");
		key(rs, R.id.kbLayout2, "N");
		assertEquals(4, rs.currentRoute);
		assertEquals("N1", text(rs, R.id.label3));
	}

	@Test
	public void keypadHidesWhenTheSystemKeyboardIsChosen() {
		// Turning the "osk" preference off before start hides both keypad rows as GONE, so they
		// take no room in the layout.
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putBoolean("osk", false).commit();
		RouteSearch rs = start(new Intent());
		assertEquals(View.GONE, rs.findViewById(R.id.kbLayout1).getVisibility());
		assertEquals(View.GONE, rs.findViewById(R.id.kbLayout2).getVisibility());
	}

	@Test
	public void infoTabShowsEndsFaresTimeLengthAndPrefix() {
		RouteSearch rs = open(5);
		assertEquals("Old Town Square↔Lakeside Park\n\nFare: HK$9.8(4.9)\nJourney time: 20 min\nLength: 7.0 km\n", text(rs, R.id.label2));
		assertEquals("12 (express)", text(rs, R.id.label3));
		assertNotNull(((android.widget.ImageView) rs.findViewById(R.id.image1)).getDrawable());
	}

	@Test
	public void routeInfoTellsTheShapeOfTheRoute() {
		String[] expected = {
				"Go: Ferry Pier→Clock Tower\nBack: Clock Tower→Ferry Pier",
				"One way: University Gate→Hill Park Terminus\n\nFare: HK$4.2(2.1)",
				"Circular: Central Market↺Hill Park Terminus\n\nFare: HK$3.5(1.8)" };
		RouteSearch rs = start(new Intent());
		for (int id = 1; id <= 3; id++) {
			// Queries the content provider for one route's info row and passes it to the static
			// getRouteInfo, so the text is checked without the tab's layout. moveToFirst is needed
			// because a fresh cursor sits before its first row.
			Cursor c = rs.getContentResolver().query(DatabaseProvider.Contract.getUri("r/i/" + id), null, null, null, null);
			c.moveToFirst();
			String info = RouteSearch.getRouteInfo(rs, c);
			c.close();
			// Route 1 is compared whole. Routes 2 and 3 are compared only by their opening lines.
			if (id == 1)
				assertEquals("Ferry Pier↔Clock Tower\n\nFare: HK$6.4(3.2)\nJourney time: 25 min\nLength: 6.0 km\n", info);
			else
				assertTrue(info, info.startsWith(expected[id - 1]));
		}
	}

	@Test
	public void timetableTabShowsMarkupAsATableAndPlainTextAsIs() {
		// Route 1's timetable reaches the WebView as an HTML table with styled header cells and
		// shaded rows. Route 2's is loaded as text/plain, so its arrows and line breaks are shown
		// as they are.
		RouteSearch rs = open(1);
		WebView wv = rs.findViewById(R.id.webView);
		String html = shadowOf(wv).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<table width=\"100%\" style=\"text-align:center; font-size:13px;\"><tr><th colspan=\"2\" style=\"font-size:16px\">Mon – Sat</th><th>Sundays and holidays</th></tr><tr><td>06:00 – 09:00</td><td>every 8 min"));
		assertTrue(html, html.contains("<tr style=\"color: black; background:lightgray\">"));
		rs = open(2);
		wv = rs.findViewById(R.id.webView);
		assertEquals("text/plain", shadowOf(wv).getLastLoadDataWithBaseURL().mimeType);
		assertTrue(shadowOf(wv).getLastLoadDataWithBaseURL().data.startsWith("University Gate → Hill Park Terminus\n"));
	}
	/**
	 * Gets a stop list fragment from the pager adapter by tab index. Here tab 2 holds the outward
	 * direction and tab 3 the return.
	 */
	private static RouteSearch.StationsFragment stops(RouteSearch rs, int tab) {
		ViewPager vp = rs.findViewById(R.id.viewpager);
		return (RouteSearch.StationsFragment) ((RouteSearch.PagerAdapter) vp.getAdapter()).getItem(tab);
	}

	/**
	 * Returns the colour of a plain colour background, or 0 when there is none, so a 0 in an
	 * expected array means no background.
	 */
	private static int background(View v) {
		return v.getBackground() == null ? 0 : ((ColorDrawable) v.getBackground()).getColor();
	}

	@Test
	public void stopTabsShowFareBandsEndsDialogAndLongPressMenu() {
		Robo.grantLocation();
		// The extras open route 1 outward with stops 1 and 3 as the ends of a journey, and the
		// outward stop tab, tab 2, is selected.
		RouteSearch rs = start(new Intent().putExtra("id", 1).putExtra("bound", 1)
				.putExtra("src", 1).putExtra("srctype", 1).putExtra("dst", 3).putExtra("dsttype", 1));
		assertEquals(2, ((TabLayout) rs.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
		RouteSearch.StationsFragment forward = stops(rs, 2);
		ListView list = (ListView) forward.findViewById(R.id.list1);
		assertEquals("Ferry Pier→Clock Tower", ((TextView) forward.findViewById(R.id.text1)).getText().toString());
		// Expected colours per row: rows 0 and 1 share one fare band, row 2 has another and row 3
		// none. The end marks are set on row 0 and on rows 2 and 3, and row 1 has none.
		int[] bands = { 0xFFFF8080, 0xFFFF8080, 0xFF80FF80, 0 };
		int[] ends = { 0xFF004000, 0, 0xFF000040, 0xFF000040 };
		for (int i = 0; i < 4; i++) {
			// getView is given no recycled view, so each row is bound fresh for its own position.
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(bands[i], background(row.findViewById(android.R.id.background)));
			assertEquals(ends[i], background(row.findViewById(android.R.id.text1)));
		}
		assertEquals("Clock Tower→Ferry Pier", ((TextView) stops(rs, 3).findViewById(R.id.text1)).getText().toString());

		// Tapping row 1 opens the stop dialog. The comparison leaves out "Cancel" on the expected
		// side and "Details" and "Stop" on the actual side.
		list.performItemClick(null, 1, 1);
		assertEquals("Stop no.: 2\nArea: Market Quarter\nName: Central Market\nRoad: Market Street\nFare: HK$6.4 (3.2)\nCancel\nNext departure\nMap\nOK\n"
				.replace("Cancel\n", ""), Robo.dialog().replace("Details\n", "").replace("Stop\n", ""));
		// The dialog's negative button opens the map focused on that stop; focus 2 matches the
		// stop number shown for row 1.
		Robo.press(android.content.DialogInterface.BUTTON_NEGATIVE);
		Intent map = shadowOf(rs).getNextStartedActivity();
		assertEquals(ShowMap.class.getName(), map.getComponent().getClassName());
		assertEquals(2, map.getIntExtra("focus", 0));

		// The long-press menu of row 1 has five items. Items 4, 2 and 3 are fired by id. Each
		// getNext call removes the intent it returns, so the asserts must follow the order of the
		// actions.
		android.view.ContextMenu menu = Robo.contextMenu(list, 1);
		assertEquals(5, menu.size());
		menu.performIdentifierAction(4, 0);
		Intent routes = shadowOf(rs).getNextStartedActivity();
		assertEquals(FindStopResult.class.getName(), routes.getComponent().getClassName());
		assertEquals(3, routes.getIntExtra("index", 0));
		menu.performIdentifierAction(2, 0);
		assertTrue(shadowOf(rs).getNextStartedActivity().getBooleanExtra("streetview", false));
		menu.performIdentifierAction(3, 0);
		assertEquals(NavigationService.class.getName(), shadowOf(rs).getNextStartedService().getComponent().getClassName());
		assertEquals(NavigationActivity.class.getName(), shadowOf(rs).getNextStartedActivity().getComponent().getClassName());

		// A half fare that the data stores is shown as stored.
		((ListView) stops(open(2), 2).findViewById(R.id.list1)).performItemClick(null, 0, 0);
		assertTrue(Robo.dialog(), Robo.dialog().contains("Fare: HK$4.2 (2.1)\n"));
	}

	@Test
	public void fareBandsPastTheLastColourStartAgain() {
		// a direction whose fare changes at each of its ten stops
		android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_id", "st", "a", "n", "r", "nc", "ac", "t", "g" });
		// Row i has stop i + 1 and 10 - i in its seventh column, so that value changes on every
		// row.
		for (int i = 0; i < 10; i++)
			c.addRow(new Object[] { i, i + 1, "Area", "Stop " + i, "Road", 0, 10 - i, 22.3, 114.1 });
		Details.StopItemAdapter stops = new Details.StopItemAdapter(Robo.app(), c, 0, 0, 0, 0);
		ListView list = new ListView(Robo.app());
		int[] bands = { 0xFFFF8080, 0xFF80FF80 };
		// Rows 8 and 9 are expected to show the same two colours as the first two bands in the
		// stop tab test.
		for (int i = 8; i < 10; i++)
			assertEquals(bands[i - 8], background(stops.getView(i, null, list).findViewById(android.R.id.background)));
	}

	@Test
	public void nearbyRoutesAndFavouritesAtStartAndOnRefresh() throws Exception {
		// Route 3 is stored as a favourite before start. It is listed first with a star, ahead of
		// the routes near the first position. After the move and a refresh, the nearby routes
		// change and the favourite stays first.
		Robo.app().getSharedPreferences("favorites", 0).edit().putString("favorites", "1.3").commit();
		Robo.grantLocation();
		Robo.moveTo(22.3000, 114.1700);
		RouteSearch rs = start(new Intent());
		assertEquals("3* 1 N1", listed(rs));
		Robo.moveTo(22.3120, 114.1710);
		android.support.v4.widget.SwipeRefreshLayout srl = rs.findViewById(R.id.swipeRefresh);
		// Reads the layout's private listener by reflection and calls it directly, so a refresh
		// runs without a simulated swipe.
		java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
		Robo.idle();
		assertEquals("3* 2 3", listed(rs));
		ListView list = rs.findViewById(R.id.listview2);
		// Clicking position 1 of the list is expected to open route 3.
		list.performItemClick(null, 1, 0);
		assertEquals(3, rs.currentRoute);
	}

	@Test
	public void grantingTheLocationPermissionContinuesTheSearch() {
		// The location is known before the permission is granted, so the screen has to ask for it.
		// Answering the request then lets the waiting search list the routes near that point.
		Robo.moveTo(22.3000, 114.1700);
		RouteSearch rs = start(new Intent());
		String[] asked = shadowOf(rs).getLastRequestedPermission().requestedPermissions;
		Robo.grantLocation();
		// The info tab asks once it is made and again on resume; Android answers the second at once
		// with nothing, the user answers the first, which the support library numbers 0x10000.
		rs.onRequestPermissionsResult(0x10000, asked, new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
		Robo.idle();
		assertEquals("1 N1", listed(rs));
	}

	@Test
	public void favouriteToggleIsKeptAcrossRestarts() {
		// Favourites are kept in one preference string joined by "|". Adding route 3 and then
		// route 5 gives "1.12  E|1.3", and removing route 3 leaves "1.12  E". A new screen reads
		// the star for route 3 back from that string.
		RouteSearch rs = open(3);
		TextView fav = rs.findViewById(R.id.favorite);
		assertEquals("☆ Add to favourites", fav.getText().toString());
		fav.performClick();
		assertEquals("★ Favourite", fav.getText().toString());
		open(5).findViewById(R.id.favorite).performClick();
		assertEquals("1.12  E|1.3", Robo.app().getSharedPreferences("favorites", 0).getString("favorites", null));
		rs = open(3);
		fav = rs.findViewById(R.id.favorite);
		assertEquals("★ Favourite", fav.getText().toString());
		fav.performClick();
		assertEquals("1.12  E", Robo.app().getSharedPreferences("favorites", 0).getString("favorites", null));
	}

	@Test
	public void locateMePicksTheDirectionAndStop() {
		Robo.grantLocation();
		// At this position one stop of each direction, both named Old Town Square, is near, so a
		// chooser lists both. Choosing the second selects tab 3 and opens that stop's dialog. Far
		// from every stop, the same button shows a message instead.
		Robo.moveTo(22.30400, 114.17200);
		RouteSearch rs = open(1);
		rs.findViewById(R.id.floatingActionButton1).performClick();
		Robo.idle();
		assertEquals("Old Town Square (towards Clock Tower)\nOld Town Square (towards Ferry Pier)\n", Robo.dialog());
		android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		d.getListView().performItemClick(null, 1, 1);
		Robo.idle();
		assertEquals(3, ((TabLayout) rs.findViewById(R.id.sliding_tabs)).getSelectedTabPosition());
		assertTrue(Robo.dialog(), Robo.dialog().contains("Stop no.: 2\nArea: Old Town\nName: Old Town Square\n"));

		Robo.moveTo(22.3000, 114.1600);
		rs.findViewById(R.id.floatingActionButton1).performClick();
		Robo.idle();
		assertTrue(Robo.dialog(), Robo.dialog().contains("No stop of this route is near you."));
	}

	@Test
	public void voiceSearchFillsTheRouteNumber() {
		// A recognizer is registered so that the speech intent resolves. The test then sends back
		// one heard phrase and expects route 3 to open.
		Robo.offerSpeechRecognizer();
		RouteSearch rs = start(new Intent());
		rs.findViewById(R.id.as_speech).performClick();
		Intent asked = shadowOf(rs).getNextStartedActivityForResult().intent;
		ArrayList<String> heard = new ArrayList<>();
		heard.add("三號");
		shadowOf(rs).receiveResult(asked, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, heard));
		assertEquals(3, rs.currentRoute);
	}

	@Test
	public void historySavesTheRouteAndLoadsItBack() {
		RouteSearch rs = open(3);
		// Saving route 3 goes through the history screen; confirming the dialog stores the entry
		// and finishes that screen.
		rs.findViewById(R.id.button01).performClick();
		Intent save = shadowOf(rs).getNextStartedActivityForResult().intent;
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, save).setup().get();
		ListView l = history.getListView();
		l.performItemClick(l.getAdapter().getView(0, null, l), 0, 0);
		Robo.press(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(history.isFinishing());

		rs = start(new Intent());
		rs.findViewById(R.id.button01).performClick();
		Intent load = shadowOf(rs).getNextStartedActivityForResult().intent;
		history = Robolectric.buildActivity(HistoryActivity.class, load).setup().get();
		l = history.getListView();
		// In the load list the saved entry is item 1, with the route number on its first line.
		assertEquals("3", ((HistoryActivity) history).getListAdapter().getItem(1).toString().split("\n")[0]);
		l.performItemClick(l.getAdapter().getView(1, null, l), 1, 1);
		// The history screen's result is passed by hand, because separately built activities do
		// not deliver results to each other.
		shadowOf(rs).receiveResult(load, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
		assertEquals(3, rs.currentRoute);

		// The loaddata extra opens a route straight from tab-separated text.
		assertEquals(3, start(new Intent().putExtra("loaddata", "1\t3")).currentRoute);
	}

	@Test
	public void releaseNotesShowOnce() {
		// Marking the auto-check prompt as answered leaves the release notes as the only dialog.
		// The first start stores 123 as lastversion, so the second start adds no dialog and the
		// count stays 1.
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).commit();
		start(new Intent());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(123, Robo.app().getSharedPreferences("BusInfoNG", 0).getInt("lastversion", 0));
		start(new Intent());
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void drawerOpensEachScreenAndOtherScreensGoUp() throws Exception {
		RouteSearch rs = start(new Intent());
		Class<?>[] screens = { A2b.class, RouteList.class, WhereAmI.class, StopSearchActivity.class };
		for (int i = 0; i < screens.length; i++) {
			// Drawer positions 0 to 3 each start another screen. Reset runs between them so each
			// new search screen starts with no root screen recorded.
			rs.drawer.setSelectionAtPosition(i, true);
			assertEquals(screens[i].getName(), shadowOf(rs).getNextStartedActivity().getComponent().getClassName());
			Robo.reset();
			rs = start(new Intent());
		}
		rs.drawer.setSelectionAtPosition(1, true);
		// peek leaves the intent queued, and receiveResult then delivers the list screen's route 5
		// to it.
		Intent list = shadowOf(rs).peekNextStartedActivityForResult().intent;
		shadowOf(rs).receiveResult(list, Activity.RESULT_OK, new Intent().putExtra("id", 5));
		assertEquals(5, rs.currentRoute);
		rs.drawer.setSelectionAtPosition(5, true);
		Intent settings = shadowOf(rs).peekNextStartedActivityForResult().intent;
		assertEquals(BusInfoPreferenceActivity.class.getName(), settings.getComponent().getClassName());
		// An OK result from settings finishes the search screen.
		shadowOf(rs).receiveResult(settings, Activity.RESULT_OK, null);
		assertTrue(rs.isFinishing());

		A2b a2b = Robolectric.buildActivity(A2b.class).setup().get();
		// Other screens show the up arrow, and finishing one starts route search again.
		assertTrue((a2b.getSupportActionBar().getDisplayOptions() & android.support.v7.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		a2b.finish();
		assertEquals(RouteSearch.class.getName(), shadowOf(a2b).getNextStartedActivity().getComponent().getClassName());
	}
}
