/*
 * Produces a device identifier: getHashedAndroidId reads the Android ID setting, hashes it through
 * md5, upper-cases it and keeps it in a static cache that later calls return directly.
 */
package com.pelmetro.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AdUtil {
    /**
     * Shared by all callers; once set, even to an empty string, the setting is not read again.
     */
    private static String cachedId = null;
    private static String md5(String targetString) {
        String m = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(targetString.getBytes(), 0, targetString.length());
            // The digest becomes a positive BigInteger printed as 32 hex digits, zero-padded so
            // leading zero bytes keep the length fixed.
            m = String.format("%032X", new BigInteger(1, md.digest()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            m = targetString.substring(0, 32);
        }
        return m;
    }
    // Returns 1 unless the build properties look like a generic emulator image, else 0.
    private static int isPhysicalDevice(){
        return !Build.BOARD.equals("unknown") && !Build.DEVICE.equals("generic") && !Build.BRAND.equals("generic") ? 1 : 0;
    }
    // Upper-case MD5 of the Android ID, cached after the first call.
    public static String getHashedAndroidId(Context context) {
        if(cachedId != null)
            return cachedId;
        String rawID = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // Stays empty when no Android ID is available and isPhysicalDevice returns 0.
        String id = "";
        if(rawID !=null)
            id = md5(rawID);
        else if(isPhysicalDevice()==1)
            id = md5("emulator");
        id = id.toUpperCase();
        cachedId = id;
        return cachedId;
    }
}
