/*
 * Shows every adapter item at once instead of recycling views. On setAdapter it puts a vertical
 * LinearLayout into its own parent, just before itself, and fills it with one view per item. Each
 * item view's id is its position. getSelectedView and getChildAt look items up by that id, and the
 * click and context-menu forwarders pass it on as the position.
 */
package com.pelmetro.businfo.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class StaticList2 extends AdapterView<ListAdapter> {

	private ListAdapter _adapter; 
	private int _selection;
	
	private LinearLayout _viewgroup = null;
	
	private OnCreateContextMenuListener _occml = null; 
	
	public StaticList2(Context context) {
		super(context);
	}
	
	public StaticList2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public ListAdapter getAdapter() {
		return _adapter;
	}

	@Override
	public View getSelectedView() {
		return _viewgroup == null ? null : _viewgroup.findViewById(_selection);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The first call needs this view attached to a ViewGroup parent, because the container is
		// added there.
		ViewGroup viewParent = (ViewGroup) getParent(); 
		if (_viewgroup != null) {
			_viewgroup.removeAllViews();
		} else {
			_viewgroup = new LinearLayout(getContext());
			_viewgroup.setOrientation(LinearLayout.VERTICAL);
			_viewgroup.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT)); 
			viewParent.addView(_viewgroup, viewParent.indexOfChild(this));
		}
		
		_adapter = adapter;

		final OnClickListener ocl = new OnClickListener() {
			@Override
			public void onClick(View v) {
				OnItemClickListener oicl = getOnItemClickListener();
				if (oicl != null)
					oicl.onItemClick(StaticList2.this, v, v.getId(), 0);
			}
		};
		
		final OnCreateContextMenuListener occml = new OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				if (_occml != null)
					_occml.onCreateContextMenu(menu, StaticList2.this, new AdapterContextMenuInfo(v, v.getId(), v.getId())); 
			}
		}; 
		
		for (int c=0;c<adapter.getCount();c++) {
			View v = adapter.getView(c, null, viewParent);
			// Ids equal positions, so findViewById(index) finds an item by its position.
			v.setId(c);
			v.setOnClickListener(ocl); 
			v.setOnCreateContextMenuListener(occml);
			
			v.setBackgroundResource(android.R.drawable.list_selector_background);
			_viewgroup.addView(v); 
		}
	}

	@Override
	public void setSelection(int position) {
		_selection = position;
	}

	@Override
	public View getChildAt(int index) {
		return _viewgroup.findViewById(index); 
	}
	
	@Override
	public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
		_occml = l;
		// Kept in _occml for the item views, and also registered on this view itself.
		super.setOnCreateContextMenuListener(l);
	}
}
