/*
 * Drives a four-tab bus route screen. The first tab is a search tab with its own on-screen
 * keyboard, lists of nearby and favorite routes, and the chosen route's summary. The second tab
 * shows the timetable in a WebView, and the last two list the stops of each direction. A route can
 * be chosen by typing, by tapping a list row, through launch extras or from a history screen
 * result, and these lead to setRoute, which reads one route row and hands the same cursor to all
 * four fragments. The search tab also runs a fused-location flow that lists routes near the device
 * or jumps to the stop closest to it. The tabs share state kept on the activity: currentRoute,
 * currentRouteItem and lastLocation.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.pelmetro.businfo.android.NavigationService.NavigationItem.Stop;
import com.pelmetro.businfo.android.Utility.RouteItem;
import com.pelmetro.businfo.android.pro.BuildConfig;
import com.pelmetro.donationhelper.DonationHelper;
import com.pelmetro.inappbilling.ResponseHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Hosts the ViewPager and listens to page changes only to report screen views. The fragments reach
 * back to it through getRouteSearchActivity for the current route and the last location.
 */
public class RouteSearch extends BaseActivity implements OnPageChangeListener {
	/**
	 * Database id of the route on screen. 0 means no route is chosen, which InfoFragment.onResume
	 * and the history button test for. The shown code sets it only in setRoute.
	 */
	public int currentRoute = 0;
	/**
	 * One object shared by every tab. setRoute fills db and route, and getRouteInfo fills the four
	 * end-point names, so fragments always read the route chosen last.
	 */
	public RouteItem currentRouteItem = new RouteItem(0, null);

	private Menu mMenu;
	private TextWatcher mTextWatcher;

	private AdView adView = null;

    /**
     * Position of the last nearby-route search. updateLocationRunnable compares each new fix with
     * it and skips the database query when latitude and longitude are both unchanged. Setting it
     * to null forces a fresh search.
     */
    private Location lastLocation = null;

    /**
     * Convenience form that fills a throwaway RouteItem, for callers that only want the text.
     */
    public static String getRouteInfo(Activity context, Cursor c) {
        return getRouteInfo(context, c, new RouteItem(0, null));
    }

	/**
	 * Builds the multi-line summary for one route row and, as a side effect, copies the end points
	 * into routeItem. The cursor must already sit on a row where columns 2 and 3 hold the outbound
	 * origin and destination, and 8 and 9 hold the return origin and destination. Columns 4 and 5
	 * hold the values shown after main_ac, 6 a time in minutes and 7 a length.
	 */
	public static String getRouteInfo(Activity context, Cursor c, RouteItem routeItem) {
		StringBuffer sb = new StringBuffer();
        String src1 = c.getString(2), dst1 = c.getString(3), src2 = c.getString(8), dst2 = c.getString(9);
        routeItem.src1 = src1;
        routeItem.dst1 = dst1;
        routeItem.src2 = src2;
        routeItem.dst2 = dst2;
		// The order of checks matters: a row whose pairs all match is caught by this first case
		// before the circular one. Example: A, B, B, A gives the two-way form A↔B. A, B, A, A
		// gives the circular A↺B. A, B, C, D gives separate go and back lines.
		if(src1.equals(src2) && dst1.equals(dst2))
			sb.append(context.getString(R.string.main_single) + src1 + "→" + dst1);
		else if(src1.equals(dst2) && dst1.equals(src2)) {
			sb.append(src1 + "↔" + dst1);
		} else if (src1.equals(src2) && src1.equals(dst2)) {
		    sb.append(context.getString(R.string.main_circular) + src1 + "↺" + dst1);
        } else {
			sb.append(context.getString(R.string.main_go) + src1 + "→" + dst1 + "\n");
			sb.append(context.getString(R.string.main_back) + src2 + "→" + dst2);
		}

		// A blank line separates the direction text from the detail lines.
		sb.append("\n\n");

		// When column 4 is zero, a value is derived from column 5: add 0.05, halve it and round to
		// one decimal. Example: 9.8 → (9.85 × 10) / 2 = 49.25 → 49 → 4.9.
		double hp = c.getDouble(4);
		if(hp == 0)
			hp = Math.round((c.getDouble(5) + 0.05) * 10 / 2.0) / 10.0;
		float f = c.getFloat(5);
		// The whole line, including the derived value in brackets, is left out when column 5 is
		// zero or negative.
		if(f > 0)
			sb.append(context.getString(R.string.main_ac) + f + "(" + Double.toString(hp) + ")\n");

		// The time and length lines appear only for positive values, so a zero in the data prints
		// nothing.
		int n = c.getInt(6);
		if(n > 0)
			sb.append(context.getString(R.string.main_time) + n + context.getString(R.string.main_min) + "\n");

		// Column 7 is read as an int but printed through Float.toString, so 12 shows as 12.0.
		n = c.getInt(7);
		if(n > 0)
			sb.append(context.getString(R.string.main_length) + Float.toString(n) + context.getString(R.string.main_km) + "\n");

		return sb.toString();
	}
	
	/**
	 * Builds the tab pager, adds a banner ad below it, runs the settings check and shows the
	 * release notes once per version code.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The BusInfoNG preferences file also holds the osk flag that InfoFragment reads; here
        // only lastversion is used.
        SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);

		Resources r = getResources();
		r.getDisplayMetrics();
		onUserInteraction();
		setContentView(R.layout.routesearch);

        // The adapter creates all four fragments up front. Registering this activity as the
        // listener makes onPageSelected report each tab switch.
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.addOnPageChangeListener(this);
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), this));

        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        // Tab titles come from PagerAdapter.getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        // Create the banner AdView in a centered placeholder and load a request.
        final LinearLayout llPH = new LinearLayout(this);

		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(getString(R.string.admob_publisher_id));
		adView.setId(R.id.ad);
		final LinearLayout ll = (LinearLayout) findViewById(R.id.main_layout);

	    llPH.addView(adView);
	    llPH.setGravity(Gravity.CENTER);
	    llPH.setId(R.id.ad_layout);
	    // The placeholder's height is fixed to the banner height in pixels, so the layout does not
	    // move when the ad arrives. AdSize.BANNER is 50 dp, so at density 3.0 this is 150 px.
	    ll.addView(llPH, ViewGroup.LayoutParams.MATCH_PARENT, (int) (AdSize.BANNER.getHeight() * getResources().getDisplayMetrics().density));

		ResponseHandler.verifyKey(this, "SKBI");
		// Checked after verifyKey: an ad is requested only while the view is not GONE. Otherwise
		// the whole placeholder collapses as well.
		if(adView.getVisibility() != View.GONE) {
			AdRequest ar = new AdRequest.Builder().build();
			adView.loadAd(ar);
		} else {
			llPH.setVisibility(View.GONE);
		}

		AutoCheck.checkSettings2(this);

		setTitle(R.string.app_name);

  		int prevVersion = sp.getInt("lastversion", 0);
  		// The release notes show whenever the stored "lastversion" differs from this version code.
  		// Storing it afterwards keeps them from showing again.
  		if(prevVersion != BuildConfig.VERSION_CODE) {
  			// The dialog is shown first, and its WebView fills in once loadData runs below.
  			WebView webView = new WebView(this);
  			new AlertDialog.Builder(this)
  			.setTitle(R.string.main_rn_title)
  			.setView(webView)
  			.setPositiveButton(android.R.string.ok, null)
  			.show();
  			// An IOException leaves the dialog empty, but the version is still stored afterwards,
  			// so the notes are not retried.
  			try {
  				// The padding is 10 dp converted to pixels, for example 20 px at density 2.0.
  				float scale = getResources().getDisplayMetrics().density;
  				InputStream inputStream = getResources().openRawResource(R.raw.rn);
  				// The raw rn resource is read into one buffer sized by available() and shown as
  				// UTF-8 HTML.
  				byte[] bytes = new byte[inputStream.available()];
  				inputStream.read(bytes);
  				inputStream.close();
  				
  				webView.setPadding((int)(10 * scale), (int)(10 * scale), (int)(10 * scale), (int)(10 * scale));
				webView.loadData(new String(bytes, "UTF-8"), "text/html; charset=utf-8", null);
				
				Log.i(LOGTAG, new String(bytes, "UTF-8"));
  			} catch (IOException e) { }
  			
  			// commit writes synchronously, so the version is saved before onCreate returns.
  			sp.edit().putInt("lastversion", BuildConfig.VERSION_CODE).commit();
  		}
	}

    /**
     * Central route switch. It looks up the id through the r/i/ path. On a hit it records the id,
     * the route name from column 1 and the db from column 0, then passes the same open cursor,
     * still on that row, to each of the four fragments. On a miss currentRoute becomes 0 and the
     * fragments keep what they showed before.
     */
    public void setRoute(int id) {
        Cursor c = getContentResolver().query(DatabaseProvider.Contract.getUri("r/i/" + id), null, null, null, null);
        if(c.moveToFirst()) {
            currentRoute = id;
            currentRouteItem.route = c.getString(1);
            currentRouteItem.db = c.getInt(0);

            PagerAdapter pagerAdapter = (PagerAdapter)((ViewPager)findViewById(R.id.viewpager)).getAdapter();
            // Goes through getItem, which returns the cached instances, so tabs not yet shown are
            // filled too; BaseFragment.setRoute inflates their views on demand.
            for(int n=0; n<pagerAdapter.getCount(); n++) {
                BaseFragment baseFragment = (BaseFragment) pagerAdapter.getItem(n);
                baseFragment.setRoute(this, c);
            }

        } else {
            currentRoute = 0;
        }
        // The cursor is closed here, so fragments must read everything they need during their
        // setRoute call and must not keep it.
        c.close();
    }

