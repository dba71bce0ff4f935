/*
 * Shows every cursor row at once, with no recycling or scrolling, as a vertical LinearLayout
 * placed in the parent where this view sits. Each row's view id is its position, and the click and
 * context-menu handlers use it to report the position and adapter item id. Selection is only
 * stored, never drawn.
 */
package com.pelmetro.businfo.android;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;

public class StaticList extends AdapterView<CursorAdapter> {
	private static String LOGTAG = "SKBI-SL";
	/**
	 * Row position set by setSelection; getSelectedView finds the row whose view id equals it.
	 */
	private int _selection;
	private CursorAdapter _adapter;

	public StaticList(Context context) {
		super(context);
	}
	
	public StaticList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public CursorAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public View getSelectedView() {
		return _viewgroup == null ? null : _viewgroup.findViewById(_selection);
	}

	/**
	 * Created on the first setAdapter call and reused afterwards.
	 */
	private LinearLayout _viewgroup = null;
	private OnCreateContextMenuListener _occml = null;

	@Override
	public void setAdapter(CursorAdapter adapter) {
		// The first call needs a ViewGroup parent; the row container goes in at this view's index,
		// ahead of it.
		ViewGroup viewParent = (ViewGroup) getParent();
		
		// Later calls clear the old rows and rebuild them from the new cursor.
		if (_viewgroup != null) {
			_viewgroup.removeAllViews();
		} else {
			_viewgroup = new LinearLayout(getContext());
			_viewgroup.setOrientation(LinearLayout.VERTICAL);
			_viewgroup.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			viewParent.addView(_viewgroup, viewParent.indexOfChild(this));

		}
		_adapter = adapter;
		int p = 0;
		Cursor c = adapter.getCursor();
		View v;
		
		View.OnClickListener ocl = new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				OnItemClickListener oicl = getOnItemClickListener();
				if (oicl != null)
					oicl.onItemClick(StaticList.this, v, v.getId(), _adapter.getItemId(v.getId()));
			}
		};
		
		OnCreateContextMenuListener occml = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (_occml != null)
					_occml.onCreateContextMenu(menu, StaticList.this, new AdapterContextMenuInfo(v, v.getId(), _adapter.getItemId(v.getId())));
			}
		};
		
		// An empty cursor adds no rows.
		if (c.moveToFirst()) {
			do {
				// Each row is a fresh view, since no convertView is passed; p counts positions in
				// step with the cursor.
				v = adapter.getView(p, null, viewParent);
				v.setId(p);
				v.setOnClickListener(ocl);
				v.setOnCreateContextMenuListener(occml);
				v.setBackgroundResource(android.R.drawable.list_selector_background);
				_viewgroup.addView(v);
				p++;
			} while (c.moveToNext());
		}
	}

	@Override
	public void setSelection(int position) {
		Log.i(LOGTAG, "setSelection(" + position + ")");
		_selection = position;
	}

	@Override
	public int getSelectedItemPosition() {
		Log.i(LOGTAG, "GetSelection()=" + _selection);
		return _selection;
	}
	
	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
		// Kept so that row context menus are reported against this list with the row position and
		// id in AdapterContextMenuInfo.
		_occml = l;
		super.setOnCreateContextMenuListener(l);
	}
}
