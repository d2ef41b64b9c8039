/*
 * Holds the metadata of the currently selected item in one shared instance and drives reading or
 * downloading it. Callers set the context, type id and instance id first. Read and Download then
 * check login and reuse a local non-favorite copy when one exists; otherwise they ask SyncUtility
 * for a download url. Replies come back through mHandler: a FETCH_DOWNLOAD_URL reply queues the
 * file with the articles download manager or, when no url came back, shows a rights prompt or a
 * pay dialog, and a paid request's USER_PAY reply queues it too. The flags download and mForOpen,
 * set before each request, choose the toast text and whether the file is opened after fetching.
 */
package com.drarorel.android.agencylibrary.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.CurrentOpenCaj;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.data.server.SyncUtility.FetchDownloadUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadAndDownload {
	private BaseActivity mActivity;
	private Context mContext;
	protected String mTitle = null;
	private String mCreator=null;
	protected String mSource=null;
	protected String mSourcePy=null;
	protected String mDescription=null;
	protected String mDate=null;
	protected String mContributor =null;
	protected String mClccode=null;
	protected String mIssue=null ;
	protected String mInstanceId=null ;
	protected String mFulltext=null ;
	/**
	 * -1 means no type is set. It is also what search_String2ID yields for an unknown type name.
	 */
	private int mTypeId=-1;
	private int mDownloadedtime=-1;
	private int mYear=-1;
	private int mCitedTime=0;
	private boolean mForOpen;

	/**
	 * Each type name pairs with the id that follows it. The ids must stay contiguous from 1 to
	 * TYPE_COUNT, because search_String2ID scans exactly that range.
	 */
	public static final String YNKX_CACB = "YNKX_CACB";
	public static final int YNKX_CACB_ID =1;
	public static final String YNKX_CACM = "YNKX_CACM";
	public static final int YNKX_CACM_ID =2;
	public static final String YNKX_CACV = "YNKX_CACV";
	public static final int CACV_ID = 3;
	public static final String YNKX_PIC = "YNKX_PIC";
	public static final int PIC_ID = 4;
	public static final int TYPE_COUNT = 4;
	
	private List<String> mAuthor = null;
	private boolean download =false;
	private boolean openOnline = false;

	/**
	 * Static and shared. createJson overwrites its file id and type id with those of the last item
	 * requested.
	 */
	public static CurrentOpenCaj mCurrentOpenCaj = new CurrentOpenCaj();

	public void setActivity(BaseActivity activity){
		mActivity = activity;
	}
	public void setContext(Context context){
		mContext = context;
	}
	public static final int CLOUD = 0;
	public static final int LOCAL = 1;
	/**
	 * Read forces this back to LOCAL. Otherwise a value set through setDownloadType stays on the
	 * singleton for later calls.
	 */
	private int mDownloadType = LOCAL;
	public void setDownloadType(int downloadtype){
		mDownloadType = downloadtype;
	}
	
	public int getDownloadType(){
		return mDownloadType;
	}
	
	/**
	 * Joins the type name and instance id. For example, type 2 with id "ABC" gives
	 * "YNKX_CACM:ABC". createJson and userPay split this back on ":", taking index 0 as the type
	 * and index 1 as the file id.
	 */
	public String getInstanceIdEx() {
		return search_ID2String(getTypeId()) + ":" + mInstanceId;
	}
	/**
	 * Returns null for any id outside 1..4.
	 */
	public static String search_ID2String(int n) {
		String s = null;
		switch (n) {
		case ReadAndDownload.YNKX_CACB_ID:
			s = YNKX_CACB;
			break;
		case YNKX_CACM_ID:
			s = YNKX_CACM;
			break;
		case CACV_ID:
			s = YNKX_CACV;
			break;
		case PIC_ID:
			s = YNKX_PIC;
			break;
		}
		return s;

	}
	
	/**
	 * Maps a type id to the file extension sent as "filetype": 1 gives "teb", 2 "caj", 3 "mp4", 4
	 * "jpg", and anything else null.
	 */
	private String switchId2ExType(int type){
		String s = null;
		switch(type){
		case YNKX_CACB_ID:
			s = "teb";
			break;
		case YNKX_CACM_ID:
			s = "caj";
			break;
		case CACV_ID:
			s = "mp4";
			break;
		case PIC_ID:
			s = "jpg";
			break;			
		}
		
		return s;
	}

	/**
	 * Only the two document type names map to an extension; every other name yields an empty
	 * string.
	 */
	public String switch2ExType(String type) {
		if (type.equals(YNKX_CACB)) {
			return "teb";
		} else if (type.equals(YNKX_CACM)) {
			return "caj";
		} else {
			return "";
		}
	}

	
	/**
	 * The argument must contain a colon, or s[1] is out of bounds. For example, "YNKX_CACB:X1"
	 * sets mTypeId to 1 and mInstanceId to "X1", while an unknown prefix sets mTypeId to -1.
	 */
	public void setInstanceIdEx(String instance) {
		String s[] =  instance.split(":");
		mTypeId =  search_String2ID(s[0]);
		mInstanceId =  s[1];
	}

	/**
	 * A linear search by name that returns -1 when no id matches. search_ID2String never returns
	 * null inside the scanned range, so equals is always called on a real string.
	 */
	public static int search_String2ID(String s) {
		// type ids run from 1 to TYPE_COUNT
		for (int i = 1; i <= TYPE_COUNT; i++) {
			if (search_ID2String(i).equals(s))
				return i;
		}
		return -1;
	}
	
	public void setTitle(String title){
		mTitle = title;
	}

	/**
	 * Joins all authors with commas, so ["A","B"] becomes "A,B", and returns null when none are
	 * set. checkUserPayResult passes this, while downloadOrOpenDirect passes mCreator.
	 */
	public String getCreatorToOne(){
		String s = null;
		if(mAuthor != null && mAuthor.size() > 0){
			s = mAuthor.get(0);
			int n =  mAuthor.size();
			for(int i = 1; i<n ; i++){
				s =  s + "," + mAuthor.get(i);
			}
		}
		return s;
	}
	
	public void setCreator(String creator){
		mCreator = creator;
	}

	public String getCreator(){
		return mCreator;
	}
	public String getTitle(){
		return mTitle;
	}

	public String getFulltext(){
		return  mFulltext;
	}
	public void setTypeId(int nTypeId){
		mTypeId = nTypeId;
	}

	public int getTypeId(){return  mTypeId;}

	public void setYear(int year){
		mYear = year;
	}
	
	public void setDownLoadTime(int time){
		mDownloadedtime = time;
	}

	public void setCitedTime(int sValue){
		mCitedTime =  sValue;
	}
	/**
	 * Creates the list on first use even when the value is empty. Empty names are never added, and
	 * this method only ever appends to the list.
	 */
	public void setAutor(String sValue){
		if(mAuthor == null){
			mAuthor =  new ArrayList<String>();
			if(!sValue.isEmpty()){
				mAuthor.add(sValue);
			}
		}else{
			if(!sValue.isEmpty()){
				mAuthor.add(sValue);
			}
		}
	}
	
	public void setSource(String sValue){
		mSource =  sValue;
	}
	
	public void setDescription(String sValue){
		mDescription =  sValue;
	}
	public void setDate(String sValue){
		mDate =  sValue;
	}
	public void Contributor(String sValue){
		mContributor =  sValue;
	}
	public void setClccode(String sValue){
		mClccode =  sValue;
	}
	public void setIssue(String sValue){
		mIssue =  sValue;
	}
	public void setInstanceId(String sValue){
		mInstanceId = sValue;
	}

	public void setFulltext(String sValue){
		mFulltext = sValue;
	}

	/**
	 * Holder idiom: Inner is initialized, and the single instance built, on the first call. JVM
	 * class initialization guarantees it is built once.
	 */
	public static ReadAndDownload getInstance() {
		return Inner.instance;
	}

	// It's thread safe!!!
	private static class Inner {
		private static final ReadAndDownload instance = new ReadAndDownload();
	}

	private ReadAndDownload() {

	}

	/**
	 * initDialog must run first, because fetchDownloadUrl only shows a dialog that already exists.
	 * Setting download to false makes the later toast say the file is opening.
	 */
	public void Read() {

		initDialog(mContext);
		download = false;
		// 阅读总是下载到本地后打开，不沿用上次"云端"下载的类型
		mDownloadType = LOCAL;

		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();

		if (account.isLoginWithPrompt(mContext)) {
			Map<String, Object> dataItem = isExistDownload();

			if (dataItem != null) {
				MyBook.OpenBookData(dataItem);
			} else {
				openOnline = true;
				mForOpen = true;
				fetchDownloadUrl();
			}

		} else {
			// Clearing this lets the user request reading again after declining to log in.
			BaseActivity.mOpening = false;
		}
	}
		
	/**
	 * Unlike Read, this builds no progress dialog, so it reuses one left from an earlier Read or
	 * shows none. A non-favorite local copy only triggers the repeat-download prompt.
	 */
	public void Download() {
		
		download = true;
		
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();

		if (account.isLoginWithPrompt(mContext)) {
			Map<String, Object> dataItem = isExistDownload();
			if (dataItem != null) {
				showPrompt(R.string.text_download_repeat,mContext);
				return;
			} else {
				mForOpen = false;
				fetchDownloadUrl();
			}
		}
	}

	/**
	 * downloadOrOpenDirect fails only when the reply lacks "downurl"; the reply is then read as a
	 * rights or payment answer. When the file is queued for opening, the dialog stays up for the
	 * opener to close through DissMissProgressDialog. The boolean result is ignored by mHandler.
	 */
	private boolean checkFetchDownloadUrlResult(FetchDownloadUrl fetch) {

		if (fetch.isok) {
			
			String content = "";
			if (download) {
				content = "正在下载...";
			} else {
				content = "正在打开...";
			}
			Toast.makeText(this.mContext, content, Toast.LENGTH_SHORT).show();
			if (!downloadOrOpenDirect(fetch.json, fetch.foropen)){
				// 不会打开文件：关闭等待框，阅读键可再用
				DissMissProgressDialog();
				BaseActivity.mOpening = false;
				checkUserDownloadRights(fetch.json, fetch.foropen);
			} else if (!fetch.foropen) {
				// 只下载(也包括"云端")：不必再等待
				DissMissProgressDialog();
			}

		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			BaseActivity.mOpening = false;
			// A nonzero server code is appended to the message, as in "message(12)". This cast
			// requires mContext to be an Activity.
			if (fetch.errcode != 0)
				showPrompt(java.lang.String.format("%s(%d)",
						((Activity) mContext).getResources().getString(
								R.string.text_get_download_url_failed),
						fetch.errcode),mContext);
			else
				showPrompt(R.string.text_get_download_url_failed,mContext);
		}

		return false;
	}
	public void showPrompt(String message,Context context) {

		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.text_prompt)
		.setMessage(message)
		.setPositiveButton(R.string.text_ok,null).setIcon(R.mipmap.reader).create();

		dialog.show();
	}
	
	/**
	 * If "passed" is true, the pay dialog offers payment. Code -5 gives the recharge variant,
	 * codes -1 to -4 and -6 give fixed prompts, and any other code shows nothing. A missing field
	 * returns false without a prompt.
	 */
	private boolean checkUserDownloadRights(JSONObject json, boolean foropen) {

		boolean result = true;

		try {
			boolean passed = json.getBoolean("passed");
			if (passed) {
				showPayDialog(json, true);

			} else {
				int msgcode = json.getInt("msgcode");
				switch (msgcode) {
				case -1:
					showPrompt(R.string.text_fetch_download_url_error1,mContext);					
					
					break;
				case -2:
					showPrompt(R.string.text_fetch_download_url_error2,mContext);					
					
					break;
				case -3:
					showPrompt(R.string.text_fetch_download_url_error3,mContext);					
					
					break;
				case -4:
					showPrompt(R.string.text_fetch_download_url_error4,mContext);					
					
					break;
				case -5:
					// 余额不足
					showPayDialog(json, false);
					break;
				case -6:
					showPrompt(R.string.text_fetch_download_url_error6,mContext);					
					
					break;
				}
			}

		} catch (JSONException e) {
			result = false;
		}

		return result;
	}
	
	/**
	 * Created only by initDialog, which only Read calls.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * The dialog is built on mContext, so setContext must precede Read.
	 */
	private void initDialog(Context context) {
		progressDialog = new ProgressDialog(mContext);

		progressDialog.setMessage("请稍后..");
		progressDialog.setCanceledOnTouchOutside(false);

	}

	/**
	 * Also clears openOnline. It leaves the dialog alone when none is showing.
	 */
	public void DissMissProgressDialog(){
		openOnline = false;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * All four fields must be present, or the JSONException reaches checkUserDownloadRights. The
	 * price is shown with two decimals, so 1.5 appears as "1.50". With btnstatus true, fee_msg1 is
	 * hidden and the second button pays; otherwise it is shown and the button opens the recharge
	 * page in a browser.
	 */
	private void showPayDialog(JSONObject json, boolean btnstatus)
			throws JSONException {

		LayoutInflater factory = LayoutInflater.from(mContext);
		final View v1 = factory.inflate(R.layout.charges_prompt, null);

		TextView title = (TextView) v1.findViewById(R.id.title);
		title.setText(getTitle());

		TextView fee = (TextView) v1.findViewById(R.id.fee);
		TextView feemsg = (TextView) v1.findViewById(R.id.fee_msg);
		TextView feemsg1 = (TextView) v1.findViewById(R.id.fee_msg1);
		TextView feemsg2 = (TextView) v1.findViewById(R.id.fee_msg2);

		double price = json.getDouble("price");
		int pagecount = json.getInt("pagecount");
		double userbalance = json.getDouble("userbalance");
		double userticket = json.getDouble("userticket");

		fee.setText(String.format("%.2f", price));
		feemsg.setText(java.lang.String.format(((Activity) mContext)
				.getResources().getString(R.string.text_fee_msg_format),
				pagecount));

		feemsg2.setText(java.lang.String.format(((Activity) mContext)
				.getResources().getString(R.string.text_charges_format),
				userbalance, userticket));

		if (btnstatus) {
			feemsg1.setVisibility(View.INVISIBLE);
			new AlertDialog.Builder(mContext)
					.setIcon(R.mipmap.reader)
					.setView(v1)
					.setPositiveButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.text_pay,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									userPay();
								}
							})
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).create().show();

		} else {
			feemsg1.setVisibility(View.VISIBLE);
			new AlertDialog.Builder(mContext)
					.setIcon(R.mipmap.reader)
					.setView(v1)
					.setPositiveButton(R.string.alert_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							})
					.setNegativeButton(R.string.text_recharge,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {

									try {

										Intent intent = new Intent(
												Intent.ACTION_VIEW);
										intent.setData(Uri
												.parse("http://account.example/recharge/czzx.html"));
										((Activity)mContext).startActivityForResult(intent, 1);

									} catch (Exception e) {
										Log.e("Exception", e.toString());
										Toast.makeText(
												mContext,
												((Activity) mContext)
														.getResources()
														.getString(
																R.string.text_browser_not_installed),
												Toast.LENGTH_SHORT).show();
									}

								}
							})
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
						}
					}).create().show();
		}
	}
	
	/**
	 * Sends the same file fields as createJson, but without the organization fields and without
	 * touching mCurrentOpenCaj. The reply arrives as USER_PAY, and fetch.foropen carries the open
	 * choice to checkUserPayResult.
	 */
	private void userPay() {

		JSONObject json = new JSONObject();
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();
		try {
			String[] instance = getInstanceIdEx().split(":");

			json.put("usertoken",
					sync.getToken());
			json.put("fileid", instance[1]);
			json.put("filename", instance[1]);
			json.put("typeid", instance[0]);
			json.put("filetype", switchId2ExType(mTypeId));
			FetchDownloadUrl fetch = new FetchDownloadUrl(null);
			fetch.foropen = mForOpen;
			sync.doUserPay(json.toString(), mHandler, USER_PAY,
					fetch);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false only when "downurl" is missing. A -1 from the download manager shows a prompt
	 * but still counts as handled, so no rights check follows.
	 */
	private boolean downloadOrOpenDirect(JSONObject json, boolean bOpen) {

		boolean result = true;

		try {
			String url = json.getString("downurl");

			int retval = MyBook.GetCnkiArticlesDownloadManager().addToDownloadList (url,
					AgencyLibraryApplication.GetSyncUtility(),
					getInstanceIdEx(), getTitle(),getCreator() , MyBook
							.GetBooksManager(), bOpen);
			if (retval == -1) {
				showPrompt(R.string.text_get_download_url_failed,mContext);
			}

		} catch (JSONException e) {
			result = false;
		}

		return result;
	}

	/**
	 * Only "pay" equal to 1 queues the file. A failed request, another pay value or a missing
	 * field all end in the pay-failed prompt.
	 */
	private void checkUserPayResult(FetchDownloadUrl fetch) {

		if (fetch.isok) {

			try {
				int pay = fetch.json.getInt("pay");
				if (pay == 1) {
					String url = fetch.json.getString("downurl");
					int retval = MyBook.GetCnkiArticlesDownloadManager().addToDownloadList(
							url,
							AgencyLibraryApplication.GetSyncUtility(),
							getInstanceIdEx(),
							getTitle(),
							getCreatorToOne(),
							MyBook.GetBooksManager(), fetch.foropen);

					if (retval == -1) {
						showPrompt(R.string.text_get_download_url_failed,mContext);			
					}

					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		showPrompt(R.string.text_pay_failed, mContext);
	}
	
	/**
	 * These are the message "what" codes that mHandler dispatches on.
	 */
	private static final int FETCH_DOWNLOAD_URL = 5;
	private static final int USER_PAY = 6;
	/**
	 * Public because getDownloadUrl posts its reply to the caller's handler with this code.
	 */
	public static final int FETCH_DOWNLOAD_URL_VIDEO_IMAGE = 7;
	
	/**
	 * The no-argument Handler binds to the Looper of the thread that first calls getInstance. That
	 * thread must have a Looper, or construction throws.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case FETCH_DOWNLOAD_URL: {
				FetchDownloadUrl fetch = (FetchDownloadUrl) msg.obj;
				checkFetchDownloadUrlResult(fetch);					
			}
				break;
			case USER_PAY: {
				FetchDownloadUrl fetch = (FetchDownloadUrl) msg.obj;
				checkUserPayResult(fetch);
			}
				break;

			}
		}
	};
	/**
	 * The request is asynchronous: the reply reaches mHandler as FETCH_DOWNLOAD_URL, carrying the
	 * current mForOpen.
	 */
	private void fetchDownloadUrl() {

		JSONObject json = new JSONObject();
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();

		if(progressDialog!=null){
			progressDialog.show();
		}

		try {

			createJson(json,sync);
			FetchDownloadUrl fetch = new FetchDownloadUrl(null);
			fetch.foropen = mForOpen;
			sync.doFetchDownloadUrl(json.toString(),mHandler,FETCH_DOWNLOAD_URL,fetch);

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.DismissWaitDialog();
		}
	}

	/**
	 * Exceptions are caught and printed here, so fetchDownloadUrl may still send a partly filled
	 * request. The "isband" field is "1" only when an organization account is in use. The
	 * organization name and password are sent empty unless a current organization account is
	 * selected.
	 */
	private void createJson(JSONObject json,SyncUtility sync){

		try{

			String instance[] = getInstanceIdEx().split(":");
			json.put("usertoken",sync.getToken());
			json.put("fileid", instance[1]);
			json.put("filename", instance[1]);
			json.put("typeid", instance[0]);
			json.put("filetype", switchId2ExType(mTypeId));

			// The field is public and static, so it is rebuilt if it has been set to null.
			if(mCurrentOpenCaj == null)
				mCurrentOpenCaj = new CurrentOpenCaj();

			mCurrentOpenCaj.setFileid(instance[1]);
			mCurrentOpenCaj.setTypeid(instance[0]);

			if(UserData.mUseOrgAccount){
				json.put("isband", "1");  
				// 存在使用单位账号 但没设置当前单位账号 mCurrentOrgAccount==0
				if (UserData.mCurrentOrgAccount!=0) {					
					json.put("orgname", UserData.getCurrentOrgAccountName());  
					json.put("orgpwd",UserData.getCurrentOrgAccountPassword());
				} else {
					json.put("orgname", "");  
					json.put("orgpwd","");
				}
			}
			else{
				json.put("isband", "0");
				json.put("orgname", "");  
				json.put("orgpwd","");
			}
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	// Requests the download url and posts the result to the given handler.
	public void getDownloadUrl(Handler handler){
		// Shows no progress dialog and tags the reply as FETCH_DOWNLOAD_URL_VIDEO_IMAGE. The
		// caller's handler therefore gets the raw reply, which never passes through
		// checkFetchDownloadUrlResult.
		JSONObject json = new JSONObject();
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();

		try {
			createJson(json,sync);
			FetchDownloadUrl fetch = new FetchDownloadUrl(null);
			fetch.foropen = mForOpen;
			sync.doFetchDownloadUrl(json.toString(),handler,FETCH_DOWNLOAD_URL_VIDEO_IMAGE,fetch);

		} catch (Exception e) {
			e.printStackTrace();
			MainActivity.DismissWaitDialog();
		}

	}

	public void showPrompt(int resid,Context context) {

		AlertDialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.text_prompt)
		.setMessage(resid)
		.setPositiveButton(R.string.text_ok,null).setIcon(R.mipmap.reader).create();

		dialog.show();
	}
	
	/**
	 * Looks up the local library by the combined instance id. An entry flagged as a favorite
	 * counts as not downloaded, so Read fetches it and Download proceeds.
	 */
	private Map<String, Object> isExistDownload() {

		BooksManager bookmanager = MyBook.GetBooksManager();
		Map<String, Object> dataItem = bookmanager
				.lookupBookByInstance(getInstanceIdEx());
		if (dataItem != null) {
			if (BooksManager.isFavorites(dataItem))
				dataItem = null;
		}
		return dataItem;
	}
}
