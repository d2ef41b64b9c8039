/*
 * Sends HTTP requests through one shared HttpThreadURL worker. Each addQuery overload rejects a
 * null or empty URL by returning null, replaces spaces with '+', starts the worker if needed and
 * queues a job. A job may carry an extra object, a callback string, an integer argument or a POST
 * body. GetUrlWithoutHeader queues with NO_HEADER instead of HAS_HEADER. closeQueryThread stops a
 * live worker so that the next query creates a fresh one.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.util.Log;

import com.drarorel.android.util.HttpThreadURL.Job;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class DataQueryWebApi {

    private final static String TAG = "DataQueryWebApi";

    /**
     * Created by the first query and reset to null by closeQueryThread.
     */
    static HttpThreadURL thread = null;

    /**
     * Acts only on a live worker: it asks the worker to close, waits up to 100 ms for it to end,
     * then drops the reference.
     */
    public static void closeQueryThread() {
        if (thread != null) {
            if (thread.isAlive()) {
                Log.d(TAG, "closeQueryThread");
                thread.close();
                try {
                    thread.join(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Cleared even if the join times out or is interrupted, so startQueryThread will
                // build a new worker.
                thread = null;
            }
        }
    }

    static void startQueryThread() {
        if (thread == null) {
            Log.d(TAG, "startQueryThread");
            thread = new HttpThreadURL();
            thread.start();
            // Spins with yield until the new thread reports alive, so addJob is only called on a
            // started worker.
            while ((thread != null) && (!thread.isAlive())) {
                Thread.yield();
            }
        }
    }

    public static Job addQuery(String sUrl, Handler callHandler, int nMsgIndex) {

        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        // Only spaces are rewritten, for example "a b" becomes "a+b"; all other characters are
        // left as given.
        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        // addJob takes, in order: URL, handler, message index, extra object, back string, integer
        // argument, POST data and header flag. This overload passes null or 0 for every extra.
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, null, null, 0, null, HttpThreadURL.HAS_HEADER);
    }

    public static Job addQuery(String sUrl, Handler callHandler, int nMsgIndex, Object obj) {
        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, obj, null, 0, null, HttpThreadURL.HAS_HEADER);
    }

    public static Job addQuery(String sUrl, Handler callHandler, int nMsgIndex, String postData) {

        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, null, null, 0, postData, HttpThreadURL.HAS_HEADER);
    }

    public static Job addQuery(String sUrl, Handler callHandler, int nMsgIndex, int nArg1) {

        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, null, null, nArg1, null, HttpThreadURL.HAS_HEADER);
    }

    /**
     * Here the string comes before the message index, and it is passed to addJob as the back
     * string.
     */
    public static Job addQuery(String sUrl, Handler callHandler, String info, int nMsgIndex) {
        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, null, info, 0, null, HttpThreadURL.HAS_HEADER);
    }

    public static Job addQuery(String sUrl, Handler callHandler, int nMsgIndex, Object obj,
        String backString, String postData) {
        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, obj, backString, 0, postData, HttpThreadURL.HAS_HEADER);
    }

    public static Job GetUrlWithoutHeader(String sUrl, Handler callHandler, int nMsgIndex) {

        if (sUrl == null)
            return null;

        if (sUrl.isEmpty())
            return null;

        String sUrlResult = sUrl.replace(" ", "+");
        startQueryThread();
        return thread.addJob(sUrlResult, callHandler, nMsgIndex, null, null, 0, null, HttpThreadURL.NO_HEADER);
    }

    /**
     * Percent-encodes str as UTF-8 form data, so a space becomes '+'. Returns null if the charset
     * is reported as unsupported.
     */
    public static String urlEncodeToUTF8ForChinese(String str) {

        String encoded = null;

        try {
            encoded = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encoded;

    }

}
