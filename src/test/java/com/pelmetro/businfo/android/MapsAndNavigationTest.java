/*
 * Robolectric tests of the map, the navigation service and its screen, reached from route 1 in
 * RouteSearch and from a two-leg trip in A2bDetails. Stop menus are opened by long-pressing the
 * forward stop list. The map activity or service is then built from the intent that was started.
 * Positions come from Robo.moveTo, and each move's outcome is read from the service's foreground
 * notification and from the reminders it starts.
 */
package com.pelmetro.businfo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Parcel;
import android.view.ContextMenu;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class MapsAndNavigationTest {
	@Before
	public void setUp() throws Exception {
		// Location is granted up front, and the preferences are stored before any screen starts.
		Robo.reset();
		Robo.grantLocation();
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putBoolean("autocheckprompted", true).putInt("lastversion", 123).commit();
	}

	/** Route 1's forward stops, long-pressed at {@code position}. */
	static ContextMenu longPress(RouteSearch rs, int position) {
		// Page 2 of RouteSearch's pager holds the forward stations. Its list is long-pressed to
		// get that stop's context menu.
		RouteSearch.StationsFragment forward = (RouteSearch.StationsFragment) ((RouteSearch.PagerAdapter)
				((android.support.v4.view.ViewPager) rs.findViewById(R.id.viewpager)).getAdapter()).getItem(2);
		return Robo.contextMenu(forward.findViewById(R.id.list1), position);
	}

	static ShowMap map(Intent intent) {
		ShowMap m = Robolectric.buildActivity(ShowMap.class, intent).setup().get();
		Robo.idle();
		return m;
	}

	/** ◀, the focused stop and ▶ over the map. */
	static Button nav(ShowMap m, int i) {
		// Child 1 of the map's frame holds the three buttons in order, so i is 0, 1 or 2.
		return (Button) ((LinearLayout) ((FrameLayout) m.findViewById(R.id.mainlayout)).getChildAt(1)).getChildAt(i);
	}

	/** The markers on the map (the stand-in keeps them in a private list). */
	static java.util.List<?> markers(ShowMap m) throws Exception {
		// GoogleMap has no getter for its markers, so the private mMarkers field is read by
		// reflection from the map fragment's map.
		java.lang.reflect.Field f = GoogleMap.class.getDeclaredField("mMarkers");
		f.setAccessible(true);
		return (java.util.List<?>) f.get(((com.google.android.gms.maps.MapFragment) m.getFragmentManager().findFragmentById(R.id.mapview)).getMap());
	}

	@Test
	public void mapShowsEveryStopStepsTheFocusAndOpensStopInfoAndStreetView() throws Exception {
		RouteSearch rs = RouteSearchTest.open(1);
		// Menu id 1 on the second stop opens the map focused on that stop, shown as "2: Central
		// Market".
		longPress(rs, 1).performIdentifierAction(1, 0);
		ShowMap m = map(shadowOf(rs).getNextStartedActivity());
		assertEquals("1: Ferry Pier->Clock Tower", m.getTitle().toString());
		assertEquals("2: Central Market", nav(m, 1).getText().toString());
		// ▶ moves the focus one stop on. Tapping the focused stop opens a chooser of all four
		// stops.
		nav(m, 2).performClick();
		assertEquals("3: Old Town Square", nav(m, 1).getText().toString());
		nav(m, 1).performClick();
		android.support.v7.app.AlertDialog chooser = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListView choices = chooser.getListView();
		assertEquals(4, choices.getAdapter().getCount());
		choices.performItemClick(null, 0, 0);
		Robo.idle();
		// Choosing item 0 focuses the first stop, and ◀ is then disabled because there is no stop
		// before it.
		assertEquals("1: Ferry Pier", nav(m, 1).getText().toString());
		assertFalse(nav(m, 0).isEnabled());
		assertEquals(4, markers(m).size());
		Marker first = (Marker) choices.getAdapter().getItem(0);
		assertEquals("Pier Road", first.getSnippet());
		((GoogleMap.OnInfoWindowClickListener) m).onInfoWindowClick(first);
		assertEquals("Stop\nStop no.: 1\nArea: Harbourfront\nName: Ferry Pier\nRoad: Pier Road\nFare: HK$6.4 (3.2)\n\nStreet view\nOK\n", Robo.dialog());
		Robo.press(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(m.getFragmentManager().findFragmentById(R.id.mapview) instanceof StreetViewPanoramaFragment);
		m.onBackPressed();
		Robo.idle();
		assertTrue(m.getFragmentManager().findFragmentById(R.id.mapview) instanceof com.google.android.gms.maps.MapFragment);
	}

	@Test
	public void mapSwitchesToOpenStreetMapAndOpensStreetViewAtOnce() {
		RouteSearch rs = RouteSearchTest.open(1);
		longPress(rs, 2).performIdentifierAction(1, 0);
		Intent shown = shadowOf(rs).getNextStartedActivity();
		ShowMap m = map(shown);
		// The switch item stores UseOSM, finishes the map and starts it again with the same focus.
		// That focus is 3, because position 2 is the third stop.
		assertEquals("Use OpenStreetMap", m.toolbar.getMenu().findItem(R.id.menu_switchmap).getTitle().toString());
		m.toolbar.getMenu().performIdentifierAction(R.id.menu_switchmap, 0);
		assertTrue(Robo.app().getSharedPreferences("BusInfoNG", 0).getBoolean("UseOSM", false));
		assertTrue(m.isFinishing());
		Intent again = Robo.started(ShowMap.class);
		assertEquals(3, again.getIntExtra("focus", 0));

		// Menu id 2 opens street view directly, with no map first.
		longPress(rs, 2).performIdentifierAction(2, 0);
		m = map(shadowOf(rs).getNextStartedActivity());
		assertEquals("Street view", m.getTitle().toString());
		assertTrue(m.getFragmentManager().findFragmentById(R.id.mapview) instanceof StreetViewPanoramaFragment);
	}
	/** Starts the service as Android does: the intent reaches it through a Parcel. */
	static NavigationService service(Intent started) {
		// The intent is written to a Parcel and read back, so the service gets unparcelled extras.
		// The class loader is set so that NavigationItem can be rebuilt from them.
		Parcel p = Parcel.obtain();
		started.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		delivered.setExtrasClassLoader(NavigationService.class.getClassLoader());
		// Runs create, then startCommand with flags 0 and start id 1, then idles so that what the
		// start posted runs.
		ServiceController<NavigationService> sc = Robolectric.buildService(NavigationService.class, delivered).create().startCommand(0, 1);
		Robo.idle();
		return sc.get();
	}

	static NavigationActivity screen(NavigationService ns) {
		// Registers this service's binder for bindService, so the screen binds to the same
		// instance the test drives.
		shadowOf(Robo.app()).setComponentNameAndServiceForBindService(new ComponentName(Robo.app(), NavigationService.class), ns.onBind(null));
		NavigationActivity na = Robolectric.buildActivity(NavigationActivity.class).setup().get();
		Robo.idle();
		return na;
	}

	static String status(NavigationService ns) {
		// Returns the text of the service's latest foreground notification.
		return shadowOf(ns).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/** The latest reminder the service opened since the last call, or null. */
	static Intent reminder(NavigationService ns) {
		Intent i, latest = null;
		// Drains every started intent so the next call sees only new ones. It keeps the first
		// AlertDialogActivity intent the loop meets, or null if there is none.
		while ((i = shadowOf(ns).getNextStartedActivity()) != null)
			if (latest == null && i.getComponent().getClassName().equals(AlertDialogActivity.class.getName()))
				latest = i;
		return latest;
	}

	@Test
	public void navigationFollowsTheStopsRemindsAndEndsAtTheLastStop() {
		RouteSearch rs = RouteSearchTest.open(1);
		// Menu id 3 on the fourth stop starts navigation there. Until a position arrives, the
		// status waits.
		longPress(rs, 3).performIdentifierAction(3, 0);
		NavigationService ns = service(shadowOf(rs).getNextStartedService());
		assertEquals("Waiting for your position…", status(ns));
		NavigationActivity na = screen(ns);
		assertEquals("1 HK$6.4", ((TextView) na.findViewById(R.id.text1)).getText() + " " + ((TextView) na.findViewById(R.id.text2)).getText());
		assertEquals(android.view.View.GONE, na.findViewById(R.id.layout3).getVisibility());

		// Each move is a position fix. The status counts down the stops to go, and a reminder
		// opens at 2 stops but not at 3.
		Robo.moveTo(22.30000, 114.17000);
		assertEquals("3 stops to your destination", status(ns));
		assertEquals(status(ns), ((TextView) na.findViewById(R.id.text5)).getText().toString());
		assertEquals(null, reminder(ns));
		Robo.moveTo(22.30200, 114.17100);
		assertEquals("2 stops to your destination", status(ns));
		Intent remind = reminder(ns);
		assertEquals("2 stops to your destination", remind.getStringExtra("msg"));
		Robo.moveTo(22.30400, 114.17200);
		assertEquals("Get off at the next stop.", status(ns));
		// 0.0007° from the last stop: outside a stop's box, inside the last stop's larger one
		Robo.moveTo(22.30670, 114.17300);
		// Arriving stops the service by its own call.
		assertEquals("You have arrived.", status(ns));
		assertTrue(shadowOf(ns).isStoppedBySelf());

		// Gives the default notification sound a length of 1000 ms, so the alert can play it.
		org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
				org.robolectric.shadows.util.DataSource.toDataSource(Robo.app(), android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION)),
				new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
		AlertDialogActivity alert = Robolectric.buildActivity(AlertDialogActivity.class, remind).setup().get();
		assertTrue(Robo.dialog(), Robo.dialog().contains("2 stops to your destination"));
		// The positive button dismisses the alert and finishes it.
		Robo.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(alert.isFinishing());
		// an alert whose lock is already released lets the screen turn off again after thirty seconds
		alert = Robolectric.buildActivity(AlertDialogActivity.class, remind).setup().get();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
		assertEquals(0, alert.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void twoLegTripChangesLegAtTheInterchangeAndCanBeCancelled() {
		// This is set before navigation starts, so the service sees a reminder count of 0.
		Robo.app().getSharedPreferences("BusInfoNG", 0).edit().putString("navigationreminder", "0").commit();
		A2b a2b = A2bTest.harbourfrontToHillPark();
		A2bTest.tap((ListView) a2b.findViewById(R.id.listview1), 0);
		A2bDetails d = Robolectric.buildActivity(A2bDetails.class, shadowOf(a2b).getNextStartedActivity()).setup().get();
		Robo.idle();
		shadowOf(d).clickMenuItem(R.id.menu_pos);
		NavigationService ns = service(shadowOf(d).getNextStartedService());
		NavigationActivity na = screen(ns);
		// The screen shows the second leg's route and fare: route 3, HK$3.5.
		assertEquals("3 HK$3.5", ((TextView) na.findViewById(R.id.text3)).getText() + " " + ((TextView) na.findViewById(R.id.text4)).getText());

		Robo.moveTo(22.30000, 114.17000);
		// Approaching the interchange warns one stop ahead, and reaching it opens a reminder to
		// change buses.
		assertEquals("Change buses at the next stop.", status(ns));
		Robo.moveTo(22.30200, 114.17100);
		assertEquals("Get off here and change buses.", status(ns));
		assertEquals("Get off here and change buses.", reminder(ns).getStringExtra("msg"));
		// This fix lies on the second leg, so the count is now of that leg's stops.
		Robo.moveTo(22.30810, 114.17010);
		assertEquals("2 stops to your destination", status(ns));
		// the reminder count is 0: no reminder before the end
		assertEquals(null, reminder(ns));

		// Cancel from the screen stops the service.
		shadowOf(na).clickMenuItem(R.id.menu_cancel);
		assertTrue(shadowOf(ns).isStoppedBySelf());
		// a cancel before the service has connected waits for it
		shadowOf(Robolectric.buildActivity(NavigationActivity.class).create().get()).clickMenuItem(R.id.menu_cancel);
	}

	@Test
	public void aStopKeepsBeingTheLastThroughAParcel() {
		// A stop at 22.306, 114.173, flagged last.
		NavigationService.NavigationItem.Stop stop = new NavigationService.NavigationItem.Stop(1, 4, "Old Town", "Clock Tower", "Tower Road", 0, 0, 22.306, 114.173, 3, 7, 4);
		stop.last = true;
		Parcel p = Parcel.obtain();
		stop.writeToParcel(p, 0);
		p.setDataPosition(0);
		NavigationService.NavigationItem.Stop back = NavigationService.NavigationItem.Stop.CREATOR.createFromParcel(p);
		p.recycle();
		// last survives writeToParcel and CREATOR. A point 0.0007° north falls in the stop's box
		// only while last is true, so the box's size depends on the flag.
		assertTrue(back.last);
		assertTrue(back.ptInRect(22.3067, 114.173));
		back.last = false;
		assertFalse(back.ptInRect(22.3067, 114.173));
	}
}
