package com.drarorel.android.cajcloud;

import android.app.Activity;
import android.app.Application;

import com.drarorel.android.cajreader.utils.GeneralUtil;
import com.drarorel.android.data.server.CnkiToken;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of open activities and the one account, sync utility and token that every
 * screen shares.
 */
public class AgencyLibraryApplication extends Application {

	/**
	 * BaseActivity adds itself in onCreate and removes itself in onDestroy.
	 */
	public static List<Activity> mActivityList = new ArrayList<Activity>();

	private static AgencyLibraryApplication msInstance;
	private static MyCnkiAccount msAccount;
	private static SyncUtility msSync;
	private static CnkiToken msToken;

	@Override
	public void onCreate() {
		super.onCreate();
		msInstance = this;
		// MyCnkiAccount builds a Handler, so the shared objects are made here on the main thread.
		msAccount = new MyCnkiAccount();
		// The constructor starts the sync thread.
		msSync = new SyncUtility();
		// The login request sends this as its clientid.
		msSync.setClientId(GeneralUtil.GetSerialNumber(this));
		msToken = new CnkiToken();
	}

	/**
	 * Finishes every open activity. A copy is walked, because each one leaves the list in
	 * onDestroy.
	 */
	public static void finishActivitys() {
		List<Activity> list = new ArrayList<Activity>(mActivityList);
		for (Activity activity : list) {
			activity.finish();
		}
	}

	public static AgencyLibraryApplication getInstance() {
		return msInstance;
	}

	public static MyCnkiAccount GetMyCnkiAccount() {
		return msAccount;
	}

	public static SyncUtility GetSyncUtility() {
		return msSync;
	}

	public static CnkiToken GetCnkiToken() {
		return msToken;
	}
}
