/*
 * Holds process-wide settings as static fields: pixel sizes read from dimension resources, the
 * open document's path and a private file path for shared images. init must run before other
 * classes read these sizes, such as the anchor width and hit-test width that Highlight uses. Until
 * then the int fields stay 0.
 */
package com.drarorel.android.cajreader;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;

public class AppConfig {
	public static int resizeBoxWidth = 0;
	public static int anchorWidth;
	public static int anchorHitTestWidth = 0;
	public static int arrowMargin = 0;
	public static int pageNumWindowWidth = 0;
	public static int tapBoxWidth;
	public static String documentPath;
	public static String sharePath;	
	public static String imageUploadUrl = "http://image.example/cajpost.ashx?fileName=&Description=";
	public static String ocrUrl = "http://ocr.example/ocronline/gettext.ashx";

	public static void init(Context ctx, String docpath) {
		documentPath = docpath;

		Resources res = ctx.getResources();
		resizeBoxWidth = res.getDimensionPixelSize(R.dimen.resize_box_width);
		anchorWidth = res.getDimensionPixelSize(R.dimen.text_select_anchor_width);
		anchorHitTestWidth = res.getDimensionPixelSize(R.dimen.text_select_anchor_hittest_width);
		arrowMargin = res.getDimensionPixelSize(R.dimen.arrow_margin);
		pageNumWindowWidth = res.getDimensionPixelSize(R.dimen.page_num_window_width);
		tapBoxWidth = res.getDimensionPixelSize(R.dimen.tap_box_width);
		// share.jpg sits in the app-private tmp directory, which getDir creates if it is absent.
		sharePath = new File(ctx.getDir("tmp", Context.MODE_PRIVATE), "share.jpg").getAbsolutePath();
	}
}
