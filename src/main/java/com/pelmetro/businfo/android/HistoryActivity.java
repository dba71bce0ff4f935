/*
 * Lets the user save the current item under a title, or reopen an item saved earlier, using an
 * app-private file named after the classname extra. Row 0 is always the save row, built from the
 * savetitle and savedata extras; the rows after it are read from the file. Each record in the file
 * is one UTF string holding title, timestamp and data joined by newlines. Tapping row 0 asks for a
 * title, then rewrites the file with the new entry first and the older entries after it, capped by
 * the historycount preference. Tapping a later row returns its title and data to the caller with
 * RESULT_OK.
 */
package com.pelmetro.businfo.android;

import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelmetro.inappbilling.ResponseHandler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class HistoryActivity extends ListActivity {
	/**
	 * One list row: a null title marks the save row as invalid, a timestamp of 0 marks the save
	 * row, and any other timestamp is a saved entry.
	 */
	private class ListItem{
		public String title;
		public String data;
		public long timestamp;
		private Context _context;
		public ListItem(Context context, String title, String data, long timestamp){
			super();
			_context = context;
			this.title = title;
			this.data = data;
			this.timestamp = timestamp;
		}
		
		/**
		 * ArrayAdapter shows this text in text1: the invalid message when title is null, the save
		 * label plus the title when timestamp is 0, and otherwise the title with the saved time,
		 * in the device locale, on a second line.
		 */
		@Override
		public String toString() {
			String string;
			if(title == null)
				string = _context.getString(R.string.ha_invalid);
			else if(timestamp == 0)
				string = _context.getString(R.string.ha_save)+" "+title;
			else{
				Calendar gc = GregorianCalendar.getInstance();
				gc.setTimeInMillis(timestamp);
				string = title + "\n" + gc.getTime().toLocaleString();
			}
			
			return string;
		}
	}
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.ha_title);

		ArrayList<ListItem> al = new ArrayList<ListItem>();
		Bundle extras = getIntent().getExtras();
		// The save row is added before the file is read so it always sits at position 0.
		al.add(new ListItem(this, extras.getString("savetitle"), extras.getString("savedata"), 0));
		// Any failure, including a missing file on first use, is only printed; entries read before
		// the failure stay in the list.
		try {
			ObjectInputStream ois = new ObjectInputStream(
					openFileInput(getIntent().getExtras().getString("classname")+".fav.dat"));
			int count = ois.readInt();
			for(int c=0; c<count; c++){
				// Each record splits into title, timestamp and data, in that order, e.g.
				// "Home\n5000\nxyz" gives title Home, timestamp 5000 and data xyz.
				String[] sa = ois.readUTF().split("\n");
				al.add(new ListItem(this, sa[0], sa[2], Long.parseLong(sa[1])));
			}
			ois.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setListAdapter(new ArrayAdapter<ListItem>(this, R.layout.listitem, android.R.id.text1, al){
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				View v = super.getView(position, convertView, parent);
				// An untitled save row is disabled so that onListItemClick sees isEnabled false
				// and ignores the tap; enabled is set in both branches because convertView may be
				// a recycled row.
				if(position == 0 && getItem(0).title == null)
					v.setEnabled(false);
				else
					v.setEnabled(true);
				return v;
			}
		});
		
		Log.i("SKBI-HA", "classname=" + extras.getString("classname"));
	}
	
	@Override
	protected void onListItemClick(final ListView l, View v, int position, long id) {
		final ListItem item = (ListItem) l.getItemAtPosition(position);
		
		// A disabled row 0 matches neither branch, so the tap does nothing.
		if(position == 0 && v.isEnabled()){
			final EditText et = new EditText(this);
	        et.setText(item.title);
	        et.setPadding(10, 0, 10, 0);
	        et.setSelectAllOnFocus(true);
	        et.setSingleLine();
	
			new AlertDialog.Builder(this)
				.setTitle(R.string.ha_save_title)
				.setMessage(R.string.ha_save_msg)
				.setView(et)
				.setPositiveButton(
					R.string.ha_save,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String title = et.getText().toString().trim();
							// A blank or empty title writes nothing, and the dialog just closes.
							if(title.length() > 0){
								ArrayList<String> items = new ArrayList<String>();
								SharedPreferences sp = getSharedPreferences("BusInfoNG", MODE_PRIVATE);
								// The new entry is stamped with the current time and placed first,
								// so the newest entry is always at the front of the file.
								items.add(title + "\n" + System.currentTimeMillis() + "\n" + item.data);
								Log.i("SKBI-HA", "Write: "+item.data);
								
								// This count includes the save row, so the old entries sit at
								// positions 1 to olditemcount-1.
								int olditemcount = l.getCount();
								if(ResponseHandler.verifyKey(getBaseContext(), "SKBI") == 0){
								}
								
								// 1을 더하는 이유: savetitle을 제외하려고.
								int itemcount = Integer.parseInt(sp.getString("historycount", "10"))+1;
								// Worked case: historycount 10 gives itemcount 11, so positions 1
								// to 10 are copied, keeping at most ten old entries plus the new
								// one.
								for(int c=1; c<itemcount && c<olditemcount; c++){
									ListItem li = (ListItem) l.getItemAtPosition(c);
									items.add(li.title + "\n" + li.timestamp + "\n" + li.data);
								}
								
								// The whole file is overwritten; on an I/O error the stack trace
								// is printed, no toast is shown and the screen stays open.
								try {
									ObjectOutputStream oos = new ObjectOutputStream(
											openFileOutput(getIntent().getExtras().getString("classname")+".fav.dat", Context.MODE_PRIVATE));
									oos.writeInt(items.size());
									for(String s:items){
										oos.writeUTF(s);
									}
									oos.close();
									Toast.makeText(HistoryActivity.this,
											getString(R.string.ha_saved), Toast.LENGTH_SHORT).show();
									finish();
								} catch (FileNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				)
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}else if(position > 0){
			// The caller receives the chosen entry as the loadtitle and loaddata extras.
			Intent i = new Intent();
			Log.i("SKBI-HA", "Load: "+item.data);
			i.putExtra("loadtitle", item.title);
			i.putExtra("loaddata", item.data);
			setResult(RESULT_OK, i);
			finish();
		}
	}
	
	/**
	 * The home item closes the screen, and returning true reports every item as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		int iid = item.getItemId();
		
		switch(iid){
		case android.R.id.home:
			finish();
			break;
		}
		
		return true;
	}
}
