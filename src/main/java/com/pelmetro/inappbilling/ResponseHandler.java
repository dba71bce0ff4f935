/*
 * Relays in-app billing events to one registered purchase observer and runs a two-step license
 * exchange with a remote server, keeping the resulting key in the "SKLM" shared preferences.
 * preparePurchase sends the product and a short device hash. A reply starting with 'S' stores a
 * key at once; any other reply is kept and a purchase of "fullversion" is requested.
 * purchaseResponse records the order id and time of a completed purchase, and stage2 then sends a
 * digest built from the product, the device hash and the first reply, together with those values,
 * to obtain the key. verifyKey later checks the stored key and hides or loads the ad view. The
 * static fields carry state between these calls, so stage2 depends on preparePurchase and
 * purchaseResponse having run first in the same process.
 */
package com.pelmetro.inappbilling;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.pelmetro.businfo.android.R;
import com.pelmetro.donationhelper.DonationHelper;
import com.pelmetro.utils.AdUtil;

import java.io.DataInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ResponseHandler {

    private static final String TAG = "ResponseHandler";
    /**
     * Single observer slot; register replaces whatever observer was there before.
     */
    private static PurchaseObserver sPurchaseObserver;
    /**
     * First server reply when it does not start with 'S'; stage2 mixes it into the order digest.
     */
    private static String _purchaseHash;
    /**
     * Set with _purchaseTime only for a PURCHASED state in purchaseResponse, then sent as request
     * headers by stage2.
     */
    private static String _orderId;
    private static long _purchaseTime;
    /**
     * Product passed to preparePurchase; it forms the first part of the digest in stage2.
     */
    private static String _productId;
    /**
     * Handler given to preparePurchase; stage2 posts its dialogs through it as well.
     */
    private static Handler _handler;

    public synchronized static void register(PurchaseObserver observer) {
        sPurchaseObserver = observer;
    }

    public synchronized static void unregister(PurchaseObserver observer) {
        sPurchaseObserver = null;
    }

    /**
     * With no observer registered the result is dropped.
     */
    public static void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    public static void buyPageIntentResponse(PendingIntent pendingIntent,
                                             Intent intent) {
        // Without an observer the buy page is not started and only a debug line is logged.
        if (sPurchaseObserver == null) {
            Log.d(TAG, "UI is not running");
        } else {
            sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
        }
    }

    /**
     * Shows a progress dialog, then does the network work on a new thread and returns false at
     * once. The outcome arrives later as a dialog posted to h or as a purchase request on the
     * service.
     */
    public static boolean preparePurchase(final Context context, final Handler h, final String productId, final BillingService service) {
        final ProgressDialog pd = ProgressDialog.show(context, context.getString(R.string.lm_wait_title), context.getString(R.string.lm_wait_checking));
        _handler = h;
        _productId = productId;
        new Thread() {
            public void run() {
                try {
                    // The random query value gives every request a different URL, so a cached
                    // earlier reply is not reused.
                    URL u = new URL("http://licensing.example/tools/devprep.php?rand=" + Math.random());
                    URLConnection uc = u.openConnection();
                    uc.addRequestProperty("Product", productId);
                    uc.addRequestProperty("UserHash", getUserHash(context));
                    uc.connect();
                    DataInputStream dis = new DataInputStream(uc.getInputStream());
                    // The buffer is sized from Content-Length; an unknown length of -1 makes the
                    // allocation throw, which the catch below turns into an error dialog.
                    byte[] b = new byte[uc.getContentLength()];
                    int itr = 0;
                    int readsize = b.length;
                    long starttime = System.currentTimeMillis();
                    for (; ; ) {
                        // itr counts the bytes read so far and readsize the space left in the
                        // buffer; the one-minute check bounds how long the loop can run.
                        int nsize = dis.read(b, itr, readsize);
                        if (nsize == -1) break;
                        itr += nsize;
                        readsize = b.length - itr;
                        //prevent anti-infinite loop
                        if (System.currentTimeMillis() - starttime > 60 * 1000) {
                            Log.e("RH", "Anti-lock triggered");
                            break;
                        }
                    }
                    dis.close();
                    final String reply = new String(b, 0, itr);
                    if (reply.length() > 0) {
                        // A leading 'S' marks a license key; the text after it is stored as
                        // lm_key.
                        if (reply.charAt(0) == 'S') {
                            SharedPreferences sp = context.getSharedPreferences("SKLM", 0);
                            SharedPreferences.Editor e = sp.edit();
                            e.putString("lm_key", reply.substring(1));
                            try {
                                // lm_hash binds the key to the app's signing certificate: the key
                                // plus the hex of the first signature's hashCode, hashed with
                                // String.hashCode. verifyKey recomputes the same value. If the
                                // package lookup fails, lm_hash is simply not written.
                                e.putInt("lm_hash", (reply.substring(1) + Integer.toHexString(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode())).hashCode());
                            } catch (PackageManager.NameNotFoundException e1) {
                            }
                            e.commit();
                            // The dialog work is posted to h so that it runs on that handler's
                            // thread rather than on this worker thread.
                            h.post(new Runnable() {
                                public void run() {
                                    pd.dismiss();
                                    new AlertDialog.Builder(context)
                                            .setTitle(R.string.lm_title).setMessage(R.string.lm_wait_verified).setIcon(android.R.drawable.ic_dialog_info)
                                            .setPositiveButton(android.R.string.ok, null)
                                            .show();
                                }
                            });
                        } else {
                            // The reply is kept for stage2's digest before the purchase request is
                            // sent with an empty payload.
                            _purchaseHash = reply;
                            pd.dismiss();
                            service.requestPurchase("fullversion", "");
                        }
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    // Any failure, including network errors, shows an error dialog that appends
                    // the exception message.
                    _handler.post(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.lm_title).setMessage(context.getString(R.string.lm_wait_error) + "\n" + e.getMessage()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }
            }
        }.start();
        return false;
    }


    /**
     * Returns the first four bytes of the MD5 of the hashed Android id as eight lowercase hex
     * characters. For example, bytes -1, 10, 0 and 127 give "ff0a007f". It returns null when the
     * id is null or MD5 is unavailable.
     */
    private static String getUserHash(Context context) {
        String r = null;
        try {
            MessageDigest m;
            m = MessageDigest.getInstance("MD5");
            String uid = AdUtil.getHashedAndroidId(context);
            // A null id is raised as NoSuchAlgorithmException so that it reaches the same catch,
            // which leaves r null.
            if (uid == null) throw new NoSuchAlgorithmException("uid=NULL");
            byte[] d = m.digest(uid.getBytes());
            r = String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return r;
    }

    /**
     * Second server step, run after a purchase has completed; it uses the values stored by
     * preparePurchase and purchaseResponse.
     */
    public static void stage2(final Context context) {
        final ProgressDialog pd = ProgressDialog.show(context, context.getString(R.string.lm_wait_title), context.getString(R.string.lm_wait_handling));
        new Thread() {
            public void run() {
                // String concatenation turns any null part into the text "null" rather than
                // failing.
                String hash = _productId + getUserHash(context) + _purchaseHash;
                try {
                    MessageDigest m = MessageDigest.getInstance("MD5");
                    byte[] d = m.digest(hash.getBytes());
                    StringBuilder sb = new StringBuilder();
                    // All 16 digest bytes become 32 hex characters, unlike getUserHash, which
                    // keeps only four bytes.
                    for (byte P : d) sb.append(String.format("%02x", P));
                    URL u = new URL("http://licensing.example/tools/devprep.php?rand=" + Math.random());
                    URLConnection uc = u.openConnection();
                    uc.addRequestProperty("Order", sb.toString());
                    uc.addRequestProperty("OrderId", _orderId);
                    uc.addRequestProperty("PurchaseTime", Long.toString(_purchaseTime));
                    uc.connect();
                    DataInputStream dis = new DataInputStream(uc.getInputStream());
                    byte[] b = new byte[uc.getContentLength()];
                    int itr = 0;
                    int readsize = b.length;
                    long starttime = System.currentTimeMillis();
                    for (; ; ) {
                        int nsize = dis.read(b, itr, readsize);
                        if (nsize == -1) break;
                        itr += nsize;
                        readsize = b.length - itr;
                        //prevent anti-infinite loop
                        if (System.currentTimeMillis() - starttime > 60 * 1000) {
                            Log.e("RH", "Anti-lock triggered");
                            break;
                        }
                    }
                    String result = new String(b, 0, itr);
                    dis.close();
                    // The first raw byte is tested. On 'S' the key and lm_hash are stored exactly
                    // as in preparePurchase; any other reply shows the plain error message.
                    if (b[0] == 'S') {
                        SharedPreferences sp = context.getSharedPreferences("SKLM", 0);
                        SharedPreferences.Editor e = sp.edit();
                        e.putString("lm_key", result.substring(1));
                        try {
                            e.putInt("lm_hash", (result.substring(1) + Integer.toHexString(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode())).hashCode());
                        } catch (PackageManager.NameNotFoundException e1) {
                        }
                        e.commit();
                        _handler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.lm_title).setMessage(R.string.lm_wait_verified).setIcon(android.R.drawable.ic_dialog_info)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
                    } else {
                        _handler.post(new Runnable() {
                            public void run() {
                                pd.dismiss();
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.lm_title).setMessage(R.string.lm_wait_error).setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            }
                        });
                    }
                } catch (final Exception e) {
                    // Exceptions here show the error message with the exception text added.
                    _handler.post(new Runnable() {
                        public void run() {
                            pd.dismiss();
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.lm_title).setMessage(context.getString(R.string.lm_wait_error) + "\n" + e.getMessage()).setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * For PURCHASED, the order id and time are kept for stage2. Any other state removes lm_key
     * from a preference file named after productId, which is not the "SKLM" file that verifyKey
     * reads.
     */
    public static void purchaseResponse(final Context context,
                                        final Consts.PurchaseState purchaseState, final String productId,
                                        final String orderId, final long purchaseTime,
                                        final String developerPayload) {
        if (purchaseState == Consts.PurchaseState.PURCHASED) {
            _orderId = orderId;
            _purchaseTime = purchaseTime;
        } else {
            SharedPreferences sp = context.getSharedPreferences(productId, 0);
            SharedPreferences.Editor e = sp.edit();
            e.remove("lm_key");
            e.commit();
        }
        // The observer is read under the class lock, the same lock that register and unregister
        // hold. The quantity passed is always 1.
        synchronized (ResponseHandler.class) {
            if (sPurchaseObserver != null) {
                sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
            }
        }
    }

    public static void responseCodeReceived(Context context,
                                            BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
        // Forwarded only when an observer is registered.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    public static void responseCodeReceived(Context context,
                                            BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
        // Forwarded only when an observer is registered.
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    /**
     * Returns k early when the DonationHelper ad view is hidden. Otherwise it returns -1 with no
     * stored key and -2 when the key does not match or a lookup fails. On a key match it returns
     * the comparison of lm_hash: 0 when it agrees, and 1 or -1 when it does not.
     */
    @SuppressLint("WrongViewCast")
    public static int verifyKey(Context context, String productId) {
        if (context instanceof Activity) {
            DonationHelper dh = new DonationHelper(context, productId);
            int k = dh.verifyKey((Activity) context, context.getString(R.string.admob_publisher_id));
            // k offsets the ad view id; the early return happens only when that view is GONE.
            View v = ((Activity) context).findViewById(k + R.id.ad);
            if (v.getVisibility() == View.GONE) return k;
        }
        String userhash = getUserHash(context);
        SharedPreferences sp = context.getSharedPreferences("SKLM", 0);
        String key = sp.getString("lm_key", null);
        // Without a stored key an ad is requested and -1 returned.
        if (key == null) {
            if (context instanceof Activity) {
                AdView mAdView = (AdView) ((Activity) context).findViewById(R.id.ad);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            return -1;
        } else {
            try {
                MessageDigest m;
                m = MessageDigest.getInstance("MD5");
                String pid = context.getString(R.string.admob_publisher_id);
                byte[] d = m.digest((productId + pid + userhash).getBytes());
                // The key must equal the eight hex characters of the MD5 of productId, the
                // publisher id and the user hash, joined in that order; r is 0 only then.
                int r = key.compareTo(String.format("%02x%02x%02x%02x", d[0], d[1], d[2], d[3]));
                if (r == 0) {
                    if (context instanceof Activity)
                        ((Activity) context).findViewById(r + R.id.ad).setVisibility(View.GONE);
                    // A missing lm_hash defaults to 0, so it matches only if the recomputed hash
                    // happens to be 0 as well.
                    return new Integer(sp.getInt("lm_hash", 0)).compareTo((key + Integer.toHexString(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].hashCode())).hashCode());
                }
            } catch (NoSuchAlgorithmException e1) {
            } catch (PackageManager.NameNotFoundException e1) {
            }
            // A key mismatch, or a failed MD5 or package lookup, falls through to loading an ad
            // and returning -2.
            if (context instanceof Activity) {
                AdView mAdView = (AdView) ((Activity) context).findViewById(R.id.ad);
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView.loadAd(adRequest);
            }
            return -2;
        }
    }
}
