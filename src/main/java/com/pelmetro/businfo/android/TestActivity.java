package com.pelmetro.businfo.android;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

public class TestActivity extends ActivityGroup {
	LinearLayout _ll;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_ll = new LinearLayout(this);
		ListView lv = new ListView(this);
		// A fixed 300-pixel-wide list fills the left side. The embedded activity takes the rest of
		// the width.
		_ll.addView(lv, 300, LinearLayout.LayoutParams.FILL_PARENT);
		setContentView(_ll);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LocalActivityManager am = getLocalActivityManager();
		
		Intent i = new Intent(this, ShowMap.class);
		i.putExtra("embed", true);
		Window w = am.startActivity("test", i);
		// Zero width with weight 1 makes the embedded decor view take whatever width the list
		// leaves free. On a later resume the same window comes back, its view already in place.
		if (w.getDecorView().getParent() == null)
			_ll.addView(w.getDecorView(), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, 1.0f));
	}
	
	
}
