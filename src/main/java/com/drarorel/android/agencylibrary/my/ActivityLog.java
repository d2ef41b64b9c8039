/*
 * An activity that shows one of two fragments in me_contentview, starting on LogInFragment, and
 * switches to LogOnFragment when that fragment reports a click. Each fragment is created once,
 * then hidden or shown instead of being replaced. Back press or a GOBACK dismissal returns to
 * LogInFragment. When LogOnFragment reports success, its user name and password go into the
 * application's account and LogInFragment.StartLogin is run with mHandler. A LOGIN_SUCCESS message
 * on that handler then updates MainActivity's third fragment and closes the activity.
 */
package com.drarorel.android.agencylibrary.my;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.data.server.MyCnkiAccount;

public class ActivityLog extends  BaseActivity implements LogInFragment.OnLogInFragmentListener
{
	private FragmentManager mFragmentManager;
	
	
	private enum SIGN
	{
		LOGIN ,LOGON
	}
	
	/**
	 * Tracks the fragment on screen; onBackPressed decides from it.
	 */
	private SIGN mCurrentView ;
	
	private LogInFragment mLogInFragment ;
	
	private LogOnFragment mLogOnFragment ;
//	定义Login参数
	private GeneralLogIn mGeneralLogIn ;
	private static final int LOGIN = 0 ;
	/**
	 * Static, so the account reference outlives this activity instance.
	 */
	private static MyCnkiAccount msAccount = null;
	private final static String TAG = "ActivityLog";
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.me_log);
		init();
	}


	@SuppressLint("CommitTransaction")
	private void init()
	{
		mFragmentManager = this.getSupportFragmentManager();
		// Fragments the manager restored after a recreation have no handler or listener; they are
		// removed so that only the ones switchView adds are shown.
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		for (Fragment fragment : mFragmentManager.getFragments())
			transaction.remove(fragment);
		transaction.commit();
		switchView(SIGN.LOGIN);
	}
	
	
	
	private void switchView(SIGN id)
	{
		mCurrentView = id;
		FragmentTransaction transaction = mFragmentManager.beginTransaction();
		// Both fragments are hidden first so that only the one chosen below stays visible.
		hideFragments(transaction);
		switch (id)
		{
			case LOGIN:
				// The first visit creates the fragment, wires its handler and listener, and adds
				// it; later visits show the same instance, keeping its state.
				if(mLogInFragment == null)
				{
					mLogInFragment = new LogInFragment();
					mLogInFragment.setHandler(mHandler);
					mLogInFragment.setOnLogInFragmentListener(this);
					transaction.add(R.id.me_contentview,mLogInFragment);
				}else
				{
					transaction.show(mLogInFragment);
				}
				break;
			case LOGON:
				if(mLogOnFragment == null)
				{
					mLogOnFragment = new LogOnFragment();
					mLogOnFragment.setLogInLis(new LogOnSucess());
					transaction.add(R.id.me_contentview,mLogOnFragment);
				}else
				{
					transaction.show(mLogOnFragment);
				}
				break;
			default:
				break;
		}
		transaction.commit();
	}
	
	
	
	
	
	
	private void hideFragments(FragmentTransaction transaction)
	{
		if(mLogInFragment != null)
			transaction.hide(mLogInFragment);
		if(mLogOnFragment != null)
			transaction.hide(mLogOnFragment);
	}
	
	@Override
	public void onBackPressed()
	{
		// Back press closes the activity from the login view but only returns to it from the other
		// view.
		switch (mCurrentView)
		{
			case LOGIN:
				finish();
				break;
			case LOGON:
				switchView(SIGN.LOGIN);
				break;
			default:
				break;
		}
	}


	@Override
	public void OnLogOnClick()
	{
		switchView(SIGN.LOGON);
	}


	/**
	 * Created with the activity, so messages are handled on the main thread where the fragments
	 * and finish() run.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case LOGIN:
				break;
			//登录成功
			case LogInFragment.LOGIN_SUCCESS:
				loggedin();
				break;
			default:
				break;
			}
		}
		
	};
	
	
	
	private class LogOnSucess implements LogOnFragment.LogOnViewListener
	{

		@Override
		public void dismiss(LogOnFragment.DISMISSS disId)
		{
			switch (disId)
			{
				case LOGONSUCCESS:
					// Credentials are stored before the login starts, and passing mHandler routes
					// the result to handleMessage.
					msAccount = AgencyLibraryApplication.GetMyCnkiAccount();
					msAccount.setUserName(mLogOnFragment.getUserName());
					msAccount.setUserPwd(mLogOnFragment.getUserPwd());
					LogInFragment.StartLogin(mHandler,0);
					break;
				case GOBACK:
					switchView(SIGN.LOGIN);
					break;
				default:
					break;
			}
		}
		
	}

	private void loggedin() {
		Log.v(TAG,"log success");
		// Slot 2 of MainActivity's static fragment list is switched only if it is filled; the
		// activity finishes either way.
		if(MainActivity.mFragmntLists[2] != null ) 
		{
			((MyFragment)MainActivity.mFragmntLists[2]).switchView(MyFragment.LOGVIEW.LOGGEDIN);
		}
		finish();
	}
	
}
