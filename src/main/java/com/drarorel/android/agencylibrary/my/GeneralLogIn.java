/*
 * Wraps a Handler that forwards messages with what 0 to a UserLogListener, passing msg.arg1.
 * getHandler returns null until init runs.
 */
package com.drarorel.android.agencylibrary.my;

import android.os.Handler;
import android.os.Message;

public class GeneralLogIn {

	private String TAG="GeneralLogIn";
	private static Handler loginHandler=null;
	private Handler mHandler;
	private UserLogListener mLogListener;
	
	public void setHandler(Handler handler){
		// Writes a static field shared by every instance, separate from mHandler.
		loginHandler = handler;
	}

	public static interface UserLogListener{
		void afterLogIn(int msgArg);
	}
	
	
	public void setLogInListener(UserLogListener logListenter){
		mLogListener = logListenter;
	}
	
	public Handler getHandler(){
		return mHandler;
	}
	
	
	public void init() {
		mHandler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				
				switch(msg.what){
				case 0:
					if(mLogListener != null){
						mLogListener.afterLogIn(msg.arg1);
					}
					break;
				default:
					break;	
				}
				
			}
			
		};
		
	}
	
	
	
	
	
}
