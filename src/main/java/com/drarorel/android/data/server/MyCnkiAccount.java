/*
 * Holds the user's name, password, login mode and login status in memory, derives per-user storage
 * folders, and drives the login prompt and dialog. showLoginDialog stores the typed credentials in
 * the application-wide account, shows a wait dialog and calls LogInFragment.StartLogin. Its
 * LOGIN_RESULT message reaches mHandler, which dismisses the wait dialog and either closes the
 * login dialog or keeps it open. Toasts in both places use mPromptContext, which only
 * isLoginWithPrompt assigns. Encrypt and Decrypt convert a password to and from a key-XORed Base64
 * string.
 */
package com.drarorel.android.data.server;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.my.ActivityLog;
import com.drarorel.android.agencylibrary.my.LogInFragment;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.lang.reflect.Field;

public class MyCnkiAccount 
{
	public static final String ENCRYPT_KEY = "";
	public static final String USER_NAME = "UserName";
	public static final String USER_PWD = "";
	public static final String IS_AUTO_LOGIN = "AutoLogin";
	
	public static final int AUTO_LOGIN = 1;
	public static final int MANUAL_LOGIN = 0;
	public static final String ROOT_DIR = "RootDir";
	
	public String  getDownLoadId(){
		return "testuid";		
	}	
	
	private Context mContext;
	
	public void setContext( Context context )
	{
		mContext = context;
	}
	
	/**
	 * Holds the login mode, AUTO_LOGIN or MANUAL_LOGIN, which is kept apart from mStatus; exit
	 * resets it to MANUAL_LOGIN.
	 */
	private int mLogin = MANUAL_LOGIN;
	
	//status of log in 
	private static final int LOGIN_RESULT = 0;
	
	
	public void setLoginSaveStatus(int status)
	{
		mLogin = status;
	}
	public int getLoginSaveStatus()
	{
		return mLogin;
	}
	
	public boolean isAutoLogin()
	{
		return AUTO_LOGIN == mLogin;
	}		
	
	public boolean hasUserInfo()
	{
		return mName != null && ( ! mName.isEmpty() );
	}
	
	public void setStatus( int status )
	{
		mStatus = status;
	}
	
	public int getStatus()
	{
		return mStatus;
	}
	
	public boolean isLogin()
	{
		return mStatus == CnkiToken.STATUS_LOGIN_SUCCESS;
	}
	
	/**
	 * Returns true when AUTO_LOGIN is set, even while mStatus is not yet STATUS_LOGIN_SUCCESS.
	 */
	public boolean isLoginOrAutoLogin()
	{
		return mStatus == CnkiToken.STATUS_LOGIN_SUCCESS || isAutoLogin();
	}
	
	public boolean isLogining()
	{
		return mStatus == CnkiToken.STATUS_LOGINING;
	}
	public boolean isNoLogin()
	{
		return mStatus == CnkiToken.STATUS_NO_LOGIN;
	}
	
	/**
	 * Returns at once without waiting for the dialog. The login button casts mPromptContext to
	 * Activity, so the context must be an Activity, and it starts ActivityLog with request code 1.
	 */
	public boolean isLoginWithPrompt( Context context )
	{
		if( mStatus != CnkiToken.STATUS_LOGIN_SUCCESS )
		{
			mPromptContext = context;
			
			new AlertDialog.Builder(context)
			.setTitle(R.string.text_prompt)
			.setMessage(R.string.text_login_prompt)
			.setPositiveButton(R.string.alert_dialog_cancel, null)	
			.setNegativeButton(R.string.text_login_now, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent it = new Intent(mPromptContext, ActivityLog.class);
					it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					((Activity) mPromptContext).startActivityForResult(it, 1);
				}
			})
			.setIcon(R.mipmap.reader)
			.setCancelable(false)
			.create()
			.show();
			
