/*
 * Static helpers for the bus-info screens. They apply the stored language choice to the app locale
 * and query stops, areas and names through DatabaseProvider. They read a route's timetable text
 * from a zipped data set chosen by language, keep an ordered list of open activities, open the map
 * screen with a cursor's stops, and fetch next departures in the background into a dialog.
 * setLanguage and getTimetable both read the "language" preference, a string index 0 to 3 where 0
 * stands for the device locale.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.HitBuilders;
import com.pelmetro.businfo.extra.ATF;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Utility {

	/**
	 * Index 0 maps to the locale that was default when this first ran, 1 to English, and 2 and 3
	 * to the two Chinese locales. The choice is set both on the resources configuration and as the
	 * JVM default, and that default is returned.
	 */
	public static Locale setLanguage(Context cnxt) {
		SharedPreferences sp = cnxt.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
		int lang = Integer.parseInt(sp.getString("language", "0"));
		
		// Captured once, before setDefault replaces it, so choosing index 0 later restores the
		// device locale rather than the last chosen one.
		if (sDefaultLocale == null)
			sDefaultLocale = Locale.getDefault();
		Locale[] locales = new Locale[] { sDefaultLocale, Locale.ENGLISH, Locale.TRADITIONAL_CHINESE, Locale.SIMPLIFIED_CHINESE };
		Log.i("SKBI-U", "lang=" +lang);
		
		Resources r = cnxt.getResources();
		Configuration c = r.getConfiguration();
		c.locale = locales[lang];
		Locale.setDefault(locales[lang]);
		cnxt.getResources().updateConfiguration(c, r.getDisplayMetrics());
		return Locale.getDefault();
	}
	
	public static class RouteItem {
		public int db;
		public String route;
		public String src1, dst1, src2, dst2;
		
		public RouteItem(int db, String route) {
			this.db = db;
			this.route = route;
		}
		
		@Override
		public String toString() {
			return db +"\t" +route;
		}
	};
	
	public static class PositionSearchResult implements Comparable<PositionSearchResult> {
		public int _id, sg, nmn;
		public double lat, lng, distance;
		public String nm, rd;
		
		public PositionSearchResult(int id, String nm, String rd, double lat, double lng, int sg, double lng2, double lat2) {
			_id = id;
			this.nm = nm;
			this.rd = rd;
			this.lng = lng;
			this.lat = lat;
			this.sg = sg;
			// Straight-line distance in degrees divided by 9.55e-6: a difference of 0.001 in
			// longitude alone gives about 104.7.
			this.distance = (Math.sqrt(Math.pow(Math.abs(lng - lng2), 2) + 
					              Math.pow(Math.abs(lat - lat2), 2)) / 9.55e-6);
		}
		
		public PositionSearchResult(Cursor c, double lat2, double lng2) {
			// Columns are read as _id, n, r, t, g, s, so t is the latitude and g the longitude.
			// The query point is passed as lng2 before lat2 to match the constructor's order.
			this(c.getInt(0), c.getString(1), c.getString(2), c.getDouble(3), c.getDouble(4), c.getInt(5), lng2, lat2); 
		}
		
		@Override
		public int compareTo(PositionSearchResult another) {
			// Ascending by distance, so sorting puts the nearest stop first.
			return distance == another.distance ? 0 : (distance < another.distance ? -1 : 1);
		}
		
		@Override
		public String toString() {
			return "{_id=" +_id +" nm=" +nm +" rd=" +rd +" lat=" +lat +" lng=" +lng +" sg=" +sg +" nmn=" +nmn +" dst=" +distance +"}";
		}
	};

	/**
	 * Maps a route prefix letter to its string resource; 'S' and 'T' share one.
	 */
	private static final HashMap<Character, Integer> sPrefix;
	static {
		sPrefix = new HashMap<Character, Integer>();
		sPrefix.put('P', R.string.db_nwst_p);
		sPrefix.put('M', R.string.db_nwst_m);
		sPrefix.put('E', R.string.db_nwst_e);
		sPrefix.put('H', R.string.db_nwst_h);
		sPrefix.put('S', R.string.db_nwst_t);
		sPrefix.put('T', R.string.db_nwst_t);
		sPrefix.put('N', R.string.db_nwst_n);
		sPrefix.put('1', R.string.db_nwst_1);
	}
	
	/**
	 * For db 5 only 'N' is translated, and any other letter comes back as itself. For other dbs an
	 * unmapped letter gives "??? " followed by the letter.
	 */
	public static String getPrefix(Context cnxt, int db, Character c) {
		if (db == 5)
			return c == 'N' ? cnxt.getString(sPrefix.get(c)) : Character.toString(c);
		else if (sPrefix.containsKey(c))
			return cnxt.getString(sPrefix.get(c));
		else
			return "??? " + c;
	}
	private static final ArrayList<Activity> sTasklist = new ArrayList<Activity>();
	private static Activity sMainactivity = null;
	private static Locale sDefaultLocale = null; 
	
	public static void pushTask(Activity activity) {
		sTasklist.add(activity);
	}

	/** The open screens' titles (each screen's toString()), oldest first. */
	public static String[] getTasks(Context cnxt) {
		String[] tasks = new String[sTasklist.size()];
		for (int i = 0; i < tasks.length; i++)
			tasks[i] = sTasklist.get(i).toString();
		return tasks;
	}

	/**
	 * Drops the given activity wherever it sits, not only at the end.
	 */
	public static void removeLastTask(Activity activity) {
		sTasklist.remove(activity);
	}

	public static void setCurrentTask(Activity activity) {
		// Every activity after the given one is finished and dropped. For [A, B, C] and A, id is
		// 1, so B and C go; an activity not in the list gives id 0 and empties the list.
		int id = sTasklist.indexOf(activity) + 1;
		while (sTasklist.size() > id) {
			Activity a = sTasklist.get(id);
			// One already finishing is not finished again, but it is still removed.
			if (!a.isFinishing())
				a.finish();
			sTasklist.remove(a);
		}
	}

	private static final String LOGTAG = "SKBI-U";
	
	/**
	 * Returns the text of entry "db_route.txt", or of "db_route_2.txt" when that entry comes right
	 * after it. Returns null when neither is found or reading fails.
	 */
	public static String getTimetable(Context cnxt, int db, String route) {
		String filename = db + "_" + route + ".txt";
		String filename2 = db + "_" + route + "_2.txt";
		String retVal = null;
		ZipInputStream zis = null;

		try {
			SharedPreferences sp = cnxt.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
			int lang = Integer.parseInt(sp.getString("language", "0"));
			InputStream is;
			// Slot 0 is never used, since language 0 is resolved to 1, 2 or 3 below.
			int[] rscs = new int[] { 0, R.raw.data_e, R.raw.data_t, R.raw.data_s };

			// For the device locale, the two Chinese locales pick their own data and anything else
			// picks English.
			if (lang == 0) {
				Locale lc = Locale.getDefault();
				if (lc.equals(Locale.TRADITIONAL_CHINESE))
					lang = 2;
				else if (lc.equals(Locale.SIMPLIFIED_CHINESE))
					lang = 3;
				else
					lang = 1;
			}
			int rsc = rscs[lang];

			// Once "dbdate" is stored, the downloaded archive in the app's files is read instead
			// of the bundled raw resource.
			if (sp.contains("dbdate"))
				is = cnxt.openFileInput(new String[] { "", "data_e.zip", "data_t.zip", "data_s.zip" }[lang]);
			else
				is = cnxt.getResources().openRawResource(rsc);
			
			zis = new ZipInputStream(is);
			ZipEntry ze;
			boolean matched = false;

			while ((ze = zis.getNextEntry()) != null) {
				// After the first hit, only an immediately following "_2" entry is read, and it
				// replaces retVal; any other entry stops the search.
				if ((!matched && ze.getName().equalsIgnoreCase(filename)) || ze.getName().equalsIgnoreCase(filename2)) {
					Log.i(LOGTAG, "match: fn=" + ze.getName() + " f1=" + filename + " f2=" + filename2);
					// The entry is read to its end, as a streamed zip records no size in its header.
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] b = new byte[8192];
					int read;
					while ((read = zis.read(b)) > -1)
						bos.write(b, 0, read);
					// CR characters are removed so lines end with \n only.
					retVal = new String(bos.toByteArray(), "UTF-8").replaceAll("\r", "");
					
					if (!matched)
						matched = true;
					else
						break;

				} else if (matched) {
					Log.i(LOGTAG, "unmatch: expected=" + filename2 + " found=" + ze.getName());
					break;
				}
			}
			
	        // ze is null only when the loop ran to the end of the archive instead of stopping at a
	        // break.
	        if (ze == null) {
	            Log.w(LOGTAG, "getTimetable: No hit for " +filename);
	        }
	
			zis.close();
		} catch (IOException ex) {
			Log.e(LOGTAG, "getTimetable: ZIP Error", ex);
			// the stream is closed on an error too
			try {
				if (zis != null) zis.close();
			} catch (IOException e) {
			}
		}
		
		return retVal;
	}

	/**
	 * Queries table tbl through the provider for column out where fld equals val. Returns the
	 * first row's int, or -1 with a warning if there is no row.
	 */
	private static int getGenericId(Context cnxt, String tbl, String out, String fld, String val) {
		Cursor c = cnxt.getContentResolver().query(DatabaseProvider.Contract.getUri("g/" +tbl), new String[] { out }, fld +"=?", new String[] { val }, null);

		int ret = -1;

		if (c.moveToNext()) {
			ret = c.getInt(0);
		} else {
			Log.w("SKBI-U", "getGenericId(): No result! tbl=" +tbl +" fld=" +fld +" val=" +val);
		}

		c.close();
		return ret;
	}

	public static int getNameID(Context cntx, String rd) {
		return getGenericId(cntx, "n", "_id", "r", rd);
	}
	
	public static int getAreaIDWithNm(Context cntx, String nm) {
		return getGenericId(cntx, "a", "_id", "n", nm);
	}
	
	public static int getStopGroupID(Context cntx, String rd) {
		return getGenericId(cntx, "n", "s", "r", rd);
	}
	
	/**
	 * id is concatenated into the selection, which joins rows on n.a = a._id.
	 */
	public static Cursor findAreaWithName(Context cntx, int id) {
		return cntx.getContentResolver().query(DatabaseProvider.Contract.getUri("g/a,s"),
		        					   new String[] { "a._id AS _id", "a.n" },
		        					   "n_id=" +id +" AND n.a=a._id", null, null);
	}
	
	/**
	 * Matches nm anywhere in n or r, keeps rows with s above 0, and sorts by n then r. The
	 * constant _id together with DISTINCT lets identical rows collapse.
	 */
	public static Cursor findStopsWithName(Context cntx, String nm) {
		return cntx.getContentResolver().query(DatabaseProvider.Contract.getUri("g/n"), 
									new String[] {"DISTINCT -1 AS _id", "n", "r", "t", "g", "s"}, 
									"s>0 AND (n LIKE ? OR r LIKE ?)",
									new String[] { "%" +nm +"%", "%" +nm +"%" }, "n,r");
	}
	
	public static ArrayList<PositionSearchResult> findStopsWithCoordinate(Context cntx, double lat, double lng) {
		// 0.0023875 degrees equals 250 × 9.55e-6, so the box reaches exactly as far as the
		// distance cutoff applied below.
		final double RANGE = 0.23875 / 100;	
		
		Cursor c = cntx.getContentResolver().query(DatabaseProvider.Contract.getUri("g/n"), 
				new String[] {"_id", "n", "r", "t", "g", "s"}, 
				"g BETWEEN " +(lng - RANGE) +" AND " +(lng + RANGE) +" AND t BETWEEN " +(lat - RANGE) +" AND " +(lat + RANGE), 
				null, null);
		
		ArrayList<PositionSearchResult> results = new ArrayList<PositionSearchResult>();
		
		if (c.moveToFirst()) {
			do {
				PositionSearchResult psr = new PositionSearchResult(c, lat, lng);
				// The box is a square whose corners lie beyond the cutoff; this exact check trims
				// them.
				if (psr.distance < 250)
					results.add(psr);
			} while (c.moveToNext());
			
			// Sorted nearest first; an empty cursor gives an empty list.
			Collections.sort(results);
			Log.i(LOGTAG, "findStopsWithCoordinate(): Results=" +results.size());
		} else {
			Log.i(LOGTAG, "findStopsWithCoordinate(): No hits!");
		}
		c.close();
		return results;
	}
	
	public static String cleanRoute(String route) {
		// Strings of five or more characters are cut to their first four and trimmed, so "12A  X"
		// gives "12A". Shorter ones come back unchanged.
		return route.length() >= 5 ? route.substring(0, 4).trim() : route;
	}
	

	// Menu item id 1 opens the map, 2 opens street view; no menu item means the map.
	public static void detailsGoogleHelper(Context ct, 
			Cursor c, android.view.MenuItem i, int pos, RouteItem ri, int bound,
			double lat, double lng, int fromArea, int toArea, int fromNameID) {
		// Other item ids fall through the switch and do nothing.
		int itemID = i == null ? 1 : i.getItemId();
		Log.i(LOGTAG, "[DGH] id=" +itemID);
		
		switch (itemID) {
		case 1:
		case 2: 	
			try {
				ArrayList<NavigationService.NavigationItem.Stop> stops = new ArrayList<NavigationService.NavigationItem.Stop>();
				
				// The cursor needs a first row. A six-column cursor uses the Stop constructor that
				// takes true.
				c.moveToFirst();
				do {
					stops.add(c.getColumnCount() == 6 ? new NavigationService.NavigationItem.Stop(c, true) : new NavigationService.NavigationItem.Stop(c));
				} while (c.moveToNext());
				
				Intent i1 = getMapClass(ct);
				i1.putExtra("type", 0);
				i1.putExtra("stops", stops);
				i1.putExtra("focus", pos);
				i1.putExtra("area1", fromArea);
				i1.putExtra("area2", toArea);
				i1.putExtra("name1", fromNameID);
				if (itemID == 2) {
					i1.putExtra("title", ct.getString(R.string.details_sview));
					i1.putExtra("streetview", true);
				} else {
					// Without ri the a2bd_title string is used. Otherwise the title is the route
					// followed by the first and last stop names.
					if (ri == null)
						i1.putExtra("title", ct.getString(R.string.a2bd_title));
					else
						i1.putExtra("title", ri.route +": " +stops.get(0).nm +"->" +stops.get(stops.size()-1).nm);
				}
				ct.startActivity(i1);
			} catch (Exception ex) {
				// Any failure shows an error dialog: the map message for id 1, the street view
				// message for id 2.
				new AlertDialog.Builder(ct)
					.setTitle(R.string.common_error)
					.setMessage(itemID == 1 ? R.string.details_nogmap : R.string.details_nosview)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(R.string.common_ok, null).show();
				Log.e(LOGTAG, "[DBH] Activity start error", ex);
			}
			break;
		}
	}

	public static Intent getMapClass(Context c) {
		return new Intent(c, ShowMap.class);
	}
	
	public static void showNextDeparture(Context context, final int db, final int routeId, final String route, final int side, final int stopNum, final String name, final double lat, final double lng) {
		new AsyncTask<Void, Void, String[]>() {
			private Context _ct;
			private int _db, _routeId, _side, _stopNum;
			private String _route, _name;
			private double _lat, _lng;
			private AlertDialog _ad;
			private String[] _result = null; 
			
			// Copies the arguments into fields before execute, since the task's callbacks read
			// only these fields.
			public AsyncTask<Void, Void, String[]> setParameters(Context context, int db, int routeId, String route, int side, int stopNum, String name, double lat, double lng) {
				_ct = context;
				_db = db;
				_route = route;
				_name = name;
				_lat = lat;
				_lng = lng;
				_routeId = routeId;
				_side = side;
				_stopNum = stopNum;
				
				return this;
			}
			
			@Override
			protected void onPreExecute() {
				// The OK button stays disabled until onPostExecute fills in the result; cancelling
				// only closes the dialog.
				_ad = new AlertDialog.Builder(_ct)
					.setTitle(_ct.getString(R.string.atf_title, _name))
					.setMessage(R.string.atf_wait)
					.setPositiveButton(android.R.string.ok, null)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						
						@Override
						public void onCancel(DialogInterface dialog) {
							
						}
					})
					.show(); 
				_ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
			}
			
			@Override
			protected String[] doInBackground(Void... params) {
				SharedPreferences sp = _ct.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
				String dbdate = sp.getString("dbdate", null);
				
				if (dbdate != null) {
					// Splits on "/" or, failing that, on "-". It then rebuilds the value with the
					// second and third fields zero-padded to two digits after the first, so 3 and
					// 7 become "03" and "07".
					String[] parts = dbdate.split("\\/");
					if (parts.length == 1)
						parts = dbdate.split("-");
					
					dbdate = String.format("%s%02d%02d", parts[0], Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
				}
				
				ATF.getInstance().fetchArrivals(_ct, dbdate, _db, _routeId, _route, _side, _stopNum, "", _lat, _lng, new ATF.ResultCallback() {
					@Override
					public void atfr(String[] d) {
						Log.i(LOGTAG, "atfr, d=" +d);
						if (_result != null)
							Log.i(LOGTAG, "d=" +d.length);
						_result = d;
					}
				});
				
				// _result holds data here only if the callback ran before fetchArrivals returned;
				// otherwise null is returned.
				Log.i(LOGTAG, "return, result=" +_result);
				if (_result != null)
					Log.i(LOGTAG, "result=" +_result.length);
				return _result;
			}
			
			@Override
			protected void onPostExecute(String[] result) {
				if (result != null && result.length != 0) {
					if (_ct instanceof Activity)
						((BusInfoNGApplication)((Activity)_ct).getApplication()).getDefaultTracker().send(
								(new HitBuilders.EventBuilder("info", "showNextDeparture"))
									.setLabel(_db +"/" +_route +"/" +result.length)
									.build());
					
					for (int c=0;c<result.length;c++) {
						String[] parts = result[c].split("\\|");
						// Each entry is "text|flag". The atf_e string is appended when there is no
						// flag or the flag is "1".
						result[c] = parts[0] +((parts.length == 1 || parts[1].equals("1")) ? _ct.getString(R.string.atf_e) : "");
					}
					
					// The message shows the current time as HH:mm, then the entries one per line,
					// then the note.
					_ad.setMessage(_ct.getString(R.string.atf_request, new SimpleDateFormat("HH:mm").format(new Date())) 
							+ "\n\n" + TextUtils.join("\n", result) + "\n\n" +_ct.getString(R.string.atf_note));
				} else {
					// A null or empty result sends a dataerror event labelled with db, route and
					// position, then shows atf_no.
					if (_ct instanceof Activity)
						((BusInfoNGApplication)((Activity)_ct).getApplication()).getDefaultTracker().send(
								(new HitBuilders.EventBuilder("dataerror", "showNextDeparture"))
									.setLabel(_db +"/" +_route +"/" +_lat +"/" +_lng)
									.build());
					_ad.setMessage(_ct.getString(R.string.atf_no));
				}
				_ad.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
			}
		}.setParameters(context, db, routeId, route, side, stopNum, name, lat, lng).execute();
	}
}
