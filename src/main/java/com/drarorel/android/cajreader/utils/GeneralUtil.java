/*
 * Static helpers for hashing and hex encoding, date text, lenient integer parsing, network and
 * memory queries, keyboard hiding and quiet closing. The date methods share two static formatters
 * with the pattern yyyy-MM-dd HH:mm:ss: one in the default time zone and one that
 * getTodayStringUTC sets to UTC. The hash helpers build on one another: GetSerialNumber hashes an
 * identifier with CalcMd5, SHA1 encodes through ToHexString, and getHashKey goes through
 * hashKeyForDisk and bytesToHex. Most failures are printed and turned into null, 0 or -1 rather
 * than thrown.
 */
package com.drarorel.android.cajreader.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Debug;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class GeneralUtil {

    /**
     * Shared by every caller; its time zone is set to UTC at the start of each getTodayStringUTC
     * call.
     */
    private static SimpleDateFormat utcDateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Default-zone formatter shared by FormatParse, TimeLongToString, TimeStringToLong and
     * getTodayString; TimeInterval builds its own instead.
     */
    private static SimpleDateFormat dateFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Returns the MD5 of the UTF-8 bytes of s as 32 lowercase hex digits, or null if MD5 or UTF-8
     * is unavailable.
     */
    public static String CalcMd5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] data = s.getBytes("UTF-8");
            digest.update(data);
            byte[] hashValue = digest.digest();
            // Each %02x gets a Byte, which the formatter prints unsigned, so a byte of -1 becomes
            // "ff" and 10 becomes "0a".
            return String
                    .format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x",
                            hashValue[0], hashValue[1], hashValue[2],
                            hashValue[3], hashValue[4], hashValue[5],
                            hashValue[6], hashValue[7], hashValue[8],
                            hashValue[9], hashValue[10], hashValue[11],
                            hashValue[12], hashValue[13], hashValue[14],
                            hashValue[15]);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the private mShowing field declared on the dialog class's direct superclass to the
     * given value by reflection; any failure, such as that field not existing there, is silently
     * ignored.
     */
    public static void CanCloseDialog(DialogInterface dialog, boolean cancel) {
        Field field;
        try {
            field =
                    dialog.getClass().getSuperclass()
                            .getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, cancel);
        } catch (Exception e1) {
        }
    }

    /**
     * Closes c when it is not null; a failure to close is only printed.
     */
    public static void CloseQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void CloseSoftInput(Context context, View view) {
        ((InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Returns null when str does not match the pattern.
     */
    public static Date FormatParse(String str) {
        Date date = null;
        try {
            date = dateFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns the active network's type constant, such as ConnectivityManager.TYPE_WIFI, or -1
     * when no network is active.
     */
    public static int GetAPNType(Context context) {
        ConnectivityManager connMgr =
                (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null) {
            return -1;
        }
        return networkInfo.getType();
    }

    public static String GetMacAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getSystemService("wifi");
        WifiInfo info = wifi.getConnectionInfo();
        return info.getMacAddress();
    }

    /**
     * Uses the Wi-Fi MAC when one is returned, otherwise the android_id setting, and hashes either
     * with CalcMd5, so callers get 32 hex digits.
     */
    public static String GetSerialNumber(Context context) {
        String serialNumber = null;
        String mac = GetMacAddress(context);
        if (mac == null) {
            serialNumber = Settings.System.getString(context.getContentResolver(),
                    "android_id");
            Log.d("GeneralUtil", "ANDROID_ID " + serialNumber);
        } else {
            serialNumber = mac;
            Log.d("GeneralUtil", "GetMacAddress " + serialNumber);
        }
        serialNumber = CalcMd5(serialNumber);
        Log.d("GeneralUtil", "GetSerialNumber " + serialNumber);
        return serialNumber;
    }

    public static boolean IsWifiConnect(Context context) {
        return ConnectivityManager.TYPE_WIFI == GetAPNType(context);
    }

    public static Integer ParseInt(String s) {
        Integer d = 0;
        if (s == null || s.length() == 0) {
            return d;
        }
        try {
            int i;
            char c = s.charAt(0);
            // Only a digit or '-' may start the number: "+3" and " 3" give 0.
            if (!((c >= '0' && c <= '9') || c == '-')) {
                return 0;
            }
            // Stops at the first non-digit, so "42abc" parses "42" and "-7x" parses "-7".
            for (i = 1; i < s.length(); i++) {
                c = s.charAt(i);
                if (!(c >= '0' && c <= '9')) {
                    break;
                }
            }
            if (i < s.length()) {
                d = Integer.valueOf(s.substring(0, i));
            } else {
                d = Integer.valueOf(s);
            }
            return d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * SHA-1 of the string's bytes in the platform default charset, as 40 lowercase hex digits;
     * null if SHA-1 is unavailable.
     */
    public static String SHA1(String decript) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(decript.getBytes());
            byte messageDigest[] = digest.digest();

            return ToHexString(messageDigest);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Compares rather than measures: returns Date.compareTo, so -1 when startTime is earlier, 0
     * when equal and 1 when it is later, e.g. a start one second after the end gives 1.
     */
    public static long TimeInterval(String startTime, String endTime) {
        SimpleDateFormat formatter =
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long iTime = 0;
        try {
            // A missing or empty endTime counts as start after end and gives 1; a parse failure
            // leaves 0, the same as equal times.
            if (endTime == null || endTime.length() == 0) {
                iTime = 1;
            } else {
                Date d1 = formatter.parse(startTime);
                Date d2 = formatter.parse(endTime);
                iTime = d1.compareTo(d2);
            }
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        return iTime;
    }

    public static String TimeLongToString(long time) {
        // DateFormat.format accepts a Number and treats it as epoch milliseconds.
        return dateFormat.format(time);
    }

    public static long TimeStringToLong(String time) {
        // An unparsable string returns 0, which is also the epoch itself.
        long iTime = 0;
        try {
            Date date = dateFormat.parse(time);
            iTime = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return iTime;
    }

    public static String ToHexString(byte data[]) {
        if (data == null) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder(2 * data.length);
        for (int i = 0; i < data.length; i++) {
            // The & 0xff makes a byte of -1 into 255, printed "ff"; a single digit such as "a" is
            // padded to "0a". An empty array gives an empty string.
            String appendString = Integer.toString(data[i] & 0xff, 16);
            if (appendString.length() == 1)
                appendString = "0" + appendString;
            stringBuilder.append(appendString);
        }
        return stringBuilder.toString();
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Reads four bytes at offset as a little-endian int: bytes 01 02 00 00 give 0x0201 = 513, and
     * a last byte of 0x80 or more makes the result negative. offset + 3 must lie inside the array.
     */
    public static int byte2int(byte b[], int offset) {
        int s = 0;
        int s0 = b[offset + 0] & 0xff;
        int s1 = b[offset + 1] & 0xff;
        int s2 = b[offset + 2] & 0xff;
        int s3 = b[offset + 3] & 0xff;
        s3 <<= 24;
        s2 <<= 16;
        s1 <<= 8;
        s = s0 | s1 | s2 | s3;
        return s;
    }

    /**
     * Returns how much more the Java heap can grow: maxMemory minus the used part. With a 256 MB
     * limit, 100 MB allocated and 20 MB of that free, it returns 176 MB in bytes. The MemoryInfo
     * values are only logged.
     */
    public static long getAvailMem() {
        java.lang.Runtime runtime = java.lang.Runtime.getRuntime();
        Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(memoryInfo);
        long maxMem = runtime.maxMemory();
        Log.d("GeneralUtil", "MemoryInfo " + memoryInfo.dalvikPss + ", "
                + memoryInfo.otherPss + ", "
                + memoryInfo.getTotalPrivateDirty() + ", max=" + maxMem);
        long used = runtime.totalMemory() - runtime.freeMemory();
        long free = maxMem - used;
        return free;
    }

    public static String getHashKey(String path, int page, int zoomPercent) {
        // The key is "path_page_zoomPercent", e.g. "a_3_10", then MD5 hex.
        String key =
                String.format("%s_%d_%d", path, Integer.valueOf(page),
                        Integer.valueOf(zoomPercent));
        return hashKeyForDisk(key);
    }

    public static String getTodayString() {
        return dateFormat.format(new Date());
    }

    public static String getTodayStringTimeMillis() {
        return new Long(System.currentTimeMillis()).toString();
    }

    public static String getTodayStringUTC() {
        // Set on every call because the formatter is shared; dateFormat stays a separate instance
        // in the default zone.
        utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utcDateFormat.format(new Date());
    }

    /**
     * MD5 of the key's default-charset bytes as 32 hex digits; if MD5 is unavailable it falls back
     * to the decimal String.hashCode, which can start with '-'.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(key.getBytes());
            cacheKey = bytesToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * True only for a non-null context with an active network that reports itself available.
     */
    public static boolean isNetworkConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager =
                    (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * Returns nLength / 2 random bytes as two hex digits each, so an odd length is rounded down: 7
     * gives 3 bytes and 6 characters. Null if SHA1PRNG is unavailable.
     */
    public static String randomString(int nLength) {
        byte[] bytes = new byte[nLength / 2];
        try {
            SecureRandom.getInstance("SHA1PRNG").nextBytes(bytes);
            StringBuilder stringBuilder = new StringBuilder();
            for (int index = 0; index < nLength / 2; index++) {
                stringBuilder.append(String.format("%02x", bytes[index]));
            }
            return stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

}
