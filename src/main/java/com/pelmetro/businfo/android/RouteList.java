/*
 * Lists the routes of one chosen database and returns the tapped route's id to the caller in a
 * result intent before finishing. The runnable r shows a progress dialog, queries "r/d/" plus mDB,
 * and on the UI thread swaps in a CursorAdapter that builds each row's two-line label. The button
 * and the company menu item open a chooser over the "d" cursor; a choice sets mDB, updates the
 * menu icon and reruns r on a new thread. Utility.pushTask in onCreate pairs with
 * Utility.removeLastTask in finish.
 */
package com.pelmetro.businfo.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class RouteList extends BaseActivity {
	Menu menu;
	private static String LOGTAG = "SKBI-RL";
	int mDB = 0;
	private Cursor dbnames;
	
	@Override
	public void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    
	    setContentView(R.layout.routelist);
		super.setTitle(R.string.rl_title);
	    final ContentResolver cr = getContentResolver();
		// Stays open for the chooser dialog for the activity's lifetime; onDestroy closes it.
		dbnames = cr.query(DatabaseProvider.Contract.getUri("d"),
				null, null, null, null);
		final ListView lv = (ListView)findViewById(R.id.listview1);
	    // r reads mDB when it runs, so each run loads whatever database was chosen last.
	    Runnable r = new Runnable() {
			public void run() {
				lv.post(new Runnable() {
					public void run() {
						showDialog(1);
					}
				});
				final Cursor c = cr.query(DatabaseProvider.Contract.getUri("r/d/" + mDB),
		                null, null, null, null);
		        Log.i(LOGTAG, "Results=" + c.getCount());
		        lv.post(new Runnable() {
					public void run() {
				        // the cursor of the list being replaced is released
				        if (lv.getAdapter() != null)
				        	((CursorAdapter) lv.getAdapter()).getCursor().close();
				        lv.setAdapter(
				        new CursorAdapter(RouteList.this, c) {
				        	private LayoutInflater _li = null;
							@Override
							public View newView(Context context, Cursor cursor, ViewGroup parent) {
								if (_li == null)
									_li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								View v = _li.inflate(R.layout.listitem, null);
								bindView(v, context, cursor);
								return v;
							}
							@Override
							public void bindView(View view, Context context, Cursor cursor) {
								// Column 0 is the id, 1 the route, and 2–5 two endpoint pairs,
								// e.g. A,B,B,A gives "A↔B"; pairs with no listed pattern are shown
								// on two lines.
								String rt = cursor.getString(1), src = cursor.getString(2), dst = cursor.getString(3);
								String src2 = cursor.getString(4), dst2 = cursor.getString(5);
								String txt;
								if (src.equals(src2) && dst.equals(dst2))
									txt = src + "→" + dst;
								else if (src.equals(dst2) && dst.equals(src2))
									txt = src + "↔" + dst;
								else if (src.equals(src2) && src.equals(dst2))
									txt = src + "↺" + dst;
								else
									txt = src + "→" + dst + "\n" + src2 + "→" + dst2;
								TextView tv = (TextView)view.findViewById(android.R.id.text1);
								// A route longer than four characters shows its first four
								// characters trimmed, a space, then Utility.getPrefix for the
								// fifth character; shorter routes are shown unchanged.
								tv.setText(new StringBuilder().append(rt.length()>4?rt.substring(0, 4).trim() + " " + Utility.getPrefix(context, mDB, rt.charAt(4)):rt)
										.append("\n")
										.append(txt)
										.toString());
							}
				        	// The last list's cursor is closed when the adapter is collected; a
				        	// replaced one before setAdapter.
				        	protected void finalize() throws Throwable {
				        		Log.i(LOGTAG, "Close cursor");
				        		getCursor().close();
				        	    super.finalize();
				        	}
				        });
				        removeDialog(1);
					}
				});
			}
		};
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Moves the adapter's cursor to the tapped row so column 0 is that route's id.
				Cursor c = ((CursorAdapter)parent.getAdapter()).getCursor();
				c.moveToPosition(position);
				Intent i = new Intent(RouteList.this, RouteSearch.class);
				i.putExtra("id", c.getInt(0));
				setResult(RESULT_OK, i);
				finish();
			}
        });
		mDB = 0;
		Button b = (Button) findViewById(R.id.dbbutton);
		b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        new AlertDialog.Builder(RouteList.this)
		            .setCursor(dbnames, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The chooser's position is used directly as the database number.
							mDB = which;
							// a menu not made yet takes the logo of mDB when it is
							if (menu != null)
								menu.findItem(R.id.menu_company).setIcon(RouteSearch.RouteItemAdapter.getLogo(RouteList.this, which));
							// A new thread runs the reload; r itself posts its UI work back to the
							// list view.
							new Thread(r).start();
						}},
						"n").show();
			}
		});
	    // Called from onCreate on the UI thread, so r runs immediately, including the first query.
	    runOnUiThread(r);
	    Utility.pushTask(this);
	}
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Id 1 is the loading dialog; r ends with removeDialog(1) so the next showDialog(1) builds
		// a new one.
		if (id == 1) {
			return ProgressDialog.show(this, getString(R.string.app_name), getString(R.string.common_loading));
		}
		return super.onCreateDialog(id, args);
	}
	
	@Override
    public String toString() {
        return getTitle().toString();
    }
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.routelist, menu);
		this.menu = menu;
		MenuItem mi = menu.findItem(R.id.menu_company);
		// Icon follows the current mDB; the chooser updates it afterwards.
		mi.setIcon(RouteSearch.RouteItemAdapter.getLogo(this, mDB));
		return super.onCreateOptionsMenu(menu);
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        int iid = item.getItemId();
        switch (iid) {
	        case R.id.menu_company: {
	        	// The menu item reuses the button's chooser handler.
	        	findViewById(R.id.dbbutton).performClick();
	        	break;
	        }
        }
        return true;
    }
    @Override
    protected void onDestroy() {
    	dbnames.close();
    	super.onDestroy();
    }
    @Override
    public void finish() {
    	// Removes this activity from Utility's task list before the normal finish.
    	Utility.removeLastTask(this);
    	super.finish();
    }
}
