/*
 * Hosts the app's main screen: a bottom bar of four tabs that swaps three fragments in one content
 * area and a web home view. It also owns a main-thread Handler that other code reaches through
 * static methods. onCreate stores this activity and its handler in static fields, builds the image
 * options, creates all three fragments and selects the knowledge-base tab. It then loads user
 * settings, the account and the CAJ reader manager. Static helpers such as ShowWaitDialog,
 * ToastMessage, SaveAllData and InstallApk only post messages, so they do nothing before onCreate
 * sets msHandler, and their work runs later on the main thread.
 */
package com.drarorel.android.agencylibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.base.BaseFragment;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.home.HomeFragment;
import com.drarorel.android.agencylibrary.kp.HomeWebFragment;
import com.drarorel.android.agencylibrary.my.MyFragment;
import com.drarorel.android.agencylibrary.util.MyLog;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.cajcloud.HelpActivity;
import com.drarorel.android.cajreader.CAJReaderManager;
import com.drarorel.android.data.UpdateInfo;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Created on the main thread with the activity, so every case here may touch views and
	 * dialogs. Static callers reach it through msHandler, and message codes without a case fall to
	 * default and are ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case CHECK_UPDATE:
				// arg1 is passed straight through to the update check; the sender chooses its
				// value.
				UserData.mUpdateInfo.checkUpdateDownLoad(MainActivity.this,
						msg.arg1, true);
				break;
			case WAIT_DIALOG:
				// Nothing is shown once the activity is finishing. The prompt id goes into
				// mWaitMessageResId before showDialog so the dialog built for WAIT_DIALOG_ID can
				// read it; ShowWaitDialog sends 0.
				if (!isFinishing()) {
					mWaitMessageResId = msg.arg1;
					showDialog(WAIT_DIALOG_ID);
				}
				break;
			case DISSMISS_WAIT_DIALOG:
				// dismissDialog throws for an id that was never shown through showDialog, so it is
				// called only once the wait dialog exists.
				if (mWaitprogressDialog != null) {
					dismissDialog(WAIT_DIALOG_ID);
				}
				break;
			case TOAST:
				// msg.obj must not be null.
				Toast.makeText(MainActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
				break;
			case FINISH_DIRECT:
				AgencyLibraryApplication.finishActivitys();
				break;
			case INSTALL_APK:
				// InstallApk(String) sets arg1 to 1, so that path also closes the force-version
				// dialog and calls FinishDirect after the install is started.
				Uri apkUri = (Uri) msg.obj;
				UpdateInfo.InstallApk(apkUri, MainActivity.this);
				if (msg.arg1 == 1) {
					dismissForceVersionDlg();
					FinishDirect();
				}
				break;
		
			case SAVE_ALL_DATA:
				saveAllData();
				break;
			
			case WEBHOME:
				// Only indices 0 to 4 are accepted; any other value leaves tabs and views
				// unchanged. Example: homeWebNav(2) with data loaded moves the home fragment to
				// item 2, then shows the knowledge-base tab.
				if (msg.arg1 < 0 || msg.arg1 > 4) {
					break;
				}
				if (mHomeFragment != null && mHomeFragment.getDataLoaed()) {
					mHomeFragment.gotoIndicateItem(msg.arg1);
					setTabSelection(FRAGMENTSHOW.KNOWLEDGEBASE);
				} else {
					setTabSelection(FRAGMENTSHOW.KNOWLEDGEBASE, msg.arg1);
				}
				findViewById(R.id.homewebfragment).setVisibility(View.GONE);
				findViewById(R.id.main).setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Size of mFragmntLists: slot 0 home, 1 library, 2 my.
	 */
	private static final int VIEW_COUNT = 3;
	/**
	 * Set in onCreate; installAPK uses it as the context for the install.
	 */
	private static Context mContext;
	static final String TAG = "MainActivity";
	public static final int LOGINRESULT = 11;
	public static final int CHANNELRESULT = 10;
	public static final int CHANNELREQUEST = 1;
	public static final int PAGERENDER_RESULT_CODE = 0;
	public static final int WEBVIEW_RESULT_CODE = 1;
	public static final int STOP_SPLASH = 8;
	public static final int VIDEO = 2;
	public static final int BOOK = 0;
	public static final int PICTURE = 3;
	public static final int JOURNAL = 1;
	public static final int QUESTION = 4;

	public static final int VIEW_SWITCH = 0;
	public static final int FINISH = 3;
	public static final int VIEW_BACK_TO_LAST = 5;
	public static final int VIEW_HOME = 0;
	public static final int VIEW_LIBRARY = 1;
	public static final int VIEW_PERSON = 2;
	public static final int VIEW_SETUP = 3;
	public static final int VIEW_MESSAGE = 4;
	public static final int FLING_MSG = 6;
	public static final int INIT_ACTIVITY = 11;
	public static final int WAIT_DIALOG = 13;
	public static final int DISSMISS_WAIT_DIALOG = 14;
	public static final int TOAST = 15;
	public static final int VIEW_VISIBLE = 16;
	public static final int VIEW_VISIBLE_REFRESH = 17;
	public static final int FORCE_VERSION = 18;
	public static final int FINISH_DIRECT = 19;
	public static final int INSTALL_APK = 20;
	public static final int DOWNLOAD_APK_PROGRESS = 21;
	public static final int DOWNLOAD_APK_FAILED = 22;
	public static final int CHECK_UPDATE = 1;
	public static final int SHOW_NAVI_BAR = 23;
	public static final int RESTART_APP = 24;
	public static final int SAVE_ALL_DATA = 25;
	public static final int RESTART_KEEPALIVE = 26;
	public static final int RESETHEARTBEAT = 27;
	public static final int POSTHEARTBEAT = 28;
	public static final int SHOW_QR_ERROR = 29;
	public static final int WEBHOME = 30;
	/**
	 * Created by initCaJData during onCreate and null before that; getCajManager returns it as it
	 * is.
	 */
	public static CAJReaderManager mCajManager;

	/**
	 * Static, so it outlives a single activity. initFragments fills it, hideFragments hides each
	 * non-null entry, and removeFragment nulls every slot after restored fragments are removed.
	 */
	public static Fragment[] mFragmntLists = new Fragment[VIEW_COUNT];

	private HomeFragment mHomeFragment;
	private BaseFragment mBaseFragment;
	private MyFragment mMyFragment;
	// 底部导航栏
	private ImageView mHomeimg;
	private TextView mHometxt;
	private ImageView mBaseimg;
	private TextView mBasetxt;
	private ImageView mMeimg;
	private TextView mMetxt;
	private Common mCommon;
	// 底部导航小知识
	private ImageView mKB_img;
	private TextView mKnowledgeBase;

	private FragmentManager mFragmentManager;
	private FragmentTransaction transaction;
	private HomeWebFragment webFragment;
	private RelativeLayout mHome;
	private RelativeLayout mKbFragment;
	private RelativeLayout mBase;
	private RelativeLayout mMy;
	/**
	 * dismissForceVersionDlg interrupts this thread while it is alive.
	 */
	Thread force_version_thread = null;
	private enum FRAGMENTSHOW {
		HOME, KNOWLEDGEBASE, BASE, MY
	}

	/**
	 * The tab shown last. It is set during onCreate by setTabSelection.
	 */
	public static FRAGMENTSHOW mCurrentFragment;

	/**
	 * Every image state (loading, empty uri, failure) shows resid, with caching in memory and on
	 * disk and full ARGB_8888 colour. The decoding options are then changed in place: inScaled
	 * false keeps density scaling off, and the purgeable flags let older platforms reclaim bitmap
	 * memory.
	 */
	private void initDisplayImageOptions(int resid) {
		msDisplayImageOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(resid).showImageForEmptyUri(resid)
				.showImageOnFail(resid).cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.ARGB_8888).build();
		BitmapFactory.Options op = msDisplayImageOptions.getDecodingOptions();
		op.inInputShareable = true;
		op.inPurgeable = true;
		op.inScaled = false;
	}

	public static DisplayImageOptions msDisplayImageOptions;

	private static MainActivity instance;

	public static Handler msHandler;
	public static int mLocalInterval = 600000;
	private static OkHttpClient mHttp;

	/**
	 * Creates the client lazily on the first call and returns that same instance afterwards.
	 */
	public static OkHttpClient getHttpClient() {
		if (mHttp == null) {
			mHttp = new OkHttpClient();
		}
		return mHttp;
	}

	/**
	 * Posts FINISH_DIRECT so AgencyLibraryApplication.finishActivitys runs on the main thread;
	 * this is a no-op before msHandler is set.
	 */
	public static void FinishDirect() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(FINISH_DIRECT);
		}
	}

	public static void Finish() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(FINISH);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// msHandler is set before initViews and initCaJData so that static helpers called during
		// setup can post. The fragment manager must exist before initViews, which begins
		// transactions with it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContext = this;
		instance = this;
		msHandler = mHandler;
		mFragmentManager = getSupportFragmentManager();
		initDisplayImageOptions(R.drawable.bookcover);
		mCommon = new Common(this);
		mCommon.init();
		MyLog.v(TAG, "OnCreate");
		initViews();
		initCaJData();
	}

	private void initCaJData() {
		UserData.init(getApplicationContext());
		UserData.loadSetting(getSharedPreferences("cnki_cajviewercloud", Context.MODE_PRIVATE));
		// 首次运行显示帮助页
		if (UserData.mFirstRun) {
			UserData.mFirstRun = false;
			startActivity(new Intent(this, HelpActivity.class));
		}
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		account.setContext(this);
		UserData.initial(account);

		String dirpath = UserData.getRootDir();
		File dir = new File(dirpath);
		// mkdir creates only the last level of the path, and the reader manager below is given
		// this path either way.
		if (!dir.exists()) {
			dir.mkdir();
		}
		File logfile = new File(dir, "main.log");
		Log.d(TAG, "dir " + dir.getAbsolutePath());

		// One font directory, root/Fonts, is handed to the reader; the list is copied into the
		// String[] that init takes.
		ArrayList<String> fonts = new ArrayList<String>();
		fonts.add(UserData.getRootDir() + "/Fonts");
		String[] fontDirs = new String[fonts.size()];
		fonts.toArray(fontDirs);
		mCajManager = new CAJReaderManager();
		mCajManager.init(getApplicationContext(), dir.getAbsolutePath(),
				logfile.getAbsolutePath(), 3, fontDirs);
	}

	public static CAJReaderManager getCajManager() {
		return mCajManager;
	}

	@Override
	public void onClick(View v) {
		// Each of the four bottom-bar layouts maps to one tab; initViews registers this activity
		// as their listener.
		switch (v.getId()) {
		case R.id.bot_library_layout:
			setTabSelection(FRAGMENTSHOW.BASE);
			break;
		case R.id.bot_home_layout:
			setTabSelection(FRAGMENTSHOW.HOME);
			break;
		case R.id.bot_kb_layout:
			setTabSelection(FRAGMENTSHOW.KNOWLEDGEBASE);
			break;
		case R.id.tab_me_layout:
			setTabSelection(FRAGMENTSHOW.MY);
			break;
		default:
			break;
		}
	}

	AlertDialog forceVersionDlg;
	View force_version_prompt_view;

	/**
	 * Stops the force-version worker if it is alive, then closes the dialog and drops both
	 * references, so a later installAPK skips the button update.
	 */
	void dismissForceVersionDlg() {
		if (force_version_thread != null) {
			if (force_version_thread.isAlive()) {
				force_version_thread.interrupt();
			}
		}
		if (forceVersionDlg != null) {
			forceVersionDlg.dismiss();
			forceVersionDlg = null;
			force_version_prompt_view = null;
		}
	}

	public static void ShowWaitDialog() {
		ShowWaitDialogWithPrompt(0);
	}

	/**
	 * Packs the resource id into arg1 of a WAIT_DIALOG message; does nothing before msHandler is
	 * set.
	 */
	public static void ShowWaitDialogWithPrompt(int resid) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage();
			msg.what = WAIT_DIALOG;
			msg.arg1 = resid;
			msHandler.sendMessage(msg);
		}
	}

	public static void DismissWaitDialog() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(DISSMISS_WAIT_DIALOG);
		}
	}

	/**
	 * 初始化组件
	 */
	private void initViews() {
		mHometxt = (TextView) findViewById(R.id.bot_home_text);
		mBasetxt = (TextView) findViewById(R.id.bot_library_text);
		mMetxt = (TextView) findViewById(R.id.bot_me_text);
		mKnowledgeBase = (TextView) findViewById(R.id.bot_kb_txt);
		mKB_img = (ImageView) findViewById(R.id.bot_kb_img);
		mHomeimg = (ImageView) findViewById(R.id.bot_home_image);
		mBaseimg = (ImageView) findViewById(R.id.bot_library_image);
		mMeimg = (ImageView) findViewById(R.id.bot_me_image);
		webFragment = (HomeWebFragment) getSupportFragmentManager()
				.findFragmentById(R.id.homewebfragment);

		// Fragments must exist before a tab is chosen. initFragments adds all three and hides
		// library and my, then the knowledge-base tab shows home. The index 0 argument is set on
		// the home fragment that already exists.
		initFragments();
		setTabSelection(FRAGMENTSHOW.KNOWLEDGEBASE);
		//设置fragmentindex显示为0;
		if(mHomeFragment != null){
			Bundle bundle = new Bundle();
			bundle.putInt("index", 0);
			mHomeFragment.setArguments(bundle);
		}
		mHome = (RelativeLayout) findViewById(R.id.bot_home_layout);
		mHome.setOnClickListener(this);
		mKbFragment = (RelativeLayout) findViewById(R.id.bot_kb_layout);
		mKbFragment.setOnClickListener(this);
		mBase = (RelativeLayout) findViewById(R.id.bot_library_layout);
		mBase.setOnClickListener(this);
		mMy = (RelativeLayout) findViewById(R.id.tab_me_layout);
		mMy.setOnClickListener(this);
	}

	/**
	 * Resets all four labels and icons to grey; setTabSelection then colours only the chosen tab
	 * blue.
	 */
	private void clearSelection() {
		mHometxt.setTextColor(getResources().getColor(R.color.bot_txt_nor));
		mBasetxt.setTextColor(getResources().getColor(R.color.bot_txt_nor));
		mMetxt.setTextColor(getResources().getColor(R.color.bot_txt_nor));
		mKnowledgeBase.setTextColor(getResources().getColor(R.color.bot_txt_nor));
		mKB_img.setImageResource(R.mipmap.kb_gray);
		mHomeimg.setImageResource(R.mipmap.home_gray);
		mBaseimg.setImageResource(R.mipmap.library_gray);
		mMeimg.setImageResource(R.mipmap.me_gray);
	}

	/**
	 * Builds one transaction that hides every listed fragment, sets which container is visible,
	 * and shows the chosen fragment, creating and adding it on first use; the commit comes last. A
	 * new transaction is begun only when the field is already non-null, which holds after
	 * initFragments.
	 */
	private void setTabSelection(FRAGMENTSHOW fragment_show, int index) {
		clearSelection();
		if (transaction != null) {
			transaction = mFragmentManager.beginTransaction();
		}

		hideFragments(transaction);
		// The web home shows on its tab only and the fragment container on the others; the
		// library's top bar (download/history switch, edit button) shows on the library tab only.
		findViewById(R.id.homewebfragment).setVisibility(
				fragment_show == FRAGMENTSHOW.HOME ? View.VISIBLE : View.GONE);
		findViewById(R.id.main).setVisibility(
				fragment_show == FRAGMENTSHOW.HOME ? View.GONE : View.VISIBLE);
		findViewById(R.id.library_top_bar).setVisibility(
				fragment_show == FRAGMENTSHOW.BASE ? View.VISIBLE : View.GONE);
		switch (fragment_show) {
		case HOME:
			mHometxt.setTextColor(getResources().getColor(R.color.common_blue));
			mHomeimg.setImageResource(R.mipmap.home_blue);
			break;
		case KNOWLEDGEBASE:
			// The knowledge-base tab shows mHomeFragment and records HOME as the current tab.
			mCurrentFragment = FRAGMENTSHOW.HOME;
			mKnowledgeBase.setTextColor(getResources().getColor(R.color.common_blue));
			mKB_img.setImageResource(R.mipmap.kb_blue);
			if (mHomeFragment == null) {
				mHomeFragment = new HomeFragment();
				mFragmntLists[0] = mHomeFragment;
				transaction.add(R.id.content, mHomeFragment);
				if(index >-1){
					Bundle bundle = new Bundle();
					bundle.putInt("index", index);
					mHomeFragment.setArguments(bundle);
				}
			}
			transaction.show(mHomeFragment);
			break;
		case BASE:
			mCurrentFragment = FRAGMENTSHOW.BASE;
			mBasetxt.setTextColor(getResources().getColor(R.color.common_blue));
			mBaseimg.setImageResource(R.mipmap.library_blue);
			if (mBaseFragment == null) {
				mBaseFragment = new BaseFragment();
				mFragmntLists[1] = mBaseFragment;
				Log.v(TAG, "add init");
				transaction.add(R.id.content, mBaseFragment);
			}
			transaction.show(mBaseFragment);
			break;
		case MY:
			mCurrentFragment = FRAGMENTSHOW.MY;
			mMetxt.setTextColor(getResources().getColor(R.color.common_blue));
			mMeimg.setImageResource(R.mipmap.me_blue);
			if (mMyFragment == null) {
				mMyFragment = new MyFragment();
				mMyFragment.setContext(this);
				mFragmntLists[2] = mMyFragment;
				transaction.add(R.id.content, mMyFragment);
			}
			transaction.show(mMyFragment);
			break;
		default:
			if (mHomeFragment == null) {
				mHomeFragment = new HomeFragment();
				mFragmntLists[0] = mHomeFragment;
				transaction.add(R.id.content, mHomeFragment);

			} else {
				transaction.show(mHomeFragment);
			}
		}
		transaction.commit();
	}

	/**
	 * -1 means no index argument is given to a newly created home fragment.
	 */
	private void setTabSelection(FRAGMENTSHOW fragment_show) {
		setTabSelection(fragment_show, -1);
	}

	/**
	 * Null slots are skipped, so this works before all fragments exist.
	 */
	private void hideFragments(FragmentTransaction transaction) {
		for (int i = 0; i < mFragmntLists.length; i++) {
			if (mFragmntLists[i] != null) {
				transaction.hide(mFragmntLists[i]);
			}
		}
	}

	/**
	 * Restored fragments are removed first so no tab is added twice. Home, library and my are then
	 * added to the content area in one transaction, each only if its field is null, and only home
	 * is left visible.
	 */
	private void initFragments() {
		removeFragment();
		transaction = mFragmentManager.beginTransaction();

			if (mHomeFragment == null) {
				mHomeFragment = new HomeFragment();
				mFragmntLists[0] = mHomeFragment;
				transaction.add(R.id.content, mHomeFragment);
			}
		if (mBaseFragment == null) {
			mBaseFragment = new BaseFragment();
			mFragmntLists[1] = mBaseFragment;
			transaction.add(R.id.content, mBaseFragment);
		}
		if (mMyFragment == null) {
			mMyFragment = new MyFragment();
			mMyFragment.setContext(this);
			mFragmntLists[2] = mMyFragment;
			transaction.add(R.id.content, mMyFragment);
		}
		transaction.hide(mBaseFragment);
		transaction.hide(mMyFragment);
		transaction.commit();
	}

	private void removeFragment() {
		transaction = mFragmentManager.beginTransaction();
		// After a recreate the manager has restored the earlier fragments into the content area.
		for (Fragment fragment : mFragmentManager.getFragments()) {
			// Only fragments in the content area are removed; the web home fragment lives in its
			// own container and stays.
			if (fragment.getId() == R.id.content) {
				transaction.remove(fragment);
			}
		}
		// With nothing to remove, as on a first start, the array keeps its entries and no commit
		// happens.
		if (!transaction.isEmpty()) {
			for (int i = 0; i < mFragmntLists.length; i++) {
				mFragmntLists[i] = null;
			}
			// at once, before the restored fragments make their views
			transaction.commitNow();
		}

	}

	private void saveSetting() {
		Log.d(TAG, "saveSetting");
		SharedPreferences settings = getSharedPreferences("cnki_cajviewercloud",
				Context.MODE_PRIVATE);
		UserData.saveSetting(settings);
	}

	/**
	 * Saves in a fixed order: settings, the book list, book classes, then the user config.
	 */
	public void saveAllData() {
		// 保存当前书籍列表
		saveSetting();
		MyBook.GetBooksManager().saveBookList();
		UserData.saveBookClass();
		// 保存配置文件
		UserData.saveUserConfig();
	}

	/**
	 * Posts SAVE_ALL_DATA so saveAllData runs on the main thread whichever thread calls this.
	 */
	public static void SaveAllData() {
		if (msHandler != null) {
			msHandler.sendEmptyMessage(SAVE_ALL_DATA);
		}
	}

	/**
	 * arg1 = 1 tells the handler to also close the force-version dialog and call FinishDirect
	 * after starting the install.
	 */
	public static void InstallApk(String uri) {
		if (msHandler != null) {
			Message msg = msHandler.obtainMessage(INSTALL_APK, Uri.parse(uri));
			msg.arg1 = 1;
			msHandler.sendMessage(msg);
		}
	}

	/**
	 * If the force-version dialog view is still held, its download button becomes an enabled
	 * install button. The APK is then installed from a fixed name under the root directory.
	 */
	public void installAPK() {
		if (force_version_prompt_view != null) {
			Button download = (Button) force_version_prompt_view.findViewById(R.id.download_button);
			download.setText(R.string.text_install);
			download.setEnabled(true);
		}
		String path = UserData.getRootDir() + "/AgencyLibrary.apk";
		Uri uri = Uri.fromFile(new File(path));
		UpdateInfo.InstallApk(uri, mContext);
	}

	

	@Override
	protected void onPause() {
		MyLog.v(TAG, "onPause");

		super.onPause();

	}

	@Override
	protected void onDestroy() {
		// Scan records are saved before the activity is torn down.
		Scanrecord.getInstance().saveRecord();
		super.onDestroy();
	}

	/**
	 * Shows s as a short toast on the main thread, whichever thread calls this.
	 */
	public static void ToastMessage(String s) {
		if (MainActivity.msHandler != null) {
			Message msg = MainActivity.msHandler.obtainMessage();
			msg.what = TOAST;
			msg.obj = s;
			msHandler.sendMessage(msg);
		}
	}
	public static MainActivity getInstance() {
		return instance;
	}

	/**
	 * Returns null while no activity has run onCreate.
	 */
	public static BaseFragment getBaseFragment() {
		return MainActivity.getInstance() == null ? null : MainActivity
				.getInstance().mBaseFragment;
	}
	@Override
	public void onBackPressed() {
		// While the web home is visible and has history, Back goes to the previous page. Otherwise
		// every activity in the application's list is finished, not only this one.
		if (webFragment != null && webFragment.isVisible()
				&& webFragment.canGoBack()) {
				webFragment.onBackPress();
		}else{
		for (int i = 0; i < AgencyLibraryApplication.mActivityList.size(); i++) {
			AgencyLibraryApplication.mActivityList.get(i).finish();
		}
		}
	}
	/**
	 * Posts the change instead of switching directly, so it runs later on the main thread; the
	 * handler ignores indices outside 0 to 4.
	 */
	public void homeWebNav(int index){
		Message msg = mHandler.obtainMessage();
		msg.what = WEBHOME;
		msg.arg1 = index;
		mHandler.sendMessage(msg);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// Results go to the library tab whichever tab is current: its shelf started the reader or
		// the document picker, also when a reading began on another tab.
		mBaseFragment.onActivityResult(requestCode, resultCode, data);
		
	}
	
}
