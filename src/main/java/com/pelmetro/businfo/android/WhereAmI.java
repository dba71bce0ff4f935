/*
 * Finds bus stops near the device's last known position and shows them in one content frame,
 * either as map markers or as a list with distances, flipping between the two views. onCreate
 * calls findMyLocation. It either asks for fine-location permission, and
 * onRequestPermissionsResult retries once that permission is granted, or it connects a Play
 * Services client. Once connected, the client reads the last location, stops near it are loaded
 * into results, an analytics event is sent, and onFloatingButtonClick shows the map. onMapReady
 * and the list fragment both read results, so results must be filled before either view is shown.
 * Map marker clicks and list item clicks open FindStopResult with the same three extras.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Fragment;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.pelmetro.businfo.android.Utility.PositionSearchResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * 현재 위치 기준 검색
 */
public class WhereAmI extends BaseActivity
      implements OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

  /**
   * Written only when onConnected receives a non-null location.
   */
  private Location mLastLocation;
  private ProgressDialog mProgressDialog;
  private String mStatusMsg;

  private GoogleApiClient mGoogleApiClient;
  private MapFragment mapFragment;
  private ResultListFragment resultListFragment;
  /**
   * Nearby stops from the latest search. Replaced in onConnected and cleared by the refresh menu
   * item.
   */
  private ArrayList<PositionSearchResult> results;
  private final Handler mHandler = new Handler();
  private final String LOGTAG = "SKBI-WAI";
  /**
   * Kept parallel to results by index, because onMapReady adds one marker per result in the same
   * order. onInfoWindowClick depends on this to map a marker back to its stop.
   */
  private ArrayList<Marker> markers;

  /**
   * Rebuilt on every getMapAsync callback: each showing of the map adds fresh markers and replaces
   * the list.
   */
  @Override
  public void onMapReady(final GoogleMap googleMap) {

    markers = new ArrayList<>();
    LatLngBounds.Builder bc =
          new LatLngBounds.Builder();
    MarkerOptions md;
    for (PositionSearchResult result : results) {
      md = new MarkerOptions().position(new LatLng(result.lat, result.lng))
            .title(result.nm).snippet(result.rd);
      markers.add(googleMap.addMarker(md));
      bc.include(md.getPosition());
    }
    googleMap.setMyLocationEnabled(true);
    googleMap.setOnInfoWindowClickListener(this);
    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
    // LatLngBounds.Builder.build() throws when no point was included, so the camera moves only if
    // there is at least one marker.
    if (markers.size() > 0) {
      // move camera
      final LatLngBounds latLngBounds = bc.build();
      // Posted to the content frame so the move runs after layout. The bounds-with-padding update
      // needs the map view to have a size. The padding is 20 dp, so a density of 2.0 gives 40 px.
      findViewById(R.id.content_frame).post(new Runnable(){
        @Override
        public void run() {
          googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, (int) (20 * getResources().getDisplayMetrics().density)));
        }
      });

    }
  }

  @Override
  public void onInfoWindowClick(Marker marker) {
    // Same index works in results because markers were added in results order.
    int index = markers.indexOf(marker);
    PositionSearchResult psr = results.get(index);
    Intent i = new Intent(this, FindStopResult.class);
    i.putExtra("index", psr._id);
    i.putExtra("sg", false);
    i.putExtra("itemstring", psr.nm);
    startActivity(i);
  }

  /**
   * Does a one-shot lookup: the client is disconnected after the first onConnected.
   */
  protected void findMyLocation() {
    final String perms = Manifest.permission.ACCESS_FINE_LOCATION;
    if (ContextCompat.checkSelfPermission(this,
          perms)
          != PackageManager.PERMISSION_GRANTED) {
      // asked again after a denial too: this screen has nothing to show without a position
      ActivityCompat.requestPermissions(this,
            new String[] {
                  perms
            }, 0);
      // The permission result arrives in onRequestPermissionsResult with request code 0, which
      // calls this method again.
      return;
    } else {
      // The dialog is cancelable and is dismissed in onConnected and onConnectionFailed, but not
      // in onConnectionSuspended.
      mProgressDialog =
            ProgressDialog.show(this, getTitle(), getString(R.string.gps_seeking), true, true);

      mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

        @Override
        public void onConnected(Bundle bundle) {
          // May be null when no fix is cached; only a non-null value triggers a search.
          Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
          Log.i(LOGTAG, "Play Services connected, last location=" + lastLocation);

          // onConnected(Bundle) 콜백 이후에는 반드시 null 값 체크를 해 주어야 함
          if (lastLocation != null) {
            mProgressDialog.setMessage(getString(R.string.gps_searching));
            // location에 time 정보를 붙일 수 있으므로 검색 시 체크하여 "최신" 데이터인지 확인해야 함
            Calendar cal = Calendar.getInstance(Locale.getDefault());
            cal.setTimeInMillis(lastLocation.getTime());
            Log.i(LOGTAG, "[OLC] Last location=" + lastLocation);
            Log.i(LOGTAG, "[OLC] ts=" + cal.getTime());
            // 위치가 유효한 경우 검색 및 표시
            mLastLocation = lastLocation;
            TextView tv = (TextView) findViewById(R.id.GPSPositionValue);
            tv.setText(
                  mLastLocation.getLatitude() + "N, " + mLastLocation.getLongitude() + "E");
            double lng = mLastLocation.getLongitude();
            double lat = mLastLocation.getLatitude();
            results = Utility.findStopsWithCoordinate(WhereAmI.this, lat, lng);
            // With no stops, the map toggle button is hidden and a "dataerror" event is logged
            // with a lat/lng label. Otherwise the label adds the count, for example
            // "37.5/127.0/12".
            if (results.size() == 0) {
              Tracker t = ((BusInfoNGApplication) getApplication()).getDefaultTracker();
              t.send(new HitBuilders.EventBuilder().setCategory("dataerror").setAction("whereami")
                    .setLabel(lat + "/" + lng).
                          build());
              findViewById(R.id.map_button).setVisibility(View.GONE);
            } else {
              Tracker t = ((BusInfoNGApplication) getApplication()).getDefaultTracker();
              t.send(new HitBuilders.EventBuilder().setCategory("info").setAction("whereami")
                    .setLabel(lat + "/" + lng + "/" + results.size()).
                          build());
              findViewById(R.id.map_button).setVisibility(View.VISIBLE);
            }
            // Both fragment fields are null on the first search and after a refresh, so this call
            // always starts on the map.
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                onFloatingButtonClick(null);
                mProgressDialog.cancel();
              }
            });
          } else {
            // 마지막 위치가 유효하지 않은 경우
            mProgressDialog.cancel();
          }
          // Nulling the field lets the next findMyLocation build a new client.
          mGoogleApiClient.disconnect();
          mGoogleApiClient = null;
        }

        @Override
        public void onConnectionSuspended(int i) {
        }
      }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
          mProgressDialog.cancel();
        }
      }).addApi(LocationServices.API).build();
      mGoogleApiClient.connect();
    }

  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    // 0 matches the request code passed in findMyLocation.
    if (requestCode == 0) {
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // permission to get fine location is granted
        findMyLocation();
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.whereami2);
    this.setTitle(R.string.gps_title);
    findMyLocation();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.whereami, menu);
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);

    switch (item.getItemId()) {
      // Clearing both fragments and results forces onFloatingButtonClick to build new fragments
      // bound to the new search.
      case R.id.menu_pos:
        // look for again
        resultListFragment = null;
        mapFragment = null;
        results = null;
        findMyLocation();
        break;
    }

    return true;
  }

  /**
   * Shows the map when neither fragment exists yet or when the list is currently in the frame.
   * Otherwise it shows the list. v is unused, so the method is also called with null.
   */
  public void onFloatingButtonClick(View v) {
    Fragment f = null;
    // default to mapfragment; otherwise flip between list and map
    if ((resultListFragment == null && mapFragment == null)
          || getFragmentManager().findFragmentById(R.id.content_frame) instanceof ResultListFragment) {
      if (mapFragment == null) {
        mapFragment = MapFragment.newInstance();
      }
      f = mapFragment;
      getFragmentManager().beginTransaction().replace(R.id.content_frame, f).commit();
      // Triggers onMapReady, which redraws the markers from results.
      mapFragment.getMapAsync(this);
    } else {
      // Created once per search; its adapter is bound to results at creation and is not refreshed
      // afterwards.
      if (resultListFragment == null) {
        resultListFragment = new ResultListFragment();
        resultListFragment.updateSearchResult(this, results);
      }
      f = resultListFragment;
    }
    // The card-flip animations apply to the swap between map and list.
    getFragmentManager().beginTransaction()
          .setCustomAnimations(R.animator.card_flip_right_in, R.animator.card_flip_right_out,
                R.animator.card_flip_left_in, R.animator.card_flip_left_out)
          .replace(R.id.content_frame, f).commit();

  }

  @Override
  public void finish() {
    Utility.removeLastTask(this);
    super.finish();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    return super.onContextItemSelected(item);
  }

  /**
   * updateSearchResult must be called before display, since the list has no adapter until then.
   */
  public static class ResultListFragment extends ListFragment {
    public void updateSearchResult(Context ct, List<PositionSearchResult> results) {
      setListAdapter(new PositionSearchResultAdapter(ct, results));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
      // Sends the same extras as onInfoWindowClick, so both paths open FindStopResult the same
      // way.
      PositionSearchResult psr = (PositionSearchResult) getListAdapter().getItem(position);
      Intent i = new Intent(getActivity(), FindStopResult.class);
      i.putExtra("index", psr._id);
      i.putExtra("sg", false);
      i.putExtra("itemstring", psr.nm);
      startActivity(i);
    }

    private class PositionSearchResultAdapter extends ArrayAdapter<PositionSearchResult> {
      private LayoutInflater _li = null;
      private Context _ct;

      public PositionSearchResultAdapter(Context context, List<PositionSearchResult> objects) {
        super(context, android.R.layout.simple_list_item_1, android.R.id.text1, objects);
        _ct = context;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        PositionSearchResult r = getItem(position);

        TextView textView = (TextView) v.findViewById(android.R.id.text1);
        // Shows the name with the distance to two decimals in the default locale, for example
        // "Stop(123.46m)", and the rd value on a second line.
        textView.setText(r.nm + "(" + String.format("%.2f", r.distance) + "m)\n" + r.rd);
        return v;
      }

    }
  }

}
