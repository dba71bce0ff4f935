/*
 * Runs a foreground service that follows the device through a bus trip of one or more legs, each
 * leg a NavigationItem holding its ordered stops. startNavigation stops any running instance and
 * starts the service with the parcelled legs. onStartCommand connects the location client and
 * takes a partial wake lock, and onConnected then requests high-accuracy fixes for _ll. For each
 * fix, _ll searches forward from the current leg and stop for the first stop whose box holds the
 * fix, moves _navIndex/_stopIndex there, updates the ongoing notification and may wake the screen
 * with AlertDialogActivity. A bound client gets the service through NavigationServiceBinder and
 * follows progress through OnNavigationChangeListener; _lastStatus lets a listener that attaches
 * late catch up.
 */
package com.pelmetro.businfo.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelmetro.inappbilling.ResponseHandler;

import java.util.ArrayList;
import java.util.ListIterator;

public class NavigationService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static String LOGTAG = "SKBI-NS";
	/**
	 * Callbacks driven on the bound client: onNavigationChange gets the leg index, the stop index
	 * and whether the device has left that stop; invalidate is sent when the listener is replaced,
	 * when the service is destroyed, or when it attaches after the location connection failed.
	 */
	public static abstract class OnNavigationChangeListener {
		public abstract void onNavigationChange(int index, int stop, boolean left);
		public abstract void onStatusTextChange(String txt);
		public abstract void reportAccuracy(float accuracy);
		public abstract void invalidate();
	};
	public static class NavigationItem 	implements Parcelable {
		public static class Stop implements Parcelable {
			/**
			 * Half-width in degrees of the square box around a stop: 4775/10,000,000 = 0.0004775,
			 * and 0.000955 for a stop marked last; the same degree value is used for both latitude
			 * and longitude.
			 */
			private static double PTINRECT_LIMIT = 4775.0/10000000.0;
			private static double PTINRECT_LIMIT_LAST = PTINRECT_LIMIT*2;
			int _id, st;
			String ar, nm, rd;
			double nc, ac, lng, lat;
			int arn, nmn, sg;
			/**
			 * False after construction; callers mark the trip's last stop, which then uses the
			 * larger limit.
			 */
			boolean last;
			public Stop(int _id, int st, String ar, String nm, String rd, 
					double nc, double ac, double lat, double lng, int arn, int nmn, int sg) {
				this._id = _id;
				this.st = st;
				this.ar = ar;
				this.nm = nm;
				this.rd = rd;
				this.nc = nc;
				this.ac = ac;
				this.lng = lng;
				this.lat = lat;
				this.arn = arn;
				this.nmn = nmn;
				this.sg = sg;
				this.last = false;
			}
			/**
			 * Expects twelve columns in the constructor's parameter order, latitude at index 7
			 * before longitude at index 8.
			 */
			public Stop(Cursor c) {
				this(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4),
					 c.getDouble(5), c.getDouble(6), c.getDouble(7), c.getDouble(8),
					 c.getInt(9), c.getInt(10), c.getInt(11));
			}
			/**
			 * Only the overload is chosen by the flag; its value is never read. The missing fields
			 * become 0 or "", so toString and equals still find non-null strings in ar.
			 */
			public Stop(Cursor c, boolean sixColumns) {
				this(c.getInt(0), 0, "", c.getString(1), c.getString(2), 0, 0,
					 c.getDouble(3), c.getDouble(4), 0, 0, c.getInt(5));
			}

			/**
			 * Inclusive square test, e.g. a stop at latitude 43.0 matches a fix at 43.0004 with
			 * the normal limit; a fix at 43.0007 matches only if the stop is marked last (limit
			 * 0.000955).
			 */
			boolean ptInRect(double lat, double lng) {
				double limit = last?PTINRECT_LIMIT_LAST:PTINRECT_LIMIT;
				return ((lng >= this.lng - limit)  && 
						(lng <= this.lng + limit) &&
						(lat >= this.lat - limit) && 
						(lat <= this.lat + limit));
			}

			@Override
			public int describeContents() {
				return 0;
			}
			@Override
			public void writeToParcel(Parcel dest, int flags) {
				dest.writeInt(_id);
				dest.writeInt(st);
				dest.writeString(ar);
				dest.writeString(nm);
				dest.writeString(rd);
				dest.writeDouble(nc);
				dest.writeDouble(ac);
				dest.writeDouble(lat);
				dest.writeDouble(lng);
				dest.writeInt(arn);
				dest.writeInt(nmn);
				dest.writeInt(sg);
				dest.writeInt(last ? 1 : 0);
			}
			public static final Parcelable.Creator<Stop> CREATOR =
					new Parcelable.Creator<Stop>() {
						@Override
						public Stop createFromParcel(Parcel in) {
							// Reads fields in exactly the order writeToParcel wrote them, which is
							// also the constructor's order; last is restored afterwards because
							// the constructor always clears it.
							Stop ret = new Stop(in.readInt(), in.readInt(),
												in.readString(), in.readString(), 
												in.readString(), in.readDouble(), 
												in.readDouble(), in.readDouble(), 
												in.readDouble(), in.readInt(), 
												in.readInt(), in.readInt());
							ret.last = in.readInt() != 0;
							return ret;
						}
						@Override
						public Stop[] newArray(int size) {
							return new Stop[size];
						}
			};
			@Override
			public String toString() {
				return "#" + _id + ":" + st + " " + ar + "/" + nm;
			}
			@Override
			public boolean equals(Object o) {
				// Compares names and coordinates but not _id or st, so the same physical stop on
				// two legs counts as equal.
				Stop s = (Stop)o;
				return (this.ar.equals(s.ar) && this.nm.equals(s.nm) && this.rd.equals(s.rd) && 
					   this.lat == s.lat && this.lng == s.lng);
			}
		}
		public int db, bound;
		public String route;
		public ArrayList<Stop> stops;
		/**
		 * Keeps the given list itself, as the parcel creator relies on when it passes
		 * readArrayList's result.
		 */
		public NavigationItem(int db, String route, int bound, ArrayList<Stop> stops) {
			this.db = db;
			this.route = route;
			this.bound = bound;
			this.stops = stops;
		}
		/**
		 * Adds one Stop per cursor row via the twelve-column constructor; an empty cursor gives an
		 * empty stop list. The cursor is left open and positioned after its last row.
		 */
		public NavigationItem(int db, String route, int bound, Cursor c) {
			this.db = db;
			this.route = route;
			this.bound = bound;
			this.stops = new ArrayList<Stop>();
			if (c.moveToFirst()) {
				do {
					this.stops.add(new Stop(c));
				} while (c.moveToNext());
			}
		}
		@Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(db);
			dest.writeString(route);
			dest.writeInt(bound);
			// Each Stop goes in as a Parcelable, so reading it back needs Stop's class loader, as
			// the creator below supplies.
			dest.writeList(stops);
		}
		public static final Parcelable.Creator<NavigationItem> CREATOR =
			new Parcelable.Creator<NavigationItem>() {
				@Override
				public NavigationItem createFromParcel(Parcel in) {
					return new NavigationItem(in.readInt(), in.readString(),
											  in.readInt(), in.readArrayList(Stop.class.getClassLoader()));
				}
				@Override
				public NavigationItem[] newArray(int size) {
					return new NavigationItem[size];
				}
			};
	}
    private final IBinder _binder = new NavigationServiceBinder();
    private PowerManager.WakeLock _wl;
    private OnNavigationChangeListener _oncl = null;
	private String _title, _lastStatus = null;
	private NotificationManager _nm;
	private PendingIntent _pi;
	/**
	 * Legs in travel order; set from the start intent and read by showNotification for the title.
	 */
	private ArrayList<NavigationItem> _items;
	/**
	 * Both are -1 until the first stop matches, then point at the leg and stop last matched.
	 */
	private int _stopIndex, _navIndex;
    /**
     * _instop says whether the latest fix was inside the matched stop's box; _nostart is set when
     * the location connection failed; _approachTrigger lets the approach dialog fire once per leg.
     */
    private boolean _instop, _nostart = false, _approachTrigger = false;
    private GoogleApiClient _googleApiClient;
    /**
     * Static so the screen wake lock taken for a dialog can be read through getWakeLock and
     * cleared through resetWakeLock without a service reference.
     */
    private static PowerManager.WakeLock sWakelock = null;

	LocationListener _ll = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// The search starts at the current leg and stop (or 0,0 before any match), so stops
			// already passed are never matched again; c and c2 track the candidate while scanning.
			int c = _navIndex, c2 = _stopIndex;
			// True only when nothing has matched yet, so the first stop reached never raises the
			// approach dialog.
			boolean firstTrigger = _stopIndex == -1;
			c = c==-1?0:c;
			c2 = c2==-1?0:c2;
			for (ListIterator<NavigationItem> it = _items.listIterator(c); it.hasNext();) {
				NavigationItem ni = it.next();
				for (ListIterator<NavigationItem.Stop> it2 = ni.stops.listIterator(c2); it2.hasNext();) {
					NavigationItem.Stop s = it2.next();
					if (s.ptInRect(location.getLatitude(), location.getLongitude())) {
						// Repeated fixes inside the same stop's box change nothing, so
						// notifications and dialogs fire once per stop; coming back into it
						// after leaving only marks the device as in the stop again.
						if (c != _navIndex || c2 != _stopIndex) {
							Log.i(LOGTAG, "Matching stop: " + ni.route + "@" + s.st + "[" + s.nm + "] c=" + c + " _ni=" + _navIndex + " c2=" + c2 + " _si=" + _stopIndex);
							_navIndex = c;
							_stopIndex = c2;
							_instop = true;
							if (_oncl != null)
								_oncl.onNavigationChange(_navIndex, _stopIndex, !_instop);
							boolean showDialog = false;
							if (ResponseHandler.verifyKey(NavigationService.this.getBaseContext(), "SKBI") == 0) {
								
							}
							SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
							// Final leg, e.g. 5 stops: index 4 ends the trip; index 3 (one stop
							// left) gives ns_prepare3; index 1 gives ns_left1 with 3 and a dialog
							// only if the reminder setting is 3 or more.
							if (_navIndex == _items.size() - 1) {
								int count = _items.get(_navIndex).stops.size();
								if (count == _stopIndex + 1) {
									((BusInfoNGApplication)getApplication()).getDefaultTracker().send(
											new HitBuilders.EventBuilder().setCategory("info").setAction("navigation").setLabel("normalend").build());
									showNotification(R.string.ns_prepare1);
									showDialog = true;
									// Updates are removed and the client nulled before stopSelf,
									// so onDestroy skips its own removal.
									LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, _ll);
									_googleApiClient.disconnect();
									_googleApiClient = null;
									stopSelf();
								} else {
									// The reminder count is stored as a string, defaulting to "2";
									// 0 turns the approach dialog off.
									int stopLeft = Integer.parseInt(sp.getString("navigationreminder", "2"));
									if (count - _stopIndex - 1 == 1) {
										showNotification(R.string.ns_prepare3);
										showDialog = true;
									} else {
										showNotification(R.string.ns_left1, count - _stopIndex - 1);
										if (stopLeft != 0 &&
												count - _stopIndex - 1 <= stopLeft && !firstTrigger && !_approachTrigger) {
											showDialog = true;
											_approachTrigger = true;
										}
									}
								}
							} else {
								// Earlier leg: reaching its last stop prompts the transfer and
								// clears _approachTrigger so the next leg can raise its own
								// approach dialog.
								int count = _items.get(_navIndex).stops.size();
								if (count == _stopIndex + 1) {
									showNotification(R.string.ns_prepare2);
									showDialog = true;
									_approachTrigger = false;
								} else {
									int stopLeft = Integer.parseInt(sp.getString("navigationreminder", "2"));
									if (count - _stopIndex - 1 == 1) {
										showNotification(R.string.ns_prepare4);
										showDialog = true;
									} else {
										showNotification(R.string.ns_left2, count - _stopIndex - 1);
										if (stopLeft != 0 &&
												count - _stopIndex - 1 <= stopLeft && !firstTrigger && !_approachTrigger) {
											showDialog = true;
											_approachTrigger = true;
										}
									}
								}
							}
							// showNotification has already put this fix's text into _lastStatus,
							// which the dialog shows; the screen wake lock is left held here and
							// is reachable through getWakeLock.
							if (showDialog) {
				                // Wake the device and pop up the current status
				                PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
				                sWakelock = pm.newWakeLock(
				                		PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, 
				                		NavigationService.class.getSimpleName());
				                sWakelock.acquire();

								Intent i3 = new Intent(NavigationService.this, AlertDialogActivity.class);
								i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								i3.putExtra("title", _title);
								i3.putExtra("msg", _lastStatus);
								i3.putExtra("icon", android.R.drawable.ic_dialog_info);
								startActivity(i3);
							}
						} else if (!_instop) {
							_instop = true;
							if (_oncl != null)
								_oncl.onNavigationChange(_navIndex, _stopIndex, !_instop);
						}
						// -1 marks a match and makes the outer loop stop as well.
						c2 = -1;
						break;
					}
					c2++;
				}
				if (c2 == -1)
					break;
				// A leg with no match hands the search to the next leg, starting at its first
				// stop.
				c2 = 0;
				c++;
			}
			// No stop box holds the fix: a device that was in a stop is now reported as having
			// left it.
			if (c2 != -1 && _instop) {
				Log.i(LOGTAG, "Leave Stop");
				_instop = false;
				if (_oncl != null)
					_oncl.onNavigationChange(_navIndex, _stopIndex, !_instop);
			}
			// Nothing matched yet in the whole trip, so the status stays on the waiting text.
			if (c2 != -1 && _navIndex == -1)
				showNotification(R.string.ns_wait1);
			if (location.hasAccuracy() && _oncl != null) {
				_oncl.reportAccuracy(location.getAccuracy());
			}
		}
	};
    
	@Override
	public void onConnected(Bundle bundle) {
        // Updates are requested only here, once the client is connected: every 1000 ms, at most
        // every 500 ms, high accuracy.
        LocationRequest locationRequest = new LocationRequest().setInterval(1000).setFastestInterval(500).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationServices.FusedLocationApi.requestLocationUpdates(_googleApiClient, locationRequest, _ll);
	}
	@Override
	public void onConnectionSuspended(int i) {
	}
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		// Without location the trip cannot run: the alert is shown, _nostart makes a listener that
		// attaches later be invalidated at once, and _wl is nulled so onDestroy does not release
		// it again.
		Intent i3 = new Intent(this, AlertDialogActivity.class);
		i3.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i3.putExtra("title", _title);
		i3.putExtra("msg", getString(R.string.ns_nodevice));
		i3.putExtra("icon", android.R.drawable.ic_dialog_alert);
		startActivity(i3);
		_nostart = true;
		_wl.release();
		_wl = null;
		stopSelf();
	}

	public static PowerManager.WakeLock getWakeLock() {
    	return sWakelock;
    }
    public static void resetWakeLock() {
    	sWakelock = null;
    }
    
    /**
     * A new listener replaces and invalidates the old one, then gets the current position (only if
     * a stop has matched) and the last status text.
     */
    public void setOnNavigationChangeListener(OnNavigationChangeListener oncl) {
    	if (oncl != null && _nostart) { 
    		oncl.invalidate();
			stopSelf();
		} else {
	    	if (_oncl != null)
	    		_oncl.invalidate();
	    	this._oncl = oncl;
	    	if (_oncl != null) {
	    		if (_stopIndex != -1) {
	    			_oncl.onNavigationChange(_navIndex, _stopIndex, !_instop);
	    		}
	    		if (_lastStatus != null) {
	    			_oncl.onStatusTextChange(_lastStatus);
	    		}
	    	}
    	}
    }
    /**
     * Returns the service's own list, not a copy.
     */
    public final ArrayList<NavigationItem> getItems() {
    	return _items;
    }
	
	public class NavigationServiceBinder extends Binder {
		NavigationService getService() {
            return NavigationService.this;
        }
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _binder;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.enableLogging("skbilog.txt");
		Log.enableExceptionHandler(this);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Sends the older start callback through the same path as onStartCommand.
		onStartCommand(intent, 0, startId);
	}
	@SuppressWarnings("deprecation")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// With data the result becomes START_NOT_STICKY|START_REDELIVER_INTENT, so a killed
		// service is restarted with the same trip; without data it stays not sticky and stops.
		int ret = START_NOT_STICKY;
		if (intent.hasExtra("data")) {
			((BusInfoNGApplication)getApplication()).getDefaultTracker().send(
					new HitBuilders.EventBuilder().setCategory("info").setAction("navigation").setLabel("start").build());
			_googleApiClient = new GoogleApiClient.Builder(this)
	        .addConnectionCallbacks(this)
	        .addOnConnectionFailedListener(this)
	        .addApi(LocationServices.API)
	        .build();
			_googleApiClient.connect();
			Log.i(LOGTAG, "Received start id " + startId + ": " + intent);
			// _items must be set before showNotification, whose first call builds the title from
			// the last stop of the last leg.
			_items = intent.getExtras().getParcelableArrayList("data");
			showNotification(R.string.ns_wait2);
			_stopIndex = _navIndex = -1;
			_instop = false;
			_wl = ((PowerManager)getSystemService(Context.POWER_SERVICE)).
					newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, LOGTAG);
			_wl.acquire();
	        Log.i(LOGTAG, "Added: START_REDELIVER_INTENT");
	        ret |= START_REDELIVER_INTENT;
		} else {
			((BusInfoNGApplication)getApplication()).getDefaultTracker().send(
					new HitBuilders.EventBuilder().setCategory("error").setAction("navigation").setLabel("nodata").build());
			Log.e(LOGTAG, "onStartCommand(): data not available!");
			stopSelf();
		}
		return ret;
	}
	/**
	 * Each release is guarded because the end-of-trip and connection-failure paths may already
	 * have dropped the client or wake lock; notification id 1 matches startForeground.
	 */
	@Override
	public void onDestroy() {
		// Cleanup
		if (_googleApiClient != null) {
			LocationServices.FusedLocationApi.removeLocationUpdates(_googleApiClient, _ll);
			_googleApiClient.disconnect();
			_googleApiClient = null;
		}
		if (_oncl != null)
			_oncl.invalidate();
		if (_nm != null)
			_nm.cancel(1);
		if (_wl != null)
			_wl.release();
		Toast.makeText(this, getString(R.string.ns_end), Toast.LENGTH_SHORT).show();
		super.onDestroy();
	}

	private void showNotification(int id) {
		showNotification(id, 0);
	}
	private void showNotification(int id, int opt) {
        // First call: set up the notification manager, intent and title
		if (_nm == null) {
			_nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			_pi = PendingIntent.getActivity(this, 0, new Intent(this, NavigationActivity.class), 0);
			ArrayList<NavigationItem.Stop> s = _items.get(_items.size() - 1).stops;
			_title = getString(R.string.ns_title) + s.get(s.size() - 1).nm;
			Toast.makeText(this, getString(R.string.ns_start), Toast.LENGTH_SHORT).show();
		}
			
		// opt fills the count in strings such as ns_left1; String.format ignores it for strings
		// without a placeholder.
		String text = String.format(getString(id), opt);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(_title)
                .setContentText(text)
                .setContentIntent(_pi);
        // Reusing id 1 replaces the notification each time and keeps the service in the
        // foreground.
        startForeground(1, builder.build());

        // Send the status text back to the listener
        if (_oncl != null) {
        	_oncl.onStatusTextChange(text);
        }
        _lastStatus = text;
	}
	/**
	 * Stopping first ends any trip in progress through onDestroy, so the new trip starts from
	 * scratch; the activity needs FLAG_ACTIVITY_NEW_TASK because c need not be an activity.
	 */
	public static void startNavigation(Context c, ArrayList<NavigationItem> ni) {
		Intent i = new Intent(c, NavigationService.class);
		c.stopService(i);
		i.putParcelableArrayListExtra("data", ni);
		c.startService(i);
		Intent i2 = new Intent(c, NavigationActivity.class);
		i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(i2);
	}
}
