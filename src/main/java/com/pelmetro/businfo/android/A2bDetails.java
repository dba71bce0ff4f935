/*
 * Shows a one- or two-leg trip result passed in the intent extra "data": it fills route names,
 * logos, total distance and price, then loads each leg's stops from the provider's "a2b/gsa" query
 * into two StaticLists. The stop queries run in runnables posted to the lists, so the adapters,
 * and the per-leg fares in text7 and text8, appear only after onCreate has returned. The click,
 * context-menu and options-menu handlers all read stop rows from those adapters' cursors, and
 * startNavigation turns the same cursors into NavigationService items. onCreate pushes the
 * activity with Utility.pushTask, and finish pops it again.
 */
package com.pelmetro.businfo.android;

import android.content.Intent;
import android.content.res.Resources;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteCursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class A2bDetails extends BaseActivity {
	private final static String LOGTAG = "SKBI-A2BD";
	/**
	 * Kept in a field so the listeners and startNavigation can still reach the route items and
	 * bounds once onCreate is done.
	 */
	private A2b.A2bAdvancedResult advancedResult;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Resources r = getResources();
		r.getDisplayMetrics();

		setContentView(R.layout.a2bdetails);
		setTitle(R.string.a2bd_title);

		// The intent must carry extras with a "data" entry of this type, or this cast and lookup
		// fail.
		final A2b.A2bAdvancedResult ar = (A2b.A2bAdvancedResult)getIntent().getExtras().get("data");
		this.advancedResult = ar;
		final StaticList sl = (StaticList)findViewById(R.id.list1);
		final StaticList sl2 = (StaticList)findViewById(R.id.list2);

		// The selection arguments are the first leg's route, bound, from and to values, in that
		// order; column 6 of the first row is shown as that leg's fare.
		sl.post(new Runnable() {
			public void run() {
				Cursor c = getContentResolver().query(DatabaseProvider.Contract.getUri("a2b/gsa"), null, null, new String[] { Integer.toString(ar.route1), Integer.toString(ar.route1bound), Integer.toString(ar.route1from), Integer.toString(ar.route1to) }, null);
				Bundle b = getIntent().getExtras();
				if (c.moveToFirst()) {
					TextView t = (TextView)findViewById(R.id.text7);
					t.setText("HK$" + c.getDouble(6));
				}
				// The adapter also receives the source and destination types and ids from the
				// extras.
				sl.setAdapter(new Details.StopItemAdapter(A2bDetails.this, c, b.getInt("srctype"), b.getInt("dsttype"), b.getInt("src"), b.getInt("dst")));
			}
		});

		// One listener serves both lists and builds a message from columns 1 to 4; columns 5 and 6
		// are added only when nonzero, so a 0 in column 5 drops the main_hd line.
		final AdapterView.OnItemClickListener oicl = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i("SKBI-ABD", "position=" + position);
				CursorAdapter a = (CursorAdapter)parent.getAdapter();
				Cursor c = a.getCursor();
				c.moveToPosition(position);
				StringBuffer sb = new StringBuffer();
				sb.append(getString(R.string.details_stop) + c.getString(1) + "\n");
				sb.append(getString(R.string.details_area) + c.getString(2) + "\n");
				sb.append(getString(R.string.details_name) + c.getString(3) + "\n");
				sb.append(getString(R.string.details_location) + c.getString(4) + "\n");
				float d = c.getFloat(5);
				if (d != 0) sb.append(getString(R.string.main_hd) + d + "\n");
				d = c.getFloat(6);
				if (d != 0) sb.append(getString(R.string.main_ac) + d);
				new AlertDialog.Builder(A2bDetails.this).setMessage(sb.toString()).setTitle(getString(R.string.details_title)).setPositiveButton(getString(R.string.common_ok), null).show();
			}
		};
		sl.setOnItemClickListener(oicl);
		
		// Also shared by both lists; the menu is built only when column 7 of the pressed row is
		// nonzero, otherwise the long press shows nothing.
		final View.OnCreateContextMenuListener occml = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, final View v, ContextMenu.ContextMenuInfo menuInfo) {
				final int pos = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				final Cursor c = ((StaticList)v).getAdapter().getCursor();
				c.moveToPosition(pos);
				if(c.getDouble(7) != 0) {
					MenuItem.OnMenuItemClickListener omicl = new MenuItem.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Item 3 navigates to this row, on the second leg when the pressed
							// view is not list1; item 4 opens FindStopResult with column 10 and
							// the name in column 3; items 1 and 2 go to detailsGoogleHelper with
							// this leg's route item and columns 7, 8 and 10.
							if (item.getItemId() == 3) {
								// Navigation
								startNavigation(v != sl, pos);
							} else if (item.getItemId() == 4) {
								Intent i = new Intent(A2bDetails.this, FindStopResult.class);
								i.putExtra("index", c.getInt(10));
								i.putExtra("itemstring", c.getString(3));
								startActivity(i);
							} else {
								Log.i("A2BD", "mi=" + item.getMenuInfo());
								Utility.detailsGoogleHelper(A2bDetails.this, c, item, pos, ((v == sl) ? advancedResult.route1item : advancedResult.route2item), 0, c.getDouble(7), c.getDouble(8), 0, 0, c.getInt(10));
							}
							// Returning false lets the menu system carry on with its normal
							// handling of the item.
							return false;
						}
					};
		
					menu.add(0, 1, 0, R.string.details_gmap).setOnMenuItemClickListener(omicl);
					menu.add(0, 2, 0, R.string.details_sview).setOnMenuItemClickListener(omicl);
					menu.add(0, 3, 0, R.string.details_navigate).setOnMenuItemClickListener(omicl);
					menu.add(0, 4, 0, R.string.details_routes).setOnMenuItemClickListener(omicl);
				}
			}
		};
		sl.setOnCreateContextMenuListener(occml);

		TextView tv = (TextView)findViewById(R.id.text1);
		tv.setText(Utility.cleanRoute(ar.route1item.route));
		ImageView iv = (ImageView)findViewById(R.id.icon1);
		iv.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(this, ar.route1item.db));

		tv = (TextView)findViewById(R.id.text5);
		tv.setText(Utility.cleanRoute(ar.route1item.route));
		iv = (ImageView)findViewById(R.id.icon3);
		iv.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(this, ar.route1item.db));
		
		// A zero distance leaves text3 untouched; otherwise the value is divided by 0.00955, so
		// 0.0191 is shown as "2.00KM".
		if (ar.totaldist != 0) {
			tv = (TextView)findViewById(R.id.text3);
			tv.setText(String.format("%.2f", ar.totaldist / 0.00955) + "KM");
		}

		tv = (TextView)findViewById(R.id.text4);
		tv.setText("HK$" + Double.toString(ar.totalprice));

		findViewById(R.id.route1).setBackgroundResource(android.R.drawable.btn_default);
		findViewById(R.id.route1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(A2bDetails.this, RouteSearch.class);
				i.putExtra("id", ar.route1);
				startActivity(i);
			}
		});
		
		// With no second route, list2 never gets an adapter, and later code treats a null list2
		// adapter as a one-leg trip.
		if (ar.route2item != null) {
			tv = (TextView)findViewById(R.id.text2);
			tv.setText(Utility.cleanRoute(ar.route2item.route));
			iv = (ImageView)findViewById(R.id.icon2);
			iv.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(this, ar.route2item.db));
			
			tv = (TextView)findViewById(R.id.text6);
			tv.setText(Utility.cleanRoute(ar.route2item.route));
			iv = (ImageView)findViewById(R.id.icon4);
			iv.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(this, ar.route2item.db));

			findViewById(R.id.route2).setBackgroundResource(android.R.drawable.btn_default);
			findViewById(R.id.route2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(A2bDetails.this, RouteSearch.class);
					i.putExtra("id", ar.route2);
					startActivity(i);
				}
			});

			sl2.post(new Runnable() {
				public void run() {
					Cursor c = getContentResolver().query(DatabaseProvider.Contract.getUri("a2b/gsa"), null, null, new String[] { Integer.toString(ar.route2), Integer.toString(ar.route2bound), Integer.toString(ar.route2from), Integer.toString(ar.route2to) }, null);
					Bundle b = getIntent().getExtras();
					if (c.moveToFirst()) {
						TextView t = (TextView)findViewById(R.id.text8);
						t.setText("HK$" + c.getDouble(6));
					}
					sl2.setAdapter(new Details.StopItemAdapter(A2bDetails.this, c, b.getInt("srctype"), b.getInt("dsttype"), b.getInt("src"), b.getInt("dst")));
				}
			});
			sl2.setOnItemClickListener(oicl);
			sl2.setOnCreateContextMenuListener(occml);
		} else {
			View vv = findViewById(R.id.rightArrow);
			vv.setVisibility(View.GONE);
		}
		
		// Paired with Utility.removeLastTask in finish.
		Utility.pushTask(this);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.a2bdetails, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is ignored; this method returns true for every item.
		super.onOptionsItemSelected(item);
		int iid = item.getItemId();
		switch(iid) {
		// Navigates to the end of the trip: the last stop of the second leg when list2 has an
		// adapter, else the last stop of the first leg.
		case R.id.menu_pos:
			StaticList sl2 = (StaticList)findViewById(R.id.list2);
			Details.StopItemAdapter sia = (Details.StopItemAdapter)sl2.getAdapter();
			if(sia == null) {
				StaticList sl1 = (StaticList)findViewById(R.id.list1);
				sia = (Details.StopItemAdapter)sl1.getAdapter();
				startNavigation(false, sia.getCount() - 1);
			} else {
				startNavigation(true, sia.getCount() - 1);
			}
			break;
		case R.id.menu_map:
			StaticList sl1 = (StaticList)findViewById(R.id.list1);
			sl2 = (StaticList)findViewById(R.id.list2);
			Details.StopItemAdapter sia1 = (Details.StopItemAdapter)sl1.getAdapter();
			Details.StopItemAdapter sia2 = (Details.StopItemAdapter)sl2.getAdapter();
			AbstractCursor ac;
			// One leg passes its own cursor; two legs are merged so the first leg's stops come
			// before the second leg's.
			if(sia2 == null) {
				ac = (SQLiteCursor)sia1.getCursor();
			} else {
				ac = new MergeCursor(new Cursor[] {sia1.getCursor(), sia2.getCursor()});
			}
			Utility.detailsGoogleHelper(this, ac, null, 0, null, 0, 0.0, 0.0, 0, 0, 0);
			break;
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		// Releases the stop cursors of both legs.
		for (int id : new int[] { R.id.list1, R.id.list2 }) {
			StaticList sl = (StaticList)findViewById(id);
			// Only a list that has received an adapter holds a cursor to close.
			if (sl.getAdapter() != null)
				sl.getAdapter().getCursor().close();
		}
		super.onDestroy();
	}

	@Override
	public void finish() {
		Utility.removeLastTask(this);
		super.finish();
	}
	
	/**
	 * Leg one is always built from list1's cursor. For the first side its stops are cut after
	 * index laststop and that stop is marked last; for the second side leg one stays whole and leg
	 * two is cut instead. With five stops and laststop 2, indexes 4 and 3 are removed, leaving
	 * three stops with the third marked last. If secondside is true but there is no second route,
	 * ni still refers to leg one, so leg one is the one that gets cut.
	 */
	private void startNavigation(boolean secondside, int laststop) {
		ArrayList<NavigationService.NavigationItem> al = new ArrayList<NavigationService.NavigationItem>();
		NavigationService.NavigationItem ni;
		ArrayList<NavigationService.NavigationItem.Stop> stops;

		ni = new NavigationService.NavigationItem(advancedResult.route1item.db, advancedResult.route1item.route, advancedResult.route1bound, ((StaticList)findViewById(R.id.list1)).getAdapter().getCursor());
		al.add(ni);
		stops = ni.stops;
		if(!secondside) {
			while(stops.size() > (laststop + 1)) stops.remove(laststop + 1);
			ni.stops.get(ni.stops.size() - 1).last = true;
		} else {
			if(advancedResult.route2item != null) {
				ni = new NavigationService.NavigationItem(advancedResult.route2item.db, advancedResult.route2item.route, advancedResult.route2bound, ((StaticList)findViewById(R.id.list2)).getAdapter().getCursor());
				al.add(ni);
			}
			stops = ni.stops;
			while(stops.size() > (laststop + 1)) stops.remove(laststop + 1);
			ni.stops.get(ni.stops.size() - 1).last = true;
		}
		NavigationService.startNavigation(this, al);
	}

    /**
     * Gives the activity's title as its string form.
     */
    public String toString() {
    	return this.getTitle().toString();
    }
}
