/*
 * Checks a server for bus data newer than what the app holds and, if the user agrees, downloads
 * and installs it. checkSettings2 reads the BusInfoNG preferences to decide whether to check
 * silently or to first ask once whether automatic checks are wanted. checkUpdate and checkUpdate2
 * run the check itself. That check is an AsyncTask: it fetches a JSON answer off the UI thread,
 * compares its date field with the local data date, and then offers the update in a dialog back on
 * the UI thread. Accepting starts a second AsyncTask that streams a zip into temporary files under
 * a progress dialog. Only once every entry is written does it swap the files in, record the new
 * date under dbdate and send an analytics event.
 */
package com.pelmetro.businfo.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoCheck {
    /**
     * Tag for the warning logged when the failure dialog can't be shown after a cancel; the other
     * log lines here use the tag "AC" instead.
     */
    private static final String LOGTAG = "SKBIA-AC";
	// 업데이트 하고 싶은지 물어본다
	public static void checkUpdate(final Activity context, final boolean always) {
		// Forwards unchanged. When always is true, a dialog still appears if no newer data is
		// found or the check fails; when it is false, those outcomes stay silent.
		checkUpdate2(context, always);
	}

	// 설정을 검사해서 Prompt하지 않았으면 설정값 물어오고, Prompt했으면 업데이트 내역 검사한다
	public static void checkSettings(final Activity context) {
		// Forwards unchanged to checkSettings2.
		checkSettings2(context);
	}

	/**
	 * With autocheck on, this runs a silent check. With it off and the question already answered,
	 * it does nothing, so the question keeps appearing only until the user answers it once.
	 */
	public static void checkSettings2(final Activity context) {
		final SharedPreferences sp = context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
		boolean b = sp.getBoolean("autocheck", false); //기본값은 false
		if (b) { //자동으로 서버에서 최신버전 정보 요청
			checkUpdate2(context, false);
		} else {
			if (!sp.getBoolean("autocheckprompted", false)) { //안물어봤으면 물어봐라
				new AlertDialog.Builder(context)
					.setTitle(R.string.ac_title)
					.setMessage(R.string.ac_prompt)
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// Both answers set autocheckprompted so the question is not shown
							// again; commit writes the preferences synchronously on the UI thread.
							sp.edit()
									.putBoolean("autocheck", true)
									.putBoolean("autocheckprompted", true)
									.commit();
							checkUpdate(context, false);
						}
					})
					.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							sp.edit().putBoolean("autocheck", false).putBoolean("autocheckprompted", true).commit();
							// Declining still runs one silent check right now; only later calls
							// skip the check, because autocheck stays false.
							checkUpdate2(context, false);
						}
					})
					.show();
			}
		}
	}

	public static void checkUpdate2(final Activity context, final boolean always) {
		// Work is split between doInBackground on a worker thread and onPostExecute on the UI
		// thread, which receives the JSON answer or null.
		new AsyncTask<Void, Void, JSONObject>() {
			// Set only when doInBackground ends in a caught error, so onPostExecute can tell a
			// failed check apart from data that is already current, since both return null.
			private boolean failed = false;

			@Override protected JSONObject doInBackground(Void... params) {
				try {
					JSONObject j;
					String d;
					SharedPreferences sp = context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE);
					// dbdate is written only after a successful download, with slashes as
					// separators; without it, the data bundled with the app is the data in use.
					String dbdate = sp.getString("dbdate", null) ;

					String dbdate2 = null;
					try {
						// The bundled data's date comes from the "date" meta-data declared for the
						// RouteSearch activity.
						dbdate2 = context.getPackageManager().getActivityInfo(new ComponentName(context, RouteSearch.class), PackageManager.GET_META_DATA).metaData.getString("date");
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
					if (dbdate != null) {
						long date1 = Date.parse(dbdate);
						long date2 = Date.parse(dbdate2);
						Log.i("AC", "date1="+date1+" date2="+date2);
						// A stored download date that is not later than the bundled date means the
						// installed app ships equal or newer data. The bundled date then wins, and
						// the stored one is removed for later runs.
						if (date2 >= date1) {
							Log.i("AC", "Internal DB is either same version or newer, remove cache");
							dbdate = dbdate2;
							sp.edit().remove("dbdate").commit();
						}
					}
					if (dbdate == null) {
						dbdate = dbdate2;
					}
					// With no date from either source there is nothing to compare, so the method
					// returns null with failed still false; that shows as "current" when always is
					// set.
					if (dbdate== null) return null;

					// The version file's address is Base64-decoded from a constant after its first
					// character is dropped.
					URL url = new URL(new String(Base64.decode("KaHR0cDovL3d3dy5zdHVkaW9rdW1hLmNvbS9idXNpbmZvbmcvdXBkYXRlcy92ZXJzaW9uLmpzb24=".substring(1), Base64.DEFAULT)));
					HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
					InputStream in = urlConnection.getInputStream();
					// Example: a 1500-byte answer first fills all 1024 bytes, so the buffer grows
					// to 2048. The next reads continue at offset 1024, and the loop ends when read
					// returns -1 with read at 1500.
					int size = 1024, read = 0, readone;
					byte[] b = new byte[size];
					// a full buffer doubles, so that a longer answer is read whole
					while ((readone = in.read(b, read, size - read)) > -1)
						if ((read += readone) == size) b = Arrays.copyOf(b, size *= 2);
					in.close();
					// Only the filled part of the buffer is decoded, using the platform's default
					// charset.
					j = new JSONObject(new String(b, 0, read));
					// d is required, since a missing key throws JSONException and marks the check
					// failed; v is optional.
					d = j.getString("d");
                    String v=j.optString("v");
                    // A v below the installed versionCode stops the check with null, as if the
                    // data were current. For example, v 40 with versionCode 41 returns null.
                    if (v != null && v.length() > 0 && Integer.parseInt(v) < context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode) {
                        return null;
                    }
					// The pattern accepts one- or two-digit months and days. The stored date uses
					// slashes, so they are turned into dashes before parsing.
					SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
					Date dd = format.parse(d),
							ddd = format.parse(dbdate.replace('/','-'));
					// Only a strictly later server date is offered; an equal date returns null.
					if (dd.after(ddd)) {
						return j;
					} else {
						return null;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// reached only through one of the errors above
				failed = true;
				return null;
			}

			@Override protected void onPostExecute(final JSONObject j) {
				// A null result stays silent unless always is set; in that case failed chooses
				// between the failure message and the up-to-date message.
				if (j == null) {
					// 최신버전 이미 가지고 있음, or the check failed
					if (always) {
						new AlertDialog.Builder(context)
								.setTitle(R.string.ac_title)
								.setMessage(failed ? R.string.ac_failed : R.string.ac_current)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.ok, null)
								.show();
					}
				} else {
					// The question shows the server date with dashes turned into slashes. A
					// JSONException here skips the dialog with no message.
					try {
						// 더 최신버전이 있으면 물어본다
						new AlertDialog.Builder(context)
								.setTitle(R.string.ac_title)
								.setMessage(context.getString(R.string.ac_question, j.getString("d").replace('-', '/')))
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										// 업데이트 프로세싱
										try {
                                            // d is read again here so the download task can build
                                            // the file name and store the new date from it.
                                            final String d = j.getString("d");
                                            new AsyncTask<Void, Integer, Boolean>() {
                                                // Counts bytes taken from the raw HTTP stream, that
                                                // is, the compressed zip, so progress can be
                                                // measured against the download's Content-Length.
                                                // ZipInputStream's own reads return decompressed
                                                // bytes, which would not match that length.
                                                private class InputStreamWrapper extends InputStream {
                                                    private InputStream _is;
                                                    /**
                                                     * _loc is the running count of bytes taken; _markloc
                                                     * saves it at mark so reset can roll the count back
                                                     * together with the stream.
                                                     */
                                                    private int _loc, _markloc;

                                                    public InputStreamWrapper(InputStream is) {
                                                        _is = is;
                                                        _markloc = _loc = 0;
                                                    }

                                                    public int getLocation() {
                                                        return _loc;
                                                    }

                                                    @Override
                                                    public int read() throws IOException {
                                                        int ret = _is.read();
                                                        // End of stream (-1) adds nothing to the count.
                                                        if (ret != -1) _loc++;
                                                        return ret;
                                                    }

                                                    @Override
                                                    public int read(byte[] buffer) throws IOException {
                                                        int ret = _is.read(buffer);
                                                        if (ret != -1) _loc += ret;
                                                        return ret;
                                                    }

                                                    @Override
                                                    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
                                                        int ret = _is.read(buffer, offset, byteCount);
                                                        if (ret != -1) _loc += ret;
                                                        return ret;
                                                    }

                                                    @Override
                                                    public long skip(long value) throws IOException {
                                                        long skipped = _is.skip(value);
                                                        // skip may skip fewer bytes than asked, so the
                                                        // returned count is added rather than the requested
                                                        // value.
                                                        _loc += skipped;
                                                        return skipped;
                                                    }

                                                    @Override
                                                    public void reset() throws IOException {
                                                        _loc = _markloc;
                                                        _is.reset();
                                                    }

                                                    @Override
                                                    public void mark(int readlimit) {
                                                        _markloc = _loc;
                                                        _is.mark(readlimit);
                                                    }
                                                }

                                                // Created in onPreExecute, updated by
                                                // onProgressUpdate, and dismissed and cleared in
                                                // onPostExecute.
                                                private ProgressDialog _pd = null;

                                                @Override protected void onPreExecute() {
                                                    _pd = new ProgressDialog(context);
                                                    _pd.setIndeterminate(false);
                                                    _pd.setMessage(context.getString(R.string.ac_downloading));
                                                    _pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                                    // Back cancels the dialog, which cancels the task
                                                    // with interruption. doInBackground notices via
                                                    // isCancelled after the next chunk, and AsyncTask
                                                    // then calls onCancelled instead of onPostExecute.
                                                    _pd.setCancelable(true);
                                                    _pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override public void onCancel(DialogInterface dialog) {
                                                            cancel(true);
                                                        }
                                                    });
                                                    _pd.show();
                                                }

                                                @Override
                                                protected void onCancelled() {
                                                    // The BadTokenException catch covers an activity
                                                    // whose window is already gone when the cancel
                                                    // arrives.
                                                    try {
                                                        new AlertDialog.Builder(context)
                                                                .setTitle(R.string.ac_title)
                                                                .setMessage(R.string.ac_failed)
                                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                                .setPositiveButton(android.R.string.ok, null)
                                                                .show();
                                                    } catch (WindowManager.BadTokenException e) {
                                                        Log.w(LOGTAG, e.getLocalizedMessage());
                                                    }
                                                }

                                                @Override
                                                protected Boolean doInBackground(Void... params) {
                                                    // Names of every entry written so far; they are
                                                    // renamed from their .tmp copies only after the
                                                    // whole zip has been read.
                                                    ArrayList<String> files = new ArrayList<String>();
                                                    URL url = null;
                                                    ZipInputStream zis = null;
                                                    FileOutputStream fos = null;
                                                    // md5 보물찾기
                                                    try {
                                                        // The zip's file name is the lowercase hex MD5 of
                                                        // "a" followed by the server date d. That name plus
                                                        // ".zip" is appended to a base address
                                                        // Base64-decoded from a constant.
                                                        MessageDigest md = MessageDigest.getInstance("MD5");
                                                        md.update(("a" + d).getBytes());
                                                        byte[] byteData = md.digest();
                                                        StringBuffer sb = new StringBuffer();
                                                        for (int i = 0; i < byteData.length; i++)
                                                            sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
                                                        String u = new String(Base64.decode("ZaHR0cDovL3d3dy5zdHVkaW9rdW1hLmNvbS9idXNpbmZvbmcvdXBkYXRlcy8".substring(1), Base64.DEFAULT), "UTF-8");
                                                        url = new URL(u + sb.toString() + ".zip");
                                                        // This connection is used only to read the
                                                        // Content-Length. That value is published first so
                                                        // onProgressUpdate can set the bar's maximum, while
                                                        // the data itself comes through the separate
                                                        // connection opened by openStream.
                                                        URLConnection uc = url.openConnection();
                                                        uc.setConnectTimeout(10000);
                                                        int filesize = uc.getContentLength();
                                                        publishProgress(filesize);

                                                        InputStream is = url.openStream();
                                                        InputStreamWrapper isw = new InputStreamWrapper(is);
                                                        zis = new ZipInputStream(isw);
                                                        ZipEntry ze = zis.getNextEntry();
                                                        // A 64 KiB copy buffer, reused for every entry.
                                                        byte[] buffer = new byte[65536];
                                                        while (ze != null) {
                                                            int totalread = 0, read;
                                                            // Each entry is written to its name plus .tmp in the
                                                            // app's private files directory, so the files in use
                                                            // stay untouched during the download.
                                                            fos = context.openFileOutput(ze.getName() + ".tmp", Context.MODE_PRIVATE);
                                                            files.add(ze.getName());
                                                            // read to the entry's end: a streamed zip records no size in its header
                                                            while ((read = zis.read(buffer)) > -1) {
                                                                totalread += read;
                                                                fos.write(buffer, 0, read);

                                                                // Progress is the number of compressed bytes
                                                                // consumed so far, on the same scale as the maximum
                                                                // taken from Content-Length.
                                                                publishProgress(isw.getLocation());
                                                                // A cancel returns false mid-entry. The .tmp files
                                                                // stay behind, the current data and dbdate are
                                                                // unchanged, and the finally block closes the open
                                                                // streams.
                                                                if (isCancelled()) {
                                                                    if (context instanceof Activity) {
                                                                        ((BusInfoNGApplication) context.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                                                                                .setCategory( "info" )
                                                                                .setAction( "autocheck" )
                                                                                .setLabel("cancel")
                                                                                .build());
                                                                    }
                                                                    return false; //if cancelled
                                                                }
                                                            }
                                                            fos.close();
                                                            ze = zis.getNextEntry();
                                                        }
                                                        zis.close();
                                                        // The swap runs only after every entry is complete:
                                                        // each old file is deleted, then its .tmp copy is
                                                        // renamed in its place.
                                                        for (String f : files) {
                                                            context.getFileStreamPath(f).delete();
                                                            context.getFileStreamPath(f + ".tmp").renameTo(context.getFileStreamPath(f));
                                                        }
                                                        // The date is stored with slashes; checkUpdate2
                                                        // turns them back into dashes before parsing it.
                                                        context.getSharedPreferences("BusInfoNG", Context.MODE_PRIVATE)
                                                                .edit()
                                                                .putString("dbdate", d.replace('-', '/'))
                                                                .commit();
                                                        //캐시 정리 한번 더 해줌
                                                        context.getContentResolver().query(DatabaseProvider.Contract.getUri("db/close"), null, null, null, null);

                                                        // Success is reported as an analytics event labelled
                                                        // with the date just installed.
                                                        if (context instanceof Activity) {
                                                            ((BusInfoNGApplication) context.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                                                                    .setCategory("info")
                                                                    .setAction("autocheck")
                                                                    .setLabel("success/" + d)
                                                                    .build());
                                                        }
                                                        return true;
                                                    } catch (NoSuchAlgorithmException e) {
                                                        e.printStackTrace();
                                                    } catch (MalformedURLException e) {
                                                        e.printStackTrace();
                                                    } catch (IOException e) {
                                                        e.printStackTrace();
                                                        if (context instanceof Activity) {
                                                            ((BusInfoNGApplication) context.getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                                                                    .setCategory("error")
                                                                    .setAction("autocheck")
                                                                    .setLabel(e.getMessage())
                                                                    .build());
                                                        }
                                                    } finally {
                                                        // the streams of a cancelled or failed download are closed too
                                                        try {
                                                            if (fos != null) fos.close();
                                                            if (zis != null) zis.close();
                                                        } catch (IOException e) {
                                                        }
                                                    }
                                                    // Reached after any caught error; onPostExecute then
                                                    // shows the failure dialog.
                                                    return false;
                                                }

                                                // ProgressDialog starts with a maximum of 100, so
                                                // the first value, the file size, replaces the
                                                // maximum and resets progress; later values are byte
                                                // positions. For example, a size of 500000 sets the
                                                // maximum to 500000, and then each chunk moves the
                                                // bar to the number of bytes consumed.
                                                protected void onProgressUpdate(Integer... progress) {
                                                    if (_pd.getMax() == 100) {
                                                        _pd.setMax(progress[0]);
                                                        _pd.setProgress(0);
                                                    } else
                                                        _pd.setProgress(progress[0]);
                                                }

                                                @Override protected void onPostExecute(Boolean result) {
                                                    try {
                                                        // dismiss can throw IllegalArgumentException when
                                                        // the dialog's window is no longer attached; that
                                                        // case is ignored.
                                                        if (_pd != null && _pd.isShowing()) _pd.dismiss();
                                                    } catch (IllegalArgumentException e) {
                                                    }
                                                    _pd = null;
                                                    // 업데이트 완료!
                                                    if (result)
                                                        new AlertDialog.Builder(context)
                                                                .setTitle(R.string.ac_title)
                                                                .setMessage(R.string.ac_updated)
                                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                                .setPositiveButton(android.R.string.ok,
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                                                // Only RouteSearch restarts. The root flag is
                                                                                // cleared so the new instance becomes root again
                                                                                // with its drawer, the new instance starts in a new
                                                                                // task, and the old one finishes.
                                                                                if (context instanceof RouteSearch) {
                                                                                    BaseActivity.resetRootActivityCreated();
                                                                                    Intent intent = new Intent(context.getApplicationContext(), RouteSearch.class);
                                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                                    context.getBaseContext().startActivity(intent);
                                                                                    context.finish();
                                                                                }
                                                                            }
                                                                        }
                                                                )
                                                                .show();
                                                    else new AlertDialog.Builder(context)
                                                            .setTitle(R.string.ac_title)
                                                            .setMessage(R.string.ac_failed)
                                                            .setIcon(android.R.drawable.ic_dialog_info)
                                                            .setPositiveButton(android.R.string.ok, null)
                                                            .show();
                                                }
                                            }.execute();
                                        } catch (JSONException e) {
                                        }
									}
								})
								.setNegativeButton(android.R.string.no, null)
								.show();

					} catch (JSONException e) {
					}
				}
			}
		}.execute();
	}
}
