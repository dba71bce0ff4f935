/*
 * Shows the bus routes that serve one stop as a list, and opens a route search for the row the
 * user taps. The activity builds a vertical layout holding one weighted frame and adds the list
 * fragment to it. The fragment takes all its input from the activity's launch intent extras. When
 * its view is created, it queries the content provider either by stop index or, when the index is
 * -1, by name and road. It then wraps the cursor in an adapter that draws the logo, the route and
 * direction text, and the fare. A tap reads the same cursor row and hands the route, bound and
 * source stop to RouteSearch.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class FindStopResult extends BaseActivity {
	
	final private String LOGTAG = "SKBI-FSR";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);

        FrameLayout frameLayout = new FrameLayout(this);
        // The frame id must be set before the transaction below, because the fragment is placed by
        // that id.
        frameLayout.setId(R.id.content_frame);
        // Height 0 with weight 1 makes the frame take all the vertical space left in the vertical
        // layout.
        ll.addView(frameLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1));
        setContentView(ll);

        getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, new FindStopResultFragment())
                .commit();
	}
	
	public static class FindStopResultFragment extends ListFragment{
        private static final String LOGTAG = FindStopResultFragment.class.getSimpleName();

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Each time the view is created, the title is reset and the provider is queried again.
            updateResult();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Moves the adapter's own cursor to the tapped row so the column reads below come from
            // that route.
            Cursor c = ((FindStopCursorAdapter)l.getAdapter()).getCursor();
            c.moveToPosition(position);
            Activity activity = getActivity();
            int index = activity.getIntent().getExtras().getInt("index");
            // An index of -1 means the list came from the name-and-road lookup, so the source stop
            // is taken from column 10 of the tapped row instead.
            if(index == -1)
                index = c.getInt(10);
            Intent i = new Intent(activity, RouteSearch.class);
            i.putExtra("id", c.getInt(0));
            i.putExtra("bound", c.getInt(3));
            i.putExtra("src", index);
            // The source type is 3 when the sg extra is true and 2 otherwise; the destination is
            // sent as 0 with type 0.
            i.putExtra("srctype", 
            		activity.getIntent().getBooleanExtra("sg", false)?3:2);
            i.putExtra("dst", 0);
            i.putExtra("dsttype", 0);
            startActivity(i);
        }

        /**
         * Puts itemstring in place of %1 in the fsr_title string, runs one of two provider queries
         * chosen by the index extra, and installs a new adapter over the result.
         */
        private void updateResult(){
            Activity activity = getActivity();
            Bundle extras = activity.getIntent().getExtras();
            int index = extras.getInt("index");
			String itemstring = extras.getString("itemstring");
			Log.i(LOGTAG, "[OC] index=" + index + " itemstring=" + itemstring);
			activity.setTitle(getString(R.string.fsr_title).replace("%1", itemstring));
			Cursor c;
			// Single quotes in name and road are doubled so they stay inside the quoted SQL
			// literals, e.g. O'Brien becomes O''Brien; String.valueOf turns a missing extra into
			// the text null rather than throwing.
			if(index == -1){
				// no index given: look the stop up by name and road
				c = activity.getContentResolver().query(
						DatabaseProvider.Contract.getUri("r/s/0"),
						null,
						"n1.n='"+String.valueOf(extras.getString("name")).replace("'", "''")+"' AND n1.r='"
						+String.valueOf(extras.getString("road")).replace("'", "''")+"'",
						new String[0], null);
			}else{
				// With an index, the index becomes the last URI segment, and the sg extra chooses
				// whether n1.s or s.n is the column the selection filters on.
				c = activity.getContentResolver().query(
						DatabaseProvider.Contract.getUri("r/s/"+index),
						null,
						extras.getBoolean("sg", false)?"n1.s=?":"s.n=?", 
			            null, null);
			}
            // The cursor of the list an earlier view showed is released.
            if (getListAdapter() != null)
                ((CursorAdapter) getListAdapter()).getCursor().close();
            setListAdapter(new FindStopCursorAdapter(activity, c));
        }

        /**
         * Binds provider rows to the routelistitem layout: column 1 picks the logo, column 2
         * starts the first line, column 3 is the bound, and column 7 is the fare.
         */
        private class FindStopCursorAdapter extends CursorAdapter{
        	private LayoutInflater _li = null;
        	
			public FindStopCursorAdapter(Context context, Cursor c) {
				super(context, c);
			}

			/**
			 * The towards text is read from column 6 minus the bound, so bound 1 reads column 5
			 * and bound 0 reads column 6; the fare shows as HK$ followed by the double, e.g.
			 * HK$9.5.
			 */
			@Override
			public void bindView(View v, Context context, Cursor c) {
				((ImageView)v.findViewById(R.id.image1)).setImageDrawable(
						RouteSearch.RouteItemAdapter.getLogo(context, c.getInt(1)));
				((TextView)v.findViewById(android.R.id.text1)).setText(
						c.getString(2)+" "+
						getString(R.string.fsr_towards, c.getString(6-c.getInt(3))));
				((TextView)v.findViewById(android.R.id.text2)).setText("HK$"+c.getDouble(7));
			}

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				// The inflater is looked up once and reused for every later row.
				if(_li == null)
					_li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View ret = _li.inflate(R.layout.routelistitem, null);
				// CursorAdapter calls bindView again after newView returns, so this early bind
				// only fills the row one extra time.
				bindView(ret, context, cursor);
				return ret;
			}
			
			/**
			 * Closes the adapter's cursor when the adapter is collected; updateResult separately
			 * closes the previous adapter's cursor when it replaces the adapter.
			 */
			@Override
			protected void finalize() throws Throwable
			{
				super.finalize();
				getCursor().close();
			}
        }
    }
}
