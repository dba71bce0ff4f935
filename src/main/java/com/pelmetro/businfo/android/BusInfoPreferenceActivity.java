/*
 * Hosts the settings screen. onCreate builds a vertical layout with one frame and adds a
 * PreferenceFragment into it. The fragment binds the preference XML to the "BusInfoNG" shared
 * preferences, and reloadPreferences fills summaries and attaches listeners. reloadPreferences
 * runs again after any stored value changes, through a listener that is registered after the first
 * load and removed in onDestroy. Changing language or "osk" sets RESULT_OK for the calling
 * activity.
 */
package com.pelmetro.businfo.android;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.pelmetro.donationhelper.DonationHelper;
import com.pelmetro.inappbilling.ResponseHandler;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BusInfoPreferenceActivity extends BaseActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);            
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        
        FrameLayout frame = new FrameLayout(this);
        // The frame borrows android.R.id.text1 as its id so the fragment transaction below has a
        // container to add into.
        frame.setId(android.R.id.text1);
        // A height of 0 with weight 1.0 makes the frame take all the vertical space of root.
        root.addView(frame, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
        
        setContentView(root);

        PreferenceFragment mPrefs = new PreferenceFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.text1, mPrefs).commit();
        
        setTitle(R.string.settings);
    }
	
	public static class PreferenceFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
		/**
		 * Bound to the thread that builds the fragment, and handed to the donation dialog when
		 * "unlock" is clicked.
		 */
		private Handler mHandler=new Handler();
		
		@Override
	    public void onCreatePreferences(Bundle bundle, String s) {
			// Must come before addPreferencesFromResource so the inflated preferences read and
			// write the named file, not the default one.
			getPreferenceManager().setSharedPreferencesName("BusInfoNG");
		    addPreferencesFromResource(R.xml.preferences);
		    reloadPreferences();
		    // Registered only after the first fill, so every later refresh comes from
		    // onSharedPreferenceChanged.
		    getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	    }
	    
	    /**
	     * Runs on creation and after every change. Each call sets summaries again and replaces
	     * each listener with a new one. Every key looked up here must exist in R.xml.preferences.
	     */
	    private void reloadPreferences(){
	    	ResponseHandler.verifyKey(getActivity().getBaseContext(), "SKBI");
	    	
	    	android.util.Log.i("SKBI-PA", "reloadPreferences");
	    	
	    	Preference pr=findPreference("navigationreminder");
	    	// The reminder summary formats the stored value into bip_remind. The gps and night
	    	// summaries show the label of the chosen entry.
	    	pr.setSummary(getString(R.string.bip_remind, ((ListPreference)pr).getValue()));
	    	pr=findPreference("gps");
	    	pr.setSummary(((ListPreference)pr).getEntry());
	    	
	    	pr=findPreference("night");
	    	pr.setSummary(((ListPreference)pr).getEntry());
	    	
	    	pr=findPreference("language");
	    	pr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// The provider is queried with the "db/close" uri before this screen finishes
					// with RESULT_OK and starts a fresh instance of itself. Returning true lets
					// the new language value be stored.
					getActivity().getContentResolver().query(DatabaseProvider.Contract.getUri("db/close"), null, null, null, null);
					Intent i=new Intent(getActivity().getApplicationContext(), BusInfoPreferenceActivity.class);
					getActivity().setResult(RESULT_OK);
					getActivity().finish();
					startActivity(i);
					return true;
				}
			});
	    	
	    	pr=findPreference("osk");
	    	pr.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Only marks the result as RESULT_OK. Returning true lets the new value be
					// saved.
					getActivity().setResult(RESULT_OK);
					return true;
				}
			});
	    	
	    	pr=findPreference("about");
	    	String verName = null;
	    	try {
	    		// If the package lookup fails, the summary keeps its XML value and the exception
	    		// is logged.
	    		verName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
	    		pr.setSummary("BusInfo NG "+verName);
			} catch (PackageManager.NameNotFoundException ex) {
				Logger.getLogger(BusInfoPreferenceActivity.class.getName()).log(Level.SEVERE, null, ex);
			}
	    	
	    	pr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						PackageManager manager = getActivity().getPackageManager();
			    		PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
			    		
			    		Locale l=getResources().getConfiguration().locale;
			    		AlertDialog.Builder ad=new AlertDialog.Builder(getActivity());
			    		
			    		// Locale.equals compares language and country exactly. So zh_CN, plain zh
			    		// and zh_TW get the Chinese text, while for example zh_HK falls through to
			    		// English.
			    		if(l.equals(Locale.CHINA) || l.equals(Locale.CHINESE) || l.equals(Locale.TAIWAN)){
			    			ad.setMessage("流動巴士版圖  NG V"+info.versionName+"\n\n版權所有(C) 2012 海鷗軟件\nhttp://www.seagullsoft.example/businfo/\n\n關於此程式的版權宣告請參閱官方網站。");
			    		}else{
			    			ad.setMessage("Mobile BusInfo NG V"+info.versionName+"\n\nCopyright(C) 2012 Seagull Software\nhttp://www.seagullsoft.example/businfo/\n\nLicensing Terms of this software is available at http://bit.ly/98jnoK.");
			    		}
			    		
			    		ad.setTitle(getString(R.string.main_about));
			    		ad.setIcon(R.drawable.icon);
			    		ad.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface di, int which) {
								
							}
						});
			    		ad.show();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					
					// Returning false leaves the preference's default click handling in place.
					return false;
				}
			});
	    	
	    	pr=findPreference("checknow");
	    	pr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					AutoCheck.checkUpdate(getActivity(), true);
					return false;
				}
			});
	    	pr=findPreference("unlock");
	    	pr.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					new DonationHelper(getActivity(), "SKBI").showRemoveDialog(getActivity(), mHandler);
					return false;
				}
			}); 
	    	
	    	// If no "dbdate" is stored, the "date" meta-data on the RouteSearch activity is used.
	    	// If that lookup also fails, dbdate stays null and the summary ends in "null".
	    	String dbdate=getPreferenceManager().getSharedPreferences().getString("dbdate", null);
	    	if(dbdate==null){
	    		try {
					dbdate=getActivity().getPackageManager().getActivityInfo(
							new ComponentName(getActivity(), RouteSearch.class), PackageManager.GET_META_DATA).metaData.getString("date");
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
	    	}
	    	
	    	findPreference("checknow").setSummary(getString(R.string.main_dbdate)+dbdate);
	    }
	    
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			
			// Every summary is rebuilt, whichever key changed.
			reloadPreferences();
		}
		
		@Override
		public void onDestroy(){
			// Unregistered before the fragment goes away, so later changes no longer call
			// reloadPreferences here.
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
			super.onDestroy();			
		}
	}
}
