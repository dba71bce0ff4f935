/*
 * Home screen of the app. It starts file logging and the crash handler, applies the chosen
 * language, and adds a reminder text and a banner ad row under the main layout. It then wires six
 * buttons to feature screens. A trial build past Config.TRIAL whose key check does not return 0
 * shows an expiry dialog and stops setup before the task is pushed and the buttons are wired. A
 * RESULT_OK from preferences restarts the activity, and a screen opened with request code 3 may
 * return an intent that this activity then starts.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pelmetro.businfo.android.config.Config;
import com.pelmetro.inappbilling.ResponseHandler;

import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends Activity {

	static final String LOGTAG = "SKBI-SA";
	private int mLang;
	private Locale mLocale;
	private AdView adView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Logging and the crash handler are set up first so failures later in onCreate are
		// recorded; each call only logs a warning if it was already done.
		Log.enableLogging("skbilog.txt");
		Log.enableExceptionHandler(this);

		// The chosen language applies to this screen's strings too.
		mLocale = Utility.setLanguage(this);
		setContentView(R.layout.main);

		LinearLayout llPH = new LinearLayout(this);
		LinearLayout ll = (LinearLayout) findViewById(R.id.main_layout);

		// reminder text
		TextView tv = new TextView(this);
		tv.setText(R.string.main_reminder);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextColor(Color.BLACK);
		ll.addView(tv, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		
		adView = new AdView(this);
		adView.setAdUnitId(getString(R.string.admob_publisher_id));
		adView.setAdSize(AdSize.BANNER);
		adView.setId(R.id.ad);
		llPH.addView(adView);
		
		llPH.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		llPH.setId(R.id.ad_layout);
		// The placeholder's height is the banner height in dp times the screen density, e.g. 50 dp
		// at density 2 gives 100 px, so the space is reserved before the ad loads.
		ll.addView(llPH, LinearLayout.LayoutParams.MATCH_PARENT,
				(int)(AdSize.BANNER.getHeight() * getResources().getDisplayMetrics().density));

		// The ad is requested only while the ad view is not GONE after this key check; otherwise
		// its placeholder row is hidden too, so it takes no space.
		ResponseHandler.verifyKey(this, "SKBI");
		if(adView.getVisibility() != View.GONE){
			AdRequest ar = new AdRequest.Builder().build();
			adView.loadAd(ar);
		}else
			llPH.setVisibility(View.GONE);
		
		// A null Config.TRIAL means no expiry date; otherwise the build counts as expired only
		// when the key check is nonzero and the current time is after TRIAL.
		if(Config.TRIAL != null && 
				ResponseHandler.verifyKey(getBaseContext(), "SKBI") != 0){
			if(new GregorianCalendar().compareTo(Config.TRIAL) > 0){
				new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage("This version is expired. Download new version at http://www.busapp.example.")
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							finish();
						}
					}).show();
				// Returning here skips pushTask and the button wiring, leaving the screen without
				// working buttons until OK finishes it.
				return;
			}
		}

		// Registers this activity with Utility; finish removes it again through removeLastTask.
		Utility.pushTask(this);
		
		// One listener serves all buttons, and each view's tag holds the Activity class to start.
		// Only the route list answers (request code 3): the route to open.
		View.OnClickListener ocl = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(MainActivity.this, (Class<?>) v.getTag()), 3);
			}
		};
		View v = findViewById(R.id.Button01);
		v.setOnClickListener(ocl);
		v.setTag(RouteSearch.class);

		v = findViewById(R.id.Button02);
		v.setOnClickListener(ocl);
		v.setTag(A2b.class);

		v = findViewById(R.id.Button03);
		v.setOnClickListener(ocl);
		v.setTag(RouteList.class);

		v = findViewById(R.id.Button04);
		v.setOnClickListener(ocl);
		v.setTag(WhereAmI.class);

		v = findViewById(R.id.Button05);
		v.setOnClickListener(ocl);
		v.setTag(StopSearchActivity.class);
		
		v = findViewById(R.id.Button06);
		v.setOnClickListener(ocl);
		v.setTag(StoredItemsActivity.class);

		// The extra is removed after use so a later re-creation from the same intent does not open
		// settings again; the settings check runs only on a fresh start, not after a state
		// restore.
		if (getIntent().hasExtra("showsettings")) {
			getIntent().removeExtra("showsettings");
			startActivityForResult(new Intent(this,
				BusInfoPreferenceActivity.class), 1);
		} else if (savedInstanceState == null) {
			AutoCheck.checkSettings(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.root, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int iid = item.getItemId();

		switch (iid) {
		// Settings opens with request code 1, whose OK result is handled in onActivityResult.
		case R.id.menu_pref:
			startActivityForResult(new Intent(this,
				BusInfoPreferenceActivity.class), 1);
			break;
		}

		return true;
	}
	
	@Override
	public void finish() {
		Utility.removeLastTask(this);
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		if(adView != null)
			adView.destroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		if(adView != null)
			adView.pause();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from the preferences screen (a setting such as the language changed) restarts
		// this activity with showsettings set, so settings reopen on a fresh instance.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			finish();
			Intent i = new Intent(this, getClass());
			i.putExtra("showsettings", true);
			startActivity(i);
		} else if (requestCode == 3 && resultCode == RESULT_OK) {
			// The returned intent is launched as is, so it must itself name the screen to open.
			startActivity(data);
		}
	}

	@Override
	protected void onResume() {
		// The key is checked again on every resume, before the ad view resumes.
		ResponseHandler.verifyKey(this, "SKBI");
		if(adView != null)
			adView.resume();
		super.onResume();
	}
}
