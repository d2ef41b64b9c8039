package com.drarorel.android.cajcloud;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.drarorel.android.agencylibrary.R;

public class FragmentLoadActivity extends BaseActivity {
	
	/**
	 * Must be set before this activity starts, because onCreate adds it as-is, in place of any
	 * fragment restored from a saved state.
	 */
	public static Fragment msFragment = null;
	private static final int FINISH = 0;
	/**
	 * Hides BaseActivity.msHandler. FinishMsg finishes whichever instance was created last.
	 */
	private static Handler msHandler = null;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FINISH:{
				finish();
				break;
			}

			default:
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_load);
		
		msHandler = mHandler;
		
		FragmentManager fragMgr = getSupportFragmentManager();
		FragmentTransaction trans = fragMgr.beginTransaction();
		trans.replace(R.id.fragment_group, msFragment);
		// Allows the commit even after state was saved, at the cost of losing it on restore.
		trans.commitAllowingStateLoss();
	}
	
	public static void FinishMsg(){
		if(msHandler!=null)
			msHandler.sendEmptyMessage(FINISH);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:{
			// Back is routed to the fragment's own back button when it has one, so the fragment
			// decides what back means. Otherwise super handles the key and its result is returned.
			if (msFragment.getView() != null && msFragment.getView().findViewById(R.id.btn_load_back) != null) {
				msFragment.getView().findViewById(R.id.btn_load_back).performClick();
				ret = true;
			} else {
				ret = super.onKeyDown(keyCode, event);
			}
			break;
		}		
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}
}
