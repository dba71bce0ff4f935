package com.pelmetro.businfo.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests do as the device or the user would. */
final class Robo {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A fresh app state: signature installed, no screen left as root, background tasks run in line. */
	static void reset() throws Exception {
		Start.installSignature();
		// screens set the JVM's default locale from the language setting
		java.util.Locale.setDefault(java.util.Locale.US);
		BaseActivity.resetRootActivityCreated();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	static void grantLocation() {
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/** The GPS provider reports this position (and keeps it as the last known one). */
	static void moveTo(double lat, double lng) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(10);
		// a second apart, as a receiver reports them
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		idle();
	}

	/** Points the JVM's HTTP and HTTPS proxy settings at a port of this machine (0: a closed one, which refuses). */
	static void proxy(int port) throws java.io.IOException {
		if (port == 0) {
			java.net.ServerSocket closed = new java.net.ServerSocket(0);
			port = closed.getLocalPort();
			closed.close();
		}
		for (String scheme : new String[] { "http", "https" }) {
			System.setProperty(scheme + ".proxyHost", "127.0.0.1");
			System.setProperty(scheme + ".proxyPort", "" + port);
		}
	}

	static void noProxy() {
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" })
			System.clearProperty(key);
	}

	/** A speech recognizer is installed, as on most devices. */
	static void offerSpeechRecognizer() {
		android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "speech";
		info.activityInfo.name = "Recognizer";
		shadowOf(app().getPackageManager()).addResolveInfoForIntent(new android.content.Intent(android.speech.RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info);
	}

	static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** The context menu that a long press on row {@code position} of the list builds. */
	static ContextMenu contextMenu(View list, int position) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list.getContext());
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list, position, position);
		menu.setCurrentMenuInfo(info);
		shadowOf(list).getOnCreateContextMenuListener().onCreateContextMenu(menu, list, info);
		return menu;
	}

	/** The latest start of the given screen, passing over later starts of others. */
	static android.content.Intent started(Class<?> screen) {
		android.content.Intent i;
		while ((i = shadowOf(app()).getNextStartedActivity()) != null)
			if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
				return i;
		throw new AssertionError(screen + " was not started");
	}

	/** Presses a button (DialogInterface.BUTTON_...) of the latest dialog. */
	static void press(int which) {
		Dialog d = ShadowDialog.getLatestDialog();
		(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((android.support.v7.app.AlertDialog) d).getButton(which)).performClick();
		idle();
	}

	/** The texts the latest dialog shows, or "" when none is showing. */
	static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : Start.texts(d.getWindow().getDecorView());
	}
}
