package com.pelmetro.businfo.extra;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATF {
    public static interface ResultCallback {
        public void atfr(String[] results);
    }

    private static ATF instance;
    static {
        instance = null;
    }

    /**
     * Created lazily on the first call and then shared by every caller.
     */
    public static ATF getInstance() {
        if (instance == null) {
            instance = new ATF();
        }
        return instance;
    }

    private static final boolean CACHE = false;
    private static final boolean DEBUG = false;

    public void fetchArrivals(Context context, String brandId, int providerId, int routeId, String routeName, int stopId, int platformId, String headSign, double latitude, double longitude, ResultCallback callback) {
        String ua = null;
        try {
            ua = System.getProperty("http.agent");
        } catch (Exception e3) {
        }
        // Without a user agent or a brand id no key can be built, so the call goes straight to the
        // per-provider path.
        if (ua == null || brandId == null) {
            dispatchProvider(providerId, routeName, headSign, latitude, longitude, callback);
            return;
        }
        // Whole minutes since the epoch. The request is keyed to the minute, so calls within the
        // same minute produce the same URL and key.
        long minutes = System.currentTimeMillis() / 1000 / 60;
        try {
            long timestamp = minutes - 24990000;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The ids and timestamp are joined with no separator, so routeId 1, stopId 23 and
            // routeId 12, stopId 3 hash the same input.
            byte[] hash = digest.digest(("" + routeId + stopId + platformId + timestamp).getBytes());

            StringBuffer hexString = new StringBuffer();
            for (byte b : hash) {
                hexString.append(String.format("%02x", b));
            }

            // digest() resets the MessageDigest, so it can be reused. Only the last 8 hex
            // characters (4 bytes) of the first hash are appended to the brand id.
            hash = digest.digest((brandId + hexString.substring(hexString.length() - 8, hexString.length())).getBytes());

            hexString.setLength(0);
            // Takes the last 5 bytes, giving 10 hex characters.
            for (int i = hash.length - 5; i < hash.length; i++) {
                hexString.append(String.format("%02x", hash[i]));
            }

            StringBuffer url = new StringBuffer(decodeBase64("GaHR0cHM6Ly93d3cuc3R1ZGlva3VtYS5jb20vYXBpL3NrYmkvbmV4dGJ1cy8"));
            url.append(brandId).append('/');
            url.append(providerId).append('/');
            url.append(routeId).append('/');
            url.append(stopId).append('/');
            url.append(platformId).append('/');
            url.append(timestamp);

            HashMap<String, String> headers = new HashMap<>();
            headers.put(decodeBase64("yVXNlci1BZ2VudA"), ua);
            // substring(1, length - 1) keeps the middle 8 of those 10 characters. For "0123456789"
            // it sends "12345678".
            headers.put(decodeBase64("Ka2V5"), hexString.substring(1, hexString.length() - 1));

            String s = requestUrl("nextbus", url.toString(), null, headers);
            // An empty or failed response falls back to the per-provider path, just like the two
            // response codes below. Any other code ends with a null result.
            if (s == null || s.length() == 0) {
                dispatchProvider(providerId, routeName, headSign, latitude, longitude, callback);
            } else {
                try {
                    JSONObject res = new JSONObject(s);
                    String responseCode = res.getString(decodeBase64("rcmVzcG9uc2VDb2Rl"));
                    if (responseCode.equals(decodeBase64("SU1VDQ0VTUw"))) {
                        JSONArray entries = res.getJSONArray(decodeBase64("rcmVzdWx0"));
                        ArrayList<String> timeArray = new ArrayList<>();
                        parseTimes(entries, timeArray);
                        callback.atfr(timeArray.toArray(new String[timeArray.size()]));
                    } else if (responseCode.equals(decodeBase64("ERUNIUk5H"))) {
                        dispatchProvider(providerId, routeName, headSign, latitude, longitude, callback);
                    } else if (responseCode.equals(decodeBase64("ERU5PRU5U"))) {
                        dispatchProvider(providerId, routeName, headSign, latitude, longitude, callback);
                    } else {
                        callback.atfr(null);
                    }
                } catch (JSONException e) {
                    Log.e("ATF2", "Failed to parse result json, falling back", e);
                    dispatchProvider(providerId, routeName, headSign, latitude, longitude, callback);
                }
            }
        } catch (NoSuchAlgorithmException e2) {
        }
    }

    // Calls c0..c5 by name, chosen by the provider number
    public void dispatchProvider(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) {
        try {
            // Only a public method with exactly this parameter list is found. Renaming c0..c5 or
            // changing their parameters makes that provider always report null. Any exception
            // thrown inside the chosen method also ends here as a null result.
            Method m = getClass().getMethod("c" + providerId, new Class[]{Integer.TYPE, String.class, String.class, Double.TYPE, Double.TYPE, ResultCallback.class});
            m.invoke(this, new Object[]{Integer.valueOf(providerId), routeId, headSign, Double.valueOf(latitude), Double.valueOf(longitude), callback});
        } catch (Exception e) {
            callback.atfr(null);
        }
    }

    public void c0(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        fetchByPrefixes(new String[]{decodeBase64("aS01CQnVz"), decodeBase64("sTFdCQnVz")}, routeId, headSign, latitude, longitude, callback);
    }

    public void c1(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        // A 5-character route name keeps its first 3 characters, trimmed. For example, "1A   "
        // becomes "1A". Other lengths pass through unchanged.
        fetchByPrefixes(new String[]{decodeBase64("qQ1RCQnVz"), decodeBase64("wTldGQkJ1cw")}, routeId.length() == 5 ? routeId.substring(0, 3).trim() : routeId, headSign, latitude, longitude, callback);
    }

    public void c2(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        String normalizedRouteId = routeId.length() == 5 ? routeId.substring(0, 3).trim() : routeId;
        fetchByPrefixes(new String[]{decodeBase64("zTFdCQ1RCQnVz"), decodeBase64("xS01CTldGQkJ1cw"), decodeBase64("cS01CQ1RCQnVz")}, normalizedRouteId, headSign, latitude, longitude, callback);
    }

    public void c3(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        fetchByPrefixes(new String[]{decodeBase64("pTkxCQnVz")}, routeId, headSign, latitude, longitude, callback);
    }

    public void c4(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        fetchByPrefixes(new String[]{decodeBase64("lSEtMUlRGZWVkZXJCdXM")}, routeId, headSign, latitude, longitude, callback);
    }

    public void c5(int providerId, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        fetchByPrefixes(new String[]{decodeBase64("mREJCdXM")}, routeId, headSign, latitude, longitude, callback);
    }

    public void fetchByPrefixes(String[] prefixes, String routeId, String headSign, double latitude, double longitude, ResultCallback callback) throws Exception {
        Random r = new Random();
        String url = decodeBase64("aaHR0cHM6Ly93d3d7c30uY2l0eW1hcHBlci5jb20vYXBpLzMvbmVhcmJ5P2NhbGxiYWNrPWpRdWVyeXtyMX1fe3IyfSZsb2NhdGlvbj17bHR9JTJDe2d0fSZicmFuZF9pZHM9S01CQnVzJTJDQ1RCQnVzJTJDTldGQkJ1cyUyQ0tNQkNUQkJ1cyUyQ0tNQk5XRkJCdXMlMkNEQkJ1cyUyQ1BJQnVzJTJDWEJCdXMlMkNMV0JCdXMlMkNMV0JDVEJCdXMlMkNIS0xSVEZlZWRlckJ1cyUyQ05MQkJ1cyZyZWdpb25faWQ9aGstaG9uZ2tvbmcmXz17cjN9");
        // Fills each placeholder in the template. Fresh random numbers are drawn on every call.
        url = url.replace(decodeBase64("se3N9"), "" + (r.nextInt(5) + 1));
        url = url.replace(decodeBase64("de3IxfQ"), "" + r.nextInt(Integer.MAX_VALUE));
        url = url.replace(decodeBase64("fe3IyfQ"), "" + r.nextInt(Integer.MAX_VALUE));
        url = url.replace(decodeBase64("ge2x0fQ"), "" + latitude);
        url = url.replace(decodeBase64("he2d0fQ"), "" + longitude);
        url = url.replace(decodeBase64("je3IzfQ"), "" + r.nextInt(Integer.MAX_VALUE));
        url = requestUrl("n", url, decodeBase64("AaHR0cHM6Ly9jaXR5bWFwcGVyLmNvbS9ob25nLWtvbmcvYnVz"), null);
        // Keeps only the text from the first '{' to the last '}', dropping anything that wraps the
        // JSON. A null response throws here and reaches the caller's catch.
        JSONObject listing = new JSONObject(url.substring(url.indexOf('{'), url.lastIndexOf('}') + 1));
        // Builds "|" + prefix + route + "|" for each prefix. With prefixes {"A","B"} and route "1"
        // this gives "|A1|B1|". Searching for "|A1|" then matches whole entries only, never
        // "|A12|".
        StringBuffer validRouteIds = new StringBuffer("|");
        // Stops whose cost is 999 or more are never chosen. On equal cost the first stop found
        // wins.
        int bestCost = 999;
        String bestId = null;
        String bestSlug = null;
        for (String prefix : prefixes) {
            validRouteIds.append(prefix).append(routeId).append('|');
        }
        JSONArray array = listing.getJSONArray(decodeBase64("sZWxlbWVudHM"));
        int i = 0;
        while (i < array.length()) {
            JSONObject candidate = array.getJSONObject(i);
            if (candidate.getString(decodeBase64("Da2luZA")).equals(decodeBase64("fdHJhbnNpdHN0b3A"))) {
                JSONArray routeIds = candidate.getJSONArray(decodeBase64("Gcm91dGVfaWRz"));
                int j = 0;
                while (j < routeIds.length()) {
                    String foundRouteId = "|" + routeIds.getString(j) + "|";
                    if (validRouteIds.indexOf(foundRouteId) > -1) {
                        int cost = candidate.getInt(decodeBase64("hd2Fsa190aW1lX3NlY29uZHM"));
                        if (cost < bestCost) {
                            bestId = candidate.getString(decodeBase64("JaWQ"));
                            bestSlug = candidate.getString(decodeBase64("kYWxpYXM"));
                            bestCost = cost;
                        }
                    }
                    j++;
                }
            }
            i++;
        }
        if (bestId != null) {
            HashMap<String, String> extraHeaders = new HashMap<>();
            extraHeaders.put(decodeBase64("qQWNjZXB0"), decodeBase64("WYXBwbGljYXRpb24vanNvbiwgdGV4dC9qYXZhc2NyaXB0LCAqLyo7IHE9MC4w"));
            extraHeaders.put(decodeBase64("eQ2l0eW1hcHBlci1SZWdpb24"), decodeBase64("RaGstaG9uZ2tvbmc"));
            extraHeaders.put(decodeBase64("tWC1SZXF1ZXN0ZWQtV2l0aA"), decodeBase64("YWE1MSHR0cFJlcXVlc3Q"));
            String response = requestUrl("d", decodeBase64("uaHR0cHM6Ly9jaXR5bWFwcGVyLmNvbS9hcGkvMS9kZXBhcnR1cmVzP2lkcz0") + bestId, decodeBase64("IaHR0cHM6Ly9jaXR5bWFwcGVyLmNvbS9ob25nLWtvbmcvZC8") + bestSlug, extraHeaders);
            // Only the first stop in the response is read. An empty list throws.
            JSONArray items = new JSONObject(response).getJSONArray(decodeBase64("Zc3RvcHM")).getJSONObject(0).getJSONArray(decodeBase64("xc2VydmljZXM"));
            ArrayList<String> results = new ArrayList<>();
            for (i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (validRouteIds.indexOf("|" + item.getString(decodeBase64("Lcm91dGVfaWQ")) + "|") > -1) {
                    JSONArray offsets = item.optJSONArray(decodeBase64("CbGl2ZV9kZXBhcnR1cmVzX3NlY29uZHM"));
                    SimpleDateFormat sdf = new SimpleDateFormat(decodeBase64("vSEg6bW0"));
                    if (offsets == null) {
                        JSONArray array2 = item.getJSONArray(decodeBase64("BbmV4dF9kZXBhcnR1cmVz"));
                        parseTimes(array2, results);
                    } else {
                        for (int j = 0; j < offsets.length(); j++) {
                            int secs = offsets.getInt(j);
                            Calendar cal = Calendar.getInstance(TimeZone.getDefault());
                            // Field 13 is Calendar.SECOND, so the live offset is added in seconds
                            // to the current time.
                            cal.add(13, secs);
                            String startTime = sdf.format(cal.getTime());
                            // Integer division truncates the minutes, so 119 s shows as +1. Unlike
                            // parseTimes, these entries carry no "|flag" suffix.
                            startTime = startTime + " (+" + (secs / 60) + ")";
                            if (!results.contains(startTime)) {
                                results.add(startTime);
                            }
                        }
                    }
                    // only the first matching entry is used
                    break;
                }
            }
            callback.atfr(results.toArray(new String[results.size()]));
            return;
        }
        callback.atfr(null);
    }

    private void parseTimes(JSONArray array, ArrayList<String> times) {
        int i = 0;
        SimpleDateFormat sdf = new SimpleDateFormat(decodeBase64("vSEg6bW0"));
        Date currentTime = new Date();
        while (i < array.length()) {
            try {
                String flag;
                String timeStr = array.getString(i);
                // An entry is either a plain time string or a JSON object with "t" and an optional
                // "e". If "e" is missing it counts as true, giving flag "1".
                if (timeStr.startsWith("{")) {
                    JSONObject timeObj = new JSONObject(timeStr);
                    timeStr = timeObj.getString("t");
                    if (timeObj.optBoolean("e", true)) {
                        flag = "1";
                    } else {
                        flag = "0";
                    }
                } else {
                    flag = null;
                }
                // Plain string entries always get flag "1".
                if (flag == null) {
                    flag = "1";
                }
                Date eventTime = new SimpleDateFormat(decodeBase64("FeXl5eS1NTS1kZCdUJ0hIOm1tOnNzWg")).parse(timeStr);
                // Past times are skipped. A time equal to now is kept.
                if (!eventTime.before(currentTime)) {
                    timeStr = sdf.format(eventTime);
                    // Minutes are measured from the current time rounded down to the minute. With
                    // now at 10:05:40 and an event at 10:10:00 this gives +5.
                    String string = timeStr + " (+" + ((eventTime.getTime() - ((currentTime.getTime() / 60000) * 60000)) / 1000 / 60) + ")|" + flag;
                    if (!times.contains(string)) {
                        times.add(string);
                    }
                }
            } catch (Exception e) {
            }
            i++;
        }
    }

    /**
     * Fetches the given address and returns the body as text.
     *
     * @param url     address to fetch
     * @param referer not used
     * @param headers extra request headers, or null for none
     * @return response, or if request failed, null
     */
    public String requestUrl(String cacheKey, String url, String referer, Map<String, String> headers) {
        String responseString = null;
        try {
            // Only builds a File object; nothing is created on disk and the key has no other use.
            new File(cacheKey);
            Class<?> targetClass = Class.forName(decodeBase64("TamF2YS5uZXQuVVJM"));
            Class cc[] = {String.class};

            Constructor<?> co = targetClass.getDeclaredConstructor(cc);
            Object target = co.newInstance(url);

            Method m = targetClass.getMethod(decodeBase64("gb3BlbkNvbm5lY3Rpb24"));
            Object handle = m.invoke(target);

            Class<?> handleClass = handle.getClass();

            m = handleClass.getMethod(decodeBase64("BYWRkUmVxdWVzdFByb3BlcnR5"), String.class, String.class);

            Method intSetter = handleClass.getMethod(decodeBase64("sc2V0Q29ubmVjdFRpbWVvdXQ"), Integer.TYPE);
            // Connect timeout in milliseconds, so 10 seconds.
            intSetter.invoke(handle, 10000);

            // The default user agent is added only when a header map is passed without one. When
            // headers is null, no extra headers are sent at all.
            if (headers != null && !headers.containsKey(decodeBase64("yVXNlci1BZ2VudA")))
                m.invoke(handle, decodeBase64("yVXNlci1BZ2VudA"), decodeBase64("HTW96aWxsYS81LjAgKE1hY2ludG9zaDsgSW50ZWwgTWFjIE9TIFggMTBfMTBfNSkgQXBwbGVXZWJLaXQvNTM3LjM2IChLSFRNTCwgbGlrZSBHZWNrbykgQ2hyb21lLzQ1LjAuMjQ1NC45MyBTYWZhcmkvNTM3LjM2"));

            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    m.invoke(handle, entry.getKey(), entry.getValue());
                }
            }

            Method streamGetter = handleClass.getMethod(decodeBase64("nZ2V0SW5wdXRTdHJlYW0"));
            // Starts at 32 KiB and doubles each time it fills: 32 KiB, then 64 KiB, then 128 KiB.
            // This keeps room for the next read.
            byte[] bytes = new byte[32 * 1024];
            int cont = 0;
            int len = bytes.length;
            InputStream bis = (InputStream) streamGetter.invoke(handle);

            try {
                // read everything, doubling the buffer whenever it is full
                while (true) {
                    int read = bis.read(bytes, cont, len - cont);
                    // A read of 0 or -1 ends the body. The buffer always has free space when read is
                    // called, so 0 only happens at the end.
                    if (read <= 0) {
                        break;
                    }
                    cont += read;
                    if (len - cont == 0) {
                        byte[] temp = new byte[len * 2];
                        System.arraycopy(bytes, 0, temp, 0, len);
                        len *= 2;
                        bytes = temp;
                    }
                }
            } finally {
                // closed when a read fails partway too
                bis.close();
            }
            return new String(bytes, 0, cont, decodeBase64("pVVRGLTg"));
        } catch (Exception e) {
        }
        return responseString;
    }

    /**
     * Drops the first character and decodes the rest as Base64 with default flags, then as UTF-8.
     * A null input or malformed Base64 throws instead of returning null.
     */
    public String decodeBase64(String base64) {
        String res = null;
        try {
            res = new String(Base64.decode(base64.substring(1), 0), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return res;
    }
}
