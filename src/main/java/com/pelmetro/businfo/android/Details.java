/*
 * Lists the ordered stops of one route direction. onCreate queries stops for the intent's id and
 * bound. bindDetails attaches a StopItemAdapter, a tap dialog and a long-press menu, and sends the
 * stops to a "map" child when hosted in an ActivityGroup. It then writes a "first->last" caption.
 * Cursor columns are read by position throughout: 3 is the name shown in captions, and 7 and 8 are
 * the coordinates compared with Location latitude and longitude. The adapter colours each row by
 * fare band and highlights the source, the destination or a stop near the last location.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Details extends Activity {
	private static final String LOGTAG = "SKBI-D";
	// Sentinel value until the default text color has been read from a list item
	private static int textColor = 0x12345678;

	/**
	 * Passes zero types, ids and a null location. With srctype and dsttype both 0, the adapter
	 * does no source or destination highlighting.
	 */
	public static void bindDetails(final Context ct, final Utility.RouteItem ri, final int rid, final int side, final Cursor c, TextView tv, ListView lv){
		bindDetails(ct, ri, rid, side, c, tv, lv, 0, 0, 0, 0);
	}
	public static void bindDetails(final Context ct, final Utility.RouteItem ri, final int rid, final int side, final Cursor c, TextView tv, ListView lv, int srctype, int dsttype, int src, int dst){
		bindDetails(ct, ri, rid, side, c, tv, lv, srctype, dsttype, src, dst, null);
	}

	public static void bindDetails(final Context ct, final Utility.RouteItem ri, final int rid, final int side, final Cursor c, TextView tv, ListView lv, int srctype, int dsttype, int src, int dst, Location lastLocation){
		// The adapter constructor walks the whole cursor and leaves it on the first row.
		lv.setAdapter(new StopItemAdapter(ct, c, srctype, dsttype, src, dst, lastLocation));
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final Cursor c = ((StopItemAdapter)parent.getAdapter()).getCursor();
				c.moveToPosition(position);

				StringBuffer sb = new StringBuffer().append(ct.getString(R.string.details_stop) + c.getString(1) + "\n").
				append(ct.getString(R.string.details_area) + c.getString(2) + "\n").append(ct.getString(R.string.details_name) + c.getString(3) + "\n").append(ct.getString(R.string.details_location) + c.getString(4) + "\n");

				// When column 5 is 0, a value is derived from column 6. For example, 9.6 gives
				// (9.65*10/2)=48.25, which rounds to 48, so 4.8.
				double hp=c.getDouble(5);
				if(hp==0)
					hp=Math.round((c.getFloat(6)+0.05)*10/2)/10.0;

				float f=c.getFloat(6);
				// The extra line appears only for a nonzero column 6 value, with the derived value
				// in parentheses.
				if(f!=0)
					sb.append(ct.getString(R.string.main_ac) + f + " ("+Double.toString(hp)+")");


				new AlertDialog.Builder(ct).setMessage(sb.toString()).setTitle(ct.getString(R.string.details_title))
				.setPositiveButton(ct.getString(R.string.common_ok), null).setNeutralButton(ct.getString(R.string.menu_atf), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utility.showNextDeparture(ct, ri.db, rid, ri.route, side, c.getInt(1), c.getString(3), c.getDouble(7), c.getDouble(8));
					}
				})
				.setNegativeButton(R.string.details_map, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						Utility.detailsGoogleHelper(ct, c, null, c.getInt(1), ri, 0, c.getDouble(7), c.getDouble(8), 0, 0, c.getInt(10));
					}
				}).show();

				// Inside an ActivityGroup that has a "map" child, the map is moved to the tapped
				// row's position.
				if(ct instanceof ActivityGroup){
					Activity act=((ActivityGroup)ct).getLocalActivityManager().getActivity("map");
					if(act!=null){
						((MapUpdateInterface)act).seekTo(position);
					}
				}
			}
		});

		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// A menu is built only for rows with a nonzero column 7, so rows stored at 0 get
				// no long-press menu.
				final int pos=((AdapterView.AdapterContextMenuInfo)menuInfo).position;
				c.moveToPosition(pos);

				if(c.getDouble(7)!=0){
					MenuItem.OnMenuItemClickListener omicl=new MenuItem.OnMenuItemClickListener() {

						@Override
						public boolean onMenuItemClick(MenuItem item) {
							// Items 3, 4 and 5 are handled directly. Items 1 and 2 both go to
							// detailsGoogleHelper, which receives the item itself.
							if(item.getItemId()==3){
								ArrayList<NavigationService.NavigationItem> al=new ArrayList<NavigationService.NavigationItem>();
								// Stops from index pos+1 onward are removed, so navigation ends at
								// the long-pressed stop. For example, pos 4 keeps five stops, and
								// the last one is flagged.
								int pos2=pos+1;
								NavigationService.NavigationItem ni=new NavigationService.NavigationItem(ri.db, ri.route, 0, c);
								al.add(ni);
								ArrayList<NavigationService.NavigationItem.Stop> stops=ni.stops;
								while(stops.size()>pos2)
									ni.stops.remove(pos2);

								ni.stops.get(ni.stops.size()-1).last=true;

								NavigationService.startNavigation(ct, al);
							}else if(item.getItemId()==4){
								Intent i=new Intent(ct, FindStopResult.class);
								i.putExtra("index", c.getInt(10));
								i.putExtra("itemstring", c.getString(3));
								ct.startActivity(i);
							}else if(item.getItemId()==5){
								Utility.showNextDeparture(ct, ri.db, rid, ri.route, side, c.getInt(1), c.getString(3), c.getDouble(7), c.getDouble(8));
							}else
								Utility.detailsGoogleHelper(ct, c, item, c.getInt(1), ri, 0, c.getDouble(7), c.getDouble(8), 0, 0, c.getInt(10));
							return false;
						}
					};

					menu.add(0, 1, 0, R.string.details_gmap).setOnMenuItemClickListener(omicl);
					menu.add(0, 2, 0, R.string.details_sview).setOnMenuItemClickListener(omicl);
					menu.add(0, 3, 0, R.string.details_navigate).setOnMenuItemClickListener(omicl);
					menu.add(0, 4, 0, R.string.details_routes).setOnMenuItemClickListener(omicl);
					menu.add(0, 5, 0, R.string.menu_atf).setOnMenuItemClickListener(omicl);
				}

			}
		});

		// One Stop is built per row, using the two-argument constructor when the cursor has
		// exactly six columns. The do/while adds the first row before testing moveToNext. The
		// bundle starts the map with type 0, no focus (-1) and an empty title.
		if(ct instanceof ActivityGroup){
			Activity act=((ActivityGroup)ct).getLocalActivityManager().getActivity("map");
			if(act!=null){
				c.moveToFirst();
				ArrayList<NavigationService.NavigationItem.Stop> stops=new ArrayList<NavigationService.NavigationItem.Stop>();
				do{
					stops.add(c.getColumnCount()==6?new NavigationService.NavigationItem.Stop(c, true): new NavigationService.NavigationItem.Stop(c));
				}while(c.moveToNext());

				Log.i(LOGTAG, "stops.size="+stops.size());


				Bundle b=new Bundle();
				b.putInt("type", 0);
				b.putSerializable("stops", stops);
				b.putInt("focus", -1);
				b.putInt("area1", 0);
				b.putInt("area2", 0);
				b.putInt("name1", 0);
				b.putString("title", "");
				((MapUpdateInterface)act).initData(b);
			}
		}

		// The caption uses the first and last rows' column 3. With a single row, it reads "A->A".
		c.moveToFirst();
		String caption=c.getString(3)+"->";
		c.moveToLast();
		tv.setText(caption+c.getString(3));
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.details);

		Bundle bd=getIntent().getExtras();
		// The uri joins id and bound with a bar. For example, id 12 and bound 1 give "s/rb/12|1".
		Cursor c=getContentResolver().query(DatabaseProvider.Contract.getUri("s/rb/"+bd.getInt("id")+"|"+bd.getInt("bound")), null, null, null, null);

		String route=bd.getString("route");
		// When no srctype or dsttype extra is present, the shared "type" extra is used for both.
		int srctype=bd.getInt(bd.containsKey("srctype")?"srctype":"type");
		int dsttype=bd.getInt(bd.containsKey("dsttype")?"dsttype":"type");
		Log.i(LOGTAG, "onCreate(): id="+bd.getInt("id")+" bd="+bd.getInt("bound")+" ct="+c.getCount());
		int db = bd.getInt("db");

		bindDetails(this, 
				new Utility.RouteItem(db, route), 
				bd.getInt("id"), 
				bd.getInt("bound"), 
				c, 
				(TextView) findViewById(R.id.label1), 
				(ListView) findViewById(R.id.listview1), 
				srctype, 
				dsttype, 
				bd.getInt("src"), 
				bd.getInt("dst"));

		// For routes of five or more characters, the title is the first four trimmed plus the
		// prefix for the fifth character. Shorter routes are shown as they are.
		setTitle(getString(R.string.details_info) + (route.length()>=5?(route.substring(0, 4).trim() + " " + Utility.getPrefix(this, db, route.charAt(4))):route));

		// Paired with removeLastTask in finish, so each Details instance adds and removes one task
		// entry.
		Utility.pushTask(this);
	}
	@Override  
	public String toString() {  
		return (String) getTitle();  
	}  

	@Override
	protected void onDestroy() {
		// Releases the stop cursor that onCreate opened.
		((CursorAdapter) ((ListView) findViewById(R.id.listview1)).getAdapter()).getCursor().close();
		super.onDestroy();
	}

	@Override
	public void finish() {
		Utility.removeLastTask(this);

		super.finish();
	}

	/**
	 * Fare bands index _colors, which has nine entries, and band 0 is transparent. Bands past the
	 * last colour start again from band 1's.
	 */
	public static class StopItemAdapter extends CursorAdapter {
		private LayoutInflater _layoutInflater=null;
		private int _srctype, _dsttype, _src, _dst;
		private int[] _colors=new int[]{Color.TRANSPARENT, 0xFFFF8080, 0xFF80FF80, 0xFF8080FF, 0xFFFFFF80, 0xFF80FFFF, 0xFFFF80FF, 0xFF808080, Color.BLACK};
		private int[] _pricetype;
		private Location _lastLocation;
		/**
		 * Cursor position of a stop near _lastLocation, or -1 when there is none. It is set by the
		 * constructor and by getLocationStop.
		 */
		public int locationHighlight=-1;
		
		public StopItemAdapter(Context context, Cursor c, int srctype, int dsttype, int src, int dst){
			this(context, c, srctype, dsttype, src, dst, null);
		}
		
		public StopItemAdapter(Context context, Cursor c, int srctype, int dsttype, int src, int dst, Location lastLocation) {
			super(context, c);
			_srctype=srctype;
			_dsttype=dsttype;
			_src=src;
			_dst=dst;
			_lastLocation=lastLocation;

			// Fare band per stop: increments on each price change, resets to 0 where the price is 0
			_pricetype=new int[c.getCount()];
			if(c.moveToFirst()){
				float lastprice=0;
				int type=0, index=0;
				do{
					// Example: prices 0,2,2,3,0,3 give bands 0,1,1,2,0,1, because a zero price
					// resets the counter.
					if(c.getFloat(6)!=lastprice){
						lastprice=c.getFloat(6);
						if(lastprice==0)
							type=0;
						else
							type++;
					}
					
					_pricetype[index++]=type;
					
					if(_lastLocation!=null){
						// Straight-line distance in degrees of latitude and longitude. Since the
						// loop keeps going, the last stop within the radius is the one
						// highlighted.
						double minDeltaDiff=0.000955;
						double deltaDiff=Math.sqrt(Math.pow(Math.abs(_lastLocation.getLatitude()-c.getDouble(7)), 2)+Math.pow(Math.abs(_lastLocation.getLongitude()-c.getDouble(8)), 2));
						if(deltaDiff<=minDeltaDiff)
							locationHighlight=c.getPosition();
					}
				}while(c.moveToNext());
				// Rewinds so the cursor starts at the first row after the scan.
				c.moveToFirst();
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			TextView tv=(TextView)view.findViewById(android.R.id.text1);

			tv.setText(cursor.getString(1)+" "+cursor.getString(2)+"\n"+cursor.getString(3));

			// The first bound row records the default text colour, which highlighted rows later
			// restore.
			if(textColor==0x12345678)
				textColor=tv.getTextColors().getDefaultColor();

			if(_srctype>0 || _dsttype>0){
				// The column is offset by the type. For example, srctype 1 compares column 9 with
				// _src. Green marks the source. Blue marks the destination, but only when _dst is
				// nonzero.
				if(cursor.getInt(8+_srctype)==_src){
					Log.i("SKBI:SIA", "Set green@"+cursor.getString(3));
					tv.setBackgroundColor(0xFF004000);
					tv.setTextColor(0xFFFFFFFF);
				}else if(!(_dst==0) && cursor.getInt(_dsttype+8)==_dst){
					Log.i("SKBI:SIA", "Set blue@"+cursor.getString(3));
					tv.setBackgroundColor(0xFF000040);
					tv.setTextColor(0xFFFFFFFF);
				}else{
					tv.setBackgroundColor(Color.TRANSPARENT);
					tv.setTextColor(textColor);
				}
			}else{
				Log.i("SKBI-D", "ASSERT: _srctype==_dsttype==0");
				if(_lastLocation!=null){
					// Only the row matching the stored position is painted green.
					if(locationHighlight==cursor.getPosition()){
						tv.setBackgroundColor(0xFF004000);
						tv.setTextColor(0xFFFFFFFF);
						locationHighlight=cursor.getPosition();
					}else{
						tv.setBackgroundColor(Color.TRANSPARENT);
						tv.setTextColor(textColor);
					}
				}else{
					tv.setBackgroundColor(Color.TRANSPARENT);
					tv.setTextColor(textColor);
				}
			}

			int band=_pricetype[cursor.getPosition()];
			// Band 0 maps to index 0, and other bands map to (band-1)%8+1. For example, band 9
			// uses index 1.
			view.findViewById(android.R.id.background).setBackgroundColor(_colors[band==0?0:(band-1)%(_colors.length-1)+1]);
		}
		
		public void setLastLocation(Location l){
			_lastLocation=l;
		}
		
		/**
		 * Uses a square box of ±0.0014325 degrees on each axis, and the first matching stop wins.
		 * This differs from the constructor's 0.000955 radius, where the last match wins. It
		 * returns null without a location or a match, and leaves the cursor on the matched row or
		 * past the end.
		 */
		public NavigationService.NavigationItem.Stop getLocationStop(){
			Cursor c=getCursor();
			
			double minDeltaDiff=0.0014325;
			if(_lastLocation!=null){
				
				if(c.moveToFirst()){
					do{
						double stopLatitude=c.getDouble(7), stopLongitude=c.getDouble(8);
                                                if(stopLongitude>=_lastLocation.getLongitude()-minDeltaDiff && stopLongitude<=_lastLocation.getLongitude()+minDeltaDiff && stopLatitude>=_lastLocation.getLatitude()-minDeltaDiff && stopLatitude<=_lastLocation.getLatitude()+minDeltaDiff){
							locationHighlight=c.getPosition();
							return new NavigationService.NavigationItem.Stop(c);
						}
					}while(c.moveToNext());
				}
			}
			
			return null;
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup root) {
			// The inflater is fetched once and reused for later rows.
			if(_layoutInflater==null)
				_layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View retVal=_layoutInflater.inflate(R.layout.listitem, null);

			bindView(retVal, context, cursor);

			return retVal;
		}

		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			getCursor().close();
		}
	}
}
