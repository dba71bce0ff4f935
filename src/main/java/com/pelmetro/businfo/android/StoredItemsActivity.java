package com.pelmetro.businfo.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ObjectInputStream;
import java.util.ArrayList;

/**
 * Lists the routes saved through HistoryActivity from the route search, read from the same
 * "<classname>.fav.dat" file, and opens the tapped one in RouteSearch with its saved data.
 */
public class StoredItemsActivity extends ListActivity {
	private final ArrayList<String> mData = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ha_title);

		ArrayList<String> titles = new ArrayList<String>();
		try {
			// Same format that HistoryActivity writes: an int count, then "title\ntimestamp\ndata"
			// records.
			ObjectInputStream ois = new ObjectInputStream(openFileInput(RouteSearch.class.getName() + ".fav.dat"));
			int count = ois.readInt();
			for (int c = 0; c < count; c++) {
				String[] sa = ois.readUTF().split("\n");
				titles.add(sa[0]);
				mData.add(sa[2]);
			}
			ois.close();
		} catch (Exception e) {
			Log.i("SKBI-SI", "No stored items: " + e);
		}
		setListAdapter(new ArrayAdapter<String>(this, R.layout.listitem, android.R.id.text1, titles));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, RouteSearch.class);
		i.putExtra("loaddata", mData.get(position));
		startActivity(i);
	}
}
