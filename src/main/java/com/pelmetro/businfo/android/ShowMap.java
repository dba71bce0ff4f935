/*
 * Shows a list of bus stops, passed in the "stops" extra, as map markers. Matching stops get the
 * dot2 icon, and a top bar of previous, current and next buttons steps a focus through them.
 * onCreate adds the map fragment and builds the bar. onMapReady then turns on optional
 * OpenStreetMap tiles and calls initData, which creates one marker per stop in order.
 * updateFocusItem swaps icons by replacing markers in place, so position i in _overlayItems always
 * matches stop i in _stops, which onInfoWindowClick and seekTo rely on. A Street View panorama can
 * replace the map on the fragment back stack.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

public class ShowMap extends BaseActivity implements MapUpdateInterface, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, OnStreetViewPanoramaReadyCallback, FragmentManager.OnBackStackChangedListener {
	public static final String _apikey_debug = "YOUR_DEBUG_API_KEY";
	public static final String _apikey_release = "YOUR_RELEASE_API_KEY";

	/**
	 * Static, so it counts onCreate calls across all instances of this activity.
	 */
	private static int gLockCount = 0;

	//! オーバーレイする項目群
	private ArrayList<Marker> _itemizedOverlay;
	/**
	 * Markers drawn with the highlighted dot2 icon; the list above holds markers added with the
	 * plain dot icon.
	 */
	private ArrayList<Marker> _itemizedOverlay2;

	//! 現在フォーカスされている項目
	private Marker _focusItem = null;
	
	//! マップ
	private MapFragment _mapFragment;
	
	/**
	 * The three buttons are built in onCreate, and updateFocusItem sets their text and enabled
	 * state.
	 */
	private Button _nextButton;
	private Button _lastButton;
	private Button _currentButton;
	
	/**
	 * Set to null once the bar is hidden (embed mode or a scale other than 16), so later code can
	 * test for null.
	 */
	private LinearLayout _navLayout;

	private static String LOGTAG = "SKBI-SM";

	/**
	 * Every marker in stop order; replacements made by updateFocusItem go in at the same index,
	 * keeping marker i paired with _stops entry i.
	 */
	private ArrayList<Marker> _overlayItems = new ArrayList<Marker>();
	
	/**
	 * Where the next panorama should open; while null, onStreetViewPanoramaReady falls back to the
	 * focused marker.
	 */
	private LatLng _streetViewLatLng;
	
	private ArrayList<NavigationService.NavigationItem.Stop> _stops;
	/**
	 * From the "type" extra: 0 makes an info window tap show a details dialog, and any other value
	 * opens FindStopResult.
	 */
	private int mType;

	/**
	 * マップの準備ができた時に呼び出されます
	 *  
	 */
	@Override
	public void onMapReady(final GoogleMap map) {
		Log.i(LOGTAG, "onMapReady");
		map.setOnInfoWindowClickListener(this);
    	// The work touches views and fragments, so it is posted to the UI thread.
    	runOnUiThread(new Runnable() {
    		public void run() {
    			Bundle icicle = getIntent().getExtras();

    			// With "embed" present, no markers are built; the camera goes to a fixed point at
    			// zoom 11 and the button bar is removed.
    			if (!icicle.containsKey("embed")) {
    				// OSMのマップタイルを使う
    				SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
    				// The "UseOSM" preference hides the Google base map and overlays 256-pixel
    				// tiles addressed as zoom/x/y.
    				if (sp.getBoolean("UseOSM", false)) {
    					map.setMapType(GoogleMap.MAP_TYPE_NONE);
    					TileProvider tileProvider = new UrlTileProvider(256, 256) {
    						@Override
    						public synchronized URL getTileUrl(int x, int y, int zoom) {
    							URL url;
    							try {
    								url = new URL("http://tile.openstreetmap.org/" + zoom + "/" + x + "/" + y + ".png");
    							} catch (MalformedURLException e) {
    								e.printStackTrace();
    								// A null URL makes the provider report that square as having
    								// no tile.
    								url = null;
    							}
    							return url;
    						}
    					};
    					map.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));
    				}
    				// initData calls getMap on the fragment, so it must run here, after the map is
    				// ready.
    				initData(icicle);
    				// The "streetview" extra opens a panorama at once; _streetViewLatLng is still
    				// null then, so the panorama is positioned on the focused stop.
    				if (getIntent().getBooleanExtra("streetview", false)) {
    					StreetViewPanoramaFragment streetViewPanoramaFragment = new StreetViewPanoramaFragment();
    					FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
    					fragmentTransaction.replace(R.id.mapview, streetViewPanoramaFragment).addToBackStack(null);
    					fragmentTransaction.commit();
    					streetViewPanoramaFragment.getStreetViewPanoramaAsync(ShowMap.this);
    				}
    			} else {
					GoogleMap map = _mapFragment.getMap();					
    				map.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(22.369761, 114.110184), 11.0f, 0.0f, 0.0f)));
    				_navLayout.setVisibility(View.GONE);
    				_navLayout = null;
    			}
    		}
    	});
	}

    @Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

    	// The map fragment is added in code into R.id.mapview; no markers exist until onMapReady
    	// runs after getMapAsync.
    	setContentView(R.layout.showmap_ps);
    	
    	_mapFragment = MapFragment.newInstance();

		FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		Intent intent = getIntent();
		fragmentTransaction.add(R.id.mapview,  _mapFragment);
		fragmentTransaction.commit();		
		
		_mapFragment.getMapAsync(this);
		
    	// The bar lies over the top of the main frame, with a 50%-transparent black background
    	// (alpha 0x80); the middle button has weight 1 and takes all the width the arrows leave.
    	FrameLayout fl = (FrameLayout) findViewById(R.id.mainlayout);
		LinearLayout ll = new LinearLayout(this);
		
		_navLayout = ll;

		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP);

		fl.addView(ll, lp);
		
		ll.setOrientation(LinearLayout.HORIZONTAL);

		Button button = new Button(this);
		_lastButton = button;
		button.setBackgroundColor(0x80000000);
		button.setText("\u25c0");
		button.setTextColor(Color.WHITE);
		
		ll.addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		button = new Button(this);
		_currentButton = button;
		button.setBackgroundColor(0x80000000);
		// updateFocusItem replaces this text with the focused marker's title.
		button.setText("XXX");
		button.setTextColor(Color.WHITE);
		ll.addView(button, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

		button = new Button(this);
		_nextButton = button;
		button.setBackgroundColor(0x80000000);
		button.setText("\u25b6");
		button.setTextColor(Color.WHITE);
		ll.addView(button, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		if (intent.hasExtra("title")) {
			setTitle(intent.getStringExtra("title"));
		}
		
		// The title is set first, so the analytics label carries the "title" extra when one is
		// given.
		Tracker t = ((BusInfoNGApplication)getApplication()).getDefaultTracker();
		
		t.send(new HitBuilders.EventBuilder("info", "showmap").setLabel(getTitle().toString()).build());
		
		// updateFocusItem enables this button only when the focus index is above 0, which keeps
		// index - 1 inside the list.
		_lastButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = _overlayItems.indexOf(_focusItem);
				Marker newFocus = _overlayItems.get(index - 1);
				updateFocusItem(newFocus);
			}
		});
		
		// Enabled only while the focus index is below size - 1, so index + 1 exists.
		_nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int index = _overlayItems.indexOf(_focusItem);
				Marker newFocus = _overlayItems.get(index + 1);
				updateFocusItem(newFocus);
			}
		});

		_currentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker lists markers directly, so getView overwrites each row's text with
				// the marker title; choosing row "which" focuses marker "which".
				new AlertDialog.Builder(ShowMap.this).setAdapter(new ArrayAdapter<Marker>(ShowMap.this, android.R.layout.select_dialog_item, android.R.id.text1, _overlayItems) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View v = super.getView(position, convertView, parent);
						TextView t = (TextView)v.findViewById(android.R.id.text1);
						Marker item = getItem(position);
						t.setText(item.getTitle());
						return v;
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						updateFocusItem(_overlayItems.get(which));
					}
				}).show();
			}
		});
		gLockCount++;
		
		getFragmentManager().addOnBackStackChangedListener(this);
	}

	/**
	 * Marker icons are changed by removing a marker and adding a copy with the other icon. The
	 * marker passed in is stale after a swap; _focusItem holds the copy. With five markers and
	 * focus at index 4, previous is enabled and next is disabled.
	 */
	private void updateFocusItem(Marker oi) {
		GoogleMap map = _mapFragment.getMap();
		// Passing the current focus again skips the swap and only re-centres and refreshes the
		// buttons, as initData and onStreetViewPanoramaReady do.
		if (_focusItem != oi) {
			// フォーカスを外す
			if (_focusItem != null) {
				// The old focus goes back to the plain dot icon, even if it was highlighted before
				// it took the focus.
				_focusItem.remove();
				_itemizedOverlay2.remove(_focusItem);
				MarkerOptions mo = new MarkerOptions().title(_focusItem.getTitle()).snippet(_focusItem.getSnippet()).position(_focusItem.getPosition()).icon(BitmapDescriptorFactory.fromResource(R.drawable.dot));
				Marker tempMarker = _mapFragment.getMap().addMarker(mo);
				_itemizedOverlay.add(tempMarker);
				int index = _overlayItems.indexOf(_focusItem);
				_overlayItems.remove(index);
				_overlayItems.add(index, tempMarker);
			}
			// フォーカスを設定	
			_itemizedOverlay.remove(oi);
			MarkerOptions mo = new MarkerOptions().title(oi.getTitle()).snippet(oi.getSnippet()).position(oi.getPosition()).icon(BitmapDescriptorFactory.fromResource(R.drawable.dot2));
			oi.remove();
			Marker tempMarker = _mapFragment.getMap().addMarker(mo);
			_itemizedOverlay2.add(tempMarker);
			int index = _overlayItems.indexOf(oi);
			_overlayItems.remove(index);
			_overlayItems.add(index, tempMarker);
			oi = tempMarker;
		}
		_focusItem = oi;

		_currentButton.setText(oi.getTitle());
		int index = _overlayItems.indexOf(oi);
		_lastButton.setEnabled(index > 0);
		_nextButton.setEnabled(index < _overlayItems.size() - 1);
		
		if (map != null) {
			map.animateCamera(CameraUpdateFactory.newLatLng(_focusItem.getPosition()));
			_focusItem.showInfoWindow();
		}
		
		// If a panorama is showing in place of the map, it is moved to the newly focused stop as
		// well.
		Fragment f = getFragmentManager().findFragmentById(R.id.mapview);
		if (f instanceof StreetViewPanoramaFragment) {
			_streetViewLatLng = _focusItem.getPosition();
			StreetViewPanoramaFragment panoramaFragment = (StreetViewPanoramaFragment)f;
			panoramaFragment.getStreetViewPanorama().setPosition(_streetViewLatLng);
		}
	}
	
	public void finish() {
		Log.i("SKBI-SM", "finish()");
		// Utility.removeLastTask gets this activity before the activity closes; the map-switch
		// menu item also finishes through here.
		Utility.removeLastTask(this);
		super.finish();
	}

	//! メニューをロードします 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In street-view mode no map-switch item is added; otherwise its label reflects the
		// current "UseOSM" setting.
		if (!getIntent().getBooleanExtra("streetview", false)) {
			SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);

			menu.add(0, R.id.menu_switchmap, 0, sp.getBoolean("UseOSM", false) ? R.string.sm2_switch : R.string.sm1_switch).setOnMenuItemClickListener(new OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
					Editor spe = sp.edit();
					spe.putBoolean("UseOSM", !sp.getBoolean("UseOSM", false));
					// commit writes synchronously, so the new activity reads the flipped value; it
					// restarts with the same extras and this one finishes.
					spe.commit();
					Intent intent = Utility.getMapClass(ShowMap.this);
					intent.putExtras(ShowMap.this.getIntent().getExtras());
					startActivity(intent);
					finish();
					
					return true;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	//! 初期化
	public void initData(Bundle icicle) {
		// ジオロケーターの検索フラグを設定する
		// area1かarea2が設定されていたら、同じエリアのものを強調表示するものとする
		// nameが設定されていたら、同じ名前のものを強調表示するものとする
		boolean focusCriteria = false;
		LatLng focuspoint = null;
		int area1 = icicle.getInt("area1", -1);
		int area2 = icicle.getInt("area2", -1);
		int name1 = icicle.getInt("name1", -1);
		
		int scale = icicle.getInt("scale", 16);
		
		// When any of area1, area2 or name1 is given, stops whose arn or nmn matches are
		// highlighted; otherwise only the stop whose st equals "focus" is highlighted.
		if (area1 != -1 || area2 != -1 || name1 != -1)
			focusCriteria = true;

			
		GoogleMap map = _mapFragment.getMap();
		
		String permission = Manifest.permission.ACCESS_FINE_LOCATION;
		// The my-location layer is enabled only if the permission is already granted; it is not
		// requested here.
		int res = ContextCompat.checkSelfPermission(this, permission);
		if (res == PackageManager.PERMISSION_GRANTED) {
			map.setMyLocationEnabled(true);
		}
		
		_mapFragment.getMap().animateCamera(CameraUpdateFactory.zoomTo(scale));
			
		if (_navLayout != null) {
			// Scale 16 (the default) keeps the button bar; any other scale hides it for good.
			_navLayout.setVisibility(scale == 16 ? View.VISIBLE : View.GONE);
			if (scale != 16)
				_navLayout = null;
		}

		BitmapDescriptor bd1, bd2;
		bd1 = BitmapDescriptorFactory.fromResource(R.drawable.dot);
		bd2 = BitmapDescriptorFactory.fromResource(R.drawable.dot2);
		
		_itemizedOverlay = new ArrayList<Marker>();
		_itemizedOverlay2 = new ArrayList<Marker>();
		// Markers from an earlier call are removed from the map, so calling this again does not
		// duplicate them.
		for (Marker m : _overlayItems) {
			m.remove();
		}
		_overlayItems.clear();
		
		_focusItem = null;

		mType = icicle.getInt("type", 0);
		// The "stops" extra must be present, because its iterator is taken at once.
		_stops = (ArrayList<NavigationService.NavigationItem.Stop>) icicle.getSerializable("stops");
		Iterator<NavigationService.NavigationItem.Stop> iter = _stops.iterator();
		int focus = icicle.getInt("focus");
		
		while (iter.hasNext()) {
			NavigationService.NavigationItem.Stop stop = iter.next();
			LatLng point = new LatLng(stop.lat, stop.lng);
			
			MarkerOptions mo = new MarkerOptions().title(stop.st + ": " + stop.nm).position(point);
			if (focuspoint == null)
				focuspoint = point;
			mo.snippet(stop.rd);
			Marker tempMarker = null;
			
			Log.i(LOGTAG, "overlayitem lat=" + stop.lat + " lng=" + stop.lng + " pt=" + point + " c=" + stop._id + " focus=" + focus + " focusCriteria=" + focusCriteria);
			Log.i(LOGTAG, "Match: nmn=" + stop.nmn + " name1=" + name1);
			// For example, with area1 = 5, every stop with arn 5 gets dot2; with no criteria and
			// focus = 12, only the stop with st 12 does.
			if ((!focusCriteria && (stop.st == focus)) || (focusCriteria && (stop.arn == area1 || stop.arn == area2 || stop.nmn == name1))) {
				mo.icon(bd2);
				tempMarker = _mapFragment.getMap().addMarker(mo);
				// The first highlighted stop becomes the initial focus.
				if (_itemizedOverlay2.size() == 0) {
					focuspoint = point;
					_focusItem = tempMarker;
				}
				_itemizedOverlay2.add(tempMarker);
			} else {
				mo.icon(bd1);
				tempMarker = _mapFragment.getMap().addMarker(mo);
				_itemizedOverlay.add(tempMarker);
			}
			
			_overlayItems.add(tempMarker);
		}
		// At scale 11 the camera fits every marker with 10 pixels of padding. The min and max
		// values start at opposite extremes, so the first marker sets all four.
		if (_overlayItems.size() > 0 && scale == 11) {
			double minLat = Double.MAX_VALUE;
			double maxLat = -Double.MAX_VALUE;
			double minLon = Double.MAX_VALUE;
			double maxLon = -Double.MAX_VALUE;
			
			for (Marker oi : _overlayItems) {
				double lat = oi.getPosition().latitude;
				double lon = oi.getPosition().longitude;
				
				maxLat = Math.max(lat, maxLat);
				minLat = Math.min(lat, minLat);
				maxLon = Math.max(lon, maxLon);
				minLon = Math.min(lon, minLon);
			}
			_mapFragment.getMap().animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds(new LatLng(minLat, minLon), new LatLng(maxLat, maxLon)), 10));
		} else {
			// フォーカス項目へ移動する
			
			Log.i(LOGTAG, "Pre: _focusItem=" + _focusItem);
			// If nothing was highlighted, the first stop takes the focus.
			if (_focusItem == null && _overlayItems.size() > 0)
				_focusItem = _overlayItems.get(0);
			if (_focusItem != null) {
				updateFocusItem(_focusItem);
				// This overrides updateFocusItem's pan, setting zoom to scale with zero tilt and
				// bearing.
				_mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(_focusItem.getPosition(), scale, 0, 0)));
			}
		}
		
		Log.i("SKBI-SM", "Max zoom level=" + _mapFragment.getMap().getMaxZoomLevel() + ", current=" + _mapFragment.getMap().getCameraPosition());
	}

	@Override
	public void seekTo(int index) {
		updateFocusItem(_overlayItems.get(index));
	}

	private MapUpdateCallback _callback = null;

	@Override
	public void setCallback(MapUpdateCallback cb) {
		// Once a callback is set, info window taps go to it instead of the dialogs.
		_callback = cb;
	}
	
	@Override
	public void onInfoWindowClick(final Marker marker) {
    	String title = marker.getTitle();
		if (_callback == null) {
	    	// スタンドアローンモード
	    	if (title == null)
	    	{
	            Toast toast = Toast.makeText(this, marker.getSnippet(), Toast.LENGTH_LONG);
	            toast.show();
	    	}
	    	else
	    	{
		    	// The index lookup relies on _overlayItems and _stops keeping the same order.
		    	final NavigationService.NavigationItem.Stop stop = _stops.get(_overlayItems.indexOf(marker));
		    	
		    	if (mType == 0) {
		    		Resources ct = getResources();	    	
		    		
		    		StringBuffer sb = new StringBuffer();
		    		
		    		sb.append(ct.getString(R.string.details_stop)+stop.st + "\n");
		    		sb.append(ct.getString(R.string.details_area)+stop.ar + "\n");
		    		sb.append(ct.getString(R.string.details_name)+stop.nm + "\n");
		    		sb.append(ct.getString(R.string.details_location)+stop.rd + "\n");
		    		// If nc is 0, hp is derived from ac: for ac = 3.0, (3.05 * 10 / 2) = 15.25
		    		// rounds to 15, giving 1.5.
		    		double hp = stop.nc;
		    		if (hp == 0.0)
		    		{
		    			hp = Math.round((stop.ac + 0.05) * 10.0 / 2.0) / 10.0;
		    		}
		    		// The fare line is added only when ac is non-zero.
		    		if (stop.ac != 0.0)
		    		sb.append(ct.getString(R.string.main_ac) + stop.ac + " (" + hp + ")\n");
		    		
		    		new AlertDialog.Builder(this).setMessage(sb.toString()).setTitle(R.string.details_title).setPositiveButton(R.string.common_ok, null).setNeutralButton(R.string.details_sview, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LatLng gp = marker.getPosition();
							// Set before the panorama fragment is ready, so
							// onStreetViewPanoramaReady opens it at this marker.
							_streetViewLatLng = gp;
							StreetViewPanoramaFragment streetViewPanoramaFragment = new StreetViewPanoramaFragment();
							FragmentTransaction fragmentTransaction = ShowMap.this.getFragmentManager().beginTransaction();
							fragmentTransaction.replace(R.id.mapview, streetViewPanoramaFragment).addToBackStack("");
							fragmentTransaction.commit();
							streetViewPanoramaFragment.getStreetViewPanoramaAsync(ShowMap.this);
							
						}
					}).show();
		    	} else {
					// 書く駅へ行く
					Intent i = new Intent(ShowMap.this, FindStopResult.class);
					// With "sg" set, the stop's sg is passed as the index; otherwise its nmn is
					// passed, plus name and road when nmn is -1.
					if (getIntent().getBooleanExtra("sg", false)) {
						i.putExtra("index", stop.sg);
						i.putExtra("sg", true);
					} else {
						i.putExtra("index", stop.nmn);
						if (stop.nmn == -1) {
							i.putExtra("name", stop.nm);
							i.putExtra("road", stop.rd);
						}
					}
					i.putExtra("itemstring", stop.nm);
					startActivity(i);
		    	}
	    	}
		} else {
			_callback.onTap(_overlayItems.indexOf(marker));
		}
	}
	
	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
		Log.i(LOGTAG, "onSteetViewPanoramaReady");
		// With no stored position, refocusing makes updateFocusItem find the panorama in
		// R.id.mapview and set both the field and the panorama position.
		if (_streetViewLatLng != null)
			streetViewPanorama.setPosition(_streetViewLatLng);
		else {
			updateFocusItem(_focusItem);
		}
	}

	@Override
	public void onBackStackChanged() {
		// Only logs the bar and map view positions; no state changes.
		Log.i(LOGTAG, "onBackStackChanged");
		Fragment f;
		if (_navLayout != null) {
			f = getFragmentManager().findFragmentById(R.id.mapview);
			Log.i(LOGTAG, "bottom=" + _navLayout.getTop() + " screenbottom=" + findViewById(R.id.mapview).getTop());
			if (f instanceof MapFragment) {
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// In street-view mode the panorama was the entry point, so back closes the activity
		// instead of returning to the map.
		if (getIntent().getBooleanExtra("streetview", false)) {
			super.onBackPressed();
		} else {
			FragmentManager fm = getFragmentManager();
    		// An open panorama is popped first, bringing back the map.
    		if (fm.getBackStackEntryCount() > 0) {
    			fm.popBackStack();
    		} else {
        		super.onBackPressed();
    		}
		}
	}
}
