/*
 * Runs the account screen: it switches between a logged-out and a logged-in layout, starts
 * auto-login, toggles auto-sync, runs update checks and logs out. init() runs once the view exists
 * and stores this fragment's handler in the static loginHandler, so the static Login() can post
 * LOGINING to it. It also wires a GeneralLogIn whose MyUserLogListener receives login results.
 * Each result reloads user data, the books manager, the download list and the reader's document
 * path for the account, and then picks the layout. Update checks pass the same handler to
 * UserData.mUpdateInfo, and the reply closes the progress dialog.
 */
package com.drarorel.android.agencylibrary.my;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajreader.ReaderExLib;
import com.drarorel.android.data.UpdateInfo;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.utils.log.MyLog;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

import java.io.File;

public class MyFragment extends Fragment implements View.OnClickListener {

	private final static int LOGIN_FAILED = 15;
	private final static int ORG_ACCOUNT = 16;
	private static final int MANUAL_SYNC_RESULT = 17;
	private static final int SYNC_SETUP = 2;
	private static final int LOGIN_SUCCESS = 10;
	private static final int JOURNAL_SUBSCRIBE_MANAGER = 11;
	private static final int SEARCH_SUBSCRIBE_MANAGER = 12;
	private static final int SETUP = 13;
	private static final int SIGN_IN = 14;
	/**
	 * HAS_A_NEW_VERSION and LOGINING are the only message codes the handler acts on; any other
	 * what value is ignored.
	 */
	private static final int HAS_A_NEW_VERSION = 0;
	private static final int LOGINING = 1;

	private static final int TAKE_PHOTO = 2;
	private static final int SELECT_PICTURE = 1;

	/** 本地登录 */
	public static final int LOGIN_ID = 0;
	/**
	 * Written to the account on logout and matched as a login result in afterLogIn; it shares the
	 * value 0 with LOGIN_ID.
	 */
	private static final int NO_LOGIN = 0;
	
	/** 代理单位登录 */
	public static final int AGENCYREQUEST = 1;
	/** 返回登录按键 */
	public static final int KEY_BACK = 2;

	public static final int REFRESH = 1;
	// 和代理单位登录状态相关
	public static final int LOGINRESULT = 11;

	public static final int RESET_VIEW = 3;

	/** 代理单位组织登录 */
	public static final int TEST_ORG_LOGIN = 4;
	/** 个人用户登录 */
	public static final int START_LOGIN = 5;
	/** 查询测试视图 */
	public static final int VIEW_PERSONAL_LAST_VIEW = 6;
	/** 代理单位未登陆 */
	private static final int LOGINOUTSIDE = 1;

	public enum LOGVIEW {
		UNLOGIN, LOGGEDIN
	};
	private View mRootView;
	private Context mContext;
	private Button mClickLogin;
	private View myToggleBtn;
	private View mCheckUpdate;

	private static int mViewStatusId = 0;

