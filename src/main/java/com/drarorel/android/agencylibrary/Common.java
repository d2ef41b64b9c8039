package com.drarorel.android.agencylibrary;

import android.content.Context;
import android.content.res.Resources;

import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.server.CnkiToken;
import com.drarorel.android.util.ScreenInfomation;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Start-up state that the rest of the app reads statically. MainActivity builds it and calls
 * init() before any of the getters is used.
 */
public class Common {

	private static Context msContext;
	private static ScreenInfomation msScreenInfomation;

	/**
	 * The same options as MainActivity.msDisplayImageOptions (built by MainActivity before init()).
	 */
	public static DisplayImageOptions msDisplayImageOptions;

	private Context mContext;

	public Common(Context context) {
		mContext = context;
	}

	public void init() {
		msContext = mContext;
		// The getters of ScreenInfomation need refresh() first.
		msScreenInfomation = new ScreenInfomation(mContext);
		msScreenInfomation.refresh();

		msDisplayImageOptions = MainActivity.msDisplayImageOptions;

		// The image lists call ImageLoader.getInstance().displayImage, which needs the loader
		// initialised once.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(
					ImageLoaderConfiguration.createDefault(mContext.getApplicationContext()));
		}
	}

	public static ScreenInfomation GetScreenInfomation() {
		return msScreenInfomation;
	}

	public static Resources GetResourcesStatic() {
		return msContext.getResources();
	}

	/**
	 * The Application's token: a refresh after a 401 must reach the requests that read it here.
	 */
	public static CnkiToken GetCnkiToken() {
		return AgencyLibraryApplication.GetCnkiToken();
	}
}