    /**
     * Sends a fix to the stop lists only. Pages 2 and 3 are the forward and backward
     * StationsFragments, which is why the loop starts at 2.
     */
    public void updateStationsLocation(Location location) {
        PagerAdapter pagerAdapter = (PagerAdapter)((ViewPager)findViewById(R.id.viewpager)).getAdapter();
        for(int n=2; n<pagerAdapter.getCount(); n++) {
            StationsFragment baseFragment = (StationsFragment) pagerAdapter.getItem(n);
            baseFragment.setLocation(location);
        }
    }

    /**
     * Handles request 1, the history screen's result, and request 3, whose result carries a route
     * id.
     */
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1 && resultCode == RESULT_OK) {
            // The first two tab-separated fields of loaddata are matched against columns d and r.
            // When no row matches, id stays 0 and the current route is left as it is.
            String[] parts = data.getExtras().getString("loaddata").split("\t");
            Cursor c = getContentResolver().query(DatabaseProvider.Contract.getUri("r"), new String[] { "_id" },
                    "d=? AND r=?", new String[] { parts[0], parts[1] }, null);
            int id = 0;
            if (c.moveToFirst()) {
                id = c.getInt(0);
            }
            c.close();
            if (id != 0) {
                setRoute(id);
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            // The first tab is selected before setRoute, so the route summary is in view when it
            // fills.
            TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.getTabAt(0).select();
            setRoute(data.getIntExtra("id", 0));
        }
    }

    /**
     * Together with onResume and onPause, this forwards the activity lifecycle to the banner.
     */
    protected void onDestroy() {
        if(adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(adView != null)
            adView.resume();
    }

    @Override
    protected void onPause() {
        if(adView != null)
            adView.pause();
        super.onPause();
    }

    /**
     * Caches one logo per db number in a static array shared by all callers. db must be between 0
     * and 9, or the array lookup throws.
     */
    public static class RouteItemAdapter {
        private static Drawable[] _logos = new Drawable[10];

        public static Drawable getLogo(Context context, int db) {
            if(_logos[db] == null && context != null)
            {
                // Logos load lazily from assets named db<n>.png, for example db3.png for db 3. A
                // missing asset caches the dot drawable, so the load is not retried.
                String logoname = "db" + db + ".png";
                try {
                    _logos[db] = Drawable.createFromStream(context.getAssets().open(logoname), logoname);
                } catch(IOException ex) {
                    Log.e(RouteItemAdapter.class.getSimpleName(), "::bindView()", ex);
                    _logos[db] = context.getResources().getDrawable(R.drawable.dot);
                }
            }
            return _logos[db];
        }

        /**
         * Returns only what is already cached: null for a db whose logo was never loaded.
         */
        public static Drawable getLogo(int db) {
            return _logos[db];
        }
    }

    /**
     * Fixed four-page adapter that builds its fragments once and returns the same instances from
     * getItem. setRoute and the location code rely on this to reach a fragment by index: 0 info, 1
     * schedule, 2 forward stops, 3 backward stops.
     */
    public class PagerAdapter extends FragmentPagerAdapter {
        private Context context;
        private BaseFragment[] fragments;
        public PagerAdapter(FragmentManager fragmentManager, Context context){
            super(fragmentManager);
            this.context = context;
            fragments = new BaseFragment[4];
            int n = 0;
            try {
                // The fragments are created by reflection in that order. A failure is only
                // printed, and the slots after it stay null.
                for(Class<?> c: new Class[] {InfoFragment.class, ScheduleFragment.class, StationsFragment.class, StationsFragment.class})
                    fragments[n++] = (BaseFragment) c.newInstance();
                ((StationsFragment)fragments[3]).setBackward(true);

                // Only the info tab receives the launch extras as arguments; StationsFragment
                // reads them from the activity intent directly.
                fragments[0].setArguments(RouteSearch.this.getIntent().getExtras());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }

        @Override
        public Fragment getItem (int position) {
            return fragments[position];
        }

        @Override
        public int getCount() {
            // This must stay equal to the size of the fragments array and to the four title ids
            // below.
            return 4;
        }
        @Override
        public CharSequence getPageTitle(int position) {
            return context.getString(new int[] {R.string.main_tab1, R.string.main_tab2, R.string.main_tab3, R.string.main_tab4}[position]);
        }
    }

    /**
     * Base for the tabs. It keeps one view tree for the fragment's whole life, so setRoute can
     * fill it while the tab is off screen. It also flags when a view is reused, so text watchers
     * can ignore restored input.
     */
    public static abstract class BaseFragment extends Fragment
    {
        protected String LOGTAG = getClass().getSimpleName();
        /**
         * Set by onAttach or by setRoute, whichever happens first.
         */
        protected Activity activity;
        /**
         * Built once and kept across onDestroyView.
         */
        protected ViewGroup rootView;
        private boolean resuming;

        public abstract View onCreateViewReal(LayoutInflater inflater);

        @Override @Nullable
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
        {
            // A later onCreateView, after the pager dropped the view, returns the same tree and
            // sets resuming until onResume clears it.
            if (rootView != null) {
                resuming = true;
                return rootView;
            } else {
                rootView = (ViewGroup)onCreateViewReal(inflater);
                return rootView;
            }
        }

        /**
         * Searches the kept tree and returns null before any view exists.
         */
        public View findViewById(int id)
        {
            return rootView == null ? null : rootView.findViewById(id);
        }

        public void onResume() {
            super.onResume();
            Log.i(this.getClass().getSimpleName(), "onResume()");
            resuming = false;
        }

        /**
         * True between a reused onCreateView and the next onResume; afterTextChanged returns early
         * during that time.
         */
        protected boolean isResuming() {
            return resuming;
        }

        public void onAttach(Activity activity) {
            Log.i(this.getClass().getSimpleName(), "onAttach(" + activity + ")");
            this.activity = activity;
            super.onAttach(activity);
        }

        public void onDetach() {
            Log.i(this.getClass().getSimpleName(), "onDetach()");
            super.onDetach();
        }

        public void onDestroyView() {
            Log.i(this.getClass().getSimpleName(), "onDestroyView()");
            super.onDestroyView();
        }

        public RouteSearch getRouteSearchActivity() {
            return (RouteSearch)activity;
        }

        /**
         * Lets the activity push a route into a fragment that was never attached. It borrows the
         * activity and inflates the view with the activity's inflater. Subclasses call this first
         * and then read the cursor.
         */
        public void setRoute(RouteSearch routeSearch, Cursor c) {
            if (activity == null)
                activity = routeSearch;
            if (rootView == null)
                rootView = (ViewGroup) onCreateViewReal(routeSearch.getLayoutInflater());
        }

        /**
         * Analytics tracker from the application object. It needs activity to be set, either by
         * onAttach or by setRoute.
         */
        public Tracker getTracker() {
            return ((BusInfoNGApplication)getRouteSearchActivity().getApplication()).getDefaultTracker();
        }
    }

    /**
     * Shows the timetable of the current route in a WebView.
     */
    public static class ScheduleFragment extends BaseFragment {
        @Override
        public View onCreateViewReal(LayoutInflater inflater) {
            rootView = (ViewGroup) inflater.inflate(R.layout.routesearch_schedule, null);
            final WebView wv = (WebView) findViewById(R.id.webView);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean retval = false;
                    if (url.startsWith("http://")) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        retval = true;
                    } else if (url.startsWith("report://")) {
                        retval = true;
                        new AlertDialog.Builder(getRouteSearchActivity())
                                .setTitle(R.string.report_title)
                                .setMessage(R.string.report_message)
                                .setPositiveButton(R.string.report_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        RouteItem routeItem = getRouteSearchActivity().currentRouteItem;
                                        DonationHelper dh = new DonationHelper(getRouteSearchActivity(), "SKBS");
                                        try {
                                            // The event label joins db, route and the helper's
                                            // mUserHash field, which is read by reflection. A
                                            // missing or unreadable field is only printed, and no
                                            // confirmation dialog appears.
                                            Field field = dh.getClass().getDeclaredField("mUserHash");
                                            Map<String, String> hit = new HitBuilders.EventBuilder()
                                                    .setCategory("userreport")
                                                    .setAction("schedule")
                                                    .setLabel(routeItem.db + "/" + routeItem.route + "/" + field.get(dh))
                                                    .build();
                                            ((BusInfoNGApplication) getRouteSearchActivity().getApplication()).getDefaultTracker().send(hit);
                                            new AlertDialog.Builder(getRouteSearchActivity())
                                                    .setTitle(R.string.report_title)
                                                    .setMessage(R.string.report_sent)
                                                    .setPositiveButton(android.R.string.ok, null)
                                                    .show();

                                        } catch (NoSuchFieldException e) {
                                            e.printStackTrace();
                                        } catch (IllegalAccessException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                    return retval;
                }
            });
            return rootView;
        }

        @Override
        public void setRoute(RouteSearch routeSearch, Cursor c) {
            super.setRoute(routeSearch, c);
            int db = routeSearch.currentRouteItem.db;
            String tt = Utility.getTimetable(routeSearch, db, c.getString(1));
            WebView swv = (WebView) findViewById(R.id.webView);
            if(tt.startsWith("<")) {
                // Marker and replacement pairs, applied in array order with plain replace over the
                // whole string. A later marker must therefore never occur in an earlier
                // replacement, or it would be rewritten too. Example: ?12'34^ becomes
                // <tr><td>12</td><td>34</td></tr>.
                String[] replacements = {
                        "\\", " style=\"color: black; background:light",
                        "_", "<table width=\"100%\" style=\"text-align:center; font-size:13px;\"><tr><th colspan=\"2\" style=\"font-size:16px\">",
                        "?", "<tr><td>",
                        "|", "</td><td rowspan=\"2\">",
                        "'", "</td><td>",
                        "^", "</td></tr>",
                        "#", "</th><th>",
                        "@", "</th></tr>",
                        "!", "<td><div>"
                };

                for (int c1 = 0; c1 < replacements.length; c1 += 2) {
                    tt = tt.replace(replacements[c1], replacements[c1 + 1]);
                }

                // Wraps the result in a full page with a UTF-8 charset and a device-width
                // viewport. The credit line is appended only when db is 0.
                tt = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\" /></head><body style=\"font-size: 13px; margin: 0\">" + tt + (db == 0 ? "<br /><br />班次及轉乘資料來源為" + "<a href=\"http://hkbus.wikia.com\" target=\"_blank\">香港巴士大典</a> (CC-BY-SA)" : "") + "<!--<br /><br />班次或停站資料若有問題" + "<a href=\"report://" + routeSearch.currentRouteItem.db + "/" + routeSearch.currentRouteItem.route + "\">可按這裡回報</a>。-->" +"</body></html>";

                // Text zoom follows the system font scale, so fontScale 1.15 gives 115 percent.
                // setTextZoom needs API 14.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    swv.getSettings().setTextZoom((int) (getRouteSearchActivity().getResources().getConfiguration().fontScale * 100));
                }

                swv.loadDataWithBaseURL("http://127.0.0.1", tt, "text/html", "utf-8", null);
            } else {
                swv.loadDataWithBaseURL("http://127.0.0.1", tt, "text/plain", "utf-8", null);
            }
            // Made transparent so the layout background shows through the page.
            swv.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Lists the stops of one direction of the current route. The pager holds two instances, and
     * the second is set to backward.
     */
    public static class StationsFragment extends BaseFragment {
        /**
         * false shows direction 1, true shows direction 2 with the title ends swapped.
         */
        private boolean backward;
        /**
         * True after the last setRoute found stops for this direction.
         */
        private boolean enabled;
        /**
         * One-shot flag that asks onResume to scroll to and open the stop nearest the device.
         */
        private boolean autoshow;

        @Override
        public View onCreateViewReal(LayoutInflater inflater) {
            rootView = (ViewGroup) inflater.inflate(R.layout.routesearch_stations, null);
            ((ListView) rootView.findViewById(R.id.list1)).setEmptyView(rootView.findViewById(R.id.emptyView));
            return rootView;
        }

        @Override
        public void setRoute(RouteSearch routeSearch, Cursor c) {
            super.setRoute(routeSearch, c);

            String src1 = c.getString(2),
                    dst1 = c.getString(3),
                    src2 = c.getString(8),
                    dst2 = c.getString(9);

            String title;

            // Same cases as getRouteInfo. A two-way pair shows its ends swapped on the backward
            // tab. A single or circular route shows the same title on both tabs. Distinct
            // directions each show their own pair.
            if(src1.equals(src2) && dst1.equals(dst2))
                title = src1 + "→" + dst1;
            else if(src1.equals(dst2) && dst1.equals(src2)){
                if (backward) {
                    title = dst1 + "→" + src1;
                } else {
                    title = src1 + "→" + dst1;
                }
            } else if (src1.equals(src2) && src1.equals(dst2)) {
                title = src1 + "↺" + dst1;
            } else {
                if (backward) {
                    title = src2 + "→" + dst2;
                } else {
                    title = src1 + "→" + dst1;
                }
            }

            Cursor c2 = routeSearch.getContentResolver().query(
                    DatabaseProvider.Contract.getUri("s/rb/" + routeSearch.currentRoute + "|" + (backward ? 2 : 1)),
                    null, null, null, null);
            ((ListView)findViewById(R.id.list1)).setAdapter(null);
            // When there are no stops, enabled turns false and the list stays without an adapter,
            // so the empty view shows.
            if(!c2.moveToFirst()) {
                Log.i(LOGTAG, "showStopDetails(): !c.moveToFirst()");
                enabled = false;
                c2.close();
            } else {
                int src = 0, srctype = 0, dst = 0, dsttype = 0;

                // Launch extras with a src key supply start and end points to bindDetails and hide
                // the info tab's query area. Otherwise the types and ids stay 0.
                Bundle extras = routeSearch.getIntent().getExtras();
                if (extras != null && extras.containsKey("src")) {
                    srctype = extras.getInt("srctype", 0);
                    src = extras.getInt("src", 0);
                    dsttype = extras.getInt("dsttype", 0);
                    dst = extras.getInt("dst", 0);

                    ((InfoFragment)((RouteSearch.PagerAdapter)((ViewPager)routeSearch.findViewById(R.id.viewpager)).getAdapter()).getItem(0)).disableQueryLayout();
                }
                // c2 is handed to bindDetails together with the text and list views, the start and
                // end markers and the activity's last location. It is not closed here.
                Details.bindDetails(routeSearch, routeSearch.currentRouteItem, routeSearch.currentRoute, (backward ? 2 : 1), c2,
                        (TextView) findViewById(R.id.text1), (ListView) findViewById(R.id.list1), srctype, dsttype, src, dst, getRouteSearchActivity().lastLocation);
                enabled = true;
                ((ListView) findViewById(R.id.list1)).smoothScrollToPosition(0);
            }

            ((TextView)findViewById(R.id.text1)).setText(title);
        }

        public void setBackward(boolean b) {
            backward = b;
        }

        /**
         * Reports whether the last setRoute found any stops.
         */
        public boolean isEnabled() {
            return enabled;
        }

        /**
         * Returns the stop adapter bound by bindDetails. It is null before the view exists and
         * after a setRoute that found no stops.
         */
        public Details.StopItemAdapter getAdapter() {
            ListView listView = (ListView) findViewById(R.id.list1);
            return listView == null ? null : (Details.StopItemAdapter) listView.getAdapter();
        }

        /**
         * Does nothing until a stop list is bound.
         */
        public void setLocation(Location location) {
            Details.StopItemAdapter stopItemAdapter = getAdapter();
            if (stopItemAdapter != null) {
                stopItemAdapter.setLastLocation(location);
            }
        }

        /**
         * Set by the info tab just before it switches to this page, so the effect happens in this
         * fragment's next onResume.
         */
        public void setAutoshow() {
            autoshow = true;
        }

        @Override
        public void onResume() {
            super.onResume();
            if (autoshow) {
                autoshow = false;
                // Posted so it runs after the list is laid out. locationHighlight is the row to
                // open, or -1 for none. The row is scrolled to and selected, then clicked in a
                // further post so the click comes after the selection.
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        final int locationHighlight = getAdapter().locationHighlight;
                        Log.i(LOGTAG, "onResume: locationHighlight=" + locationHighlight);
                        if (locationHighlight != -1) {
                            final ListView listView = (ListView) findViewById(R.id.list1);
                            listView.smoothScrollToPosition(locationHighlight);
                            listView.setSelection(locationHighlight);
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    listView.performItemClick(null, locationHighlight, 0);
                                }
                            });
                        }
                    }
                });
            }
        }

    }

    /**
     * Search tab. It holds the route-number box with its own two-row keyboard, a list of matches,
     * nearby or favorite routes, and the chosen route's summary. It also owns the Play Services
     * location client that fills the nearby list and finds the nearest stop.
     */
    public static class InfoFragment extends BaseFragment
            implements TextWatcher, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        /**
         * Header row of the route list that says which list is shown: search results or location
         * results.
         */
        private TextView mListTypeTextView;
        /**
         * Favorites stored as db.route strings, for example 0.N21. The list is sorted when an
         * entry is added and saved joined by |.
         */
        private ArrayList<String> favoriteList;
        /**
         * When set, the next location pass updates the stop tabs and ends the client instead of
         * searching for nearby routes. setRoute and the location button set it.
         */
        private boolean mPostMatch = false;
        /**
         * When set together with mPostMatch, the pass also picks the nearest stop and switches to
         * its tab. Only the location button sets it.
         */
        private boolean mUpdateLocation = false;
        /**
         * Whether the one fresh fix requested for this client has arrived. Swipe refresh clears
         * it.
         */
        private boolean mLocationRefreshed = false;
        private GoogleApiClient mGoogleApiClient;

        /**
         * Main location pass. It runs from onConnected, from a fresh fix, and from
         * buildGoogleApiClient when a client already exists. Without a client it does nothing.
         * Otherwise mPostMatch chooses between stop matching and the nearby route search.
         */
        private Runnable updateLocationRunnable = new Runnable() {
            @Override
            public void run() {
                if (mGoogleApiClient != null) {
                    LocationAvailability locationAvailability = LocationServices.FusedLocationApi.getLocationAvailability(mGoogleApiClient);
                    if (locationAvailability != null && locationAvailability.isLocationAvailable()) {
                        rootView.findViewById(R.id.floatingActionButton1).setVisibility(View.VISIBLE);

                        Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        Log.i(LOGTAG, "Play Services connected, last location=" + location);

                        // Guarded because the pass can run on a client that is built but not
                        // connected.
                        if (mGoogleApiClient.isConnected()) {
                            LocationServices.FusedLocationApi.flushLocations(mGoogleApiClient);
                        }

                        if (mPostMatch) {
                            mPostMatch = false;
                            mLocationRefreshed = false;

                            // Stop matching runs once: both flags reset and the client is dropped,
                            // so the next buildGoogleApiClient connects again.
                            getRouteSearchActivity().updateStationsLocation(location);

                            if (mGoogleApiClient.isConnected()) {
                                mGoogleApiClient.disconnect();
                            }
                            mGoogleApiClient = null;

                            if (mUpdateLocation) {
                                mUpdateLocation = false;

                                final ViewPager viewPager = (ViewPager) activity.findViewById(R.id.viewpager);
                                RouteSearch.PagerAdapter pagerAdapter = (RouteSearch.PagerAdapter) viewPager.getAdapter();
                                final StationsFragment fragment1 = (StationsFragment) pagerAdapter.getItem(2);
                                final StationsFragment fragment2 = (StationsFragment) pagerAdapter.getItem(3);

                                Details.StopItemAdapter adapter1 = fragment1.getAdapter();
                                Details.StopItemAdapter adapter2 = fragment2.getAdapter();

                                Stop stop1 = adapter1 == null ? null : adapter1.getLocationStop();
                                Stop stop2 = adapter2 == null ? null : adapter2.getLocationStop();

                                Log.i(LOGTAG, "stop1="+stop1 + " stop2="+stop2);

                                // When both directions report the same stop, the one whose st is 1
                                // is kept and the other is dropped. If neither st is 1, both stay
                                // and the user is asked.
                                if (stop1 != null && stop2 != null && stop1.equals(stop2)) {
                                    if (stop1.st == 1) {
                                        stop2 = null;
                                    } else if (stop2.st == 1) {
                                        stop1 = null;
                                    }
                                }

                                // With two candidates, a dialog offers each direction, labeled
                                // with its stop and its destination. The choice sets autoshow on
                                // that fragment and selects tab which + 2: tab 2 for forward, tab
                                // 3 for backward.
                                if (stop1 != null && stop2 != null) {
                                    RouteItem routeItem = getRouteSearchActivity().currentRouteItem;

                                    new AlertDialog.Builder(getRouteSearchActivity())
                                            .setItems(new String[]{
                                                    getString(R.string.main_side, stop1.nm, routeItem.dst1),
                                                    getString(R.string.main_side, stop2.nm, routeItem.dst2)},
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            (which == 0 ? fragment1 : fragment2).setAutoshow();
                                                            TabLayout tabLayout = (TabLayout) getRouteSearchActivity().findViewById(R.id.sliding_tabs);
                                                            tabLayout.getTabAt(which + 2).select();
                                                        }
                                                    }
                                            )
                                            .show();
                                } else if (stop1 == null && stop2 == null) {
                                    // When neither direction has a stop, an information message is
                                    // shown.
                                    new AlertDialog.Builder(getRouteSearchActivity())
                                            .setTitle(R.string.main_cs_title)
                                            .setMessage(R.string.main_cs_msg)
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                } else {
                                    // Exactly one candidate: go straight to its tab.
                                    StationsFragment fragment = stop1 == null ? fragment2 : fragment1;
                                    fragment.setAutoshow();
                                    TabLayout tabLayout = (TabLayout) getRouteSearchActivity().findViewById(R.id.sliding_tabs);
                                    tabLayout.getTabAt(stop1 == null ? 3 : 2).select();
                                }
                            }
                        } else {
                            // The nearby search runs only when the fix differs from lastLocation,
                            // so later passes with the same coordinates keep the list already
                            // shown.
                            Location lastLocation = getRouteSearchActivity().lastLocation;

                            if (location != null && (lastLocation == null ||
                                    lastLocation.getLatitude() != location.getLatitude() || lastLocation.getLongitude() != location.getLongitude())) {
                                getRouteSearchActivity().lastLocation = location;
                                if (location != null) {
                                    // The search box is ±0.0014325 degrees around the fix on both
                                    // axes. Example: latitude 22.3 searches 22.2985675 to
                                    // 22.3014325. The four bounds are passed as selection
                                    // arguments in that order.
                                    double range = 0.0014325;
                                    Cursor c = getRouteSearchActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("r/c/"), null, null,
                                            new String[]{
                                                    Double.toString(location.getLatitude() - range),
                                                    Double.toString(location.getLatitude() + range),
                                                    Double.toString(location.getLongitude() - range),
                                                    Double.toString(location.getLongitude() + range)}, null);
                                    Log.i(LOGTAG, "Search result: " + c.getCount());

                                    // Sends the coordinates and the result count as an analytics
                                    // event.
                                    getTracker().send(new HitBuilders.EventBuilder()
                                            .setCategory("info")
                                            .setAction("autodetect")
                                            .setLabel(location.getLatitude() + "/" + location.getLongitude() + "/" + c.getCount())
                                            .build());

                                    // Merged list: favorites come first with ids −1, −2, … and fav
                                    // 1, then nearby routes with their real ids and fav 0. A
                                    // negative id tells onItemClick to look the route up by db and
                                    // name. Favorite entries without a dot are skipped.
                                    MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "db", "rt", "fav"});
                                    int lastId = 0;
                                    for (String fav : favoriteList) {
                                        String[] parts = fav.split("\\.");
                                        if (parts.length <= 1) {
                                            continue;
                                        }
                                        cursor.addRow(new Object[]{--lastId, Integer.parseInt(parts[0]), parts[1], 1});
                                    }

                                    // Rows are copied into the MatrixCursor before c is closed,
                                    // since the list keeps only the copy.
                                    if (c.getCount() > 0) {
                                        c.moveToFirst();
                                        do {
                                            cursor.addRow(new Object[]{c.getInt(0), c.getInt(1), c.getString(2), 0});
                                        } while (c.moveToNext());
                                    }
                                    c.close();

                                    // An empty merge hides the list area instead of showing an
                                    // empty list.
                                    if (cursor.getCount() > 0) {
                                        Log.i(LOGTAG, "cursor1.count=" + cursor.getCount());

                                        findViewById(R.id.linear1).setVisibility(View.GONE);
                                        ListView listView = (ListView) findViewById(R.id.listview2);
                                        listView.setAdapter(new RouteItemAdapter(getRouteSearchActivity(), cursor));
                                        findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
                                    } else {
                                        findViewById(R.id.swipeRefresh).setVisibility(View.GONE);
                                    }
                                }
                            }

                            // The first pass for a client shows an updating title and asks for a
                            // single fresh fix, expiring after 10 seconds. When the fix arrives,
                            // the listener stops updates and posts this runnable again. That
                            // second pass finds mLocationRefreshed set, stops the spinner and
                            // shows the plain title.
                            if (!mLocationRefreshed) {
                                mListTypeTextView.setText(getString(R.string.main_resultgps) + " " + getString(R.string.main_updating));

                                LocationRequest locationRequest = LocationRequest.create().setNumUpdates(1).setInterval(100).setSmallestDisplacement(1f).setExpirationDuration(10000).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
                                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, new LocationListener() {
                                    @Override
                                    public void onLocationChanged(Location location) {
                                        mLocationRefreshed = true;
                                        if (mGoogleApiClient != null) {
                                            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                                        }
                                        Log.i(LOGTAG, "onLocationChanged: location = " + location);
                                        rootView.post(updateLocationRunnable);
                                    }
                                });

                                rootView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh)).setRefreshing(true);
                                    }
                                });
                            } else {
                                ((SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh)).setRefreshing(false);
                                mListTypeTextView.setText(getString(R.string.main_resultgps));
                            }

                            // Removes a pass still waiting in the queue, such as one posted by
                            // buildGoogleApiClient, now that this pass has done the work.
                            rootView.removeCallbacks(updateLocationRunnable);
                        }
                    } else {
                        Log.w(LOGTAG, "Location Service not available");
                        rootView.findViewById(R.id.floatingActionButton1).setVisibility(View.GONE);

                        // During stop matching, nothing is listed, so the summary of the current
                        // route stays in place.
                        if (!mPostMatch) {
                            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "db", "rt", "fav"});
                            int lastId = 0;
                            for (String fav : favoriteList) {
                                String[] parts = fav.split("\\.");
                                if (parts.length <= 1) {
                                    continue;
                                }
                                cursor.addRow(new Object[]{--lastId, Integer.parseInt(parts[0]), parts[1], 1});
                            }

                            mListTypeTextView.setText(getString(R.string.main_resultgps));
                            findViewById(R.id.linear1).setVisibility(View.GONE);
                            ListView listView = (ListView) findViewById(R.id.listview2);
                            listView.setAdapter(new RouteItemAdapter(getRouteSearchActivity(), cursor));
                            findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };

        @Override
        public View onCreateViewReal(LayoutInflater inflater)
        {
            // Builds the keyboard rows, wires every button and list, loads the favorites, then
            // applies the launch extras. The order matters: favoriteList must be loaded before the
            // extras block, because setRoute reads it.
            rootView = (ViewGroup) inflater.inflate(R.layout.routesearch_info, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            // Shared click handler for the 20 keyboard buttons. A label whose first character is
            // above 0x80, such as the ← set by updatePrefix, deletes: the selection if there is
            // one, otherwise the last character. Any other label is appended, or replaces the
            // selection and moves the cursor to the end.
            View.OnClickListener ocl = new View.OnClickListener() {
                    public void onClick(View view) {
                        EditText et = (EditText)findViewById(R.id.edit2);
                        CharSequence s = ((Button)view).getText();
                        if(s.charAt(0) > 0x80) {
                            if(et.length() > 0 ) {
                                if(et.getSelectionStart() == et.getSelectionEnd())
                                    et.getEditableText().delete(et.length() - 1, et.length());
                                else
                                    et.getEditableText().delete(et.getSelectionStart(), et.getSelectionEnd());
                            }
                        } else {
                            if(!et.hasSelection())
                                et.append(((Button)view).getText());
                            else {
                                et.getEditableText().replace(et.getSelectionStart(), et.getSelectionEnd(), s);
                                et.setSelection(et.length());
                            }
                        }
                    }
            };
            // Two rows of ten buttons with ids 1 to 10 in each row. Row one is labeled 1…9, 0
            // through d % 10, and row two is relabeled by updatePrefix. Ids repeat across the
            // rows, so lookups always go through the row layout.
            for(int c=0; c<2; c++) {
                LinearLayout ll = (LinearLayout)findViewById(c == 0 ? R.id.kbLayout1 : R.id.kbLayout2);
                for(int d=1; d<=10; d++) {
                    Button b = new Button(getRouteSearchActivity());
                    b.setBackgroundResource(R.drawable.actionbar_compat_item2);
                    b.setPadding(-10, 0, -10, 0);
                    b.setText(Integer.toString(d % 10));
                    b.setTextSize(24);
                    // Not focusable, so a tap leaves focus and the selection in the edit box.
                    b.setFocusable(false);
                    b.setId(d);
                    b.setOnClickListener(ocl);
                    ll.addView(b, lp);
                }
            }

            final EditText et = (EditText)findViewById(R.id.edit2);
            et.addTextChangedListener(this);
            // Tapping the box selects all of it, so the next key replaces the whole number, and
            // updatePrefix then offers keys for an empty prefix.
            et.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    et.selectAll();
                    updatePrefix(getRouteSearchActivity());
                }
            });

            ListView listView = (ListView) findViewById(R.id.listview2);

            // Reads the id from the adapter's cursor at its current position. A negative id marks
            // a favorite row and is resolved through r/id/db/route. If that lookup finds nothing,
            // id stays negative and nothing happens.
            listView.setOnItemClickListener(new OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View clickedView, int position, long rowId) {
                    RouteItemAdapter ria = (RouteItemAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter();
                    Cursor c = ria.getCursor();
                    if(c.getPosition() >= 0) {
                        int id = c.getInt(0);
                        if (id < 0) {
                            Cursor cursor = getRouteSearchActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("r/id/" + c.getInt(1) + "/" + c.getString(2)), null, null, null, null);
                            if (cursor.moveToFirst()) {
                                id = cursor.getInt(0);
                            }
                            cursor.close();
                        }
                        if (id >= 0) {
                            getRouteSearchActivity().setRoute(id);
                        }
                    }
                }
            });

            // Adding a header makes parent.getAdapter() a HeaderViewListAdapter, which the click
            // listener unwraps.
            mListTypeTextView = new TextView(getRouteSearchActivity());
            listView.addHeaderView(mListTypeTextView);

            mListTypeTextView.setBackgroundColor(0xFFDDDDDD);
            mListTypeTextView.setTextColor(0xFF222222);

            // Opens the history screen. When a route is shown, it also passes the route name and
            // currentRouteItem's text so the entry can be saved.
            findViewById(R.id.button01).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent i = new Intent(getRouteSearchActivity(), HistoryActivity.class);
                        i.putExtra("classname", RouteSearch.class.getName());
                        RouteSearch routeSearch = getRouteSearchActivity();
                        if(routeSearch.currentRoute != 0) {
                            i.putExtra("savetitle", routeSearch.currentRouteItem.route);
                            i.putExtra("savedata", routeSearch.currentRouteItem.toString());
                        }
                        // Started by the activity, whose onActivityResult loads the chosen item.
                        routeSearch.startActivityForResult(i, 1);
                    }
            });

            findViewById(R.id.button02).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        et.setText("");
                    }
            });

            // Adds or removes the current route as db.route in favoriteList, using the button's
            // own text as the current state. The whole list is then written to the favorites
            // preferences joined by |; for example, [0.1, 3.N21] is saved as 0.1|3.N21.
            findViewById(R.id.favorite).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    TextView textView = (TextView) findViewById(R.id.favorite);
                    boolean currentYes = textView.getText().equals(getString(R.string.favorite_yes));
                    RouteItem routeItem = getRouteSearchActivity().currentRouteItem;
                    String route = routeItem.db + "." + routeItem.route;
                    if (currentYes) {
                        favoriteList.remove(route);
                        textView.setText(R.string.favorite_no);
                    } else {
                        if (!favoriteList.contains(route)) {
                            favoriteList.add(route);
                        }
                        Collections.sort(favoriteList);
                        textView.setText(R.string.favorite_yes);
                    }
                    getRouteSearchActivity().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit().putString("favorites", TextUtils.join("|", favoriteList)).commit();
                }
            });

            Log.i(LOGTAG, "ASSERT: res.c.locale=" + getRouteSearchActivity().getResources().getConfiguration().locale.getDisplayLanguage());

            // Enables only the keys that can follow the current text.
            updatePrefix(getRouteSearchActivity());

            SharedPreferences sharedPreferences = getRouteSearchActivity().getSharedPreferences("favorites", Context.MODE_PRIVATE);
            String favorites = sharedPreferences.getString("favorites", "");
            // An empty string would split into one empty entry, hence the length check.
            favoriteList = favorites.length() > 0 ? new ArrayList<String>(Arrays.asList(favorites.split("\\|"))) : new ArrayList<String>();

            final SharedPreferences sp = getRouteSearchActivity().getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
            // Runs at once, since it is called on the main thread during view creation. An id
            // extra selects that route, and with bound it opens stop tab bound + 1 (1 → tab 2, 2 →
            // tab 3) and hides both keyboard rows. loaddata replays the history result path. No
            // extras at all starts the nearby search, and extras without these keys do none of
            // these.
            getRouteSearchActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Bundle extras = getRouteSearchActivity().getIntent().getExtras();
                    if (extras != null && extras.containsKey("id")) {
                        getRouteSearchActivity().setRoute(extras.getInt("id"));

                        if (extras.containsKey("bound")) {
                            TabLayout tabLayout = (TabLayout) getRouteSearchActivity().findViewById(R.id.sliding_tabs);
                            tabLayout.getTabAt(extras.getInt("bound") + 1).select();
                            findViewById(R.id.kbLayout1).setVisibility(View.GONE);
                            findViewById(R.id.kbLayout2).setVisibility(View.GONE);
                        }
                    } else if (extras != null && extras.containsKey("loaddata")) {
                        getRouteSearchActivity().onActivityResult(1, RESULT_OK, new Intent().putExtras(extras));
                    } else if (extras == null) {
                        getRouteSearchActivity().lastLocation = null;
                        mPostMatch = false;
                        mUpdateLocation = false;
                        buildGoogleApiClient();
                    }
                }
            });

            // With osk on, which is the default, the system keyboard is hidden and the box takes
            // no typed input, so the two button rows are the only way to type.
            if (sp.getBoolean("osk", true)) {
                InputMethodManager imm = (InputMethodManager) getRouteSearchActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
                et.setInputType(InputType.TYPE_NULL);
            }

            // Location button: asks the next pass to update the stop lists and jump to the nearest
            // stop.
            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getRouteSearchActivity().currentRouteItem != null) {
                        mPostMatch = true;
                        mUpdateLocation = true;
                        buildGoogleApiClient();
                    }
                }
            };

            final PackageManager pm = getRouteSearchActivity().getPackageManager();
            // Voice input is offered only when some app handles speech recognition. Its result
            // comes back to this fragment's onActivityResult with code 2.
            List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            View v = findViewById(R.id.as_speech);
            if (activities.size() != 0) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getClass().getPackage().getName());
                        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
                        startActivityForResult(intent, 2);
                    }
                });
            } else {
                v.setVisibility(View.GONE);
            }

            ((SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Swipe refresh clears lastLocation and every flag, so the next pass searches
                    // again and asks for a fresh fix.
                    getRouteSearchActivity().lastLocation = null;
                    mPostMatch = false;
                    mUpdateLocation = false;
                    mLocationRefreshed = false;
                    buildGoogleApiClient();
                }
            });

            rootView.findViewById(R.id.floatingActionButton1).setOnClickListener(onClickListener);

            return rootView;
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        /**
         * Runs a search on each edit. The text is upper-cased and queried through r/r/, and when
         * exactly one route matches it is opened at once. Example: typing 1 and then 2 queries
         * r/r/1 and then r/r/12; if only one route matches the second query, it opens. Empty text
         * switches back to the location list.
         */
        public void afterTextChanged(Editable s) {
            Log.i(LOGTAG, "ASSERT: afterTextChanged: " + s);
            if(isResuming())
                return;
            String criteria = s.toString().toUpperCase();
            if(criteria.length() > 0) {
                findViewById(R.id.linear1).setVisibility(View.GONE);
                ListView listView = (ListView) findViewById(R.id.listview2);

                findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);

                RouteSearch routeSearch = getRouteSearchActivity();
                Cursor c = getRouteSearchActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("r/r/" + criteria), null, null, null, null);
                listView.setAdapter(new RouteItemAdapter(routeSearch, c));
                mListTypeTextView.setText(R.string.main_resultsearch);

                if (c.getCount() == 1) {
                    c.moveToFirst();
                    getRouteSearchActivity().setRoute(c.getInt(0));
                } else {
                    EditText et = (EditText) findViewById(R.id.edit2);
                    // When several routes match, a selection is collapsed to its end, so the next
                    // key appends instead of replacing.
                    if(et.getSelectionStart() != et.getSelectionEnd())
                        et.setSelection(et.getSelectionEnd(), et.getSelectionEnd());
                }
            } else {
                getRouteSearchActivity().lastLocation = null;
                mPostMatch = false;
                mUpdateLocation = false;
                buildGoogleApiClient();
            }
            updatePrefix(getRouteSearchActivity());
        }

        /**
         * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
         * LocationServices API.
         */
        protected synchronized void buildGoogleApiClient() {
            // Without a client, fine-location permission is checked first. If it is missing and no
            // rationale is due, it is requested with code 0, whose result returns to
            // onRequestPermissionsResult. If a rationale is due, nothing happens. With permission,
            // the client is built and connected, and onConnected then runs the pass. When a client
            // already exists, one pass is queued on the root view instead, after any waiting pass
            // is removed.
            if (mGoogleApiClient == null) {
                Activity activity = getRouteSearchActivity();
                String permission = Manifest.permission.ACCESS_FINE_LOCATION;
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                    if (!shouldShowRequestPermissionRationale) {
                        requestPermissions(new String[]{permission}, 0);
                    }
                } else {
                    mGoogleApiClient = new GoogleApiClient.Builder(getRouteSearchActivity())
                            .addConnectionCallbacks(this)
                            .addOnConnectionFailedListener(this)
                            .addApi(LocationServices.API)
                            .build();
                    mGoogleApiClient.connect();
                }
            } else {
                rootView.removeCallbacks(updateLocationRunnable);
                rootView.post(updateLocationRunnable);
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // Retries only when the first permission was granted; a denial leaves location off.
            if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                buildGoogleApiClient();
            }
        }

        /**
         * Rebuilds the keyboard from the p/ query on the current text: each returned string adds
         * its first character to a row. When the text is selected, the prefix is empty, because
         * the next key will replace it. With osk off, both rows are hidden instead.
         */
        public void updatePrefix(Context context) {
            SharedPreferences sp = context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
            boolean disableOSK = sp.getBoolean("osk", true);

            if(disableOSK) {
                EditText et = (EditText) findViewById(R.id.edit2);

                String ets = et.getText().toString();
                StringBuilder[] sb = { new StringBuilder(10), new StringBuilder(10) };

                if(et.hasSelection())
                    ets = "";

                Cursor c = context.getContentResolver().query(DatabaseProvider.Contract.getUri("p/" + ets), null, null, null, null);
                if (c.moveToFirst()) {
                    do {
                        String s = c.getString(0);
                        if (s.length() <= 0)
                            continue;
                        char ch = s.charAt(0);
                        if (ch == ' ')
                            continue;
                        // With an empty prefix, C and D are left out of the first-key choices.
                        if (ets.length() <= 0 && (ch == 'C' || ch == 'D'))
                            continue;
                        // Characters below A go to row one and the rest to row two. Example:
                        // strings starting with 1, 2, A and N give row one "12" and row two "AN".
                        sb[ch < 'A' ? 0 : 1].append(ch);
                    } while (c.moveToNext());
                }
                c.close();

                Log.i(LOGTAG, "sb[0]=" + sb[0]);
                Log.i(LOGTAG, "sb[1]=" + sb[1]);

                Button b = null;

                int color_enable = context.getResources().getColor(android.R.color.primary_text_light);
                int color_disable = context.getResources().getColor(android.R.color.primary_text_dark);

                for (int c2 = 0; c2 < 2; c2++) {
                    LinearLayout ll = (LinearLayout) findViewById(c2 == 0 ? R.id.kbLayout1 : R.id.kbLayout2);
                    int len = sb[c2].length();
                    if (c2 == 0) {
                        for (int d = 1; d <= 10; d++) {
                            b = (Button) ll.findViewById(d);
                            // Key d shows d % 10, so button 10 is enabled only if 0 was returned.
                            if (sb[c2].indexOf(Integer.toString(d % 10)) == -1) {
                                b.setTextColor(color_disable);
                                b.setEnabled(false);
                            } else {
                                b.setTextColor(color_enable);
                                b.setEnabled(true);
                            }
                        }
                    } else {
                        for (int d = 0; d < 10; d++) {
                            b = (Button) ll.findViewById(d + 1);
                            // Only the first ten characters get keys; the unused keys are blanked
                            // and disabled.
                            if (d >= len) {
                                b.setText("");
                                b.setEnabled(false);
                            } else {
                                b.setText("" + sb[c2].charAt(d));
                                b.setEnabled(true);
                            }
                        }
                    }
                }
                // b is the last key of row two at this point. When it is blank it becomes ←, which
                // the key handler treats as delete because its code is above 0x80. When row two
                // holds ten characters, there is no ← key.
                if (b.getText().length() == 0) {
                    b.setText("←");
                    b.setEnabled(true);
                }
            } else {
                findViewById(R.id.kbLayout1).setVisibility(View.GONE);
                findViewById(R.id.kbLayout2).setVisibility(View.GONE);
            }
        }

        @Override
        public void onConnected(Bundle bundle) {
            // Each connection runs the pass directly, on the calling thread.
            updateLocationRunnable.run();
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log.i(LOGTAG, "Connection to Play Services failed");
            // Without Play Services, the location button is hidden.
            rootView.findViewById(R.id.floatingActionButton1).setVisibility(View.GONE);
        }

        /**
         * Fills the summary for the chosen route and starts a pass that only updates the stop
         * tabs' location.
         */
        public void setRoute(RouteSearch routeSearch, Cursor c) {
            super.setRoute(routeSearch, c);

            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("info")
                    .setAction("setRoute")
                    .setLabel(routeSearch.currentRouteItem.db + "/" + routeSearch.currentRouteItem.route)
                    .build());

            findViewById(R.id.linear1).setVisibility(View.VISIBLE);

            ((SwipeRefreshLayout)findViewById(R.id.swipeRefresh)).setRefreshing(false);
            findViewById(R.id.swipeRefresh).setVisibility(View.GONE);

            EditText et = (EditText)findViewById(R.id.edit2);
            // The watcher is removed around setText. Otherwise the new text would run
            // afterTextChanged, whose single-match case calls setRoute again.
            et.removeTextChangedListener(this);
            String route = c.getString(1);
            et.setText(route);
            // Selected, so the next key starts a new number.
            et.selectAll();
            et.addTextChangedListener(this);

            ((TextView)findViewById(R.id.label2)).setText(RouteSearch.getRouteInfo(routeSearch, c, routeSearch.currentRouteItem));
            ((ImageView)findViewById(R.id.image1)).setImageDrawable(RouteItemAdapter.getLogo(routeSearch, routeSearch.currentRouteItem.db));

            // Names of five or more characters show the first four, trimmed, followed by
            // Utility.getPrefix for the fifth character. Example: "N21 B" shows N21 and the prefix
            // text returned for B.
            if(route.length() < 5)
                ((TextView)findViewById(R.id.label3)).setText(route);
            else
                ((TextView)findViewById(R.id.label3)).setText(route.substring(0,4).trim() + " " + Utility.getPrefix(routeSearch, routeSearch.currentRouteItem.db, route.charAt(4)));

            // The system keyboard is hidden after a choice only when it is in use, that is with
            // osk off.
            if(!routeSearch.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE).getBoolean("osk", true))
            {
                InputMethodManager imm = (InputMethodManager)routeSearch.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                imm.hideSoftInputFromWindow(et.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
            }
            updatePrefix(routeSearch);

            RouteItem routeItem = routeSearch.currentRouteItem;
            String route2 = routeItem.db + "." + routeItem.route;
            TextView textView = (TextView) findViewById(R.id.favorite);

            textView.setText(favoriteList.contains(route2) ? R.string.favorite_yes : R.string.favorite_no);

            // Cancels a waiting pass, then requests one that updates the stop tabs without jumping
            // to a stop.
            rootView.removeCallbacks(updateLocationRunnable);
            mPostMatch = true;
            mUpdateLocation = false;
            buildGoogleApiClient();
        }

        /**
         * Hides the search area; the stop tabs call this when the screen is opened with start and
         * end extras.
         */
        public void disableQueryLayout() {
            findViewById(R.id.querylayout).setVisibility(View.GONE);
        }

        /**
         * Turns a recognized phrase into a route number. Each listed string is replaced by its
         * paired value, in list order, which also removes spaces. The result is upper-cased and
         * put in the box, and that runs the normal search through afterTextChanged.
         */
        public void fixSpeech(String string) {
            String[] convertList = new String[] {
                    " ", "",
                    "號", "",
                    "一", "1",
                    "二", "2",
                    "三", "3",
                    "四", "4",
                    "五", "5",
                    "六", "6",
                    "七", "7",
                    "八", "8",
                    "九", "9",
                    "十", "1",
                    "司", "C",
                    "師", "C",
                    "思", "C",
                    "屍", "C",
                    "斯", "C"
            };
            for (int c = 0; c < convertList.length; c += 2) {
                string = string.replace(convertList[c], convertList[c+1]);
            }
            EditText et = (EditText) findViewById(R.id.edit2);
            et.setText(string.toUpperCase());

            getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("info")
                    .setAction("fixSpeech")
                    .setLabel(et.getText().toString())
                    .build());
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, final Intent data) {
            // Speech results: an empty list does nothing, a single result is applied directly, and
            // several open a picker.
            if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
                final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                final int cb = matches.size();
                if (cb == 0) {
                    return;
                } else if (cb == 1) {
                    fixSpeech(matches.get(0));
                } else {
                    new AlertDialog.Builder(getRouteSearchActivity())
                            .setAdapter(new ArrayAdapter<String>(getRouteSearchActivity(), android.R.layout.select_dialog_item, matches), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fixSpeech(matches.get(which));
                                }
                            })
                            .show();
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            // Waiting passes are removed before the client is dropped, because they read
            // mGoogleApiClient. onResume or a later action has to build a new client.
            if (mGoogleApiClient != null) {
                rootView.removeCallbacks(updateLocationRunnable);
                mGoogleApiClient.disconnect();
                mGoogleApiClient = null;
            }
        }

        @Override
        public void onResume() {
            super.onResume();

            // Favorites are reloaded from preferences on every resume.
            String favorites = getRouteSearchActivity().getSharedPreferences("favorites", Context.MODE_PRIVATE).getString("favorites", "");
            favoriteList = favorites.length() > 0 ? new ArrayList<String>(Arrays.asList(favorites.split("\\|"))) : new ArrayList<String>();

            EditText et = (EditText) findViewById(R.id.edit2);
            // The nearby search restarts only when there is no client, no route is shown and the
            // box is empty.
            if (mGoogleApiClient == null && getRouteSearchActivity().currentRoute == 0 && et.getText().length() == 0) {
                getRouteSearchActivity().lastLocation = null;
                mPostMatch = false;
                mUpdateLocation = false;

                buildGoogleApiClient();
            }
        }

        /**
         * List adapter for route rows with columns _id, db, rt and an optional fav. It keeps its
         * own logo cache, separate from the outer RouteItemAdapter.
         */
        public static class RouteItemAdapter extends CursorAdapter {
            private static final String LOGTAG = "SKBI-RIA";
            private static Drawable[] _logos = new Drawable[10];
            private LayoutInflater _layoutInflater = null;

            public RouteItemAdapter(Context context, Cursor c) {
                super(context, c);
            }

            public void bindView(View view, Context context, Cursor cursor) {
                int db = cursor.getInt(1);
                ((ImageView) view.findViewById(R.id.image1)).setImageDrawable(getLogo(context, db));
                String route = cursor.getString(2);
                // Five-character names are split like the summary label: the first four, trimmed,
                // then getPrefix of the fifth.
                if(route.length() != 5)
                    ((TextView) view.findViewById(android.R.id.text1)).setText(route);
                else
                    ((TextView) view.findViewById(android.R.id.text1)).setText(route.substring(0, 4).trim() + " " + Utility.getPrefix(context, cursor.getInt(1), route.charAt(4)));
                view.findViewById(android.R.id.text2).setVisibility(View.GONE);
                // The star shows only for four-column cursors with a non-zero fav; cursors with
                // any other column count never show it.
                view.findViewById(R.id.favorite).setVisibility(cursor.getColumnCount() == 4 && cursor.getInt(3) != 0 ? View.VISIBLE : View.GONE);
            }

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // The inflater is fetched once and reused for later rows.
                if(_layoutInflater == null)
                    _layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View retVal = _layoutInflater.inflate(R.layout.routelistitem, null);

                bindView(retVal, context, cursor);

                return retVal;
            }

            /**
             * Returns only what is already cached, or null.
             */
            public static Drawable getLogo(int db) {
                return _logos[db];
            }

            /**
             * Same lazy cache as the outer adapter: db must be between 0 and 9, and a missing
             * asset caches the dot drawable.
             */
            public static Drawable getLogo(Context context, int db) {
                if(_logos[db] == null && context != null)
                {
                    String logoname = "db" + db + ".png";
                    try {
                        _logos[db] = Drawable.createFromStream(context.getAssets().open(logoname), logoname);
                    } catch(IOException ex) {
                        Log.e(LOGTAG, "::bindView()", ex);
                        _logos[db] = context.getResources().getDrawable(R.drawable.dot);
                    }
                }
                return _logos[db];
            }

            /**
             * Closes the adapter's cursor when the adapter is garbage collected.
             */
            protected void finalize() throws Throwable {
                getCursor().close();
                super.finalize();
            }

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reports each tab as a screen view named after its fragment class; both stop tabs report
     * StationsFragment.
     */
    @Override
    public void onPageSelected(int position) {
        PagerAdapter pagerAdapter = (PagerAdapter)((ViewPager)findViewById(R.id.viewpager)).getAdapter();
        ((BusInfoNGApplication) getApplication()).getDefaultTracker().setScreenName(pagerAdapter.getItem(position).getClass().getSimpleName());
        ((BusInfoNGApplication) getApplication()).getDefaultTracker().send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Back first returns to the info tab. It leaves the screen only from that tab, or at once when
     * the screen was launched with a route id.
     */
    @Override
    public void onBackPressed() {
        TabLayout.Tab tab = ((TabLayout) findViewById(R.id.sliding_tabs)).getTabAt(0);
        if (tab.isSelected() || getIntent().hasExtra("id")) {
            super.onBackPressed();
        } else {
            tab.select();
        }
    }
}
