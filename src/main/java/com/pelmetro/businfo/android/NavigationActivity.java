/*
 * Shows a live trip screen bound to NavigationService. Once the binding connects, it fills one or
 * two route panels (logo, route, fare and a list of stops) from the service's items, then
 * registers a listener. From then on the service drives the screen through that listener: it moves
 * the highlighted stop and scrolls to it, updates the status text, shows an accuracy warning or
 * closes the activity. _itemIndex and _stopIndex remember the last highlight so that row can be
 * redrawn when the highlight moves. finish detaches the listener and onDestroy releases the
 * binding.
 */
package com.pelmetro.businfo.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class NavigationActivity extends BaseActivity {
	/**
	 * Static, so it is shared by every instance. It holds the text colour read from the first row
	 * drawn, and the constant marks it as not yet read.
	 */
	private static int sDefaultColor = 0x12345678;
	private static String LOGTAG = "SKBI-NA";
	private NavigationService _ns;
	private NavigationService.OnNavigationChangeListener _oncl = new NavigationService.OnNavigationChangeListener() {
		@Override
		public void onNavigationChange(int itemIndex, int stopIndex, boolean leave) {
			Log.i(LOGTAG, "oncl: itemIndex="+itemIndex+" stopIndex="+stopIndex);
			View v;
			ScrollView sv;
			// An itemIndex of 0 picks the first panel's list, and any other value picks the
			// second.
			StaticList2 sl = (StaticList2)findViewById(itemIndex == 0 ? R.id.list1 : R.id.list2);
			StopsAdapter sa = (StopsAdapter)sl.getAdapter();
			sa.setHighlight(stopIndex, leave);
			// This runs only when an earlier highlight exists and has moved. For example, if the
			// old highlight was (0,3) and the new one is (0,4), setHighlight has already set the
			// adapter to 4, so redrawing row 3 clears its colours.
			if(_itemIndex != -1 && (_itemIndex != itemIndex || _stopIndex != stopIndex)) {
				// redraw the previously highlighted stop
				StaticList2 sl2 = (StaticList2)findViewById(_itemIndex != 0 ? R.id.list2 : R.id.list1);
				StopsAdapter sa2 = (StopsAdapter)sl2.getAdapter();
				sa2.getView(_stopIndex, sl2.getChildAt(_stopIndex), sl2);
			}
			// Both indexes are updated before the new row is drawn, so the next change knows which
			// row to clear.
			_stopIndex = stopIndex;
			_itemIndex = itemIndex;
			// The existing child is passed as the convertView, so the row is rebound in place and
			// its top can be used as the scroll target.
			v = sa.getView(_stopIndex, sl.getChildAt(_stopIndex), sl);

			Log.i(LOGTAG, "ASSERT: v.top="+v.getTop());
			sv = (ScrollView)findViewById(R.id.scroll1);
			sv.scrollTo(0, v.getTop());
		}
		@Override
		public void onStatusTextChange(String t) {
			TextView text = (TextView)findViewById(R.id.text5);
			text.setText(t);
		}
		@Override
		public void invalidate() {
			// The isFinishing check skips a second finish when the activity is already closing.
			if(!isFinishing())
				finish();
		}
		@Override
		public void reportAccuracy(float acc) {
			// The warning is hidden at 30 m or better. For example, 45.7 shows "(45m)", because
			// the int cast truncates.
			findViewById(R.id.text6).setVisibility(acc <= 30.0f ? View.INVISIBLE : View.VISIBLE);
			((TextView)findViewById(R.id.text6)).setText(getString(R.string.ns_inaccurate)+" ("+(int)(acc)+"m)");
		}
	};
	
	private ArrayList<NavigationService.NavigationItem> _items = null;
	private ServiceConnection _sc = null; // service connection
	private int _itemIndex = -1;
	private int _stopIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getResources();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navigation);
		
		Log.i(LOGTAG, "Connect to service...");
		Intent i = new Intent(this, NavigationService.class);
		// _sc is assigned inside the call so that onDestroy can unbind it. With flags 0 (no
		// BIND_AUTO_CREATE), the binding only connects while the service is running.
		if(!bindService(i, _sc = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.i(LOGTAG, "Service disconnected");
				unbindService(_sc);
				_sc = null;
			}
			@Override
			public void onServiceConnected(ComponentName name, IBinder svc) {
				Log.i(LOGTAG, "Service connected");
				_ns = ((NavigationService.NavigationServiceBinder)svc).getService();
				ImageView iv;
				TextView txt;
				StaticList2 list;
				NavigationService.NavigationItem item;
				// Items are fetched only on the first connection, and later reconnections reuse
				// them.
				if(_items == null)
					_items = _ns.getItems();
				item = _items.get(0);
		        iv = (ImageView)findViewById(R.id.icon1);
				iv.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(NavigationActivity.this, item.db));
				txt = (TextView)findViewById(R.id.text1);
				txt.setText(item.route);
				txt = (TextView)findViewById(R.id.text2);
				// The fare shown is the first stop's ac value with "HK$" in front.
				txt.setText("HK$"+item.stops.get(0).ac);
				list = (StaticList2)findViewById(R.id.list1);
			    list.setAdapter(new StopsAdapter(NavigationActivity.this, item.stops));
			    
			    // With one item, the second panel (layout3) is hidden and list2 gets no adapter.
			    if(_items.size() == 1) {
			    	findViewById(R.id.layout3).setVisibility(View.GONE);
			    } else {
			    	item = _items.get(1);
				    findViewById(R.id.layout3).setVisibility(View.VISIBLE);
				    iv = (ImageView)findViewById(R.id.icon2);
					iv.setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(NavigationActivity.this, item.db));
					txt = (TextView)findViewById(R.id.text3);
					txt.setText(item.route);
					txt = (TextView)findViewById(R.id.text4);
					txt.setText("HK$"+item.stops.get(0).ac);
					list = (StaticList2)findViewById(R.id.list2);
				    list.setAdapter(new StopsAdapter(NavigationActivity.this, item.stops));
			    }
			    // The listener is registered last, so callbacks find adapters already set on the
			    // lists.
			    _ns.setOnNavigationChangeListener(_oncl);
			}
		}, 0)) {
			Log.e(LOGTAG, "Unable to bind service");
			finish();
		}

		setTitle(R.string.na_title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.navigation, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_cancel:
				// before the service has connected there is nothing to cancel yet
				if(_ns != null)
					_ns.stopSelf();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// releases the binding made in onCreate
		if(_sc != null)
			unbindService(_sc);
		super.onDestroy();
	}

	@Override
	public void finish() {
		// _ns is cleared before the listener is detached, so a second call to finish does not
		// touch the service again.
		if(_ns != null) {
			NavigationService ns = _ns;
			_ns = null;
			ns.setOnNavigationChangeListener(null);
		}
		super.finish();
	}
	
	/**
	 * Each row is one stop, and _hl and _leave choose its style. The highlighted row gets white
	 * text on dark green while not leaving, or a down arrow with default colours while leaving.
	 */
	public class StopsAdapter extends ArrayAdapter<NavigationService.NavigationItem.Stop> {
		private LayoutInflater _li = null;
		private int _hl = -1; // highlight
		private boolean _leave = false;
	    public StopsAdapter(Context c, List<NavigationService.NavigationItem.Stop> objects) {
			super(c, R.layout.routelistitem, android.R.id.text1, objects);
		}
		@Override
		public View getView(int pos, View cv, ViewGroup parent) {
			View v;
			NavigationService.NavigationItem.Stop stop;
			Drawable drawable = null;
			v = super.getView(pos, cv, parent);
			stop = getItem(pos);
			((TextView)v.findViewById(android.R.id.text1)).setText(
					stop.st+" "+stop.ar+"\n"+stop.nm);
			// API 21 and later use the themed getDrawable, and older versions use the overload
			// without a theme.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				((ImageView)v.findViewById(R.id.image1)).setImageDrawable(
						_hl == pos && _leave ? getContext().getResources().getDrawable(R.drawable.down, getContext().getTheme()) : drawable);
			else
				((ImageView)v.findViewById(R.id.image1)).setImageDrawable(
						_hl == pos && _leave ? getContext().getResources().getDrawable(R.drawable.down) : drawable);
			TextView t = (TextView)v.findViewById(android.R.id.text1);
			// The first row drawn supplies the default colour before any row is turned white.
			if(sDefaultColor == 0x12345678)
				sDefaultColor = t.getTextColors().getDefaultColor();
			t.setTextColor(_hl == pos && !_leave ? Color.WHITE : sDefaultColor);
			((ViewGroup)v.findViewById(R.id.image1).getParent()).setBackgroundColor(
					(_hl == pos && !_leave) ? Color.rgb(0x00, 0x40, 0x00) : Color.TRANSPARENT);
			return v;
		}
		/**
		 * This only stores the state, so the caller must call getView to redraw the affected rows.
		 */
		public void setHighlight(int position, boolean leave) {
			_hl = position;
			_leave = leave;
		}
	}
}
