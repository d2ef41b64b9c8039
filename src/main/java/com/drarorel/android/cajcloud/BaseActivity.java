/*
 * Shows and hides a single non-cancelable, indeterminate progress dialog by posting messages to a
 * Handler. The message's arg1 carries an optional string resource for the prompt. Each instance
 * adds itself to AgencyLibraryApplication.mActivityList when created and removes itself when
 * destroyed. It also publishes its handler in the static msHandler, and clears that field only if
 * it still holds this instance's handler. It can also check whether the front task's top activity
 * has a class name containing one of two fixed strings.
 */
package com.drarorel.android.cajcloud;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;

import com.drarorel.android.agencylibrary.R;

import java.util.List;

public class BaseActivity extends FragmentActivity {
	
	/**
	 * WAIT_DIALOG_ID is the managed-dialog id given to showDialog and dismissDialog, while
	 * WAIT_DIALOG and DISSMISS_WAIT_DIALOG are Message.what codes, so the two numberings never
	 * meet.
	 */
	public static final int WAIT_DIALOG_ID = 0;
	public static final int WAIT_DIALOG = 13;
	public static final int DISSMISS_WAIT_DIALOG = 14;
	public static boolean applicationRun = false;
	public static boolean hasSendStop = false;
	public static boolean mOpening = false;
	public static Object mCurrentOpenFile = null;                       //当前打开的文件
	public static Handler msHandler = null;
	protected ProgressDialog mWaitprogressDialog;
	protected int mWaitMessageResId = 0;
	/**
	 * Created during construction, so it is bound to the looper of the thread that builds the
	 * activity, and every show or dismiss request runs there in posting order.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WAIT_DIALOG:{
					// A finishing activity gets no new dialog, and the requested prompt id is
					// dropped with it.
					if(!isFinishing()){
						mWaitMessageResId = msg.arg1;
						showDialog(WAIT_DIALOG_ID);
					}
					break;
				}
				case DISSMISS_WAIT_DIALOG:{
					// mWaitprogressDialog is set only in onCreateDialog, so null means the dialog
					// was never shown, and dismissDialog would throw for an id never shown.
					if (mWaitprogressDialog != null) {
						dismissDialog(WAIT_DIALOG_ID);
					}
					break;
				}
			default:
				break;
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog waitprogressDialog = null;
		switch (id) {
		case WAIT_DIALOG_ID:
			// Managed dialogs are created once per id and reused on later shows, so the prompt
			// text is set in onPrepareDialog instead of here.
			mWaitprogressDialog = new ProgressDialog(this);
			mWaitprogressDialog.setIndeterminate(true);
			mWaitprogressDialog.setCancelable(false);
			waitprogressDialog = mWaitprogressDialog;
			break;
		default:
			break;
		}
		return waitprogressDialog;
	}
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case WAIT_DIALOG_ID:
			// Zero means no prompt was given. Resetting to zero after use stops a later plain show
			// from reusing the last prompt; for example, a prompt X followed by ShowWaitDialogBase
			// shows X and then the default text.
			if(mWaitMessageResId==0){
				mWaitMessageResId = R.string.text_please_wait;
			}
			ProgressDialog waitprogressDialog = (ProgressDialog) dialog;
			waitprogressDialog.setMessage(getResources().getString(mWaitMessageResId));
			mWaitMessageResId = 0;
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static handler is overwritten by every BaseActivity created; the Show/Dismiss
		// methods use this activity's own handler.
		msHandler = mHandler;
		AgencyLibraryApplication.mActivityList.add(this);
	}
	public void ShowWaitDialogBase() {
		ShowWaitDialogWithPromptBase(0);
	}
	public void ShowWaitDialogWithPromptBase(int resid) {
		if(mHandler!=null){	
			Message msg = mHandler.obtainMessage();
			msg.what = WAIT_DIALOG;
			msg.arg1 = resid;
			mHandler.sendMessage(msg);
		}
	}
	public void DismissWaitDialogBase() {
		if(mHandler!=null)
			mHandler.sendEmptyMessage(DISSMISS_WAIT_DIALOG);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(msHandler==mHandler)
			msHandler = null;
		AgencyLibraryApplication.mActivityList.remove(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Returns true when the task list is null or empty, so missing information counts as running.
	 */
	public boolean isOurActivityRun() {
		boolean ret = false;
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
		if (runningTasks != null && runningTasks.size() > 0) {
			ActivityManager.RunningTaskInfo frontTask = runningTasks.get(0);
			String className = frontTask.topActivity.getClassName();

			if (className.contains("com.drarorel.android.cajviewercloud")
					|| className.contains("org.geometerplus.android.fbreader.FBReader")) {
				ret = true;
			}
		} else
			ret = true;
		return ret;
	}
}
