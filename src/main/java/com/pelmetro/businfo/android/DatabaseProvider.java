/*
 * A read-only content provider that turns URIs under one authority into SQL over bus data held in
 * two SQLite files. query matches the URI to a code, then either fills in a default table,
 * projection, selection and sort order for a composed query, or builds a raw SQL string, and runs
 * it on a lazily created open helper. On first use the helper derives an AES key from an MD5
 * digest of the app signature, or of a signature.dat file, and picks either bundled raw resources
 * or newer downloaded files. It then unzips a main data file and a language-specific strings file
 * into the first writable cache directory, decrypting only each file's leading header block. The
 * main file is opened read-only with the strings file attached. The db/close URI closes the helper
 * and deletes both copies, so the next query rebuilds them; delete, insert and update throw.
 */
package com.pelmetro.businfo.android;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class DatabaseProvider extends ContentProvider {
	private static final String LOGTAG = "SKBI-DP";

	/**
	 * Result codes returned by sUriMatcher; each pattern below maps to one of these, and query
	 * switches on them.
	 */
	private static final int CODE_GENERIC = 1;
	private static final int CODE_GETDBLIST = 2;
	private static final int CODE_GETROUTELIST = 3;
	private static final int CODE_FINDROUTES = 4;
	private static final int CODE_GETROUTEINFO = 5;
	private static final int CODE_GETSTOPS = 6;
	private static final int CODE_GETROUTE = 7;
	private static final int CODE_GETPREFIXLIST = 8;
	private static final int CODE_A2BSIMPLE1 = 9;
	private static final int CODE_A2BINTERCHANGE2 = 10;
	private static final int CODE_A2BINTERCHANGE3 = 11;
	private static final int CODE_A2BINTERCHANGE4 = 12;
	private static final int CODE_A2BINTERCHANGE5 = 13;
	private static final int CODE_A2BSG2 = 15;
	private static final int CODE_A2BGSA = 16;
	private static final int CODE_GETAREA = 17;
	private static final int CODE_GETNAMEWITHID = 19;
	private static final int CODE_FINDROUTESWITHSTOP = 21;
	private static final int CODE_FINDROUTESWITHCOORD = 23;
	private static final int CODE_GETROUTEID = 24;
	private static final int CODE_CLOSEDB = 22;
	private static final UriMatcher sUriMatcher;

	static {
		// In these patterns "#" matches one numeric segment and "*" one segment of any text, so
		// the Contract prefixes ending in "/" expect exactly one more segment.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GENERIC + "*", CODE_GENERIC);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETDBLIST, CODE_GETDBLIST);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTELIST + "#", CODE_GETROUTELIST);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTEID + "#/*", CODE_GETROUTEID);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDROUTESWITHSTOP + "#", CODE_FINDROUTESWITHSTOP);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDROUTES + "*", CODE_FINDROUTES);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTEINFO + "#", CODE_GETROUTEINFO);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETSTOPS + "*", CODE_GETSTOPS);
		// GETROUTE and GETPREFIXLIST are each registered twice so the bare path and the path with
		// a trailing segment reach the same case.
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTE, CODE_GETROUTE);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETROUTE + "*", CODE_GETROUTE);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETPREFIXLIST, CODE_GETPREFIXLIST);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETPREFIXLIST + "*", CODE_GETPREFIXLIST);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BSIMPLE1, CODE_A2BSIMPLE1);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE2, CODE_A2BINTERCHANGE2);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE3, CODE_A2BINTERCHANGE3);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE4, CODE_A2BINTERCHANGE4);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BINTERCHANGE5, CODE_A2BINTERCHANGE5);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BSG2, CODE_A2BSG2);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_A2BGSA, CODE_A2BGSA);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETAREA + "#", CODE_GETAREA);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_GETNAMEWITHID + "#", CODE_GETNAMEWITHID);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_CLOSEDB, CODE_CLOSEDB);
		sUriMatcher.addURI(Contract.AUTHORITY, Contract.ACTION_FINDROUTESWITHCOORD, CODE_FINDROUTESWITHCOORD);

	}

	/**
	 * Created on the first query that needs the database and set back to null by the db/close URI,
	 * so the extracted files are rebuilt on the next query.
	 */
	private SKBIDBOpenHelper mOpenHelper;
	public DatabaseProvider() {
	}

	@Override
	public String getType(Uri uri) {
		// No MIME types are declared for any URI.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean onCreate() {
		// Opening is deferred to the first query, because opening means extracting and decrypting
		// the data files.
		return true;
	}
	/**
	 * Flat pairs of (database id, string resource id); the GETDBLIST case steps by two, so indexes
	 * 2 and 3 give the row (1, text of db_name_1).
	 */
	private final int[] _dbnames = new int[]{
			0, R.string.db_name_0,
			1, R.string.db_name_1,
			2, R.string.db_name_2,
			3, R.string.db_name_3,
			4, R.string.db_name_4
	};
	/**
	 * Synchronized so that creating, closing and nulling mOpenHelper cannot interleave between
	 * callers. Each handled case sets either table, for a composed query, or rawquery; a URI that
	 * sets neither returns null.
	 */
	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		String table=null;
		String rawquery=null;

		switch(sUriMatcher.match(uri)) {
		case CODE_GENERIC:
			// The last path segment is used directly as the table name, with the caller's
			// projection, selection and arguments unchanged.
			table = uri.getLastPathSegment();
			break;

		case CODE_A2BGSA:
			// Listing several tables makes an implicit join, which the default selection ties
			// together.
			table = "s,a,n";
			// Unlike GETSTOPS, this case fills no arguments from the URI, so the caller must pass
			// four: values for s.r and s.b and the two ends of the s.s range.
			if (projection == null) {
				projection = new String[] {
						"s._id AS _id", "s.s", "a.n", "n.n", "n.r", "s.nc", "s.ac", "n.t", "n.g", "a._id", "n._id", "n.s"
				};
			}
			if (selection == null) {
				selection = "a._id=n.a AND n._id=s.n AND s.r=? AND s.b=? AND s.s BETWEEN ? AND ?";
			}
			if (sortOrder == null) {
				sortOrder = "s.s";
			}
			break;
		case CODE_CLOSEDB:
			// Closing the helper also deletes the extracted files; table stays null, so this call
			// returns null.
			if (mOpenHelper != null)
				mOpenHelper.close();
			mOpenHelper = null;
			break;
		case CODE_GETDBLIST:
			// Answered from string resources alone, without opening the database.
			MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, "n"});
			for (int i = 0; i < _dbnames.length; i += 2) {
				cursor.addRow(new Object[] {_dbnames[i], getContext().getString(_dbnames[i + 1])});
			}
			return cursor;
		case CODE_GETROUTELIST:
			// n is joined four times, as n1 to n4, to turn the ids in r.f, r.t, r.f2 and r.t2 into
			// their n.n values.
			table = "r, n n1, n n2, n n3, n n4";
			if (projection == null) {
				projection = new String[] {
						"r." + BaseColumns._ID, "r.r", "n1.n", "n2.n", "n3.n", "n4.n"
				};
			}
			if (selection == null) {
				selection = "r.d=? AND n1._id=r.f AND n2._id=r.t AND n3._id=r.f2 AND n4._id=r.t2";
				// The numeric last segment becomes the r.d value; a caller who passes its own
				// selection must also pass its own arguments.
				selectionArgs = new String[] {uri.getLastPathSegment()};
			}
			break;
		case CODE_A2BSIMPLE1:
			StringBuilder sb = new StringBuilder();
			// The projection array carries SQL fragments rather than column names: [0] is a column
			// expression used both in the SELECT list and before IN, [1] is appended to the FROM
			// list, [2] and [3] go straight after the WHERE join, and [4] and [5] form the IN
			// list. Fragments are spliced as given, so each must carry its own spacing and
			// keywords, and at least six are required.
			sb.append("SELECT DISTINCT r." + BaseColumns._ID + " AS id, r.d, r.r, s.b, ").append(projection[0]).
				append(", r.n, r.a, s.n, s.s FROM r, s").append(projection[1]).
				append(" WHERE s.r=r." + BaseColumns._ID + " ").append(projection[2]).append(projection[3]).
				append("AND ").append(projection[0]).append(" IN (").
				append(projection[4]).append(",").append(projection[5]).
				append(") ORDER BY r.a, r.r, r.d, s.b, s.s");
			rawquery = sb.toString();
			break;
		case CODE_A2BINTERCHANGE3:
			// selection is the content of the IN list for s.r, and projection[0] adds one selected
			// column.
			rawquery = "SELECT s.r,s.b," + projection[0] + ",n.s FROM s, n WHERE s.n=n._id AND s.r IN (" +
				selection + ") ORDER BY s.r,s.b,s.s";
			break;
		case CODE_A2BINTERCHANGE4:
			// selectionArgs are spliced in, not bound: [0] is the IN list for s.r, [1] a value
			// compared with projection[0], and [2] the IN list for n.s.
			rawquery = "SELECT DISTINCT s.r,s.b," + projection[0] + ",n.s FROM s, n WHERE s.n=n._id AND s.r IN (" +
				selectionArgs[0] + ") AND (" + projection[0] + "=" +
				selectionArgs[1] + " OR n.s IN (" + selectionArgs[2] + "))";
			break;
		case CODE_A2BINTERCHANGE5:
			// selection is placed between single quotes inside the IN list.
			rawquery = "SELECT s.r,s.b,s.s," + projection[0] + ",n.t,n.g,n.s,s.ac FROM s, n WHERE s.n=n._id AND s.r IN ('" +
				selection + "') ORDER BY s.r,s.b,s.s";
			break;
		case CODE_GETROUTEINFO:
			// Same joins as the route list, but a single row picked by r._id taken from the
			// numeric last segment.
			table = "r, n n1, n n2, n n3, n n4";
			if (projection == null) {
				projection = new String[] {
						"r.d", "r.r", "n1.n", "n2.n", "r.n", "r.a", "r.tm", "r.ln", "n3.n", "n4.n"
				};
			}
			if (selection == null) {
				selection = "n1._id=r.f AND n2._id=r.t AND n3._id=r.f2 AND n4._id=r.t2 AND r._id=?";
				selectionArgs = new String[] {uri.getLastPathSegment()};
			}
			break;
		case CODE_A2BINTERCHANGE2:
			// projection[1] extends the FROM list, projection[2] is a condition prefix placed
			// before projection[0] ... IN, and [3] and [4] form the IN list; MAX and MIN of s.s
			// are taken per s.r, s.b and n.a group.
			rawquery = "SELECT DISTINCT s.r,s.b," + projection[0] + ",MAX(s.s), MIN(s.s) " +
			"FROM s, n" + projection[1] + " " +
			"WHERE s.n=n._id AND " + projection[2] + projection[0] + " IN (" +
			projection[3] + "," + projection[4] +
			") GROUP BY s.r,s.b,n.a ORDER BY s.r";
			break;
		case CODE_GETSTOPS:
			table = "s,a,n";
			if (projection == null) {
				projection = new String[] {
						"s._id AS " + BaseColumns._ID, "s.s", "a.n", "n.n", "n.r", "s.nc", "s.ac", "n.t", "n.g", "a._id", "n._id", "n.s"
				};
			}
			if (selection == null) {
				selection = "a._id=n.a AND n._id=s.n AND s.r=? AND s.b=?";
				// The last segment holds both values split on "|": "s/rb/12|1" gives the arguments
				// {"12", "1"} for s.r and s.b.
				selectionArgs = uri.getLastPathSegment().split("\\|");
			}
			if (sortOrder == null) {
				sortOrder = "s.s";
			}
			break;
		case CODE_FINDROUTESWITHCOORD:
			table = "r, s, n";
			if (projection == null) {
				projection = new String[] {
						"DISTINCT r." + BaseColumns._ID + " AS " + BaseColumns._ID, "r.d", "r.r"
				};
			}
			if (selection == null) {
				// A caller's selection is kept and joined with AND ahead of the fixed join and
				// range conditions.
				selection = "";
			} else {
				selection += " AND ";
			}
			// The four placeholders take the lower and upper bounds for n.t and then for n.g.
			selection += "s.n=n._id AND s.r=r." + BaseColumns._ID + " AND n.t BETWEEN ? AND ? AND n.g BETWEEN ? AND ?";
			if (selectionArgs == null) {
				selectionArgs = new String[] {uri.getLastPathSegment()};
			}
			if (sortOrder == null) {
				sortOrder = "r.r, r.d";
			}
			break;
		case CODE_A2BSG2:
			// s.r and s.b are concatenated with a dot, so s.r 12 and s.b 1 give '12.1';
			// selectionArgs[0] must be a ready-made IN list of such quoted strings.
			rawquery = "SELECT DISTINCT (s.r||'.'||s.b) AS rtbd, s.s, s.n,n.t,n.g,n.s,s.ac FROM s, n WHERE rtbd IN (" + selectionArgs[0] + ") and n._id=s.n order by n._id";
			break;
		case CODE_GETROUTE:
			table = "r";
			if (projection == null) {
				projection = new String[] {
						BaseColumns._ID, "d", "r"
				};
			}
			if (sortOrder == null) {
				sortOrder = "r,d";
			}
			break;
		case CODE_GETROUTEID:
			List<String> segs = uri.getPathSegments();
			table = "r";
			selection = "r.d=? AND r.r=?";
			selectionArgs = new String[] {segs.get(segs.size() - 2), segs.get(segs.size() - 1)};
			break;
		case CODE_FINDROUTESWITHSTOP:
			// n is joined three times: n1 for the stop's s.n, and n2 and n3 to name r.f and r.t.
			table = "r, s, n n1, n n2, n n3";
			if (projection == null) {
				// DISTINCT on the first column removes the duplicates the join produces when a
				// route passes a matching stop more than once.
				projection = new String[] {
						"DISTINCT " + "r." + BaseColumns._ID + " AS " + BaseColumns._ID, "r.d", "r.r", "s.b", "n2.n", "n3.n", "r.n", "r.a", "tm", "ln", "s.n AS sid"
				};
			}
			if (selection == null) {
				selection = "";
			} else {
				selection += " AND ";
			}
			// The caller's selection, if any, comes first and is joined to these conditions with
			// AND.
			selection += "s.n=n1._id AND s.r=r." + BaseColumns._ID + " AND n2._id=r.f AND n3._id=r.t";
			if (selectionArgs == null) {
				selectionArgs = new String[] {uri.getLastPathSegment()};
			}
			if (sortOrder == null) {
				sortOrder = "r.d, r.r, s.b";
			}
			break;
		case CODE_FINDROUTES:
			table = "r";
			if (projection == null) {
				projection = new String[] {
						BaseColumns._ID, "d", "r"
				};
			}
			if (selection == null)
				selection = "";
			else
				selection += " AND ";
			// Prefix match on r, with single quotes doubled so the text stays a literal: "r/r/9"
			// gives r LIKE '9%'.
			selection += "r LIKE '" + uri.getLastPathSegment().replace("'", "''") + "%'";
			if (sortOrder == null) {
				sortOrder = "r,d";
			}
			break;

		case CODE_GETPREFIXLIST:
			// a trailing segment, if present, is the route prefix whose next characters are listed
			String prefix;
			int prefix_pos;
			// A URI ending in "/" has no prefix, so the first character of every r is listed.
			if (uri.toString().endsWith("/")) {
				prefix_pos = 1;
				prefix = "";
			} else {
				prefix = uri.getLastPathSegment();
				prefix_pos = prefix.length() + 1;
			}
			// substr is 1-based, so prefix_pos is the character right after the prefix: for "p/9",
			// prefix_pos is 2 and routes "91" and "9A" give "1" and "A".
			rawquery = "SELECT DISTINCT substr(r," + prefix_pos +",1) rs FROM r WHERE r.r LIKE '" + prefix.replace("'", "''") + "%' ORDER BY rs";
			break;

		case CODE_GETAREA:
			// selection must not be null here, since its length is read. Segment "0" with an empty
			// selection lists the b rows that have at least one a row.
			if (uri.getLastPathSegment().equals("0") && selection.length() == 0) {
				table = "b, a";
				if (projection == null) {
					projection = new String[] {"DISTINCT b." + BaseColumns._ID, "b.n"};
				}
				if (sortOrder == null) {
					sortOrder = "b.n";
				}
				selection = "a.b=b." + BaseColumns._ID;
			} else {
				table = "a";
				if (selection.length() == 0) {
					// With an empty selection the a rows are filtered by the b id in the URI:
					// "a/3" gives " b=3".
					selection = " b=" + uri.getLastPathSegment();
				} else {
					// A non-empty selection is treated as search text, matched anywhere in n with
					// quotes doubled: "abc" gives n LIKE '%abc%'.
					selection = " n LIKE '%" +  selection.replace("'", "''") + "%'";
				}
				if (projection == null) {
					projection = new String[] {BaseColumns._ID, "n"};
				}
				if (sortOrder == null) {
					sortOrder = "n";
				}
			}
			break;
		case CODE_GETNAMEWITHID:
			// One n row selected by its _id, taken from the numeric last segment.
			table = "n";
			if (projection == null) {
				projection = new String[] {"n", "r", "t", "g", "s"};
			}
			if (selection == null) {
				selection = BaseColumns._ID + "=?";
				selectionArgs = new String[] {uri.getLastPathSegment()};
			}
			break;
		default:
			// Unmatched URIs fall through with table and rawquery both null, so the method returns
			// null.
			Log.e(LOGTAG, "No handler defined for specified Uri! " + uri);
		}
		if (table == null && rawquery == null) {
			return null;
		}

		if (mOpenHelper == null) {
			// The overridden getReadableDatabase builds its own file path and never calls the
			// superclass, so this name and DBVERSION play no part in opening.
			mOpenHelper = new SKBIDBOpenHelper(getContext(), "");
		}

		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		if (rawquery == null) {
			Log.i(LOGTAG, "comp query: tbl=" + table + " selection=" + selection + " args=" + selectionArgs);
		} else {
			Log.i(LOGTAG, "raw query: " + rawquery);
			// Raw queries carry every value inside the SQL text, so no arguments are bound.
			return db.rawQuery(rawquery, null);
		}
		return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Open helper whose getReadableDatabase extracts, decrypts and opens the data files itself; it
	 * caches the result in _db until close.
	 */
	private class SKBIDBOpenHelper extends SQLiteOpenHelper {
		private static final int DBVERSION = 2;
		private static final String LOGTAG = "SKCF-FDP-OH";

		private SQLiteDatabase _db = null;
		/**
		 * Paths of the extracted copies; close deletes them, and they are also marked
		 * deleteOnExit.
		 */
		private File _datafile = null;
		private File _strfile;
		private Context _context;

		public SKBIDBOpenHelper(Context context, String dbname) {
			super(context, dbname, null, DBVERSION);
			_context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.i(LOGTAG, "onCreate()");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(LOGTAG, "onUpgrade(): Upgrade from version " + oldVersion + " to " + newVersion + ", calling onCreate()");
			onCreate(db);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			Log.i(LOGTAG, "onOpen()");
			super.onOpen(db);
		}

		@Override
		public synchronized void close() {
			Log.i(LOGTAG, "close()");
			if (_db != null)
				_db.close();
			_db = null;
			if (_datafile != null) {
				_datafile.delete();
				_strfile.delete();
			}
		}

		@Override
		public synchronized SQLiteDatabase getReadableDatabase() {
			// no writes for data files, always readable
			Log.i(LOGTAG, "getReadableDatabase()");
			// Work is done only once; later calls return the cached _db until close resets it.
			if (_db == null) {
				PackageManager pm = _context.getPackageManager();
				Signature sig = null;
				try {
					PackageInfo pi = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
					sig = pi.signatures[0];
				} catch (NameNotFoundException e1) {

				}
        		// 2000 + 8 + 56 = 2064 bytes: only this leading block of each file passes through
        		// the cipher, and the rest is copied as it is.
        		byte[] encHeader = new byte[2000 + 8 + 56];

        		byte[] sigheader = null;
    			File sdpath = _context.getExternalFilesDir(null);
    			File sigfile = new File(sdpath, "signature.dat");
    			// A signature.dat file in the app's external files directory, when present,
    			// replaces the package signature as the key source.
    			if (sigfile.exists()) {
                    try {
        				FileInputStream fis = new FileInputStream(sigfile);
        				sigheader = new byte[(int)sigfile.length()];
            			fis.read(sigheader);
            			fis.close();
                    } catch (Exception e) {
                    	e.printStackTrace();
                    }
                } else {
        			sigheader = sig.toByteArray();
                }

                try {
                    // MD5 yields 16 bytes, which SecretKeySpec uses as an AES-128 key.
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(sigheader);
                    sigheader =md5.digest();
                } catch (NoSuchAlgorithmException e) {
                }
        		boolean isExtData = false;

				try {
					// Downloaded data is used only when the stored "dbdate" is later than the
					// "date" meta-data on the RouteSearch activity and busdata2.db exists in
					// private storage; otherwise the stale date is removed so the check is not
					// repeated.
					SharedPreferences sp = _context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
					String ds_ext = sp.getString("dbdate", "");
					ActivityInfo ai = _context.getPackageManager().getActivityInfo(new ComponentName(_context, RouteSearch.class), PackageManager.GET_META_DATA);
					String ds_int = ai.metaData.getString("date");
					if (ds_ext.length() > 0) {
						Log.i(LOGTAG, "dbdate_ext=" + ds_ext + " dbdate_int=" + ds_int);
						Date ext = new Date(ds_ext);
						Date bld = new Date(ds_int);
						isExtData = ext.after(bld) && _context.getFileStreamPath("busdata2.db").exists();
						if (!isExtData) {
							sp.edit().remove("dbdate").commit();
						}
					}
				} catch (NameNotFoundException e) {
					e.printStackTrace();
				}

        		SecretKeySpec spec = new SecretKeySpec(sigheader, "AES");

        		Cipher cipher;
        		try {
	        		// If the cipher cannot be set up it stays null, and the loop below makes no
	        		// attempt to extract.
	        		cipher = Cipher.getInstance("AES");
	        		cipher.init(Cipher.DECRYPT_MODE, spec);
        		} catch (Exception e) {
        			cipher = null;
        		}
	        	// try each cache location in turn until both files are written
	        	for(int dirtry=0;cipher != null && dirtry<3;dirtry++) {
	        		File path = null;
	        		// Candidates in order: /cache, the app's cache folder on external storage,
	        		// then the internal cache directory.
	        		if (dirtry == 0) {
	        			path = new File("/cache");
	        		}
	        		else if(dirtry == 1)
	        		{
	        			path = new File(Environment.getExternalStorageDirectory() + "/Android/data/" + _context.getPackageName() + "/cache");
	        		}
	        		else
	        		{
	        			path = _context.getCacheDir();
	        		}
	        		try {
		        		path.mkdirs();
		        		// An unwritable directory moves on to the next candidate.
		        		if (!path.canWrite()) {
		        			continue;
		        		}
		        		Log.i(LOGTAG, "Write path=" + path);

		        		try {
		        			byte[] arr=new byte[4];
		        			ByteBuffer bb = ByteBuffer.wrap(arr);
		        			bb.order(ByteOrder.LITTLE_ENDIAN);

		                    SharedPreferences sp = _context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
		                    // A language of "0" follows the device locale: Traditional Chinese
		                    // gives 2, Simplified Chinese 3, anything else 1; that value indexes
		                    // rscs and the file name array, whose slot 0 is unused.
		                    int lang = Integer.parseInt(sp.getString("language", "0"));
		                    if (lang == 0) {
		                    	Locale loc = Locale.getDefault();
		                    	if(loc.equals(Locale.TRADITIONAL_CHINESE))
		        					lang=2;
		                    	else if(loc.equals(Locale.SIMPLIFIED_CHINESE))
		                    		lang=3;
		                    	else
		                    		lang=1;
		        			}
		        			int[] rscs = new int[4];
		        			rscs[0] = 0;
		        			rscs[1] = R.raw.busstr2_e;
		        			rscs[2] = R.raw.busstr2_t;
		        			rscs[3] = R.raw.busstr2_s;
		        	        // Pass 0 extracts the main data file and pass 1 the strings file for
		        	        // the chosen language.
		        	        for (int i = 0; i < 2; i++) {
		        	        	int resid;
		        	        	File outfile;
		        	        	if (i == 0) {
		        	        		resid = R.raw.busdata2;
		        	        		_datafile = outfile = new File(path, "busdata2.db");
		        	        	} else {
		        	        		resid = rscs[lang];
		        	        		_strfile = outfile = new File(path, "busstr2.db");
		        	        	}

		        	        	InputStream is;
		        	        	if (isExtData) {
		        	        		String fn = (i == 0 ? "busdata2.db" : new String [] {"", "busstr2_e.db", "busstr2_t.db", "busstr2_s.db"} [lang]);
		        	        		is = _context.openFileInput(fn);
		        	        	} else {
		        	        		is = _context.getResources().openRawResource(resid);
		        	        	}
		                		// the last four bytes hold the little-endian length of the file
		                		is.skip(is.available()-4);
		                		is.read(arr);
		                		((Buffer) bb).position(0);
		                		// The trailer is read as little-endian, so bytes 00 10 00 00 give
		                		// 4096.
		                		int filelen=bb.getInt();
		                		Log.i(LOGTAG,"Write: "+outfile.getName()+" of size "+(filelen-16));

	        	        		// The stream was skipped to its end to read the trailer; a file
	        	        		// stream is reopened, while the raw resource is rewound with
	        	        		// reset, so the gzip reader starts at byte 0.
	        	        		if (isExtData) {
	        	        			is.close();
	        	        			String fn = (i == 0 ? "busdata2.db" : new String [] {"", "busstr2_e.db", "busstr2_t.db", "busstr2_s.db"} [lang]);
	        	        			is = _context.openFileInput(fn);
	        	        		} else {
	        	        			is.reset();
	        	        		}
		                		GZIPInputStream in = new GZIPInputStream(is);
		                		FileOutputStream fos=new FileOutputStream(outfile);
		                        DataOutputStream out=new DataOutputStream(fos);
		                        
		                        // filelen counts the whole unzipped file, header included: filelen
		                        // 100000 leaves a body of 100000 - 2064 = 97936 bytes.
		                        byte[] bytes_buffer = new byte[filelen - encHeader.length];
		                        int size=encHeader.length;
		                        int offset=0;
		                        // A gzip read may return fewer bytes than asked, so this loop
		                        // repeats until the header buffer is full or the stream ends.
		                        do {
		                            int len = in.read(encHeader, offset, size-offset);
		                            if(len<=0)
		                            	break;
		                            offset+=len;
		                            if(size-offset==0)
		                            	break;
		                        }while(true);
		                        // The whole header block is decrypted in one doFinal call and
		                        // written where the encrypted header stood.
		                        byte[] byte_buffer = cipher.doFinal(encHeader);
		                        out.write(byte_buffer);

		                        size=bytes_buffer.length;
		                		offset=0;
		                        // Same fill loop for the body, which is written after the header
		                        // without decryption.
		                        do {
		                            int len = in.read(bytes_buffer, offset, size-offset);
		                            if(len<=0)
		                            	break;
		                            offset+=len;
		                            if(size-offset==0)
		                            	break;
		                        }while(true);
		                        out.write(bytes_buffer);


		                        out.close();
		                		is.close();
		            		}
		        		} catch (Exception e) {
		        			e.printStackTrace();
		        			// A failure while writing tries the next directory.
		        			continue;
		        		}
	        		} catch (Exception e) {
	        			// A failure outside the write step stops trying further directories.
	        			break;
	        		}
	        		// Both files were written, so the remaining directories are not tried.
	        		break;
	        	}
	        	_datafile.deleteOnExit();
	        	// The main file is opened read-only, and the strings file is attached as schema
	        	// busstr so queries can reach its tables.
	        	_db = SQLiteDatabase.openDatabase(_datafile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	        	_strfile.deleteOnExit();
	        	_db.execSQL("ATTACH DATABASE '" + _strfile.getAbsolutePath() + "' AS busstr");
			}
        	return _db;
		}

		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			// no writes are performed
			throw new UnsupportedOperationException();
		}

	}

	/**
	 * Path prefixes for this provider's URIs; those ending in "/" expect the caller to append one
	 * more segment.
	 */
	public static final class Contract {
		public static final String AUTHORITY = "com.pelmetro.businfo.android.provider";
		public static final String ACTION_GENERIC="g/";
		public static final String ACTION_GETDBLIST="d";
		public static final String ACTION_GETROUTELIST="r/d/";
		public static final String ACTION_FINDROUTES="r/r/";
		public static final String ACTION_GETROUTEINFO="r/i/";
		public static final String ACTION_GETSTOPS="s/rb/";
		public static final String ACTION_GETROUTE="r";
		public static final String ACTION_GETPREFIXLIST="p/";
		public static final String ACTION_A2BSIMPLE1="a2b/s/1";
		public static final String ACTION_A2BINTERCHANGE2="a2b/i/2";
		public static final String ACTION_A2BINTERCHANGE3="a2b/i/3";
		public static final String ACTION_A2BINTERCHANGE4="a2b/i/4";
		public static final String ACTION_A2BINTERCHANGE5="a2b/i/5";
		public static final String ACTION_A2BSG2="a2b/g/2";
		public static final String ACTION_A2BGSA="a2b/gsa";
		public static final String ACTION_GETAREA="a/";
		public static final String ACTION_GETNAMEWITHID="n/i/";
		public static final String ACTION_FINDROUTESWITHSTOP="r/s/";
		public static final String ACTION_CLOSEDB = "db/close";
		public static final String ACTION_FINDROUTESWITHCOORD = "r/c/";
		public static final String ACTION_GETROUTEID="r/id/";

		public static Uri getUri(final String action) {
			return Uri.parse("content://" + AUTHORITY + "/" + action);
		}
	}
}
