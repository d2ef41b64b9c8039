/*
 * Uploads a local file to the OCR server address and decodes the returned bytes as UTF-16 text.
 * OCR does this on the caller's thread, while OCRThread runs it on a new thread and posts the text
 * to the given Handler.
 */
package com.drarorel.android.util;

import android.os.Handler;
import android.os.Message;

import com.drarorel.android.data.ServerAddr;

import java.io.UnsupportedEncodingException;

public class CloudOCR {

    public static String OCR(String path) {
        String result = httpPost(ServerAddr.OCR_SEVER, path);
        return result;
    }

    /**
     * Returns null when the upload returns no bytes. The string is set to empty before decoding,
     * so a failed decode yields an empty string instead of null.
     */
    private static String httpPost(String url, String filePath) {
        String str = null;
        byte[] bStream = Httputil.httpFilePost(url, filePath);
        if (bStream != null) {
            str = "";
            try {
                str = new String(bStream, "utf-16");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return str;
    }

    public static void OCRThread(String path, Handler handler, int backID) {
        new OcrThread(path, handler, backID);
    }

    private static class OcrThread extends Thread {

        private String mPath = null;
        private Handler mParentHandler;
        private int mBackId;

        /**
         * The constructor starts the thread itself, so callers only need to construct it. The
         * message sent back has what set to backID and obj set to the decoded text, which may be
         * null.
         */
        public OcrThread(String path, Handler handler, int backID) {
            mPath = path;
            mParentHandler = handler;
            mBackId = backID;
            start();
        }

        @Override
        public void run() {
            String result = httpPost(ServerAddr.OCR_SEVER, mPath);
            Message m = mParentHandler.obtainMessage();

            m.what = mBackId;
            m.obj = result;

            mParentHandler.sendMessage(m);
        }
    }
}