			return false;
		}
			
		return true;
	}
	
	DialogInterface loginDialog;
	
	private Context mPromptContext;
	
	/**
	 * Sets the private mShowing field of the dialog's superclass through reflection. Any
	 * exception, such as the field being absent, is swallowed, and the dialog then behaves as
	 * usual.
	 */
	public static void CanCloseDialog(DialogInterface dialog, boolean close) {
		  try {
		      Field field = dialog.getClass().getSuperclass()
		              .getDeclaredField("mShowing");
		      field.setAccessible(true);
		    // with mShowing false the dialog stays open after a button click
		      field.set(dialog, close);
		  } catch (Exception e) {
		  }
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			switch(msg.what)
			{
			case LOGIN_RESULT:
			{
				MainActivity.DismissWaitDialog();
				
				// Only arg1 equal to 2 counts as success: the login dialog, kept open by the login
				// button, is made closable and dismissed. Any other value shows a failure toast
				// and leaves the dialog open for another try.
				switch(msg.arg1)
				{
				case 2:
				{					
					// The login button sets loginDialog before calling StartLogin, so it is set
					// when this message arrives.
					CanCloseDialog(loginDialog, true);
					loginDialog.dismiss();
					
					Toast.makeText(mPromptContext, R.string.text_login_success, Toast.LENGTH_LONG).show();					
					break;
				}
				default:					
					Toast.makeText(mPromptContext, R.string.text_login_failed, Toast.LENGTH_LONG).show();						
					break;
				}
			}
			}
		}
	};	
	
	View loginView;
	
	@SuppressLint("InflateParams")
	private void showLoginDialog(Context context)
	{
		LayoutInflater factory = LayoutInflater.from(context);
		//弹出对话框
		loginView= factory.inflate(R.layout.user_login_dialog_view, null);
		
		// The fields are filled from the stored account only when hasUserInfo is false.
		if( ! AgencyLibraryApplication.GetMyCnkiAccount().hasUserInfo() )
		{
			TextView tv = (TextView) ( loginView.findViewById(R.id.name) );
			tv.setText(AgencyLibraryApplication.GetMyCnkiAccount().getUserName());
			
			tv = (TextView) ( loginView.findViewById(R.id.password) );
			tv.setText(AgencyLibraryApplication.GetMyCnkiAccount().getUserPwd());
		}
				    
		new AlertDialog.Builder(context)
		.setView(loginView)
		.setTitle(R.string.text_login)
		.setPositiveButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				MyCnkiAccount.CanCloseDialog(dialog, true);
				
			}})
		.setNegativeButton(R.string.text_login, new DialogInterface.OnClickListener(){
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
								
				// Keeps the dialog on screen after the click, so it stays while the name is empty
				// or a login is running; the handler closes it on success.
				MyCnkiAccount.CanCloseDialog(dialog, false);

				TextView tv = (TextView) ( loginView.findViewById(R.id.name) ); 
				if(tv.getText().length() == 0)
				{
				    Toast.makeText(mPromptContext, R.string.text_account_cannot_empty, Toast.LENGTH_LONG).show();	
				}
				else
				{	
					loginDialog = dialog;

					TextView pwd = (TextView) ( loginView.findViewById(R.id.password) );
					AgencyLibraryApplication.GetMyCnkiAccount().setUserName(tv.getText().toString());
					AgencyLibraryApplication.GetMyCnkiAccount().setUserPwd(pwd.getText().toString());
					
					MainActivity.ShowWaitDialogWithPrompt(R.string.text_logining);
					
					LogInFragment.StartLogin(mHandler,LOGIN_RESULT);
				}
			}})
		.setIcon(R.mipmap.reader)
		.setCancelable(false)
		.create()
		.show();
	}
	
	private String mName = null;
	
	public void setUserName( String name ) {
		mName = name;		
	}
	
	public String getUserName()
	{
		return mName; 
	}
	
	private String mPwd = null;
	
	public String getUserPwd()
	{
		return mPwd;
	}
	
	public void setUserPwd( String pwd ) {
		mPwd = pwd;
	}
	
	public String getUserPwdEncrypt()
	{
		return Encrypt(mPwd, ENCRYPT_KEY);
	}
	
	public String getUserDir()
	{
		String sPath = null;
		if(mName == null)
		{
			sPath = UserData.getRootDir();						
		}
		else
		{
			// Each user gets a folder under the root dir named by the MD5 of the user name,
			// created on first use; with no name, the root dir itself is used.
			File file = new File(UserData.getRootDir(), GeneralUtil.CalcMd5(mName));					    					
			
			if(!file.exists()) 
				file.mkdirs(); 
			
			sPath = file.getAbsolutePath();
		}
		
	    return sPath;
	}
	
	public String getUserDocumentsDir()
	{
		File file = new File(getUserDir(), "Documents");
		
		if(!file.exists()) 
			file.mkdirs(); 
		
		return file.getAbsolutePath();
	}
	
	public String getUserProfileDir()
	{
		// mkdirs creates both levels, Library and Profile, in one call.
		File file = new File(getUserDir(), "Library/Profile");
		
		if(!file.exists()) 
			file.mkdirs(); 
		
		return file.getAbsolutePath();
	}
	
	public String getUserBookProfileDir()
	{
		File file = new File(getUserDir(), "Library/BookProfile");
		
		if(!file.exists()) 
			file.mkdirs(); 
		
		return file.getAbsolutePath();
	}
		
	public void initialData()
	{
	}
	
	/*
	 * EXIT_OP:clear the user name and the log-in state
	 */
	public void exit()
	{
		// Clearing the name makes hasUserInfo false and makes getUserDir fall back to the root
		// dir.
		setUserName(null);
		mLogin = MANUAL_LOGIN;
		mStatus = CnkiToken.STATUS_NO_LOGIN;
	}
	
	/*
	 * status of log in, which is used for normal like search and download
	 * 0 is initial status 1 is during log 2 is ok 
	 */
	private int mStatus = CnkiToken.STATUS_NO_LOGIN;
		
	/**
	 * Encodes the password with the platform default charset, XORs byte i with key byte i %
	 * keyLen, then Base64-encodes with DEFAULT flags, which add line breaks. For example, with key
	 * "ab" and password "abc": 0x61^0x61=0x00, 0x62^0x62=0x00 and 0x63^0x61=0x02 give "AAAC" plus
	 * a line break.
	 */
	public static String Encrypt(String bstrPassword, String sKey)
	{
		byte[] pbSrc = bstrPassword.getBytes();
		byte[] pbKey = sKey.getBytes();
		
		int n = pbSrc.length; 
		int nKeyLen = pbKey.length; 
		byte[] pDest = new byte[n];
		
		for (int i=0; i<n; i++)
		{ 
		    int j = i % nKeyLen; 
		    pDest[i] = (byte) (pbSrc[i] ^ pbKey[j]);
		}
		
		String sResult = Base64.encodeToString(pDest, Base64.DEFAULT);
		
		return sResult;				
	}
	
	/**
	 * Reverses Encrypt, because XOR with the same key byte undoes itself; Decrypt(Encrypt(p, k),
	 * k) returns p when both calls use the same key and default charset.
	 */
	public static String Decrypt(String bstrEncrptPassword, String sKey)
	{
		byte[] pbSrc = Base64.decode(bstrEncrptPassword, Base64.DEFAULT);
		byte[] pbKey = sKey.getBytes();
		int n,j; 
		int nKeyLen = pbKey.length; 
		n = pbSrc.length; 
		byte[] pDest = new byte[n];
		for (int i=0; i<n; i++)
		{ 
		    j = i%nKeyLen; 
		    pDest[i] = (byte) (pbSrc[i] ^ pbKey[j]);
		}
		
		String sResult = new String(pDest);
		
		return sResult;
	}				

}
