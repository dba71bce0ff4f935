/*
 * Base class for the app's screens. It applies the language chosen in preferences to every
 * resource lookup and puts a toolbar at the top of each content view. The root RouteSearch gets a
 * navigation drawer, while every other screen gets an up arrow instead. Two static fields shared
 * by all instances track the root: the first RouteSearch built without an id extra claims it,
 * finish releases it, and opening a screen from the drawer clears the flag. Content views must
 * have a LinearLayout root, because the toolbar is inserted into it as the first child.
 */
package com.pelmetro.businfo.android;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity
		implements Drawer.OnDrawerItemClickListener {
	/**
	 * Shared across all instances: whether a root RouteSearch with a drawer exists, and which
	 * instance it is.
	 */
	private static boolean rootActivityCreated = false;
	private static BaseActivity rootActivity = null;

	/**
	 * Null on screens without a drawer; onBackPressed checks for that.
	 */
	Drawer drawer;
	Toolbar toolbar;
	protected String LOGTAG;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOGTAG = getClass().getSimpleName();
	}

	// --- Language handlings ---
	private int mLang = -1;
	private Locale mLocale;

	@Override
	public Resources getResources() {
		// Built on the first call and cached. The language preference is stored as a string: 1
		// means English, 2 Traditional Chinese, 3 Simplified Chinese, and anything else the device
		// default. The chosen locale also becomes the JVM default, and later calls reapply it if
		// the configuration has drifted to another locale.
		if (mResources == null) {
			mLang =  Integer.parseInt( getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE).getString("language", "0"));
			mLocale = (
					mLang == 1 ? Locale.ENGLISH :
							mLang == 2 ? Locale.TRADITIONAL_CHINESE :
									mLang == 3 ? Locale.SIMPLIFIED_CHINESE :
											Locale.getDefault()
			);
			Log.i(LOGTAG, "mLang="+mLang+" mLocale="+mLocale+" variant="+mLocale.getCountry());
			// Any Chinese locale other than mainland China, such as zh_TW, zh_HK or plain zh, is
			// mapped to Traditional Chinese.
			if (mLocale.getLanguage().equals("zh") && (mLocale.getCountry() == null || !mLocale.getCountry().equals("CN")))
				mLocale = Locale.TRADITIONAL_CHINESE; // Based on the resource name
			Locale.setDefault(mLocale);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// updateConfiguration 매번 호출하지 않아도 되는지 확인 필요
				mResources = super.getResources();
				Configuration configuration = mResources.getConfiguration();
				configuration.locale = mLocale;
				mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
			} else {
				mResources = super.getResources();
				Configuration c = new Configuration(mResources.getConfiguration());
				// Locale.getDefault() is mLocale here, since it was set just above, so both
				// branches apply the same locale.
				c.locale = Locale.getDefault();
				mResources.updateConfiguration(c, mResources.getDisplayMetrics());
			}
		} else if (mLocale != null && !mLocale.equals(mResources.getConfiguration().locale)) {
			Log.i(LOGTAG, "Android 7: Need update resource language again. mLocale="+mLocale+" resource="+mResources.getConfiguration().locale);
			Configuration configuration = mResources.getConfiguration();
			configuration.locale = mLocale;
			mResources.updateConfiguration(configuration, mResources.getDisplayMetrics());
		}
		return mResources;
	}
	private Resources mResources = null;
	// --- End language handlings ---

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	@Override
	public void setContentView(int resId) {
		// Inflating with no parent routes through setContentView(View), so layouts given by id
		// also get the toolbar and drawer.
		setContentView(getLayoutInflater().inflate(resId, null));
	}

	@Override
	public void setContentView(View v) {
		super.setContentView(v);
		buildDrawer(v);
	}

	@Override
	public void setContentView(View v, android.view.ViewGroup.LayoutParams params) {
		super.setContentView(v, params);
		buildDrawer(v);
	}

	private void buildDrawer(View v) {
		// The view must be a LinearLayout; the toolbar is added at index 0 so it sits above the
		// content.
		toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, null);
		((LinearLayout)v).addView(toolbar, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setSupportActionBar(toolbar);

		// Only the first RouteSearch not opened with an id extra becomes root; every other screen
		// takes the else branch.
		if (!rootActivityCreated && this instanceof RouteSearch && !getIntent().hasExtra("id")) {
			rootActivityCreated = true;
			rootActivity = this;

			drawer = new DrawerBuilder()
					.withActivity(this)
					.withTranslucentStatusBar(false)
					.withToolbar(toolbar)
					.withActionBarDrawerToggle(true)
					.withActionBarDrawerToggleAnimated(true)
					.withDrawerWidthDp(250)
					.addDrawerItems(
							new PrimaryDrawerItem().withName(R.string.a2b_title).withTag(A2b.class),
							new PrimaryDrawerItem().withName(R.string.rl_title).withTag(RouteList.class),
							new PrimaryDrawerItem().withName(R.string.gps_title).withTag(WhereAmI.class),
							new PrimaryDrawerItem().withName(R.string.ss_title).withTag(StopSearchActivity.class),

							new DividerDrawerItem(),
							new SecondaryDrawerItem().withName(getString(R.string.settings)).withTag(BusInfoPreferenceActivity.class)
					)
					.withOnDrawerItemClickListener(this)
					.build();
			// Selecting -1 leaves no drawer item highlighted.
			drawer.setSelectionAtPosition(-1);
			drawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
			// Posted so it runs after layout, once the toolbar has its height; the slider is then
			// pushed down below the toolbar.
			v.post(new Runnable() {
				public void run() {
					DrawerLayout.LayoutParams layoutParams = (DrawerLayout.LayoutParams) drawer.getSlider().getLayoutParams();
					layoutParams.topMargin = toolbar.getHeight();
					drawer.getSlider().setLayoutParams(layoutParams);
				}
			});
		} else {
			// Non-root screens show the up arrow, which onOptionsItemSelected sends to
			// onBackPressed.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// close the drawer first and if the drawer is closed close the activity
		if (drawer != null && drawer.isDrawerOpen()) {
			drawer.closeDrawer();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
		// Position -1 is not handled here and returns false.
		if (position != -1) {
			Class<?> c = (Class<?>) drawerItem.getTag();
			// Each item's tag is the activity class to open; choosing the current screen only
			// closes the drawer.
			if (!c.equals(this.getClass())) {
				drawer.closeDrawer();
				drawer.setSelectionAtPosition(-1);
				// Clears the root flag, so a later RouteSearch can claim root again.
				rootActivityCreated = false;
				Intent intent = new Intent(getApplicationContext(), c);
				// Settings open with request code 98 so onActivityResult can restart this screen;
				// RouteList opens with code 3.
				if (c.equals(BusInfoPreferenceActivity.class)) {
					startActivityForResult(intent, 98);
				} else if (c.equals(RouteList.class)) {
					startActivityForResult(intent, 3);
				} else {
					startActivity(intent);
				}
			} else {
				drawer.closeDrawer();
			}
			return true;
		}
		return false;
	}

	public static void resetRootActivityCreated() {
		rootActivityCreated = false;
	}

	@Override
	public void finish() {
		// The root releases both static fields. A non-root screen that finishes while no root
		// exists starts RouteSearch first.
		if (this == rootActivity) {
			rootActivity = null;
			rootActivityCreated = false;
		} else if (rootActivity == null) {
			// Navigate to root activity
			Intent intent = new Intent(getApplicationContext(), RouteSearch.class);
			startActivity(intent);
		}
		super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// After settings return RESULT_OK, this screen finishes and a fresh instance starts, so
		// the language preference is read again. If this was the root, finish has already released
		// it, so the new instance becomes root.
		if (requestCode == 98 && resultCode == RESULT_OK) {
			finish(); // 죽이고
			Intent intent = new Intent(getApplicationContext(), getClass());
			startActivity(intent); // 다시 부름
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
