/*
 * Requests every picture of one picture set in a single request of up to ServerData.ALL rows,
 * forwarding the caller's what so the handler can tell this reply apart.
 */
package com.drarorel.android.agencylibrary.data;

import android.os.Handler;

import java.io.UnsupportedEncodingException;

/**
 * 图片集里的图片，回复的msg.what为传入的what
 */
public class PhotoDetailsData {
	public static void getPhotoDetailData(Handler handler, String picIndexId, int what) throws UnsupportedEncodingException {
		ServerData.query(handler, what, ServerData.PIC, "BelongsPicIndexID eq " + picIndexId, 0, ServerData.ALL);
	}
}
