package com.pelmetro.businfo.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wraps android.util.Log and also copies each message to a file on external storage once
 * enableLogging has been called.
 */
public class Log {
	private static final String LOGTAG = "SK-Log";
	private static String logfile = null;
	private static String tmplogfile = null;
	private static BufferedWriter _bw = null;
	private static Thread.UncaughtExceptionHandler _ueh = null;
	
	/**
	 * Only the first call opens a file; later calls only warn. Writing goes to "tmp-" plus the
	 * filename, which is truncated on open. Only the crash handler renames it to the final name.
	 */
	public static void enableLogging(String filename){
		try{
			if(_bw == null){
				logfile = Environment.getExternalStorageDirectory() + "/" + filename;
				_bw = new BufferedWriter(new FileWriter(tmplogfile = Environment.getExternalStorageDirectory() + "/tmp-" + filename, false));
				android.util.Log.w(LOGTAG,"External logging enabled to " + logfile);
			}else
				android.util.Log.w(LOGTAG,"External logging already enabled!");
		}catch(Exception e){
			android.util.Log.e(LOGTAG, "Failed to enable external logging",e);
		}
	}

	private static void _logToFile(String level, String tag, String msg){
		try{
			_bw.write("["+level+"]" + tag + ": " +  msg + "\n");
			// 죽을때를 대비해서
			_bw.flush();
		}catch(Exception e){
			// If the file write fails, the line goes to logcat at info level, with the level added
			// to the tag.
			android.util.Log.i("[" + level + "]" + tag, msg);
		}
	}
	
	/**
	 * Send an INFO log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int i(String tag, String msg) {
		// The copy to the file happens only while the writer is open. Logcat always gets the
		// message.
		if(_bw != null)
			_logToFile("INFO", tag, msg);
		return android.util.Log.i(tag, msg);
	}
	
	/**
	 * Send a WARN log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int w(String tag, String msg){
		if(_bw != null)
			_logToFile("WARN", tag, msg);
		return android.util.Log.w(tag, msg);
	}
		
	/*
	 * Send a WARN log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int w(String tag, String msg, Exception ex){
		// The file gets the message and the exception's toString, without a stack trace. Logcat
		// gets two entries: this one and the one with the stack trace below.
		w(tag, msg + "\n" + ex.toString());
		return android.util.Log.w(tag, msg, ex);
	}
	
	/**
	 * Send an ERROR log message.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 */
	public static int e(String tag, String msg){
		if(_bw != null)
			_logToFile("ERR", tag, msg);
		return android.util.Log.e(tag, msg);
	}
	
	/**
	 * Send an ERROR log message and log the exception.
	 * @param tag Used to identify the source of a log message.  It usually identifies
	 *        the class or activity where the log call occurs.
	 * @param msg The message you would like logged.
	 * @param ex An exception to log
	 */
	public static int e(String tag, String msg, Exception ex){
		// Same split as the warn overload: a short form goes to the file, and the full trace is
		// logged a second time to logcat.
		e(tag, msg + "\n" + ex.toString());
		return android.util.Log.e(tag, msg, ex);
	}
	
	/**
	 * Installs the handler only once. The previous default handler is kept and called after the
	 * report, so the platform's normal crash handling still runs.
	 */
	public static void enableExceptionHandler(final Context context){
		if(_ueh == null){
			_ueh = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					StringWriter sw = new StringWriter();
					PrintWriter pr = new PrintWriter(sw);
					PackageManager manager = context.getPackageManager();
					PackageInfo info;

					// If the package info cannot be read, the stack is only printed and the
					// handler returns without calling the previous handler.
					try {
						info = manager.getPackageInfo(context.getPackageName(), 0);
					} catch (Exception e) {
						ex.printStackTrace();
						return;
					}
					
					ex.printStackTrace(pr);
					pr.println("-------------------------------");
					pr.println("--- Application Information ---");
					pr.println("Package Name: " + info.packageName);
					pr.println("Version Name: " + info.versionName);
					pr.println("Version Code: " + info.versionCode);
					pr.println("-------------------------------");
					pr.println("------ Device Information -----");
					pr.println("Brand: " + android.os.Build.BRAND);
					pr.println("Device: " + android.os.Build.DEVICE);
					pr.println("Model: " + android.os.Build.MODEL);
					pr.println("Id: " + android.os.Build.ID);
					pr.println("Product: " + android.os.Build.PRODUCT);
					pr.println("-------------------------------");
					pr.println("----- Firmware Information ----");
					pr.println("SDK: " + android.os.Build.VERSION.SDK);
					pr.println("Release: " + android.os.Build.VERSION.RELEASE);
					pr.println("Incremental: " + android.os.Build.VERSION.INCREMENTAL);
					pr.println("-------------------------------");
					pr.println("End of report.");
					
					String stacktrace = sw.toString();
					// Appends the report, closes the file and renames the temp file to the final
					// name. After this, _bw is null, so further log calls no longer go to the
					// file.
					if(_bw!=null){
						try {
							_bw.write(stacktrace);
							_bw.close();
							_bw = null;
							new File(tmplogfile).renameTo(new File(logfile));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					System.out.println(stacktrace);
					
					ClipboardManager cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setText(stacktrace);
					// A Toast needs a thread with a Looper, so this thread prepares its own Looper
					// before showing it.
					new Thread(new Runnable() {
						@Override
						public void run() {
							Looper.prepare();

							Toast.makeText(context, "Application cause unhandled exception. More information can be found in /sdcard/skbi-log.txt", Toast.LENGTH_LONG).show();
							Intent i = new Intent(context, AlertDialogActivity.class);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.putExtra("title", "Unhandled Exception");
							i.putExtra("msg", "Application cause unhandled exception. More information can be found in /sdcard/skbi-log.txt");
							i.putExtra("icon", android.R.drawable.ic_dialog_alert);
							context.startActivity(i);
							Looper.loop();
							Looper.myLooper().quit();
							System.out.println("Thread end");
						}
					}).start();
					
					System.out.println("Before default exception");
					if(_ueh != null)
						_ueh.uncaughtException(thread, ex);
				}//uncaughtException()
			});
			w(LOGTAG, "Exception handler installed");
		}else
			w(LOGTAG, "Exception handler already installed!");
	}//enableExceptionHandler()
}
