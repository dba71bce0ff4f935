/*
 * Acts as an uncaught exception handler that builds a text report of the stack trace plus app,
 * device and firmware details. It writes the report to gDumpfile, copies it to the clipboard and
 * launches ExceptionReporterActivity with it. It then hands the exception to whichever default
 * handler existed when it was constructed, so it must be built before being installed as the
 * default. If package info cannot be read, it returns without any report or delegation.
 */
package com.pelmetro.exceptionreporter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.ClipboardManager;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionReporterHandler implements
		Thread.UncaughtExceptionHandler
{
	Context gContext; // context
	String gName; // app name
	String gDumpfile; // stacktrace dump file path
	/**
	 * Captured in the constructor; if this instance were already the default at that point,
	 * delegation would call itself.
	 */
	Thread.UncaughtExceptionHandler gUEH; // previous default UncaughtExceptionHandler

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		final StringWriter sw = new StringWriter();
		PrintWriter s = new PrintWriter(sw);
		final PackageInfo pinfo;
		try
		{
			pinfo = gContext.getPackageManager().getPackageInfo(
					gContext.getPackageName(), 0);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			return;
		}

		// The report is collected in sw so that the file, the clipboard and the intent all carry
		// the same text.
		ex.printStackTrace(s);
		s.println("-------------------------------");
		s.println("--- Application Information ---");
		s.println("Package Name: " + pinfo.packageName);
		s.println("Version Name: " + pinfo.versionName);
		s.println("Version Code: " + pinfo.versionCode);
		s.println("-------------------------------");
		s.println("------ Device Information -----");
		s.println("Brand: " + Build.BRAND);
		s.println("Device: " + Build.DEVICE);
		s.println("Model: " + Build.MODEL);
		s.println("Id: " + Build.ID);
		s.println("Product: " + Build.PRODUCT);
		s.println("-------------------------------");
		s.println("----- Firmware Information ----");
		s.println("SDK: " + Build.VERSION.SDK);
		s.println("Release: " + Build.VERSION.RELEASE);
		s.println("Incremental: " + Build.VERSION.INCREMENTAL);
		s.println("-------------------------------");
		s.println("End of report.");

		// print the stacktrace to a file.
		BufferedWriter bw = null;
		try
		{
			// FileWriter replaces any earlier dump at this path.
			bw = new BufferedWriter(new FileWriter(gDumpfile));
			bw.write(sw.toString());
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// closed whether or not the write went through
			try
			{
				if (bw != null) bw.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		ClipboardManager clipboard = (ClipboardManager) gContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard gets the report even if the file write failed.
		clipboard.setText(sw.toString());

		// Start the report activity from a separate thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// sw is final so that this runnable can read the finished report.
				Intent intent = new Intent(gContext, ExceptionReporterActivity.class);
				intent.putExtra("name", gName);
				intent.putExtra("dumpfile", gDumpfile);
				intent.putExtra("stacktrace", sw.toString());
				System.out.println("Before start activity");
				gContext.startActivity(intent);
			}
		}).start();

		System.out.println("Before default exception");
		// Called last so the previous handler runs after the report is saved; gUEH must not be
		// null here.
		gUEH.uncaughtException(thread, ex);
	}

	public ExceptionReporterHandler(Context context, String appName,
			String dumpfile)
	{
		gContext = context;
		gName = appName;
		gDumpfile = dumpfile;
		gUEH = Thread.getDefaultUncaughtExceptionHandler();
	}
}
