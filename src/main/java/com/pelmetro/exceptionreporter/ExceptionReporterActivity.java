/*
 * Shows a crash report to the user as dialogs over a hidden window, reading the app name, dump
 * file path and stack trace from the starting intent's extras, which ExceptionReporterHandler
 * supplies. The Close button in either dialog finishes the activity.
 */
package com.pelmetro.exceptionreporter;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class ExceptionReporterActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The window stays invisible so that only the dialogs appear.
		setVisible(false);

		// getExtras returns null when the intent carries no extras, and the getString calls below
		// then throw.
		final Bundle bundle = getIntent().getExtras();
		System.out.println("setup");
		new AlertDialog.Builder(this)
				.setTitle("Sorry!")
				.setMessage(
						bundle.getString("name")
								+ " has trigger an unhandled exception.\n\n"
								+ "Stacktrace has been copied to clipboard, and a copy has also been written to:\n"
								+ bundle.getString("dumpfile")
								+ "\n\nPlease submit to support@reporter.example for support, thanks.")
				.setPositiveButton("Close", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				})
				.setNeutralButton("View Stacktrace", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The first dialog is dismissed by its button click, so this one shows
						// alone.
						new AlertDialog.Builder(ExceptionReporterActivity.this)
								.setTitle("Stacktrace")
								.setMessage(bundle.getString("stacktrace"))
								.setPositiveButton("Close",
										new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(
													DialogInterface dialog,
													int which)
											{
												finish();
											}
										}).show();
					}
				}).show();
	}

}
