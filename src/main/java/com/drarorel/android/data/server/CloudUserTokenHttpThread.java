/*
 * Runs a login on its own thread, which the constructor starts, and reports the result to the
 * token object. Each pass logs in with the token's name and password, then judges success by the
 * sync object's login state, not by the login return value.
 */
package com.drarorel.android.data.server;

public class CloudUserTokenHttpThread extends Thread {
	final int MAX_REPET = 3;
	final int NORMAL_CYCLE = 0;
	final int FALED_CYCLE = 2000; // 毫秒
	private String mUriAPI;
	private CnkiToken mCnkiToken;
	private SyncUtility mSync;
	private boolean mRunning = true;
	private int mRepet = 0;

	CloudUserTokenHttpThread(String sUriAPI, CnkiToken cnkiToken,
			SyncUtility sync) {
		mUriAPI = sUriAPI;
		mCnkiToken = cnkiToken;
		mSync = sync;
		start();
	}

	public void stopThread() {
		// Only clears the flag: a login call already running still finishes, and the loop exits at
		// its next check.
		mRunning = false;
	}

	@Override
	public void run() {
		while (mRunning) {
			String strResult = null;
			boolean bSucess = false;

			boolean responseOk = mSync.login(mCnkiToken.getUserName(), mCnkiToken.getUserPwd());
			if(responseOk)
			{		
			}
			if(mSync.isLogin())
			{
				bSucess = true;
				mCnkiToken.loginSuccess();
			}
			else
			{
				strResult = mSync.getWrongInfo();
				mCnkiToken.loginFailed();
			}
			if (!mRunning)
				break;

			if (bSucess == true) {
				mCnkiToken.cloudUrlThreadSucessBack(strResult);
				mRepet = 0;
				break;
			} else {
				long lSleep = FALED_CYCLE;
				mRepet++;
				// The first and second failures sleep 2000 ms and retry; the third makes mRepet 3,
				// which calls urlThreadFailBack and ends the loop.
				if (mRepet < MAX_REPET) {
					try {
						CloudUserTokenHttpThread.this.sleep(lSleep);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					mCnkiToken.urlThreadFailBack();
					break;
				}
			}
		}
	}

}
