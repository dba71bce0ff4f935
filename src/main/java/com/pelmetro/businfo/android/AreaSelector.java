/*
 * Lets the user pick an area or a stop group from the database, either by drilling down from big
 * areas to sub-areas to stops or by typing or speaking a name. Rows come from DatabaseProvider
 * content URIs. A stack of chosen rows records the path so Back can rebuild the previous level.
 * The options passed in arguments decide three things: whether a sub-area is returned at once,
 * whether a "use this area" row is offered, and whether the stop choice is asked in a dialog.
 * "source" and "srctype" are read as booleans and ints, so the choice flows through
 * processSelection. The result goes back through setResult and finish when the fragment sits in
 * AreaSelector. Otherwise it is delivered by calling the host's onActivityResult reflectively. A
 * menu item can instead pick the stop nearest the device's last known location.
 */
package com.pelmetro.businfo.android;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Hosts one AreaSelectorFragment in content_frame and hands it the launching intent's extras as
 * arguments, which is where the fragment's getIntent reads its options.
 */
public class AreaSelector extends BaseActivity {
    AreaSelectorFragment fragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basefragment);
        fragment = new AreaSelectorFragment();
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        setTitle(R.string.as_title);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment consumes KEYCODE_BACK, so the default back handling never finishes the
        // activity directly. The fragment decides whether to go up a level or leave.
        if (fragment.onKeyDown(keyCode, event)) return true;

        return super.onKeyDown(keyCode, event);
    }

    public static class AreaSelectorFragment extends Fragment implements MapUpdateCallback {
        /**
         * Negative types are control rows acted on in processSelection. Positive types are data
         * levels, and each one's children are shown at the next level.
         */
        private final int RESULT_GPS = -1,
                RESULT_BACK = -2,
                RESULT_USEAREA = -3,
                RESULT_BIGAREA=1,
                RESULT_SUBAREA=2,
                RESULT_STOP=3
                ;

        private ProgressDialog mProgressDialog;
        private final Handler mHandler = new Handler();
        private final String LOGTAG = "SKBI-AS";

        /**
         * Holds the rows whose children are listed, with the top being the current level. An empty
         * stack means the root list built by filterAreas.
         */
        private Stack<AreaResult> _stack = new Stack<>();

        private GoogleApiClient mGoogleApiClient;
        private Location mLastLocation;
        private ViewGroup rootView;
        /**
         * The number of control rows (back, use-area) above the first data row in the current
         * list. It is 0 at the root, 1 in area lists, and 2 in stop lists when "source" is true.
         */
        private int mRecordBase;

        private View findViewById(int resId) {
            return rootView.findViewById(resId);
        }

        /**
         * One list row. index is the database _id of the area or stop, and stopgroup is set only
         * for stops. The adapter shows toString(), which is the title.
         */
        private static class AreaResult {
            public int type;
            public int index;
            public String title;
            public int stopgroup;

            public AreaResult(int type, int index, String title, int stopgroup) {
                this.type = type;
                this.index = index;
                this.title = title;
                this.stopgroup = stopgroup;
            }

            public AreaResult(int type, int index, String title) {
                this(type, index, title, 0);
            }

            public String toString() {
                return title;
            }
        }

        /**
         * Shows a cancelable spinner and builds a new location client each time. Once connected,
         * it takes only the cached last location; no location updates are requested. It then
         * selects the first stop returned for those coordinates as if that stop had been tapped.
         */
        private void findMyLocation() {
            final Activity activity = getActivity();
            mProgressDialog = ProgressDialog.show(activity, activity.getTitle(), getString(R.string.gps_seeking), true, true);

            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            Location loc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                            Log.i("SKBI-AS", "Play Services connected, last location=" + loc);
                            if (loc != null) {
                                mProgressDialog.setMessage(getString(R.string.gps_searching));
                                mLastLocation = loc;
                                Log.i("SKBI-AS", "[OLC] Last location=" + mLastLocation);
                                // The first element of the returned list is the one chosen. With
                                // no hits, or no cached location, the dialog just closes.
                                ArrayList<Utility.PositionSearchResult> stops = Utility.findStopsWithCoordinate(activity, mLastLocation.getLatitude(), mLastLocation.getLongitude());
                                if (stops.size() > 0) {
                                    Utility.PositionSearchResult psr = stops.get(0);
                                    // The title uses the "name\nroad" form, which the stop dialog
                                    // later splits on the newline.
                                    processSelection(new AreaResult(RESULT_STOP, psr._id, psr.nm + "\n" + psr.rd, psr.sg));
                                } else {
                                    Log.i("SKBI-AS", "[OLC] No hits!");
                                }
                                mProgressDialog.cancel();
                            } else {
                                mProgressDialog.cancel();
                            }
                            // The client is used for one reading and then dropped, so the next
                            // call starts fresh.
                            mGoogleApiClient.disconnect();
                            mGoogleApiClient = null;
                        }

                        @Override
                        public void onConnectionSuspended(int i) {

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            // A failed connection only closes the spinner.
                            mProgressDialog.cancel();
                        }
                    })
                    .addApi(LocationServices.API)
                    .build();

            mGoogleApiClient.connect();
        }

        /**
         * Rebuilds the root list from the lowercased criteria text. With empty text, the "a/0"
         * rows become big areas. With text, the matching rows become sub-areas, followed by stops
         * found by name. Any edit throws away the drill-down path.
         */
        private void filterAreas() {
            String str = ((EditText) findViewById(R.id.as_criteria)).getText().toString().toLowerCase();
            ArrayList<AreaResult> result = new ArrayList<>();
            Activity activity = getActivity();

            Cursor c;
            // The typed text is passed as the selection string, so the provider decides how it
            // filters.
            c = activity.getContentResolver().query(DatabaseProvider.Contract.getUri("a/0"),
                    null, str, null, null);
            if (c.moveToFirst()) {
                do {
                    // When text is given, area hits are typed as sub-areas, so tapping one goes
                    // straight to its stops or returns it.
                    result.add(new AreaResult(str.length() == 0 ? RESULT_BIGAREA : RESULT_SUBAREA, c.getInt(0), c.getString(1)));
                } while (c.moveToNext());
            }
            c.close();

            if (str.length() > 0) {
                ArrayList<NavigationService.NavigationItem.Stop> filteredStops = new ArrayList<>();
                c = Utility.findStopsWithName(activity, str);
                if (c.moveToFirst()) {
                    do {
                        String sname = c.getString(1), srd = c.getString(2);
                        // Columns are read as 0 _id, 1 name, 2 road and 5 stop group.
                        int ssg = c.getInt(5);
                        for (NavigationService.NavigationItem.Stop s : filteredStops) {
                            if (s.nm.equals(sname) && s.rd.equals(srd) && s.sg == ssg) {
                                // 0 marks a duplicate
                                ssg = 0;
                                break;
                            }
                        }
                        if (ssg != 0) {
                            result.add(new AreaResult(RESULT_STOP, c.getInt(0), c.getString(1) + "\n" + c.getString(2), c.getInt(5)));
                            // Remembers this row's name, road and group. A later row matching all
                            // three is skipped: two rows of "X", "Main", group 7 list once.
                            filteredStops.add(new NavigationService.NavigationItem.Stop(c, true));
                        }
                    } while (c.moveToNext());
                }
                c.close();
            }

            // The root list has no control rows, so a tapped index maps directly to a list
            // position, and no level to go back to.
            mRecordBase = 0;
            _stack.clear();
            ListView lv = (ListView) findViewById(R.id.as_result);

            ArrayAdapter<AreaResult> ad = new AreaResultAdapter(activity, result);
            lv.setAdapter(ad);
        }

        private static class AreaResultAdapter extends ArrayAdapter<AreaResult> {
            public AreaResultAdapter(Context context, List<AreaResult> objects) {
                super(context, R.layout.listitem, android.R.id.text1, objects);
            }
        }

        /**
         * Builds a new Intent on each call that wraps the fragment arguments, so launch options
         * read as they would from an activity's own intent.
         */
        private Intent getIntent() {
            Intent i = new Intent();
            Bundle bundle = getArguments();
            // Without arguments the extras are empty rather than null.
            i.putExtras(bundle != null ? bundle : new Bundle());
            return i;
        }

        /**
         * Dispatches on the row type. Control rows act and return. Big areas and sub-areas open a
         * cursor for the next level, and the shared code at the end lists it. A stop returns its
         * result directly or through a dialog.
         */
        void processSelection(AreaResult ar) {
            Cursor c = null;
            int newtype = 0;
            final Activity activity = getActivity();

            switch (ar.type) {
                case RESULT_BACK:
                    // At the root, Back leaves. It finishes AreaSelector, or pops the fragment
                    // when another activity hosts it.
                    if (_stack.isEmpty()) {
                        if (activity instanceof AreaSelector) {
                            activity.finish();
                        } else {
                            ((BaseActivity) activity).getSupportFragmentManager().popBackStack();
                        }
                        return;
                    }
                    // Re-processing the parent rebuilds its list, and that pushes the parent
                    // again. For example, with [A, B] showing B's stops, Back pops B and then A,
                    // and processSelection(A) pushes A and lists A's sub-areas.
                    _stack.pop(); //pop self
                    if (_stack.isEmpty())
                        filterAreas();
                    else
                        processSelection(_stack.pop());
                    return;
                case RESULT_USEAREA:
                    Bundle bundle = getIntent().getExtras();
                    //if reached without source and srctype is not 0, show an error
                    if (!bundle.getBoolean("source") && bundle.getInt("srctype") != 0) {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.common_error)
                                .setMessage(R.string.as_invalid)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.ok, null)
                                .show();
                        return;
                    }

                    Intent result = new Intent();
                    // The area whose stops are listed is on top of the stack, and it is returned
                    // as type 0.
                    AreaResult result_stack = _stack.pop();
                    result.putExtra("source", getIntent().getExtras().getBoolean("source"));
                    result.putExtra("type", 0); //basearea
                    result.putExtra("result", result_stack.index);
                    result.putExtra("result_str", result_stack.title);
                    result.putExtra("raw_str", result_stack.title);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    break;
                case RESULT_GPS:
                    findMyLocation();
                    return;
                case RESULT_BIGAREA:
                    c = activity.getContentResolver().query(DatabaseProvider.Contract.getUri("a/" + ar.index),
                            null, "", null, null);
                    newtype = RESULT_SUBAREA;
                    break;
                case RESULT_SUBAREA:
                    // When not in source mode and srctype is 0, the sub-area itself is the answer.
                    // Otherwise its stops are listed. newtype is set on both paths, but c stays
                    // null on the return path, so the listing is skipped.
                    if (!getIntent().getBooleanExtra("source", false) && getIntent().getIntExtra("srctype", 0)==0) {
                        Intent result2 = new Intent();
                        result2.putExtra("source", getIntent().getBooleanExtra("source", false));
                        result2.putExtra("type", 0); //basearea
                        result2.putExtra("result", ar.index);
                        result2.putExtra("result_str", ar.title);
                        result2.putExtra("raw_str", ar.title);
                        activity.setResult(Activity.RESULT_OK, result2);
                        activity.finish();
                        }
                    else {
                        // Grouping by name and road yields one row per pair, sorted by name then
                        // road. Columns 1, 2 and 5 are read below as name, road and stop group.
                        c = activity.getContentResolver().query(DatabaseProvider.Contract.getUri("g/n"),
                                new String[]{"_id", "n", "r", "t", "g", "s"},
                                "a=" + ar.index + " GROUP BY n,r"
                                ,
                                null, "n, r");
                    } newtype = RESULT_STOP;
                    break;
                case RESULT_STOP:
                    final AreaResult selectedItem = ar;

                    DialogInterface.OnClickListener ocl2 = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Maps the tapped item to a result type: item 0 gives 2 (stop group),
                            // and items 1 and 2 give 0 (area).
                            final int[] actualTypes = {2, 0, 0};
                            final Activity activity = getActivity();

                            Intent result = new Intent();
                            result.putExtra("source", getIntent().getExtras().getBoolean("source"));
                            result.putExtra("type", actualTypes[which]);
                            if (actualTypes[which] == 2) {
                                result.putExtra("result", selectedItem.stopgroup);
                                // The display string is the first title line, the stop name alone.
                                result.putExtra("result_str", selectedItem.title.split("\n")[0]);
                                result.putExtra("raw_str", selectedItem.title);
                            } else {
                                String[] parts = selectedItem.title.split("\n");
                                // Quotes are doubled so names stay valid SQL literals: O'Hare
                                // becomes 'O''Hare'. A title with no road line matches an empty
                                // road.
                                String query2 = "n.n='" + parts[0].replace("'", "''") + "' AND n.r='" + (parts.length < 2 ? "" : parts[1].replace("'", "''")) + "' AND n.a=a._id";
                                Cursor c2 = activity.getContentResolver().query(DatabaseProvider.Contract.getUri("g/a,n"),
                                        new String[]{"a._id AS _id", "a.n"},
                                        query2,
                                        null, null);
                                // The first matching row's area _id and name become the result.
                                c2.moveToFirst();
                                result.putExtra("result", c2.getInt(0));
                                result.putExtra("result_str", c2.getString(1));
                                result.putExtra("raw_str", c2.getString(1));
                                c2.close();
                            }

                            // onActivityResult is protected on Activity, so reflection reaches it.
                            // invoke dispatches to the host's override with request code 0. Any
                            // exception is only printed.
                            if (!(activity instanceof AreaSelector)) {
                                try {
                                    Method m = Activity.class.getDeclaredMethod("onActivityResult", new Class<?>[] {int.class, int.class, Intent.class});
                                    m.setAccessible(true);
                                    m.invoke(activity, 0, Activity.RESULT_OK, result);
                                } catch (NoSuchMethodException e) {
                                    e.printStackTrace();
                                } catch (InvocationTargetException e) {
                                    e.printStackTrace();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                activity.setResult(Activity.RESULT_OK, result);
                                activity.finish();
                            }
                        }

                    };
                    Bundle bundle2 = getIntent().getExtras();
                    //source가 아니고 srctype이 -1이 아니면 창 없이 바로 선택함
                    if (!bundle2.getBoolean("source") && bundle2.getInt("srctype") != -1) {
                        int t[] = {2,0,0};
                        // srctype indexes t and then actualTypes. 0 selects item 2, an area. 1 or
                        // 2 selects item 0, a stop group. With srctype -1 the dialog is shown
                        // instead. The dialog argument is unused, so null is passed.
                        ocl2.onClick(null, t[bundle2.getInt("srctype")]);
                        return;
                    }

                    new AlertDialog.Builder(activity)
                            .setTitle(ar.title)
                            .setItems(R.array.as_select, ocl2)
                            .show();
                    return;
            }
            // This point is reached only after a big-area or sub-area branch set c. The list
            // always opens with a Back row.
            if (c != null) {
                ArrayList<AreaResult> result = new ArrayList<>();
                ArrayList<NavigationService.NavigationItem.Stop> filteredStops = new ArrayList<>();

                result.add(new AreaResult(RESULT_BACK, 0, getString(R.string.as_parent)));
                // The use-area row appears only in stop lists in source mode, and carries the
                // area's id and title.
                if (newtype == RESULT_STOP && getIntent().getBooleanExtra("source", false)) {
                    result.add(new AreaResult(RESULT_USEAREA, ar.index, String.format(getString(R.string.as_usearea), ar.title)));
                }

                // The stack is pushed and the offset recorded before any data rows, so onTap and
                // Back agree with what is shown.
                _stack.push(ar);
                mRecordBase = result.size();

                if (c.moveToFirst()) {
                    do {
                        boolean add = true;
                        if (newtype == RESULT_STOP) {
                            String sname = c.getString(1);
                            int ssg = c.getInt(5);

                            for (NavigationService.NavigationItem.Stop s : filteredStops) {
                                if (s.nm.equals(sname) && s.sg == ssg) {
                                    add = false;
                                    break;
                                }
                            }
                        }
                        // Stop rows carry "name\nroad" and the stop group from column 5. Area rows
                        // carry only the name and stop group 0. A stop with the name and stop group
                        // of one already listed is left out.
                        if (add)
                            result.add(new AreaResult(newtype, c.getInt(0), (newtype == RESULT_STOP ? c.getString(1) + "\n" + c.getString(2) : c.getString(1)), newtype == RESULT_STOP ? c.getInt(5) : 0));

                        if (newtype == RESULT_STOP) {
                            filteredStops.add(new NavigationService.NavigationItem.Stop(c, true));
                        }
                    } while (c.moveToNext());
                }
                ListView lv = (ListView) findViewById(R.id.as_result);
                ArrayAdapter<AreaResult> ad = new AreaResultAdapter(activity, result);
                lv.setAdapter(ad);
                // The rows hold copied values, so closing the cursor after building the adapter is
                // fine.
                c.close();
            }
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // rootView must be set before the findViewById helper is used below.
            rootView = (ViewGroup) inflater.inflate(R.layout.areaselector, null);

            ListView lv = (ListView) findViewById(R.id.as_result);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AreaResult ar = (AreaResult) parent.getItemAtPosition(position);
                    processSelection(ar);
                }

            });

            EditText criteria = ((EditText) findViewById(R.id.as_criteria));
            criteria.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every keystroke re-runs the queries and returns to the root list.
                    filterAreas();
                }

            });

            // The microphone button appears only when some activity handles speech recognition.
            // Its request code 1 is matched in onActivityResult.
            PackageManager pm = getActivity().getPackageManager();
            List<ResolveInfo> activities = pm.queryIntentActivities(
                    new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            View v = findViewById(R.id.as_speech);
            if (activities.size() != 0) {
                v.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                        i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.getClass().getPackage().getName());
                        i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                        i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                        startActivityForResult(i, 1);
                    }
                });
            } else {
                v.setVisibility(View.GONE);
            }

            setHasOptionsMenu(true);
            filterAreas();

            return rootView;
        }

        @Override
        public void onActivityResult(int reqCode, int resCode, Intent data) {
            // Request code 2 is only logged.
            if (reqCode == 2) {
                Log.i(LOGTAG, "onActivityResult(2): Selection=" + data.getIntExtra("result", -1));
            }  else if (reqCode == 1 && resCode == Activity.RESULT_OK) {
                final ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                // A single match fills the criteria box, and the text watcher then refilters.
                // Several matches are offered in a picker.
                int c = matches.size();
                if (c == 0) return;
                if (c == 1) {
                    ((EditText) findViewById(R.id.as_criteria)).setText(matches.get(0));
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setAdapter(new ArrayAdapter<>(getActivity(),
                                            android.R.layout.select_dialog_item, matches),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ((EditText) findViewById(R.id.as_criteria)).setText(matches.get(which));
                                        }

                                    }
                            )
                            .show();
                }
            }
            super.onActivityResult(reqCode, resCode, data);
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
            mi.inflate(R.menu.area, menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            if (item.getItemId() == R.id.menu_pos) {
                Activity activity = getActivity();
                String perm = Manifest.permission.ACCESS_FINE_LOCATION;
                // The permission is asked for again after a denial too, as the tap asks for the
                // position. Request code 0 is matched in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, perm) == PackageManager.PERMISSION_GRANTED) {
                    findMyLocation();
                } else {
                    // Uses the fragment's own requestPermissions, so the answer comes back to this
                    // fragment's onRequestPermissionsResult.
                    requestPermissions(new String[] {perm}, 0);
                }

                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back always moves up one level or leaves, never reaching the activity's
                    // default handling.
                    processSelection(new AreaResult(RESULT_BACK, 0, null));
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
            switch (requestCode) {
                case 0: {
                    // Only a grant starts the search. A denial or empty result does nothing.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        findMyLocation();
                    }
                    return;
                }
            }
        }

        @Override
        public void onTap(int id) {
            ListView lv = (ListView) findViewById(R.id.as_result);
            // id counts data rows only, so the control rows are skipped. In a stop list in source
            // mode, id 0 is list position 2.
            AreaResult ar = (AreaResult) lv.getItemAtPosition(mRecordBase + id);
            processSelection(ar);
        }
    }
}
