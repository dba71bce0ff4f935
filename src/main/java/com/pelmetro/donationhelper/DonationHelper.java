/*
 * Lets a user lift ads on this device by checking a short per-device code with a remote service
 * and storing the key that the service returns. The constructor derives that code, mUserHash, from
 * the hashed Android ID, and both public methods do nothing useful while it is null.
 * showRemoveDialog runs the network check on a worker thread, posts UI changes through the
 * caller's handler, and on an S reply saves the key under lm_key. verifyKey later reads lm_key and
 * compares it with a key computed from the app name and mUserHash, then hides the ad view on a
 * match.
 */
package com.pelmetro.donationhelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.pelmetro.businfo.android.R;
import com.pelmetro.utils.AdUtil;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class DonationHelper
{
	private static final boolean DEBUG = true;

	Context mContext;
	String mAppName;
	/**
	 * Eight lowercase hex digits that are shown to the user and sent to the server; it stays null
	 * only if MD5 is unavailable.
	 */
	String mUserHash = null;

	/**
	 * Constructor to initialize DonationHelper.
	 * 
	 * @param context
	 *            Android context.
	 * @param appname
	 *            Application name.
	 */
	public DonationHelper(Context context, String appname)
	{
		mContext = context;
		mAppName = appname;

		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			String HashedId = AdUtil.getHashedAndroidId(context);
			// A missing Android ID falls back to a fixed string, so all such devices share one
			// code.
			if (HashedId == null)
				HashedId = "ffffffff";
			byte[] result = digest.digest(HashedId.getBytes());
			// Keeps only the first four digest bytes, and %02x prints each byte unsigned, so bytes
			// 0x1f, -1, 0x00 and 0x7a give "1fff007a".
			mUserHash = String.format("%02x%02x%02x%02x", result[0], result[1],
					result[2], result[3]);
		}
		catch (NoSuchAlgorithmException e)
		{
			// nothing here
		}
	}

	/**
	 * 
	 * Show remove ad dialog.
	 * 
	 * @param act
	 *            Current activity, whenever key verification success, activity
	 *            will be notified to remove AD.
	 * @param handler
	 *            A caller-created handler to avoid thread mess-up.
	 */
	public void showRemoveDialog(final Activity act, final Handler handler)
	{
		String[] str = null;

		// Each language array uses the same slots: 0 is the intro followed by the device code, 1
		// the verify button, 2 the progress text, 3 not registered, 4 verified, 5 failure and 6
		// feature unavailable.
		String[] str_zhTW = { "如果您已有去除廣告的權限，您可以按「確認此裝置」。\n"
				+ "注意：如因系統重設或更換手機而無法確認，請聯絡開發者以轉移授權。" + "\n\n支援用裝置代碼：", "確認此裝置", "正在確認裝置，請稍候...",
				"您的裝置並未被登記。請注意處理您的請求需要數日時間。",
				"您的裝置已被確認。當您下次執行此程式時將不會再看到廣告。", "確認失敗。請檢查您的網際網路連線，然後再試一次。",
				"此功能無法於您的裝置上使用。" };

		String[] str_zhCN = { "如果您已有去除广告的权限，您可以按「确认此设备」。\n"
				+ "注意：如因系统重设或更换手机而无法确认，请联系开发者以转移授权。" + "\n\n支持用设备代码：", "确认此设备", "正在确认设备，请稍候...",
				"您的设备并未被登记。请注意处理您的请求需要数日时间。",
				"您的设备已被确认。当您下次执行此程序时将不会再看到广告。", "确认失败。请检查您的互联网连线，然后再试一次。",
				"此功能无法于您的设备上使用。" };

		String[] str_enUS = { "If you have the right to remoe AD, click 'Verify'."
				+ "\n"
				+ "NOTE: If you are unable to verify due to system hard reset or change of device, contact developer for license transfer."
				+ "\n\nDevice ID for support: ",
				"Verify", "Verifying device...",
				"Your device is not registered. Note that it takes a few days to process your request.", 
				"Your device has been verified. The AD will be removed next time you launch the program.",
				"Verification Failed. Check your connecton and try again.", 
				"This function is not availabe on your device." };

		Locale locale = Locale.getDefault();

		// Matches whole locales only, so zh_TW and zh_CN get Chinese while zh_HK or plain zh fall
		// back to English.
		if (locale.equals(Locale.TRADITIONAL_CHINESE))
			str = str_zhTW;
		else if (locale.equals(Locale.SIMPLIFIED_CHINESE))
			str = str_zhCN;
		else
			str = str_enUS;

		final String[] messages = str;

		// With no device code there is nothing to send, so the unavailable message is shown
		// instead.
		if (mUserHash != null)
			new AlertDialog.Builder(mContext)
					.setMessage(messages[0] + mAppName + ":" + mUserHash)
					.setPositiveButton(android.R.string.ok, null)
					.setNeutralButton(messages[1],
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,
										int which)
								{
									final ProgressDialog progressDialog = new ProgressDialog(
											mContext);
									progressDialog.setMessage(messages[2]);
									progressDialog.show();

									// Network I/O runs off the UI thread, and every view change
									// goes back through handler, which must belong to the UI
									// thread.
									new java.lang.Thread()
									{
										@Override
										public void run()
										{
											try
											{
												// The random number gives each request its own URL;
												// the product name and device code travel as request
												// headers.
												URL u = new URL(
														"http://www.devcheck-service.example/tools/devcheck.php?rand="
																+ Math.random());
												HttpURLConnection uc = (HttpURLConnection) u
														.openConnection();
												uc.addRequestProperty("Product",
														mAppName);
												uc.addRequestProperty(
														"UserHash", mUserHash);
												uc.connect();
												DataInputStream st = new DataInputStream(
														uc.getInputStream());
												byte[] buf = new byte[64];
												int len = 0;
												int otp;
												// read up to 64 bytes of response
												for (otp = 0; otp < buf.length; otp += len)
												{
													// otp counts the bytes read so far, and read may
													// return fewer than asked. A 10-byte reply gives 10
													// and then -1, leaving otp at 10, while anything
													// past 64 bytes is dropped.
													len = st.read(buf, otp,
															buf.length - otp);
													if (len == -1)
														break;
												}
												String result = new String(buf,
														0, otp);
												st.close();
												uc.disconnect();

												handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														progressDialog
																.dismiss();
													}
												});

												// The reply's first character decides the outcome: E
												// means not registered, S means the rest is the key,
												// and anything else, including an empty reply, is
												// thrown and reported as a failure.
												if (result.startsWith("E"))
												{
													// A dialog built on this worker thread needs a
													// Looper, and loop() then runs this thread's message
													// queue for the dialog and blocks here.
													Looper.prepare();
													new AlertDialog.Builder(mContext)
															.setMessage(
																	messages[3])
															.setIcon(
																	android.R.drawable.ic_dialog_alert)
															.setPositiveButton(
																	android.R.string.ok,
																	null)
															.show();
													Looper.loop();
												}
												else if (result.startsWith("S"))
												{
													// new key
													SharedPreferences prefs = PreferenceManager
															.getDefaultSharedPreferences(mContext);
													SharedPreferences.Editor e = prefs.edit();
													// Stores the key without its leading S, so the reply
													// "S1fff007a" stores "1fff007a", which verifyKey
													// reads back on later runs.
													e.putString("lm_key",
															result.substring(1));
													e.commit();
													// kill AD in UI thread
													handler.post(new Runnable()
													{
														@Override
														public void run()
														{
															// The ad view may be absent from this activity's
															// layout, hence the null check.
															View ad = act
																	.findViewById(R.id.ad);
															if (ad != null)
																ad.setVisibility(View.GONE);
														}
													});
													Looper.prepare();
													// inform user
													new AlertDialog.Builder(
															mContext)
															.setMessage(
																	messages[4])
															.setIcon(
																	android.R.drawable.ic_dialog_info)
															.setPositiveButton(
																	android.R.string.ok,
																	null)
															.show();
													Looper.loop();
												}
												else
													throw new Exception(result);
											}
											catch (Exception e)
											{
												// The progress dialog is dismissed here too, since a
												// failure can occur before the dismissal posted in
												// the try block.
												handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														progressDialog
																.dismiss();
													}
												});
												// handle exceptions
												e.printStackTrace();
												Looper.prepare();
												new AlertDialog.Builder(
														mContext)
														.setMessage(
																messages[5])
														.setIcon(
																android.R.drawable.ic_dialog_alert)
														.setPositiveButton(
																android.R.string.ok,
																null).show();
												Looper.loop();
											}
										};
									}.start();
								}
							}).show();
		else
			new AlertDialog.Builder(mContext).setMessage(messages[6])
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * Verify whether user is a donator (MD5 key check).
	 * 
	 * @param act
	 *            Current activity, whenever key verification success, activity
	 *            will be notified to remove AD.
	 * @param publisherId
	 *            Publishiner ID.
	 * @return 0 in all cases
	 */
	public int verifyKey(Activity act, String publisherId)
	{
		// With no device code or no stored key there is nothing to compare, so the ad stays.
		if (mUserHash == null)
			return 0;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String key = prefs.getString("lm_key", null);
		if (key == null)
			return 0;

		MessageDigest digest = null;

		try
		{
			digest = MessageDigest.getInstance("MD5");
			// The expected key is MD5 over the app name, a constant string and the device code,
			// cut to four bytes as in the constructor; it must equal the key saved from the
			// server's S reply.
			byte[] result = digest.digest((mAppName + "YOUR_PUBLISHER_ID" + mUserHash)
					.getBytes());
			String expectedKey = String.format("%02x%02x%02x%02x", result[0],
					result[1], result[2], result[3]);
			// compareTo returns 0 only for identical strings, so case and length must match
			// exactly.
			int compareResult = key.compareTo(expectedKey);

			// if the key does not match, compareResult will be non-zero.
			if (compareResult == 0)
			{
				// hide ad immediately if successful
				act.findViewById(R.id.ad).setVisibility(View.GONE);
				return compareResult;
			}
		}
		catch (NoSuchAlgorithmException e)
		{
			// nothing here
		}
		return 0;
	}
}
