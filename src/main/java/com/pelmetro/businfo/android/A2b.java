/*
 * Lets the user pick a source and a destination of the same kind (area, station or stop group) and
 * lists bus routes between them. The host activity places A2BFragment. Its search button runs a
 * direct search, a2bAreaSimple, on the UI thread. After a confirmation, or at once when the direct
 * search finds nothing, it runs a2bAreaInterchange in an AsyncTask that also finds trips with one
 * change and reports phases and progress to a dialog. Both searches query DatabaseProvider URIs
 * and build A2bAdvancedResult objects, which A2bAdvancedResultAdapter lists and which are
 * parcelled to a details screen for two-route trips. The click handlers and onActivityResult share
 * the fragment's ids, types and names for both ends.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Hosts the search screen; all search logic and state live in the nested A2BFragment.
 */
public class A2b extends BaseActivity {

	A2BFragment fragment;
	
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.basefragment);

        fragment = new A2BFragment();
        // Passing the intent extras on as arguments lets a caller start the screen with a
        // "loaddata" string, which the fragment replays through onActivityResult to fill both ends
        // and start a search.
        fragment.setArguments(getIntent().getExtras());
        this.getSupportFragmentManager().beginTransaction()
                .add(R.id.content_frame, fragment).commit();

        // The fragment replaces this title with its own in onCreateView.
        setTitle(R.string.main_menu0);
	}

	/**
	 * Links the background search to the progress dialog: setTotal gives the number of candidate
	 * variations, and onProgress receives either a phase marker from -1 to -4 or a positive count
	 * of variations processed.
	 */
	public static abstract class AdvancedA2BProgressCallback {
		public abstract void setTotal(int total);
		public abstract void onProgress(int progress);
	}
	
	/**
	 * Each row shows the first route and, for two-route trips, an arrow and the second route, plus
	 * distance and price.
	 */
	public static class A2bAdvancedResultAdapter extends ArrayAdapter<A2bAdvancedResult> {
		public A2bAdvancedResultAdapter(Context context, A2bAdvancedResult[] objects) {
			super(context, R.layout.listitem_a2b, android.R.id.text1, objects);
		}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// The super call inflates or recycles the row and fills text1 from the item's
    		// toString, which the next line overwrites with the route name.
    		View view = super.getView(position, convertView, parent);

    		A2bAdvancedResult sr = getItem(position);
    		((TextView)view.findViewById(android.R.id.text1)).setText(sr.route1item.route);
			((ImageView)view.findViewById(android.R.id.icon1)).setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(view.getContext(), sr.route1item.db));
    		// A null route2item marks a direct trip; the else branch resets the arrow, second name
    		// and logo so a recycled row does not keep a previous trip's values.
    		if(sr.route2item != null) {
    			view.findViewById(R.id.rightArrow).setVisibility(View.VISIBLE);
    		    ((TextView)view.findViewById(android.R.id.text2)).setText(sr.route2item.route);
				((ImageView)view.findViewById(android.R.id.icon2)).setImageDrawable(RouteSearch.RouteItemAdapter.getLogo(view.getContext(), sr.route2item.db));
    		}
    		else {
    			view.findViewById(R.id.rightArrow).setVisibility(View.GONE);
    			((TextView)view.findViewById(android.R.id.text2)).setText("");
    			((ImageView)view.findViewById(android.R.id.icon2)).setImageDrawable(null);
    		}
    		// Results from a2bAreaSimple carry distance 0 and skip this line; for example 0.0191 /
    		// 0.00955 formats as about "2.00" followed by the km string.
    		if(sr.totaldist != 0d) ((TextView)view.findViewById(R.id.text3)).setText(String.format("%.2f", sr.totaldist / 0.00955) + getContext().getString(R.string.main_km)); // degrees to km (0.00955 degrees per km)
    		((TextView)view.findViewById(R.id.text4)).setText("HK$" + Double.toString(sr.totalprice));

    		return view;
    	}
	}

	/**
	 * searchSrc and searchDst stay -1 until chosen; both search methods return null when the
	 * source and destination types differ.
	 */
	public static class A2BFragment extends Fragment {
		private int searchSrc = -1;
    	private int searchDst = -1;
    	private String _srcName;
    	private String _dstName;
    	Handler handler = new Handler();
    	private final String LOGTAG = "SKBI-A2B";

        /**
         * Every view lookup in the fragment goes through this tree via the private findViewById,
         * so it must be set before any handler runs.
         */
        private ViewGroup rootView;

	    @Nullable
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            rootView = (ViewGroup)inflater.inflate(R.layout.a2b, null);

            final Activity activity = getActivity();
            activity.setTitle(R.string.a2b_title);

            Button btn = (Button)findViewById(R.id.button1);
        	btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both ends must be chosen (not -1); otherwise an error dialog is shown.
					if(searchSrc >= 0 && searchDst >= 0) {
						final TextView tv = (TextView)findViewById(R.id.label3);
						final ListView lv = (ListView)findViewById(R.id.listview1);
						// Records the pair as six tab-separated fields (label, type and name for
						// each end), with tabs inside names turned into the escape character.
						// REQUEST_DATALIST splits and restores this same layout.
						_sessionString = ((Button)findViewById(R.id.ab_area1)).getText() + "\t" + _srcType + "\t" + _srcName.replace('\t', '\033') + "\t" +
										 ((Button)findViewById(R.id.ab_area2)).getText() + "\t" + _dstType + "\t" + _dstName.replace('\t', '\033');
						tv.setText(getString(R.string.a2b_searching));
						lv.setAdapter(null);

						// The direct search runs synchronously before any dialog; its result
						// decides whether the interchange search is offered or started right away.
						final A2bAdvancedResult[] sr = a2bAreaSimple(searchSrc, searchDst, _srcType, _dstType);
						// Starts the interchange search; it is invoked from the confirmation
						// dialog, or directly with a null dialog when the direct search found
						// nothing.
						DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								tv.setText(getString(R.string.a2b_searching));

								new AsyncTask<Void, Integer, A2bAdvancedResult[]>() {
									// Set by the dialog's cancel listener and polled by every
									// background loop, which then closes its cursor and returns
									// null.
									private boolean _stop = false;
									private ProgressDialog _pd;
									// Written on the background thread by setTotal before phase -4
									// is published, so the UI side can read it when that update
									// arrives.
									private int _pdTotal;

									@Override
									protected void onPreExecute() {
										_pd = new ProgressDialog(getActivity());
										_pd.setTitle(R.string.a2b_ext_title);
										_pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										_pd.setMessage("Searching...");
										// Being cancelable lets a back press fire onCancel and
										// stop the search through _stop.
										_pd.setCancelable(true);
										_pd.setMax(0);
										_pd.setProgress(0);
										_pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												_stop = true;
											}
										});

										_pd.show();
									}

									@Override
									protected A2bAdvancedResult[] doInBackground(Void... params) {
										AdvancedA2BProgressCallback aapc = new AdvancedA2BProgressCallback() {
											@Override
											public void setTotal(int total) {
												_pdTotal = total;
											}

											@Override
											public void onProgress(int progress) {
												publishProgress(progress);
											}
										};

										return a2bAreaInterchange(_srcType, _dstType, searchSrc, searchDst, aapc);
									}

									@Override
									protected void onProgressUpdate(Integer... values) {
										// Negative values are phase markers shown as step 1 to 4
										// of 5 (for example -3 becomes step 3); positive values
										// count variations in the last phase.
										int progress = values[0];
										// Phase -4 is published after setTotal, so the bar's
										// maximum becomes the number of variations before counting
										// starts.
										if (progress == -4) _pd.setMax(_pdTotal);
										switch (progress) {
											case -4:
											case -3:
											case -2:
											case -1: {
												_pd.setMessage(String.format(getString(R.string.a2b_progress), progress * -1, 5));
												break;
											}
											default:
												if (_pd != null) {
													// The first positive update switches the message to
													// the filtering text and sets the maximum.
													if(_pd.getProgress() == 0) {
														_pd.setMessage(getString(R.string.a2b_filter));
														_pd.setMax(_pdTotal);
													}
													_pd.setProgress(progress);
												}
										}
									}

									@Override
									protected void onPostExecute(A2bAdvancedResult[] sr) {
										// A null result is shown as cancelled; a cancel through
										// the dialog has already closed it.
										if (sr == null) {
											Toast.makeText(getActivity(), getString(R.string.a2b_cancel), Toast.LENGTH_SHORT).show();
											tv.setText(R.string.a2b_cancel2);
										}
										else {
											((BusInfoNGApplication) getActivity().getApplication()).getDefaultTracker()
													.send(new HitBuilders.EventBuilder("info", "a2b/extend")
															.setLabel(_srcType + "/" + _srcName + "/" + _dstType + "/" + _dstName + "/" + sr.length)
															.build());
											// On success the list shows the interchange results,
											// which include direct trips found in the same pass.
											tv.setText(String.format(getString(R.string.a2b_result), sr.length));
											lv.setAdapter(new A2bAdvancedResultAdapter(getActivity(), sr));
											_pd.dismiss();
											_pd = null;
										}
									}

									/**
									 * Find direct routes and routes with one interchange between source and destination
									 *
									 * @param srctype search type of source (0=Area, 1=Station, 2=StopGroup)
									 * @param dsttype search type of destination (0=Area, 1=Station, 2=StopGroup)
									 * @param src id of the source
									 * @param dst id of the destination
									 * @param callback receives the search progress
									 */
									private A2bAdvancedResult[] a2bAreaInterchange(int srctype, int dsttype, int src, int dst, AdvancedA2BProgressCallback callback) {
										if (srctype != dsttype) return null;    // If source and target type do not match, return null

										// Both maps are keyed "route:bound" and hold a value from
										// query 1. variations holds candidate trips as
										// "route:bound:0:route:bound" when direct and
										// "route:bound:value:route:bound" with one change.
										// bestresults keeps at most ten.
										HashMap<String, Integer> srcmatch = new HashMap<>();
										HashMap<String, Integer> dstmatch = new HashMap<>();
										ArrayList<String> variations = new ArrayList<>();
										ArrayList<A2bAdvancedResult> bestresults = new ArrayList<A2bAdvancedResult>();

										Activity tc = getActivity();
										SharedPreferences sp = tc.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);

										String routematch1 = "";
										String routematch2 = "";
										String whereadd;
										// Column expression passed to the provider, indexed by
										// search type 0, 1 or 2.
										String[] types = {"n.a", "s.n", "n.s"};
										String fromadd = "";
										if (srctype == 2) {
											whereadd = "n._id=s.n AND ";
										} else whereadd = "";

										// The "night" preference value 1 means deciding by the
										// clock: hour 14 gives 2 and hour 23 gives 0. Only 2 drops
										// the routes listed in nightlist.
										int night = Integer.parseInt(sp.getString("night", "0")); //Timetable handling
										if (night == 1) {    //Timetable handling, check current time
											night = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
											if (night < 23 && night >= 6) night = 2;
											else night = 0;
										}
										ArrayList<Integer> nightlist = new ArrayList<>();
										long start = System.currentTimeMillis();
										_stop = false;

										ContentResolver cr = tc.getContentResolver();
										Cursor c;

										// Like the direct search, night routes are dropped when
										// night is 2; otherwise nightlist stays empty.
										if (night == 2) {
											c = cr.query(DatabaseProvider.Contract.getUri("r/r/N"), new String[]{"_id"}, null, null, null);
											if (c.moveToFirst()) do {
												nightlist.add(c.getInt(0));
											} while (c.moveToNext());
											c.close();
										}

										// src/dst checking
										callback.onProgress(-1);
										// Phase 1: one query returns rows of routes serving either
										// end; column 2 equals src for rows matched at the source,
										// and any other value counts as the destination.
										c = cr.query(DatabaseProvider.Contract.getUri("a2b/i/2"), new String[]{types[srctype], fromadd, whereadd, Integer.toString(src), Integer.toString(dst)}, null, null, null);
										if (c.moveToFirst()) do {
											if (_stop) {
												c.close();
												return null;
											}
											// Key such as "27:1", reused by every later map and
											// variation string.
											String r = c.getInt(0) + ":" + c.getInt(1);
											Log.i("A2BAI", "rtbd=" + r + " ?=" + c.getInt(2) + " xs=" + c.getInt(3) + " ns=" + c.getInt(4));

											if (c.getInt(2) == src) {  // Matched src area name ?
												// continue inside a do-while jumps to the moveToNext
												// test, so a skipped night route still advances the
												// cursor.
												if(nightlist.contains(c.getInt(0))) continue;
												int nm = c.getInt(4);
												srcmatch.put(r, nm);
												String rm = "'" + c.getInt(0) + "'";
												// Each route id is added once in quotes, building
												// "'12''7'"; the quotes stop "'1'" from matching
												// inside "'12'".
												if (!routematch1.contains(rm)) routematch1 += rm;
											} else {                   // Matched dst area name ?
												if(nightlist.contains(c.getInt(0))) continue;
												// For stop groups, use the route stop instead of the grouped stop when they differ
												if (srctype == 2 && c.getInt(4) != c.getInt(3)) dstmatch.put(r, c.getInt(3));
												else dstmatch.put(r, c.getInt(4));
												String rm = "'" + c.getInt(0) + "'";
												if (!routematch2.contains(rm)) routematch2 += rm;
											}

											// A bound that serves both ends becomes a direct
											// candidate only when its destination value exceeds
											// its source value, for example 9 against 5.
											if (dstmatch.containsKey(r) && srcmatch.containsKey(r)) {
												if (dstmatch.get(r) > srcmatch.get(r)) {
													String variation = r + ":0:" + r;
													if (!variations.contains(variation)) {
														Log.i("SKBI-A2B", "direct: " + variation);
														variations.add(variation);
														// Removing the key stops this bound from also
														// serving as a second leg in phase 3, which requires
														// dstmatch to contain it.
														dstmatch.remove(r);
													}
												}
											}
										} while (c.moveToNext());
										else Log.i("SKBI-A2B", "Query 1 no hits");
										c.close();

										// Without routes at both ends the interchange phases are
										// skipped and an empty array is returned.
										if (routematch1.length() > 0 && routematch2.length() > 0) {
											// Turns "'12''7''30'" into "'12,7,30'" and then strips
											// the outer quotes, giving "12,7,30".
											routematch1 = routematch1.replace("''", ",");
											routematch1 = routematch1.substring(1, routematch1.length() - 1);
											routematch2 = routematch2.replace("''", ",");
											routematch2 = routematch2.substring(1, routematch2.length() - 1);
											Log.i("SKBI-A2B", "routematch1=" + routematch1);
											Log.i("SKBI-A2B", "routematch2=" + routematch2);

											// areamatch gathers the column-3 values as ",a,b", and
											// routegroups maps each source key to its values
											// wrapped as ",a,b," so that whole-value contains
											// checks work.
											String areamatch = "";
											ArrayList<Integer> areas = new ArrayList<>();
											String oldcri = "";
											String rg;

											HashMap<String, String> routegroups = new HashMap<>();
											callback.onProgress(-2);
											// Phase 2: rows of the source routes; the row whose
											// column 2 equals src sets oldcri, and the rows of the
											// same key that follow it are recorded.
											c = cr.query(DatabaseProvider.Contract.getUri("a2b/i/3"), new String[]{types[srctype]}, routematch1, null, null);
											if (c.moveToFirst()) do {
												if (_stop) {
													c.close();
													return null;
												}
												String cri = c.getInt(0) + ":" + c.getInt(1);
												if (srcmatch.containsKey(cri)) {
													// Rows after the source row of the same key become
													// possible change points and also enter areamatch
													// for the phase 3 query.
													if (oldcri.equals(cri)) {
														if (!areas.contains(c.getInt(3))) {
															areas.add(c.getInt(3));
															areamatch += "," + c.getInt(3);
														}

														if (routegroups.containsKey(cri)) {
															rg = routegroups.get(cri);
														} else rg = ",";

														if (!rg.contains("," + c.getInt(3) + ",")) {
															rg += c.getInt(3) + ",";
														}
														routegroups.put(cri, rg);

														continue;
													} else if (c.getInt(2) == src) {
														oldcri = cri;
														if (routegroups.containsKey(cri)) {
															rg = routegroups.get(cri);
														} else rg = ",";

														if (!rg.contains("," + c.getInt(3) + ",")) {
															rg += c.getInt(3) + ",";
														}
														routegroups.put(cri, rg);
													}
												}
											} while (c.moveToNext());
											else Log.i("SKBI-A2B", "Query 2 no hits");
											c.close();
											Log.i("SKBI-A2B", "matching stops of routes=" + areamatch);

											String dstkey = "";
											int rt2 = 0, bound = -1;
											callback.onProgress(-3);
											// Phase 3: destination-side rows restricted by the
											// routematch2 ids, the destination id and areamatch
											// with its leading comma cut off.
											c = cr.query(DatabaseProvider.Contract.getUri("a2b/i/4"), new String[]{types[srctype]}, null, new String[]{routematch2, Integer.toString(dst), areamatch.substring(1)}, null);

											if (c.moveToFirst()) do {
												if (_stop) {
													c.close();
													return null;
												}
												// dstkey is rebuilt only when route or bound
												// changes, so consecutive rows of one bound share a
												// key.
												if (rt2 != c.getInt(0) || bound != c.getInt(1)) {
													rt2 = c.getInt(0);
													bound = c.getInt(1);
													dstkey = rt2 + ":" + bound;
												}
												if (dstmatch.containsKey(dstkey) && c.getInt(2) != dst) {   // Is areaid equal destination id?
													// Every source route whose value list holds this
													// row's column-3 value yields a variation such as
													// "12:1:340:27:2".
													String m = "," + c.getInt(3) + ",";
													Set<Map.Entry<String, String>> set = routegroups.entrySet();
													Iterator<Map.Entry<String, String>> it = set.iterator();
													while (it.hasNext()) {
														Map.Entry<String, String> ent = it.next();
														if (ent.getValue().contains(m)) {
															String variation = ent.getKey() + ":" + c.getInt(3) + ":" + c.getInt(0) + ":" + bound;
															if (!variations.contains(variation)) {
																variations.add(variation);
																Log.i("SKBI-A2B", "A2BAI: Add Variation " + variation);
															}
														}
													}
												}
											} while (c.moveToNext());

											c.close();
											Log.i("SKBI-A2B", "Variations count=" + variations.size() + " Elapsed=" + (System.currentTimeMillis() - start));

											// Calculate price and distance
											callback.setTotal(variations.size());
											HashMap<String, Double> a2bresultbestscore = new HashMap<>();
											// Pruning threshold: a walk whose partial score
											// exceeds it is abandoned. It stays 9999 until ten
											// results exist and then follows the worst kept score.
											double bottomlimit = 9999;
											// Holds "route:bound" once that bound reached the
											// destination directly, "route:bound:value" for a
											// first leg useless at that value, and
											// "value:route:bound" for a second leg that never
											// reached the value.
											ArrayList<String> blacklist = new ArrayList<>();
											double startlong, startlat;
											ArrayList<String> a2bresult = new ArrayList<>();
											Iterator<String> its = variations.iterator();
											int matchval;
											boolean found;
											int leave;
											double totalprice, totaldist;
											String a2bresultkey;
											A2BStop a2bstop;
											ArrayList<String> leavestops = new ArrayList<>();
											// All route ids of both ends, such as "12,7,30,41";
											// the replace below makes "12','7','30','41" for the
											// stops query.
											String allroutes = routematch1 + "," + routematch2;
											int rt = 0, bd = 0;
											int route1from;
											int route1to;
											int route2from;
											int route2to;

											HashMap<String, ArrayList<A2BStop>> stopsmap = new HashMap<>();
											ArrayList<A2BStop> a2bstops = null;
											Iterator<A2BStop> a2bstopsiter;
											Iterator<A2BStop> a2bstopsiter2;

											callback.onProgress(-4);
											c = cr.query(DatabaseProvider.Contract.getUri("a2b/i/5"), new String[]{types[srctype]}, allroutes.replace(",", "','"), null, null);
											if (c.moveToFirst()) {
												do {
													if (_stop) {
														c.close();
														return null;
													}
													// Phase 4 rows must arrive grouped by route and
													// bound; a key change stores the finished list in
													// stopsmap under "route:bound".
													if (rt != c.getInt(0) || bd != c.getInt(1)) {
														if (a2bstops != null)
															stopsmap.put(rt + ":" + bd, a2bstops);
														rt = c.getInt(0);
														bd = c.getInt(1);
														a2bstops = new ArrayList<>();
													}
													// Columns 4 and 5 go to the lt and ln parameters,
													// which the constructor stores as lat and lng.
													a2bstops.add(new A2BStop(c.getInt(2), c.getInt(3), c.getDouble(4), c.getDouble(5), c.getInt(6), c.getDouble(7)));
												} while (c.moveToNext());

												// The last group has no following key change, so it
												// is stored here.
												if (a2bstops.size() > 0) {
													Log.i("SKBI-A2B", "stopsmap[" + rt + "]=" + a2bstops.size());
													stopsmap.put(rt + ":" + bd, a2bstops);
												}
												Log.i("SKBI-A2B", "stopsmap count=" + stopsmap.size());

												int progress = 0;
												while (its.hasNext()) {
													if (_stop) {
														c.close();
														return null;
													}
													progress++;
													callback.onProgress(progress);

													String variation = its.next();
													// Five parts: first route, first bound, change value
													// ("0" when direct), second route, second bound.
													String[] parts = variation.split(":");

													// An interchange onto the same route is no interchange.
													if (!parts[2].equals("0") && parts[0].equals(parts[3])) continue;

													// The blacklist checks below reuse what earlier
													// variations proved, so a useless leg is not walked
													// again.
													String cri = parts[0] + ":" + parts[1];
													if (blacklist.contains(cri) || blacklist.contains(cri + ":" + parts[2]))
														continue;

													String cri2 = parts[3] + ":" + parts[4];
													if (blacklist.contains(cri2) || blacklist.contains(parts[2] + ":" + cri2))
														continue;

													// The result key defaults to the two-leg form
													// "r1:b1:r2:b2" and is shortened to "r1:b1" if the
													// first leg reaches the destination itself.
													startlong = startlat = 0d;
													route1from = route1to = route2from = route2to = 0;
													totalprice = totaldist = 0d;
													a2bresultkey = cri + ":" + cri2;
													a2bresult.clear();

													if (srcmatch.containsKey(cri) && (parts[2].equals("0") || dstmatch.containsKey(cri2))) { // if interchanged, check second section of route before calculation

														// move to the boarding stop of the first section
														a2bstopsiter = stopsmap.get(cri).iterator();
														// The walk starts at the stop whose st equals the
														// phase 1 source value; if none matches, the
														// iterator is exhausted and only a warning is
														// logged.
														a2bstop = null;
														matchval = srcmatch.get(cri);
														while (a2bstopsiter.hasNext()) {
															a2bstop = a2bstopsiter.next();
															if (a2bstop.st == matchval) break;
														}

														found = false;
														leave = 0;
														leavestops.clear();

														if (a2bstop.st == matchval) {
															// The first leg runs until it leaves the stops with
															// the change value after reaching them, until a
															// reached destination area is left, or until the
															// stops run out.
															while (a2bstop != null && (leave <= 0 || a2bstop.sg == Integer.parseInt(parts[2])) && (!found || a2bstop.ar == dst)) {
																if (route1from == 0) route1from = a2bstop.st;
																route1to = a2bstop.st;
																if (startlong != 0d) {
																	// Distance adds straight-line coordinate steps
																	// between consecutive stops. The score is 100 times
																	// the distance plus the price, so 0.05 with a fare
																	// of 9.9 scores 14.9.
																	totaldist += Math.sqrt(Math.pow(a2bstop.lng - startlong, 2) + Math.pow(a2bstop.lat - startlat, 2));
																	double score = 100 * totaldist + totalprice;
																	// A leg already worse than the threshold is dropped;
																	// found and leave are cleared so nothing is recorded
																	// or blacklisted for it.
																	if (score > bottomlimit) {
																		found = false;
																		leave = 0;
																		break;
																	}
																}
																startlong = a2bstop.lng;
																startlat = a2bstop.lat;
																// The price is the ac of the first stop walked, the
																// boarding stop.
																if (totalprice == 0d) totalprice = a2bstop.ac;
																if (!found) {
																	if (a2bstop.ar == dst) {
																		// Reaching the destination on the first leg turns
																		// the candidate into a direct result keyed by this
																		// route and bound alone.
																		a2bresultkey = cri;
																		Log.i("SKBI-A2B", a2bresultkey + " can go to destination directly!!!");
																		found = true;

																		// Later variations starting on this bound are
																		// skipped, since its direct trip is already counted.
																		blacklist.add(a2bresultkey);
																		Log.i("SKBI-A2B", "BL +" + a2bresultkey + " -> ");
																	} else if (a2bstop.sg == Integer.parseInt(parts[2]) && leave == 0) {
																		// Records the first stop with the change value; from
																		// then on the loop runs only while stops keep that
																		// value.
																		leave = a2bstop.st;
																	}
																}
																a2bstop = a2bstopsiter.hasNext() ? a2bstopsiter.next() : null;
															}
														} else Log.w("SKBI-A2B", "new-match1: not found");

														String bl;
														// Boarding and leaving at the same stop makes the
														// first leg useless for this value, so the pair is
														// blacklisted.
														if (route1from > 0 && route1from == route1to) {   // first section has a single stop only
															found = false;
															bl = cri + ":" + parts[2];
															blacklist.add(bl);
															Log.i("SKBI-A2B", bl + " is invalid, BL +" + bl + " -> ");
														} else if (leave > 0) {  // there are two sections i.e. have interchange

															// The second leg is read from its first stop while
															// st stays at or below the dstmatch value, or while
															// the stop lies in the destination area.
															a2bstopsiter2 = stopsmap.get(cri2).iterator();
															matchval = dstmatch.get(cri2);

															a2bstop = a2bstopsiter2.next();
															while (a2bstop != null && (a2bstop.st <= matchval || a2bstop.ar == dst)) {
																// Riding begins at the first stop with the change
																// value and adds its ac to the price. Distance
																// continues from the last first-leg stop, so the
																// step between the two boarding points counts too.
																if (!found && a2bstop.sg == Integer.parseInt(parts[2])) {
																	found = true;
																	totalprice += a2bstop.ac;
																}
																if (found) {
																	if (route2from == 0) route2from = a2bstop.st;
																	route2to = a2bstop.st;
																	totaldist += Math.sqrt(Math.pow(a2bstop.lng - startlong, 2) + Math.pow(a2bstop.lat - startlat, 2));
																	double score = 100 * totaldist + totalprice;
																	if (score > bottomlimit) {
																		found = false;
																		leave = 0;
																		break;
																	}
																	startlong = a2bstop.lng;
																	startlat = a2bstop.lat;
																}
																a2bstop = a2bstopsiter2.hasNext() ? a2bstopsiter2.next() : null;
															}
															// A second leg that never reached the value is
															// blacklisted with it; pruned walks had leave reset
															// to 0 and escape this.
															if (!found && leave != 0) {
																bl = parts[2] + ":" + cri2;
																blacklist.add(bl);
															}
														}

														if (found) {
															// Formats with "#.#" and forces '.' as separator so
															// parseDouble reads the text back in any locale;
															// 9.86 becomes 9.9.
															DecimalFormat df = new DecimalFormat("#.#");
															DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
															dfs.setDecimalSeparator('.');
															df.setDecimalFormatSymbols(dfs);
															totalprice = Double.parseDouble(df.format(totalprice));
															double score = 100 * totaldist + totalprice;
															// Each result key keeps only its best score; an
															// unseen key starts at 9999, so any real score
															// replaces it.
															if (!a2bresultbestscore.containsKey(a2bresultkey))
																a2bresultbestscore.put(a2bresultkey, 9999d);

															if (a2bresultbestscore.get(a2bresultkey) > score) {
																a2bresultbestscore.put(a2bresultkey, score);

																// A better score for a known key replaces its old
																// entry instead of adding a second.
																for (int c2 = 0; c2 < bestresults.size(); c2++) {
																	if (bestresults.get(c2).a2bresultkey.equals(a2bresultkey)) {
																		bestresults.remove(c2);
																		break;
																	}
																}

																// Below ten entries a result is just added; at ten
																// the threshold drops from 9999 to the worst kept
																// score.
																if (bestresults.size() < 10) {
																	bestresults.add(new A2bAdvancedResult(score, totaldist, totalprice, a2bresultkey, route1from, route1to, route2from, route2to));
																	if (bestresults.size() == 10) {
																		bottomlimit = 0d;
																		for (A2bAdvancedResult result : bestresults) {
																			if (result.score > bottomlimit)
																				bottomlimit = result.score;
																		}
																	}
																} else {
																	// With ten entries a better score evicts the entry
																	// holding the worst score, and the threshold becomes
																	// the new maximum.
																	if (score < bottomlimit) {
																		for (A2bAdvancedResult result : bestresults) {
																			if (result.score == bottomlimit) {
																				bestresults.remove(result);
																				bestresults.add(new A2bAdvancedResult(score, totaldist, totalprice, a2bresultkey, route1from, route1to, route2from, route2to));
																				break;
																			}
																		}
																		bottomlimit = 0d;
																		for (A2bAdvancedResult result : bestresults) {
																			if (result.score > bottomlimit)
																				bottomlimit = result.score;
																		}
																	}
																}
															}
														}
													}
												}
											}
											c.close();

											if (bestresults.size() > 0) {
												// Ascending by score, so the best trip comes first.
												Collections.sort(bestresults);
												// Gathers distinct route ids as ",12,27,"; direct
												// results add their route2 value 0 too, since a
												// two-part key leaves it at 0.
												String route = ",";
												for (A2bAdvancedResult result : bestresults) {
													result.processKey();

													String s = "," + result.route1 + ",";
													if (!route.contains(s)) route += s.substring(1);
													s = "," + result.route2 + ",";
													if (!route.contains(s)) route += s.substring(1);
												}
												Log.i("SKBI-A2B", "routes=" + route);

												// One query fetches db and name for every listed
												// route; the substring drops the outer commas.
												c = cr.query(DatabaseProvider.Contract.getUri("r"), new String[]{"_id AS id", "d", "r"}, "_id IN (" + route.substring(1, route.length() - 1) + ")", null, null);
												c.moveToFirst();

												HashMap<Integer, Utility.RouteItem> routeItems = new HashMap<>();
												do {
													Log.i("SKBI-A2B", "Add route #" + c.getInt(0) + " => " + c.getInt(1) + ":" + c.getString(2));
													routeItems.put(c.getInt(0), new Utility.RouteItem(c.getInt(1), c.getString(2)));
												} while (c.moveToNext());
												c.close();

												for (A2bAdvancedResult result : bestresults) {
													// When no route item exists for a route2 of 0,
													// setRouteItems receives null and marks the result
													// direct.
													result.setRouteItems(routeItems.get(result.route1), routeItems.get(result.route2));
													Log.i("SKBI-A2B", "Result: " + result);
												}
											} else
												Log.i("SKBI-A2B", "No Results");

											Log.i("SKBI-A2B", "End. Elapsed:" + (System.currentTimeMillis() - start));
										}

										return bestresults.toArray(new A2bAdvancedResult[bestresults.size()]);

									}
								}.execute();
							}
						};

						// The interchange search is offered only after direct hits; with none it
						// starts immediately.
						if(sr.length > 0) {
							((BusInfoNGApplication) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder("info", "a2b/simple")
									.setLabel(_srcType+"/"+ _srcName+"/"+ _dstType+"/"+ _dstName+"/"+ sr.length).build());
							// The label depends on whether both ends have the same id, and the
							// count is formatted into whichever string is chosen.
							tv.setText(getString(searchSrc == searchDst ? R.string.a2b_result : R.string.a2b_cancel, sr.length));
							lv.setAdapter(new A2bAdvancedResultAdapter(activity, sr));

							// When both ends share an id, no interchange search is offered.
							if (searchSrc != searchDst)
								new AlertDialog.Builder(activity)
										.setTitle(R.string.a2b_ext_title).setMessage(R.string.a2b_ext_msg).setIcon(android.R.drawable.ic_dialog_info)
										.setPositiveButton(android.R.string.yes, ocl).setNegativeButton(android.R.string.no, null).show();
						}
						else ocl.onClick(null, 0);
					} else
						new AlertDialog.Builder(activity).setMessage(getString(R.string.err_noarea))
													 .setTitle(getString(R.string.common_error)).setIcon(R.drawable.icon)
													 .setPositiveButton(getString(R.string.common_ok), null).show();
				}
			});

    		ListView lv = (ListView)findViewById(R.id.listview1);
    		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						A2bAdvancedResult sr = (A2bAdvancedResult)parent.getItemAtPosition(position);
						Intent i;

						// route2 of 0 marks a direct trip, opened in RouteSearch by id and bound;
						// a two-route trip is parcelled whole to A2bDetails.
						if(sr.route2 == 0) {
							i = new Intent(activity, RouteSearch.class);
                            i.putExtra("id", sr.route1);
							i.putExtra("bound", sr.route1bound);
						}
						else {
							i = new Intent(activity, A2bDetails.class);
                            i.putExtra("data", sr);
						}
                        i.putExtra("src", searchSrc);
                        // Types are sent shifted by one, so 0, 1 and 2 become 1, 2 and 3.
                        i.putExtra("srctype", _srcType+1);
                        i.putExtra("dst", searchDst);
                        i.putExtra("dsttype", _dstType+1);

						startActivity(i);
				}
			});
    		// Items 0 and 1 act on the first route; 2 and 3 are added only for two-route rows,
    		// matching the id < 2 split in onContextItemSelected.
    		lv.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				@Override
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					menu.add(0, 0, 0, R.string.a2b_cnxt_basic);
					menu.add(0, 1, 0, R.string.a2b_cnxt_schedule);
					ListView lv = (ListView) findViewById(R.id.listview1);
					A2bAdvancedResultAdapter a = (A2bAdvancedResultAdapter) lv.getAdapter();
					A2bAdvancedResult sr = a.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
					if (sr.route2item != null) {
						menu.add(0, 2, 0, R.string.a2b_cnxt_basic);
						menu.add(0, 3, 0, R.string.a2b_cnxt_schedule);
					}
				}
			});

    		// Both area buttons share this listener. The "source" flag comes back with the
    		// selector's result, so request code 0 (REQUEST_AREASELECT_SRC) serves both ends.
    		View.OnClickListener ocl = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(activity, AreaSelector.class);
					boolean source = v.getId() == R.id.ab_area1;
					i.putExtra("source", source);
					i.putExtra("srctype", _srcType);
					// A chosen end passes its current label as filter; an unset end passes an
					// empty string.
					i.putExtra("filter", source ? (searchSrc == -1 ? "" : ((Button)findViewById(R.id.ab_area1)).getText()) : (searchDst == -1 ? "" : ((Button)findViewById(R.id.ab_area2)).getText()));
					startActivityForResult(i, 0);
				}
			};
			findViewById(R.id.ab_area1).setOnClickListener(ocl);
			findViewById(R.id.ab_area2).setOnClickListener(ocl);
			findViewById(R.id.button04).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Copies the source's id, type, name and label onto the destination; does
					// nothing while the source is unset.
					if(searchSrc != -1) {
						searchDst = searchSrc;
						_dstType = _srcType;
						_dstName = _srcName;

						((Button)findViewById(R.id.ab_area2)).setText(((Button)findViewById(R.id.ab_area1)).getText());
					}
				}
			});
			findViewById(R.id.button05).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The reverse copy, from destination onto source.
					if(searchDst != -1) {
						searchSrc = searchDst;
						_srcType = _dstType;
						_srcName = _dstName;

						((Button)findViewById(R.id.ab_area1)).setText(((Button)findViewById(R.id.ab_area2)).getText());
					}
				}
			});

			// A "loaddata" argument is replayed as a REQUEST_DATALIST result, which fills both
			// ends and may start a search before the view is returned.
			Bundle b = this.getArguments();
            if(b != null && b.containsKey("loaddata")) {
				Intent i = new Intent();
				i.putExtras(b);
				onActivityResult(REQUEST_DATALIST, Activity.RESULT_OK, i);
            }

            return rootView;
	    }

		/**
		 * Searches rootView, so it only works after onCreateView has inflated it.
		 */
		private View findViewById(int id) {
			return rootView.findViewById(id);
		}

	    /**
	     * Code 0 comes back from the area selector; codes 1 to 3 reach onActivityResult through
	     * this class's own direct calls.
	     */
	    private static final int REQUEST_AREASELECT_SRC = 0;
	    private static final int REQUEST_AREASELECT_S1 = 1;
	    private static final int REQUEST_AREASELECT_S2 = 2;
	    private static final int REQUEST_DATALIST = 3;

    	/**
    	 * Types of the two ends (0 area, 1 station, 2 stop group), -1 until chosen.
    	 */
    	private int _srcType = -1;
    	private int _dstType = -1;
	    private String _sessionString = null;

	    /**
	     * Direct search: finds bounds on which a source row is followed by destination rows, keeps
	     * one result per route id, and uses the fare as both price and score.
	     */
	    private A2bAdvancedResult[] a2bAreaSimple(int src, int dst, int srctype, int dsttype) {
	        if (srctype != dsttype) return null;    //src and dst station type must be same

	        ArrayList<A2bAdvancedResult> retval = new ArrayList<>();
	        Activity activity = getActivity();
	        SharedPreferences sp = activity.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);

	        String fromadd, whereadd;
	        String[] types = {"n.a", "s.n", "n.s"};

	        // Areas and stop groups pass an extra join to the query; stations pass none.
	        if (srctype == 2 || srctype == 0) {
	            fromadd = ", n";
	            whereadd = "AND n._id=s.n ";
	        } else {
	            fromadd = "";
	            whereadd = "";
	        }

	        int night = Integer.parseInt(sp.getString("night", "0"));
	        if (night == 1) {
	            night = Calendar.getInstance(Locale.getDefault()).get(Calendar.HOUR_OF_DAY);
	            if (night < 23 && night >= 6) night = 2;
	            else night = 0;
	        }
	        // In daytime mode, routes whose name starts with N are excluded inside the query.
	        String s = night == 2 ? "AND r.r NOT LIKE 'N%' " : "";

	        int id = 0, bd = 0;
	        int sid = 0;
	        boolean found = false;
	        A2bAdvancedResult pendingAAR = null;

	        ContentResolver cr = activity.getContentResolver();
	        // Rows come grouped by route (column 0) and bound (column 3); column 4 is the matched
	        // id, 6 the fare, and 8 the value stored as route1from or route1to.
	        Cursor c = cr.query(DatabaseProvider.Contract.getUri("a2b/s/1"), new String[]{types[srctype], fromadd, whereadd, s, Integer.toString(src), Integer.toString(dst)}, null, null, null);
	        if (c.moveToFirst()) do {
	            // id and bd change only on a source row, so every row enters this branch until one
	            // appears; destination rows before it are ignored.
	            if (id != c.getInt(0) || bd != c.getInt(3)) {
	                Log.i("SKBI-A2B", "A2BS: Pass 1, [4]=" + c.getInt(4) + " src=" + src);
	                // The pending result is added only when no earlier result has the same route
	                // id, so one bound per route survives.
	                if (pendingAAR != null) {
	                    boolean found2 = false;
	                    for (A2bAdvancedResult aar2 : retval)
		                    if (aar2.route1 == pendingAAR.route1) {
		                        found2 = true;
		                        break;
		                    }
	                    if (!found2) retval.add(pendingAAR);
	                    pendingAAR = null;
	                }
	                found = false;
	                if (c.getInt(4) == src) {
	                    found = true;
	                    id = c.getInt(0);
	                    bd = c.getInt(3);
	                    sid = c.getInt(8);
	                }
	            }
	            // Each later destination row replaces the pending result, so the last one in the
	            // group is kept.
	            if (found && c.getInt(4) == dst) {
	                Log.i("SKBI-A2B", "A2BS: Pass 2");
	                // Distance is 0, so the adapter shows no km for these rows.
	                A2bAdvancedResult aar = new A2bAdvancedResult(c.getDouble(6), 0d, c.getDouble(6), c.getInt(0) + ":" + c.getInt(3), sid, c.getInt(8), 0, 0);
	                aar.setRouteItems(new Utility.RouteItem(c.getInt(1), c.getString(2)), null);
	                pendingAAR = aar;
	            }
	        } while (c.moveToNext());

	        // Flushes the final group, which has no following key change.
	        if (pendingAAR != null) {
	            boolean found2 = false;
	            for (A2bAdvancedResult aar2 : retval)
		            if (aar2.route1 == pendingAAR.route1) {
		                found2 = true;
		                break;
		            }
	            if (!found2) retval.add(pendingAAR);
	        }
	        c.close();

	        if (retval.size() == 0) Log.i("SKBI-A2B", "a2bAreaSimple(): No hit");

	        return retval.toArray(new A2bAdvancedResult[retval.size()]);
	    }

	    /**
	     * Code 0 sets one end from the selector; codes 1 and 2 parse one saved end each; code 3
	     * splits a six-field string into both ends and may start a search.
	     */
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        if (resultCode == Activity.RESULT_OK) {
	            final Activity activity = getActivity();
	            if (requestCode == REQUEST_AREASELECT_SRC) {
	                Bundle b = data.getExtras();
	                Log.i("SKBI-A2B", "[OAR] AreaSelector result: src=" + b.getBoolean("source") + " r=" + b.getString("result_str"));
	                int area = b.getInt("result");
	                int type = b.getInt("type");
	                boolean source = b.getBoolean("source");
	                // Newlines in the raw name become tabs, the form that _sessionString escapes
	                // and the saved-string branch restores.
	                String name = b.getString("raw_str").replace('\n', '\t');
	                // The label gets a suffix by type: 0 area, 1 station, otherwise stop group.
	                String str = b.getString("result_str") + getString(type == 0 ? R.string.a2b_type_a : (type == 1 ? R.string.a2b_type_s : R.string.a2b_type_sg));

	                if (source) {
	                    searchSrc = area;
	                    _srcType = type;
	                    _srcName = name;
	                    // A new source type clears a destination of another type, since both
	                    // search methods return null for mixed types.
	                    if (_srcType != _dstType) {
	                        searchDst = -1;
	                        ((Button) findViewById(R.id.ab_area2)).setText(R.string.a2b_empty);
	                    }
	                } else {
	                    searchDst = area;
	                    _dstType = type;
	                    _dstName = name;
	                }

	                ((Button) findViewById(source ? R.id.ab_area1 : R.id.ab_area2)).setText(str);
	            } else if (requestCode == REQUEST_AREASELECT_S1 || requestCode == REQUEST_AREASELECT_S2) {
	                // Fields are label, type and name; stations and stop groups look up the name's
	                // second escape-separated part, while areas use the whole escaped name.
	                String[] sa = data.getExtras().getString("loaddata").split("\t");
	                int type = Integer.parseInt(sa[1]);
	                String[] name1 = sa[2].split("\033");
	                int id = type == 2 ? Utility.getStopGroupID(activity, name1[1]) : (type == 1 ? Utility.getNameID(activity, name1[1]) : Utility.getAreaIDWithNm(activity, sa[2]));

	                // A lookup result of -1 leaves that end unchanged.
	                if (id != -1) {
	                    if (requestCode == REQUEST_AREASELECT_S1) {
	                        searchSrc = id;
	                        _srcType = type;
	                        _srcName = sa[2].replace('\033', '\t');
	                        ((Button) findViewById(R.id.ab_area1)).setText(sa[0]);
	                    } else {
	                        searchDst = id;
	                        _dstType = type;
	                        _dstName = sa[2].replace('\033', '\t');
	                        ((Button) findViewById(R.id.ab_area2)).setText(sa[0]);
	                    }
	                }
	            } else if (requestCode == REQUEST_DATALIST) {
	                Intent i = new Intent();
	                String[] sa = data.getExtras().getString("loaddata").split("\t");
	                i.putExtra("loaddata", sa[0] + "\t" + sa[1] + "\t" + sa[2]);
	                // The first three fields fill the source and the last three the destination;
	                // the second call overwrites "loaddata" in the same intent.
	                onActivityResult(REQUEST_AREASELECT_S1, Activity.RESULT_OK, i);
	                i.getExtras().clear();
	                i.putExtra("loaddata", sa[3] + "\t" + sa[4] + "\t" + sa[5]);
	                onActivityResult(REQUEST_AREASELECT_S2, Activity.RESULT_OK, i);

	                // Searches only if both names resolved.
	                if (searchSrc != -1 && searchDst != -1) findViewById(R.id.button1).performClick();
	            }
	        }
	    }

	    @Override
	    public boolean onContextItemSelected(MenuItem item) {
	        Activity activity = getActivity();
	        String s = null;
	        ListView lv = (ListView) findViewById(R.id.listview1);
	        A2bAdvancedResultAdapter a = (A2bAdvancedResultAdapter) lv.getAdapter();
	        A2bAdvancedResult sr = a.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);

	        int id = item.getItemId();
	        ContentResolver cr = activity.getContentResolver();
	        // Ids below 2 query the first route and the others the second; the route id goes into
	        // the URI path.
	        Cursor c = cr.query(DatabaseProvider.Contract.getUri("r/i/" + (id < 2 ? sr.route1 : sr.route2)), null, null, null, null);

	        if (c.moveToFirst()) {
	            // 0 and 2 show route info; 1 and 3 build a timetable from the route row's first
	            // two columns.
	            switch (id) {
	                case 0:
	                case 2:
	                    s = RouteSearch.getRouteInfo(activity, c);
	                    break;
	                case 1:
	                case 3:
	                    s = Utility.getTimetable(activity, c.getInt(0), c.getString(1));
	                    break;
	                default:
	                    Log.e("SKBI-A2B", "onContextItemSelected(): itemId is invalid! (" + id + ")");
	            }
	        } else Log.e("SKBI-A2B", "onContextItemSelected(): search returns no result!");
	        c.close();

	        if (s != null)
	            new AlertDialog.Builder(activity).setMessage(s).setIcon(R.drawable.icon).setPositiveButton(getString(R.string.common_ok), null).show();

	        return super.onContextItemSelected(item);
	    }
	}

	/**
	 * Stop record for the Interchange scoring; it orders by st only, so stops with equal st
	 * compare equal.
	 */
	private static class A2B2Stop implements Comparable<A2B2Stop> {
		public int st;
		public int nm;
		public double lng;
		public double lat;
		public int sg;
		public double ac;

		/**
		 * lt is stored in lat and ln in lng, so callers pass latitude first.
		 */
		public A2B2Stop(int st, int nm, double lt, double ln, int sg, double fr) {
			this.st = st;
			this.nm = nm;
			lng = ln;
			lat = lt;
			this.sg = sg;
			ac = fr;
		}

		@Override
		public String toString() {
			return "Stop st=" + st + " nm=" + nm + " sg=" + sg;
		}

		@Override
		public int compareTo(A2B2Stop another) {
			return st == another.st ? 0 : (st > another.st ? 1 : -1);
		}
	}

	/**
	 * Scores a two-route trip: fromrtbd and tortbd pack the route as the integer part and the
	 * bound as the first decimal digit, nms holds candidate change nm values, and calculate fills
	 * positions, price, distance and score.
	 */
	public static class Interchange implements Comparable<Interchange> {
		public double fromrtbd;
		public double tortbd;
		public double score;
		public double totalPrice;
		public double totalDistance;

		public int stFromEnter;
		public int stFromExit;
		public int stToEnter;
		public int stToExit;

		public int nmEnter;
		public int nmExit;
		public int nmExchange;
		public ArrayList<Integer> nms;

		public Interchange(double fromrtbd, double tortbd) {
			this.fromrtbd = fromrtbd;
			this.tortbd = tortbd;
			this.nms = new ArrayList<>();
			// -1 means no change nm found yet; calculate returns early if findBestNm leaves it so.
			nmExit = nmEnter = nmExchange = -1;

			score = totalPrice = totalDistance = stFromEnter = stFromExit = stToEnter = stToExit = 0;
		}

		public void addNmSg(int nm) {
			nms.add(nm);
		}

		public Integer[] getNmsgs() {
			return nms.toArray(new Integer[nms.size()]);
		}

		/**
		 * Walks the stops backwards from the end and keeps the first stop whose nm is in nms,
		 * which is the last such stop in list order.
		 */
		public void findBestNm(ArrayList<A2B2Stop> stops) {
			ListIterator<A2B2Stop> li = stops.listIterator(stops.size());
			A2B2Stop stop;

			// search backwards for the last stop whose name is one of nms
			do {
				if ((stop = li.previous()) == null) break;
				if (nms.contains(stop.nm)) {
					System.out.println("Found best match of " + toString() + " at nm=" + stop.nm);
					nmExchange = stop.nm;
					break;
				}
			} while (li.previousIndex() != -1);

			if (nmExchange == -1) System.out.println(toString() + ": Finding best exchange station has no result!");
		}

		public void dumpStops(String tmpStr, ArrayList<A2B2Stop> arr) {
			System.out.println("-- Start dump of " + tmpStr);
			for (A2B2Stop s : arr) System.out.println(s);
			System.out.println("-- End of dump\n");
		}

		/**
		 * Call order: both lists are sorted by st, findBestNm picks the change on s2, then s1 is
		 * searched backwards for its last stop with sg1, where the ride starts.
		 */
		public void calculate(ArrayList<A2B2Stop> s1, ArrayList<A2B2Stop> s2, int sg1, int sg2) {
			int stopCount = 0;
			Collections.sort(s1);
			Collections.sort(s2);
			// made after sorting, which an iterator made before would not survive
			ListIterator<A2B2Stop> liFrom = s1.listIterator(s1.size());

			findBestNm(s2);
			if (nmExchange == -1) return;

			double lastLat, lastLng;
			A2B2Stop stop;
			search:
			while ((stop = liFrom.previous()) != null) {
				if (stop.sg == sg1) {
					// Prices add up in tenths and are divided by 10 at the end: fares 4.2 and 3.5
					// give 42 + 35 = 77, that is 7.7.
					totalPrice = stop.ac * 10d;
					lastLat = stop.lat;
					lastLng = stop.lng;
					// After previous(), the first next() returns this same stop again, so the ride
					// starts with a zero-length step that still counts as a stop.
					stFromEnter = stop.st;

					// ride the first route up to the exchange station
					while ((stop = liFrom.next()) != null) {
						totalDistance += Math.sqrt(Math.pow(Math.abs(stop.lat - lastLat), 2) + Math.pow(Math.abs(stop.lng - lastLng), 2));
						lastLat = stop.lat;
						lastLng = stop.lng;
						stopCount++;

						if (stop.nm == nmExchange) {
							stFromExit = stop.st;
							break;
						}
						// Running off the end of s1 before the change nm marks the pair invalid
						// with score -1.
						if (!liFrom.hasNext()) {
							System.out.println(toString() + " nmExchange before fromSg, match invalid");
							score = -1d;
							return;
						}
					}

					if (stop.nm == nmExchange) {
						// find the exchange station on the second route
						ListIterator<A2B2Stop> li = s2.listIterator();
						// The change is taken at its first occurrence on s2, and that stop's ac is
						// added to the price.
						do {
							if ((stop = li.next()) == null) break search;
						} while (stop.nm != nmExchange);
						totalPrice += stop.ac * 10d;
						lastLat = stop.lat;
						lastLng = stop.lng;
						stToEnter = stop.st;

						// ride the second route up to the destination sign group
						do {
							// The second ride ends at the first stop after the change whose sg
							// equals sg2.
							if ((stop = li.next()) == null) break search;
							totalDistance += Math.sqrt(Math.pow(Math.abs(stop.lat - lastLat), 2) + Math.pow(Math.abs(stop.lng - lastLng), 2));
							lastLat = stop.lat;
							lastLng = stop.lng;
							stopCount++;
						} while (stop.sg != sg2);
						stToExit = stop.st;
					}
					break;
				}
			}

			totalPrice /= 10d;
			// Same weighting as the interchange search: price plus 100 times distance.
			score = totalPrice + totalDistance * 100d;
			System.out.println(toString() + " Calculation: stops=" + stopCount + " totalPrice=" + totalPrice + " totalDistance=" + totalDistance);
		}

		/**
		 * Returns null unless both route ids have items in the map.
		 */
		public A2bAdvancedResult convertToResult(HashMap<Integer, Utility.RouteItem> routeItems) {
			A2bAdvancedResult ar = null;
			Utility.RouteItem ri1 = routeItems.get((int) fromrtbd);
			Utility.RouteItem ri2 = routeItems.get((int) tortbd);
			if (ri1 != null && ri2 != null) {
				// Unpacks both doubles into a "route:bound:route:bound" key; 12.5 gives route 12
				// and bound 5.
				String a2bresultkey = (int) fromrtbd + ":" + (int) (fromrtbd * 10d % 10d) + ":" +
						(int) tortbd + ":" + (int) (tortbd * 10d % 10d);
				ar = new A2bAdvancedResult(score, totalDistance, totalPrice, a2bresultkey, stFromEnter, stFromExit, stToEnter, stToExit);
				ar.setRouteItems(ri1, ri2);
			}
			return ar;
		}

		@Override
		public String toString() {
			return fromrtbd + "|" + tortbd;
		}

		@Override
		public boolean equals(Object o) {
			Interchange i = (Interchange) o;
			return fromrtbd == i.fromrtbd && tortbd == i.tortbd;
		}

		@Override
		public int compareTo(Interchange another) {
			return Double.compare(score, another.score);
		}
	}

	/**
	 * Key "route:bound" marks a direct trip and "route:bound:route:bound" a trip with one change;
	 * results sort by score and are Parcelable so A2bDetails can receive them.
	 */
	public static class A2bAdvancedResult implements Comparable<A2bAdvancedResult>, Parcelable {
		public int route1;
		public int route1bound;
		public Utility.RouteItem route1item;
		public int route2;
		public int route2bound;
		public Utility.RouteItem route2item;
		public double totaldist;
		public double totalprice;
		public double score;
		public int route1from;
		public int route1to;
		public int route2from;
		public int route2to;

		public String a2bresultkey;

		/**
		 * Reads in the order writeToParcel writes; a second item with db -1 makes setRouteItems
		 * turn the result back into a direct trip.
		 */
		public static final Parcelable.Creator<A2bAdvancedResult> CREATOR = new Parcelable.Creator<A2bAdvancedResult>() {
			public A2bAdvancedResult createFromParcel(Parcel in) {
				A2bAdvancedResult ret = new A2bAdvancedResult(in.readDouble(), in.readDouble(), in.readDouble(), in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
				ret.processKey();
				ret.setRouteItems(new Utility.RouteItem(in.readInt(), in.readString()), new Utility.RouteItem(in.readInt(), in.readString()));
				return ret;
			}

			public A2bAdvancedResult[] newArray(int size) {
				return new A2bAdvancedResult[size];
			}
		};

		public int describeContents() {
			return 0;
		}

		/**
		 * Requires route1item to be set; a missing second route is written as db -1 with an empty
		 * name.
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeDouble(score);
			dest.writeDouble(totaldist);
			dest.writeDouble(totalprice);

			dest.writeString(a2bresultkey);

			dest.writeInt(route1from);
			dest.writeInt(route1to);
			dest.writeInt(route2from);
			dest.writeInt(route2to);

			dest.writeInt(route1item.db);
			dest.writeString(route1item.route);
			if (route2item == null) {
				dest.writeInt(-1);
				dest.writeString("");
			} else {
				dest.writeInt(route2item.db);
				dest.writeString(route2item.route);
			}
		}

		/**
		 * processKey runs here, so route ids and bounds always come from the key.
		 */
		public A2bAdvancedResult(double score, double totaldist, double totalprice, String a2bresultkey, int route1from, int route1to, int route2from, int route2to) {
			this.score = score;
			this.totaldist = totaldist;
			this.totalprice = totalprice;
			this.a2bresultkey = a2bresultkey;
			this.route1from = route1from;
			this.route1to = route1to;
			this.route2from = route2from;
			this.route2to = route2to;

			processKey();
		}

		/**
		 * Ascending, so lower and better scores come first.
		 */
		public int compareTo(A2bAdvancedResult another) {
			return score > another.score ? 1 : (score < another.score ? -1 : 0);
		}

		public String toString() {
			return route1 + "." + route1bound + ":" + route1item.route + "[" + route1from + "," + route1to + "]" + (route2item == null ? " (Direct)" : "->" + route2 + "." + route2bound + ":" + route2item.route + "[" + route2from + "," + route2to + "]") + " (" + totaldist + "+" + totalprice + "=" + score + ")";
		}

		/**
		 * "15:1:27:2" gives route1 15, bound 1, route2 27, bound 2; a two-part key leaves route2
		 * and route2bound unchanged, which is 0 for a new object.
		 */
		public void processKey() {
			String[] parts = a2bresultkey.split(":");
			this.route1 = Integer.parseInt(parts[0]);
			this.route1bound = Integer.parseInt(parts[1]);
			if (parts.length > 2) {
				this.route2 = Integer.parseInt(parts[2]);
				this.route2bound = Integer.parseInt(parts[3]);
			}
		}

		/**
		 * A null second item or one with db -1 makes the result direct and zeroes route2to,
		 * route2from and route2bound, while route2 keeps its value from the key.
		 */
		public void setRouteItems(Utility.RouteItem routeItem1, Utility.RouteItem routeItem2) {
			if (routeItem1 == null) Log.e("BR", "routeItem1==null! " + route1);
			route1item = routeItem1;
			if (routeItem2 == null || routeItem2.db == -1) {
				route2item = null;
				route2to = route2from = route2bound = 0;
			} else route2item = routeItem2;
		}
	}

	/**
	 * Stop record for stopsmap; st, ar and sg are compared with phase values, the coordinates feed
	 * distance, and ac supplies fares.
	 */
	public static class A2BStop {
		public int st;
		public int ar;
		public double lng;
		public double lat;
		public int sg;
		public double ac;

		public A2BStop(int st, int ar, double lt, double ln, int sg, double fr) {
			this.st = st;
			this.ar = ar;
			lng = ln;
			lat = lt;
			this.sg = sg;
			ac = fr;
		}
	}
}
