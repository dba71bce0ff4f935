package com.pelmetro.businfo.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * Stop search. Hosts AreaSelector's fragment, which lists areas and stops and hands the chosen
 * stop back through onActivityResult with request code 0; the routes through it are then shown by
 * FindStopResult.
 */
public class StopSearchActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basefragment);

		// Not a trip's source, and of stop type, so a tapped stop is taken at once as its stop
		// group.
		Bundle args = new Bundle();
		args.putBoolean("source", false);
		args.putInt("srctype", 1);
		AreaSelector.AreaSelectorFragment fragment = new AreaSelector.AreaSelectorFragment();
		fragment.setArguments(args);
		getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
		setTitle(R.string.ss_title);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_OK) {
			// "raw_str" is "name\nroad". A stop without a stop group is looked up by name and road.
			String[] nameRoad = data.getStringExtra("raw_str").split("\n");
			int sg = data.getIntExtra("result", 0);
			Intent i = new Intent(this, FindStopResult.class);
			i.putExtra("itemstring", data.getStringExtra("result_str"));
			if (sg > 0) {
				i.putExtra("index", sg);
				i.putExtra("sg", true);
			} else {
				i.putExtra("index", -1);
				i.putExtra("name", nameRoad[0]);
				i.putExtra("road", nameRoad.length > 1 ? nameRoad[1] : "");
			}
			startActivity(i);
		} else
			super.onActivityResult(requestCode, resultCode, data);
	}
}