	/**
	 * Static, so Login() reaches the handler of whichever fragment last ran init(); while it is
	 * null, Login() does nothing.
	 */
	private static Handler loginHandler = null;
	/**
	 * Shared account taken from the application in init(); logout() and the login listener read
	 * it, so they rely on init() having run.
	 */
	private static MyCnkiAccount msAccount = null;
	private static int msLastViewid;
	private String TAG = MyFragment.this.getClass().getSimpleName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.my_fragment, container, false);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init();
	}

	/**
	 * onClick builds the login Intent from mContext, and init() shows the logged-out layout early
	 * only when it was set before the view was created.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Needs mRootView, which is why it is called from onViewCreated rather than earlier.
	 */
	private void init() {
		loginHandler = handler;

		if (mContext != null) {
			switchView(LOGVIEW.UNLOGIN);
		}

		mClickLogin = (Button) mRootView.findViewById(R.id.btn_unlog_in);
		myToggleBtn = mRootView.findViewById(R.id.sync_toggle);
		myToggleBtn.setOnClickListener(this);

		mClickLogin.setOnClickListener(this);

		mCheckUpdate = mRootView.findViewById(R.id.check_update);
		mCheckUpdate.setOnClickListener(this);

		mRootView.findViewById(R.id.layout_exit).setOnClickListener(this);
		
		msAccount = AgencyLibraryApplication.GetMyCnkiAccount();
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();
		// The sync utility gets the book-class root and the books manager before its auto-sync
		// flag is read into auto_sync.
		sync.setBookInfo(UserData.getBookClassRoot(),
				MyBook.GetBooksManager());
		auto_sync = sync
				.getAutoSyncStatus();
		
		myToggleBtn
				.setBackgroundResource(auto_sync ? R.mipmap.togglebutton_open
						: R.mipmap.togglebutton_close);

		mGeneralLogIn = new GeneralLogIn();
		mGeneralLogIn.init();
		mGeneralLogIn.setLogInListener(new MyUserLogListener());
		mGeneralLogIn.setHandler(loginHandler);
		// Auto-login runs only when stored user info exists and auto-login is enabled; otherwise
		// the logged-out layout is shown.
		if(msAccount.hasUserInfo()
				&& msAccount.isAutoLogin()) {
			userAutoLogin();
		}else{
			switchView(LOGVIEW.UNLOGIN);
		}
	}

	/**
	 * Mirrors the sync utility's flag; init() loads it and onClick flips it, keeping the toggle
	 * image in step.
	 */
	private boolean auto_sync = true;
	/**
	 * Created by showDialog() and dismissed on HAS_A_NEW_VERSION, so that message expects a check
	 * started through checkUpdate().
	 */
	private ProgressDialog mProgressDialog;
	private GeneralLogIn mGeneralLogIn;
	private MyDownloadListener downloadCAJViewerLisenter;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case HAS_A_NEW_VERSION:
					mProgressDialog.dismiss();
					UpdateInfo update_info = (UpdateInfo) msg.obj;
					// Without an UpdateInfo in obj, prompting defaults to true; arg1 is passed on
					// unchanged.
					boolean promote = true;
					if (update_info != null) {
						promote = update_info.download_promote;
					}
					UserData.mUpdateInfo.checkUpdateDownLoad(getActivity(),
							msg.arg1, promote);
					// One listener is created and reused across later update checks.
					if (downloadCAJViewerLisenter == null) {
						downloadCAJViewerLisenter = new MyDownloadListener();
					}
					
					UserData.mUpdateInfo.setDownloadCAJViewerLisenter(downloadCAJViewerLisenter);
					break;
				case LOGINING: 
					userAutoLogin();
					break;
				default:
					break;
			}

		};
	};
	
	/**
	 * Starts the sync thread, then asks for the user token of msAccount; the answer goes to the
	 * GeneralLogIn handler under the LOGIN_ID request code.
	 */
	private void userAutoLogin(){
		AgencyLibraryApplication
				.GetSyncUtility().startSyncThread();		
		AgencyLibraryApplication.GetCnkiToken()
		.startGetUserTokenCloud(msAccount,
				AgencyLibraryApplication.GetSyncUtility(),
				mGeneralLogIn.getHandler(), LOGIN_ID);
	}

	/**
	 * Posting through the handler makes userAutoLogin() run on that handler's thread rather than
	 * the caller's.
	 */
	public static void Login() {
		if (loginHandler != null) {
			loginHandler.sendEmptyMessage(LOGINING);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Only a return from the login screen carrying LOGINRESULT switches to the logged-in
		// layout; any other result leaves the view as it is.
		switch (requestCode) {

		case AGENCYREQUEST:
			// 页面身份认证认证返回时,重新加载之前登陆页面页面
			// 判断是否为预设的返回值
			if (resultCode == LOGINRESULT) {

				switchView(LOGVIEW.LOGGEDIN);
			}

			break;
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sync_toggle:
			SyncUtility sync = AgencyLibraryApplication
					.GetSyncUtility();
			auto_sync = !auto_sync;
			sync.setAutoSyncStatus(auto_sync);
			myToggleBtn
					.setBackgroundResource(auto_sync ? R.mipmap.togglebutton_open
							: R.mipmap.togglebutton_close);
			break;
		case R.id.btn_unlog_in:
			Intent intent = new Intent(mContext, ActivityLog.class);
			// An existing login activity is brought forward instead of a second one being stacked.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(intent, AGENCYREQUEST);

			break;

		case R.id.layout_exit:
			logout();
			switchView(LOGVIEW.UNLOGIN);
			break;
		case R.id.check_update:
			checkUpdate(true);
			break;

		default:

			break;
		}
	}

	/**
	 * Changes only visibility; LOGGEDIN also fills the user name from the application's account.
	 */
	public void switchView(LOGVIEW v) {

		switch (v) {
		case UNLOGIN:
			mRootView.findViewById(R.id.layout_logged_in).setVisibility(
					View.GONE);
			mRootView.findViewById(R.id.layout_unlogged).setVisibility(
					View.VISIBLE);
			mRootView.findViewById(R.id.layout_exit).setVisibility(View.GONE);
			break;

		case LOGGEDIN:
			mRootView.findViewById(R.id.layout_logged_in).setVisibility(
					View.VISIBLE);
			mRootView.findViewById(R.id.layout_unlogged).setVisibility(
					View.GONE);
			mRootView.findViewById(R.id.layout_exit).setVisibility(View.VISIBLE);
			((TextView)mRootView.findViewById(R.id.user_name)).setText(AgencyLibraryApplication.GetMyCnkiAccount().getUserName());
			break;
		default:
			break;
		}
	}
	
	/**
	 * The book list is saved before UserData and the account are cleared. Data is then
	 * reinitialised for the logged-out account, and the reader's document path is reset to
	 * UserData's documents directory.
	 */
	private void logout() {
		AgencyLibraryApplication.GetSyncUtility().logout();

		msAccount.setStatus(NO_LOGIN);
		msAccount.setLoginSaveStatus(NO_LOGIN);

		MyBook.GetBooksManager().saveBookList();
		UserData.logout();
		msAccount.exit();
		
		UserData.initial(msAccount);
		MyBook.GetBooksManager().initial(msAccount);
		MyBook.GetCnkiArticlesDownloadManager().clearDownloadList();
		MyBook.InitView();
		ReaderExLib.SetSysMetrics("DocumentPath",
				UserData.getDocumentsDir());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// All application data is saved whenever this fragment is destroyed.
		MainActivity.SaveAllData();
	}

	public void checkUpdate(boolean promote) {
		// The answer comes back to handler as HAS_A_NEW_VERSION.
		showDialog();
		// The update checker replies to this handler with this message code.
		UserData.mUpdateInfo.mHandler = handler;
		UserData.mUpdateInfo.mMsg = HAS_A_NEW_VERSION;
		UserData.mUpdateInfo.checkUpdate(true, promote);
	}

	private void showDialog() {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setMessage(getResources().getString(
				R.string.text_check_update_msg));
		mProgressDialog.setIndeterminate(true);
		// Not cancelable, so only the HAS_A_NEW_VERSION reply closes it.
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

	}
	
	/**
	 * Each callback only defers to the base listener.
	 */
	public class MyDownloadListener extends UpdateInfo.DownloadCAJViewerLisenter{

		@Override
		public void onStart() {
			super.onStart();
		}

		@Override
		public void onLoading(long total, long current, boolean isUploading) {
			super.onLoading(total, current, isUploading);
		}

		@Override
		public void onSuccess(ResponseInfo<File> responseInfo) {
			super.onSuccess(responseInfo);
		}

		@Override
		public void onFailure(HttpException error, String msg) {
			super.onFailure(error, msg);
		}
		
	}
	
	private class MyUserLogListener  implements
	GeneralLogIn.UserLogListener {

		@Override
		public void afterLogIn(int result) {
			switch (result) {
			// The account is marked logged out. With auto-login on, data is still reloaded for the
			// account's own document directory before the logged-out layout shows.
			case NO_LOGIN:
				msAccount.setStatus(NO_LOGIN);
				if (msAccount.isAutoLogin()) {
					msAccount.getUserDir();
					ReaderExLib.SetSysMetrics("DocumentPath",
							msAccount.getUserDocumentsDir());
					UserData.initial(msAccount);
					MyBook.GetBooksManager().initial(msAccount);
					MyBook.GetCnkiArticlesDownloadManager().clearDownloadList();
					MyBook.InitView();

				}
				switchView(LOGVIEW.UNLOGIN);
				break;

				// 登陆成功提交同步数据
			case 2:
				// The account gets status 2 and save status 1 before its directory is prepared and
				// the reader, user data and books are pointed at it.
				msAccount.setStatus(2);
				msAccount.getUserDir();
				msAccount
						.setLoginSaveStatus(1);
				ReaderExLib.SetSysMetrics("DocumentPath",
						msAccount.getUserDocumentsDir());
				MyLog.v(TAG, msAccount.getUserDocumentsDir());
				UserData
						.initial(msAccount);
				MyBook.GetBooksManager().initial(msAccount);
				MyBook.GetCnkiArticlesDownloadManager()
						.clearDownloadList();
				MyBook.InitView();
				SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();
				// Reads the current flag from the sync utility, shadowing the field; a full sync
				// runs only when it is on.
				boolean auto_sync = sync.getAutoSyncStatus();
				if (auto_sync) {
					sync.doAutoSyncAll(null, 0);
				}
				switchView(LOGVIEW.LOGGEDIN);
				break;
			// Any other result code leaves the account and view unchanged.
			default:
				break;

			}
			
		}
		
	}

}
