/*
 * Side menu listing the feature screens, with a blank separator row before Settings. The list
 * keeps the default ListFragment view, tinted light gray. Normal rows get a translucent dark fill,
 * while the empty entry becomes a short row of its own view type. A tap maps the row position onto
 * a class array ordered like the labels. Unless the target is null or is already the hosting
 * activity's class, the tap starts that screen and finishes the current one.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class MenuFragment extends ListFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        v.setBackgroundColor(Color.LTGRAY);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Order matters: each label's position must match the class at the same index in
        // onListItemClick.
        String[] items = new String[]{
                getString(R.string.rs_title),
                getString(R.string.a2b_title),
                getString(R.string.rl_title),
                getString(R.string.gps_title),
                getString(R.string.ss_title),
                "",
                "Settings"
        };

        setListAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1,
                android.R.id.text1,
                items){
            @Override
            public int getItemViewType(int position) {
                String item = getItem(position);
                // An empty string gets type 1 and renders as a separator. Other rows get type 0.
                return item.length()==0?1:0;
            }

            // Two view types keep a shrunken separator view from being recycled as a normal row,
            // and the reverse.
            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                if(getItemViewType(position) == 0){
                    // 0x40000000 is ARGB black at alpha 0x40, about 25% opacity.
                    view.setBackgroundColor(0x40000000);
                }else{
                    // Ten times the density turns 10 dp into pixels, e.g. 20 px at density 2,
                    // making the separator a thin gap.
                    DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    layoutParams.height = (int)(10 * displayMetrics.density);
                    view.setLayoutParams(layoutParams);
                }
                return view;
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Class<?>[] classes = new Class<?>[]{
                RouteSearch.class,
                A2b.class,
                RouteList.class,
                WhereAmI.class,
                StopSearchActivity.class,
                null,
                BusInfoPreferenceActivity.class,
        };
        // The position indexes the array directly; both arrays hold seven entries, so every row
        // has an element.
        Class<?> newClass = classes[position];
        Activity activity = getActivity();
        // the blank separator row has no target
        if(newClass != null && !newClass.equals(activity.getClass())){
            Intent intent = new Intent(getActivity().getApplicationContext(), classes[position]);
            startActivity(intent);
            // Finishing the current screen leaves only the new one open; tapping the current
            // screen's own row does nothing.
            getActivity().finish();
        }
    }
}
