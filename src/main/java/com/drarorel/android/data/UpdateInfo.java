/*
 * Holds one app update record parsed from a server XML feed, and drives the checking, downloading
 * and installing of the new APK. checkUpdate runs checkUpdateDownLoad() on a background thread,
 * which fetches the XML and fills this object's fields through UpdateInfoParserHandler. It then
 * posts a Message to mHandler carrying this object and a status from haveNewVersionStatus.
 * checkUpdateDownLoad(Context, int, boolean) takes such a status, shows prompts and calls
 * downloadCAJViewer, whose callbacks store progress in shared preferences under "updateStatus",
 * "lastUpdateVersion" and "lastUpdateVersionName" for the next check to read. A second path,
 * DownloadCAJViewer, queues the file with the system DownloadManager and polls it from a static
 * thread, while getDownloadStatus and haveCompleteUpdate look up that download by mDownloadId.
 */
package com.drarorel.android.data;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.HttpGetThread;
import com.drarorel.android.util.MySharedPreferences;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URI;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UpdateInfo {
	
	private static final	String TAG = "UpdateInfo";
	
	public final static int NO_NEWVERSION = 0;		//没有新版本
	/**
	 * Used as Message.what for the message posted by the checkUpdate thread; the receiver of
	 * mHandler distinguishes update results by it.
	 */
	public int mMsg = 0;
	
	/***
	 * 获得下载、安装状态
	 */
	public final static int UPDATESTATUS_NODOWNLOAD		 = 1;	//未下载
	/**
	 * These status values are stored under "updateStatus" by the download callbacks and returned
	 * unchanged by haveNewVersionStatus, so they also travel as Message.arg1 and select the case
	 * in checkUpdateDownLoad(Context, int, boolean).
	 */
	public final static int UPDATESTATUS_DOWNLOADING	 = 2;	//正在下载
	public final static int UPDATESTATUS_DOWNLOADCOMPLETED	= 3;	//下载完成
	public final static int UPDATESTATUS_DOWNLOADPAUSE	 = 4;	//下载暂停
	
	public  String mVersionName = null;
	public  int	  mCurrentVersionCode = 0; //当前版本号
	/**
	 * Filled from the "version-code" element and compared against mCurrentVersionCode and the
	 * stored "lastUpdateVersion".
	 */
	public  int	  mVersionCode = 0;		//新版本号
	public  String mDownloadUrl = null;
	public  String mVersionInfo = null;
	public  String mCurrentVersionName = null;
	/**
	 * An empty value skips the once-a-day throttle in checkUpdate; otherwise it must be text that
	 * GeneralUtil.FormatParse can read back, as written by GeneralUtil.getTodayString.
	 */
	public  String mCheckUpdateDate = "";
	public  Handler mHandler = null;
	/**
	 * Set from checkUpdate's promote argument just before the message is sent, so the receiver can
	 * read it through msg.obj.
	 */
	public  boolean download_promote = true;
	
	/**
	 * Static, so it is shared by every instance and replaced by each checkUpdate call that passes
	 * the date check.
	 */
	private static Thread msCheckUpdateThread = null;
	
	/**
	 * A value of -1 makes getDownloadStatus and haveCompleteUpdate return at once; the polling
	 * thread in DownloadCAJViewer reads this field through UserData.mUpdateInfo.
	 */
	public long mDownloadId;
	
	// 获取CAJViewer是否下载完成
	public int getDownloadStatus(String versionName)
	{
		// Stays -1 when there is no id, no matching row, no local URI, no name prefix, a version
		// mismatch or a missing file; otherwise it becomes a DownloadManager STATUS_* value.
		int nRet = -1;
		if(mDownloadId == -1) return nRet;
		DownloadManager downloadManager = null;
		downloadManager = MyBook.msDownloadManager;
		
		DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mDownloadId);
        Cursor cursor = downloadManager.query(query);
        
        if (cursor.moveToFirst())
        {
        	int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);    		
        	String fileName = cursor.getString(columnIndex);    		
        	if(fileName != null) {
        		// The version is cut out of the file name, for example ".../cajviewer_1.2.3.apk"
        		// gives "1.2.3" via the ".apk" index, and ".../cajviewer_1.2.3-1.apk" gives
        		// "1.2.3" via the '-' index.
        		int end = fileName.indexOf("cajviewer_");
        		if(end != -1) {
        			end +=  "cajviewer_".length();
            	    String tmp = fileName.substring(end);
            	    int vend = tmp.indexOf('-');
            	    if(vend == -1) 
            	    {
            	    	vend = tmp.indexOf(".apk");
            	    }
            	    String version = tmp.substring(0, vend);
            	    if(version.equals(versionName))
            	    {
                		// COLUMN_LOCAL_URI holds a file URI string, so URI.create is needed for
                		// File; the exists check rejects a record whose file was removed.
                		File file = new File(URI.create(fileName));
                		if(file.exists())
                		{
			        		columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
			        		nRet = cursor.getInt(columnIndex);
                		}
            	    }
        		}
        	}
        }
        
        cursor.close();
		return nRet;
	}

	public boolean isDownloadComplete(String versionName)
	{
		int nRet = getDownloadStatus(versionName);
		// True only for STATUS_SUCCESSFUL; -1 (no matching download) counts as not complete.
		return (nRet == -1) ? false: (nRet == DownloadManager.STATUS_SUCCESSFUL);
	}
	public boolean isDownloading(String versionName)
	{
		int nRet = getDownloadStatus(versionName);
		// True for every found status except STATUS_FAILED, so pending, running, paused and even
		// successful downloads all count.
		return (nRet == -1) ? false: (nRet != DownloadManager.STATUS_FAILED);
	}
	
	
	
	//0 等于 1 大于
	public int versionCompare(String left, String right){
		int ret = -1;
		
		// The do/while(false) lets each decided case leave with break and share the single return.
		do{
			if(left == null) break;
			if(right == null) {
				ret = 1;
				break;
			}
			
			if(left.equals(right)){
				ret = 0;
				break;
			}
			
			String[] leftDig = left.split("\\.");
			String[] rightDig = right.split("\\.");
			
			if(leftDig.length != 3){
				break;
			} else if(rightDig.length != 3){
				ret = 1;
				break;
			}
			
			if(Integer.valueOf(leftDig[0]) < Integer.valueOf(rightDig[0])){
				break;
			}
			
			if(Integer.valueOf(leftDig[0]) > Integer.valueOf(rightDig[0])){
				ret = 1;
				break;
			}
			
			if(Integer.valueOf(leftDig[1]) < Integer.valueOf(rightDig[1])){
				break;
			}
			
			if(Integer.valueOf(leftDig[1]) > Integer.valueOf(rightDig[1])){
				ret = 1;
				break;
			}
			
			if(Integer.valueOf(leftDig[2]) < Integer.valueOf(rightDig[2])){
				break;
			}
			
			if(Integer.valueOf(leftDig[2]) > Integer.valueOf(rightDig[2])){
				ret = 1;
				break;
			}
			
			ret = 0;

			
			
		}while(false);
		
		return ret;
		
	}
	
	// 获取CAJViewer是否下载完成
	public String haveCompleteUpdate(StringBuffer sbversion) {
		String fileUri = null;
		if(mDownloadId == -1) return fileUri;
		
		DownloadManager downloadManager = null;
		downloadManager = MyBook.msDownloadManager;
		
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(mDownloadId);
		Cursor cursor = downloadManager.query(query);
		
		if (cursor.moveToFirst())
		{
			int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);    		
			String fileName = cursor.getString(columnIndex);
			if(fileName != null) {
				int end = fileName.indexOf("cajviewer_");
				if(end != -1) {
					end +=  "cajviewer_".length();
					String tmp = fileName.substring(end);
					int vend = tmp.indexOf('-');
					if(vend == -1) 
					{
						vend = tmp.indexOf(".apk");
					}
					String version = tmp.substring(0, vend);
					
					// 大于当前版本
					if(versionCompare(version, mCurrentVersionName) > 0) {
						File file = new File(URI.create(fileName));
						if(file.exists())
						{
							columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
							int stat = cursor.getInt(columnIndex);
							if(stat == DownloadManager.STATUS_SUCCESSFUL) {
								fileUri = fileName;
								sbversion.append(version);
							}
						}
					}
				}
			}
		}
		
		cursor.close();
		return fileUri;
	}
	
	
	// 有新版本
	public boolean haveNewVersion()
	{
		boolean bFind = false;
		
		// "lastUpdateVersion" is written when a download starts or succeeds, so a version already
		// fetched is not reported again. With installed code 5 and server code 7, a stored 7 gives
		// false and a stored 6 gives true.
		if((mVersionCode > mCurrentVersionCode)) 
		{
			int lastUpdateVersionCode = MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).getIntValue("lastUpdateVersion", 0);
			if(  mVersionCode > lastUpdateVersionCode) {
				bFind = true;
			}
		}

		return bFind; 
	}
	
	// 有新版本
	public int haveNewVersionStatus()
	{
		// Same test as haveNewVersion, but when the server version has already been recorded it
		// returns the stored "updateStatus" instead. For example installed 5, server 7, stored
		// version 7 and status 4 returns UPDATESTATUS_DOWNLOADPAUSE; server 5 returns
		// NO_NEWVERSION.
		int bFind = NO_NEWVERSION;
		
		if((mVersionCode > mCurrentVersionCode)) 
		{
			int lastUpdateVersionCode = MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).getIntValue("lastUpdateVersion", 0);
			if(  mVersionCode > lastUpdateVersionCode) {
				bFind = UPDATESTATUS_NODOWNLOAD;
			}else {
				int updateStatus = (int) MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).getIntValue("updateStatus", UPDATESTATUS_NODOWNLOAD);
				bFind = updateStatus;
			}
		}
		
		return bFind; 
	}
	
	/*****************************************************************/
	/********************************静态方法****************************/
	public static UpdateInfo fromXML(Context context, byte[] xml) 
	{
		// Always returns a new object; if parsing throws one of the caught exceptions, the fields
		// set before the failure stay and the rest keep their defaults.
		InputStream inStream = new ByteArrayInputStream(xml);
 
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;
		UpdateInfo info = new UpdateInfo();
		UpdateInfoParserHandler handler = new UpdateInfoParserHandler(info);
		
		try {
			parser = factory.newSAXParser();
			parser.parse(inStream, handler);
 
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}		
		
		return info;
	}
	
	/**
	 * 使用XML解析，得到XML文件中包含的服务器升级版本信息
	 * @param byte[]
	 * @return boolean
	 */
	private boolean fromXML(byte[] xml) 
	{
		// Fills this object's own fields and returns true only when the whole document parsed;
		// fields set before a caught failure are kept.
		InputStream inStream = new ByteArrayInputStream(xml);
 
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;
		boolean bRet = false;
		UpdateInfoParserHandler handler = new UpdateInfoParserHandler(this);
		
		try {
			parser = factory.newSAXParser();
			parser.parse(inStream, handler);
			bRet = true;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
 
		
		return bRet;
	}
	
	/**
	 * Collects element text in currentValue and, on each closing tag, copies the trimmed text into
	 * mInfo for the four element names it knows; all other elements are ignored.
	 */
	public static class UpdateInfoParserHandler extends DefaultHandler {
		
		private StringBuffer currentValue = new StringBuffer();
		private UpdateInfo mInfo = null;
		
		
		public UpdateInfoParserHandler(UpdateInfo info)
		{
			mInfo = info;
		}
 
		// 不加载外部实体
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Any external entity the parser resolves through this handler is read as empty text
			// instead of being fetched.
			return new InputSource(new StringReader(""));
		}
 
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Clearing at every start tag keeps the buffer limited to text after the most recently
			// opened element.
			currentValue.delete(0, currentValue.length());
		}
 
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The parser may deliver one element's text in several chunks, so the chunks are
			// appended rather than assigned.
			currentValue.append(ch, start, length);
		}
 
		/**
		 * 
			<name>version-name</name>
			<name>version-code</name>
			<name>url</name>
			<name>info</name>
		 */
		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if (qName.equals("version-name")) {
				mInfo.mVersionName = currentValue.toString().trim();
			}else if (qName.equals("version-code")) {
				// The text is trimmed first, so whitespace around the number is allowed;
				// non-numeric text makes Integer.parseInt throw NumberFormatException.
				mInfo.mVersionCode = Integer.parseInt(currentValue.toString().trim());
			}else if (qName.equals("url")){
				mInfo.mDownloadUrl = currentValue.toString().trim();
			} 
			else if (qName.equals("info")){
				mInfo.mVersionInfo = currentValue.toString().trim();
			}
		}
	}
	
	public static void StopCheckThread()
	{
		// Only the static reference is cleared, so getThread returns null afterwards; the thread
		// itself is not interrupted and still posts its message.
		if(msCheckUpdateThread != null && msCheckUpdateThread.isAlive()) {
			msCheckUpdateThread = null;
		}
	}
	
	public UpdateInfo getThis()
	{
		// Inside the anonymous Thread in checkUpdate, `this` is the Thread, so this method is how
		// the posted message gets the UpdateInfo.
		return this;
	}

	public Thread getThread()
	{
		return msCheckUpdateThread;
	}
	/*****************************************************************/
	/******************************成员方法***************************/
	public Thread checkUpdate(final boolean force, final boolean promote)
	{
		
		///--------判断日期间隔
		if(!force  && !mCheckUpdateDate.isEmpty()) {
			// Unless forced, a check within 24 hours of the stored date returns null without
			// starting a thread. For example, with the date parsed as midnight and the time now
			// 15:00, 54,000,000 ms / 86,400,000 is 0, so nothing runs.
			Date lastdate = GeneralUtil.FormatParse(mCheckUpdateDate);
			if(lastdate != null) {
				Date curdate = new Date();
				if((curdate.getTime() - lastdate.getTime())/(1000*60*60*24) <= 0) {
					return null;
				}
			}
		}
		// The date is stored before the thread starts, so a check whose request later fails still
		// counts toward the daily limit.
		mCheckUpdateDate = GeneralUtil.getTodayString();
		///---------------
		
		msCheckUpdateThread = new Thread()
		{
			public void run() 
			{
				do
				{
					// The blocking HTTP request and parsing run here, off the caller's thread.
					boolean bRet = checkUpdateDownLoad();
					if(mHandler != null) 
					{
						Message msg = mHandler.obtainMessage(mMsg);
						download_promote = promote;
						msg.obj = getThis();
						
						if(bRet) {
							msg.arg1 = haveNewVersionStatus();
						} else {
							// A failed fetch or parse reports 0, the same value as NO_NEWVERSION,
							// so the receiver shows "no new version" in both cases.
							msg.arg1 = 0;
						}
							
						mHandler.sendMessage(msg);
					}
				} while(false);
			}
		};
		msCheckUpdateThread.start();
		return msCheckUpdateThread;
	}
	
	/**
	 * 取得CAJViewer下载更新信息
	 * @return
	 */
	public boolean checkUpdateDownLoad()
	{
		boolean bRet = false;
		byte[] xml;
		
		do
		{
			Log.d(TAG, "checkUpdateDownLoad " + ServerAddr.CAJVIEWER_ANDROID);
			xml = HttpGetThread.httpGet(ServerAddr.CAJVIEWER_ANDROID); 
			if(xml == null)
				break;
			
			bRet = fromXML(xml);
		} while (false);
		
		return bRet;
	}
	
	/***
	 * 检测结果有更新，确认是否进行安装，或者开始下载最新CAJViewer
	 * @param context
	 * @param update 检测结果
	 * @param promote 是否提示
	 */
	public void checkUpdateDownLoad(final Context context, int update, final boolean promote)
	{
		do
		{
			// A null context does nothing, since toasts and dialogs need it.
			if(context == null)
				break;
			// The dialog text comes from UserData.mUpdateInfo, while the download buttons pass
			// this instance's mDownloadUrl and mVersionName.
			UpdateInfo updateInfo = (UpdateInfo) UserData.mUpdateInfo;

			switch(update)
			{
				case NO_NEWVERSION:
					if(promote)
						Toast.makeText(context, R.string.text_no_new_version, Toast.LENGTH_SHORT).show();
					break;
				// Without prompting, the download starts at once; create=true deletes any earlier
				// file so the new download starts from zero.
				case UPDATESTATUS_NODOWNLOAD:
					if(promote) {
						String versionStr = context.getResources().getString(R.string.text_new_version);
						String v = updateInfo.mVersionName;
						String versionInfoStr = updateInfo.mVersionInfo;
						new AlertDialog.Builder(context)	
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setMessage(versionStr + v + "\r\n" + versionInfoStr)
					    .setPositiveButton(R.string.text_goto_update,
					                new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
										downloadCAJViewer(mDownloadUrl, mVersionName, true);
						                }
						            })
					    .setNegativeButton(R.string.text_later,
					                new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						                }
						            })
					    .create().show();
					}
					else {
						downloadCAJViewer(mDownloadUrl, mVersionName, true);
					}
					break;
				case UPDATESTATUS_DOWNLOADING:
					if(promote)
						Toast.makeText(context, R.string.text_latest_versiondownloading, Toast.LENGTH_SHORT).show();
					break;
				// create=false keeps the partly downloaded file, so the download can resume from
				// where it stopped.
				case UPDATESTATUS_DOWNLOADPAUSE:
					if(promote) {
						String versionStr = context.getResources().getString(R.string.text_new_version);
						String v = updateInfo.mVersionName;
						String versionInfoStr = context.getString(R.string.text_nodownloaded_continute);
						new AlertDialog.Builder(context)
					    .setIcon(android.R.drawable.ic_dialog_alert)
					    .setMessage(versionStr + v + "\r\n" + versionInfoStr)
					    .setPositiveButton(R.string.text_continue,
					                new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
										downloadCAJViewer(mDownloadUrl, mVersionName, false);
						                }
						            })
					    .setNegativeButton(R.string.text_later,
					                new DialogInterface.OnClickListener() {
						            public void onClick(DialogInterface dialog, int whichButton) {
						                }
						            })
					    .create().show();
					}
					else {
						downloadCAJViewer(mDownloadUrl, mVersionName, false);
					}
					break;
				// Installation goes through MainActivity.getInstance(); if there is no instance,
				// nothing happens.
				case UPDATESTATUS_DOWNLOADCOMPLETED:	
					do {
						if(promote) {
							new AlertDialog.Builder(context)	
						    .setIcon(android.R.drawable.ic_dialog_alert)
						    .setMessage(context.getString(R.string.text_downloaded_promote_install))
						    .setPositiveButton(R.string.text_install,
						                new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
											MainActivity instance = MainActivity.getInstance();
											if(instance != null)
												instance.installAPK();
							            	}
							            		})
						    .setNegativeButton(R.string.text_later,
						                new DialogInterface.OnClickListener() {
							            public void onClick(DialogInterface dialog, int whichButton) {
							            	
							                }
							            	})
						    .create().show();
							}
						else {
							MainActivity instance = MainActivity.getInstance();
							if(instance != null)
								instance.installAPK();
						}
					}while(false);
					break;
				default:
					break;
			}
			
		}while(false);
	}

	/**
	 * 使用HTTPHandler下载最新版CAJViewer
	 * @param url
	 * @param version
	 */
	public HttpHandler mhttpHandler = null;
	/**
	 * Saves to a fixed AgencyLibrary.apk under UserData.getRootDir(); in xUtils the two true flags
	 * of HttpUtils.download turn on auto-resume and auto-rename. The returned handle is kept in
	 * mhttpHandler until success or failure clears it.
	 */
	public void downloadCAJViewer(String url, String version, boolean create)
	{
		do 
		{
			HttpUtils httpUtils = new HttpUtils();
			String rootPath = UserData.getRootDir() +"/AgencyLibrary.apk";
			
			File file = new File( rootPath );
			// With create=true an old file is removed, so resuming does not continue from stale
			// bytes.
			if(create && file.exists())
				file.delete();
			mhttpHandler = httpUtils.download(url, rootPath ,true,true, new RequestCallBack<File>() {
				
				@Override
				public void onStart() 
				{
					// Recording DOWNLOADING together with the fetched version code means
					// haveNewVersionStatus will report the stored status for this version instead
					// of UPDATESTATUS_NODOWNLOAD.
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setIntValue("updateStatus", UPDATESTATUS_DOWNLOADING);
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setIntValue("lastUpdateVersion", UserData.mUpdateInfo.mVersionCode);
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setValue("lastUpdateVersionName", UserData.mUpdateInfo.mVersionName);
					if(onDownloadCAJViewerLisenter != null)
						onDownloadCAJViewerLisenter.onStart();
				}

				@Override
				public void onLoading(long total, long current, boolean isUploading) 
				{
					if(onDownloadCAJViewerLisenter != null)
						onDownloadCAJViewerLisenter.onLoading(total,current,isUploading);
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) 
				{
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setIntValue("updateStatus", UPDATESTATUS_DOWNLOADCOMPLETED);
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setIntValue("lastUpdateVersion", UserData.mUpdateInfo.mVersionCode);
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setValue("lastUpdateVersionName", UserData.mUpdateInfo.mVersionName);
					mhttpHandler = null;
					if(onDownloadCAJViewerLisenter != null)
						onDownloadCAJViewerLisenter.onSuccess(responseInfo);
				}
				@Override
				public void onFailure(HttpException error, String msg) 
				{
					// A failure during an active download is stored as paused, so the next check
					// offers to continue; any other failure resets the status to not downloaded.
					// The "lastUpdateVersion" set in onStart remains.
					if(MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).getIntValue("updateStatus", UPDATESTATUS_NODOWNLOAD) == UPDATESTATUS_DOWNLOADING)
						MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setIntValue("updateStatus", UPDATESTATUS_DOWNLOADPAUSE);
					else
						MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setIntValue("updateStatus", UPDATESTATUS_NODOWNLOAD);
					MySharedPreferences.getMySharedPreferences(AgencyLibraryApplication.getInstance()).setValue("lastUpdateVersionName", UserData.mUpdateInfo.mVersionName);
					mhttpHandler = null;
					if(onDownloadCAJViewerLisenter != null)
						onDownloadCAJViewerLisenter.onFailure(error,msg);
				}
				
			});
		} 
		while(false);

	}
	
	/**
	 * xUtil载入版本更新下载类（有细粒度回调）
	 */
	public static class DownloadCAJViewerLisenter
	{
		/***
		 * 下载开始
		 */
		public void onStart()
		{
			
		}
		
		/***
		 * 载入回调：当前进度
		 * @param total
		 * @param current
		 * @param isUploading
		 */
		public void onLoading(long total, long current, boolean isUploading)
		{
			
		}
		
		/***
		 * 下载成功回调
		 * @param responseInfo
		 */
		public void onSuccess(ResponseInfo<File> responseInfo)
		{
			
		}
		
		/***
		 * 下载失败回调：HttpError, 错误信息
		 * @param error
		 * @param msg
		 */
		public void onFailure(HttpException error, String msg)
		{
			
		}
	}
	
	/**
	 * 下载回调
	 */
	private DownloadCAJViewerLisenter onDownloadCAJViewerLisenter = null;
	/**
	 * Only one listener is held; a new call replaces the previous one, and null turns forwarding
	 * off.
	 */
	public void setDownloadCAJViewerLisenter(DownloadCAJViewerLisenter lisenter)
	{
		onDownloadCAJViewerLisenter = lisenter;
	}
	
	// 监控cajviewer下载是否完成
	private static Thread msDownloadCAJViewerQueryThread = null;
	/**
	 * Volatile, so the polling loop sees a stop request set from another thread.
	 */
	private static volatile boolean msStopDownloadCAJViewerQueryThread = false;
	
	/***
	 * 停止正在运行的CAJViewer下载监控线程
	 * @param stop true： 结束线程
	 * @return 是否结束了正在运行的线程
	 */
	public static boolean IsDownloadCAJViewerQueryThreadRunning(boolean stop)
	{
		// Only when stop is true and the thread is alive does this set the flag, spin until the
		// thread ends, clear the reference and return true. In every other case, including
		// stop=false, it returns false and changes nothing. The wait can last up to one 500 ms
		// sleep plus a query.
		boolean ret = true;
		
		if(msDownloadCAJViewerQueryThread != null && msDownloadCAJViewerQueryThread.isAlive() && stop) {
			msStopDownloadCAJViewerQueryThread = true;
			while(msDownloadCAJViewerQueryThread.isAlive())
			{
				//------等待线程结束
			}
			msDownloadCAJViewerQueryThread = null;
		} else {
			ret = false;
		}
			
		return ret;
	}
	/*
	 * 下载CAJViewer
	 */
	public static long DownloadCAJViewer(String url, String version)
	{
		// The destination name is the same prefix + version + ".apk" pattern that
		// getDownloadStatus and haveCompleteUpdate parse the version back from.
		Uri uri = Uri.parse(url);
		Log.d("uri", uri.toString());
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setTitle("CAJViewer "+version);
		request.setDestinationUri(Uri.fromFile(new File(UserData.getRootDir(), "cajviewer_"+version+".apk")));
		DownloadManager downloadManager = MyBook.msDownloadManager;
		long downloadId = downloadManager.enqueue(request);
		
		Log.d("uri", "downloadid "+downloadId);
		// The flag is reset before the new thread starts; a flag left true by an earlier stop
		// would make the loop exit at once.
		msStopDownloadCAJViewerQueryThread = false;
		msDownloadCAJViewerQueryThread = new Thread()
		{
			public void run() 
			{
				// 检测cajviewer是否下载完成
				DownloadManager dm = MyBook.msDownloadManager;
				// Polls every 500 ms. A missing row keeps polling, success installs from the local
				// URI and exits, failure exits, and other states such as running or paused keep
				// the loop going.
				while(!msStopDownloadCAJViewerQueryThread)
				{
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					DownloadManager.Query query = new DownloadManager.Query();
					query.setFilterById(UserData.mUpdateInfo.mDownloadId);
					Cursor cursor = dm.query(query);
					
					if (!cursor.moveToFirst())
					{
					    cursor.close();
					    continue;
					}
					int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);    		
					int totalBytes = cursor.getInt(columnIndex);
					Log.d(TAG, "file size "+totalBytes);
					columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
					cursor.getInt(columnIndex);
					columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
					int downloadStatus = cursor.getInt(columnIndex);
					Log.d(TAG, "download status "+downloadStatus);
			        if(downloadStatus == DownloadManager.STATUS_SUCCESSFUL)
			        {
		        		columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);    		
		        		String fileName = cursor.getString(columnIndex);  
			        	cursor.close();
			        	MainActivity.InstallApk(fileName);		// 安装cajviewer
		            	break;
			        } else if(DownloadManager.STATUS_FAILED == downloadStatus){
			        	cursor.close();
			        	break;
			        }
			        
			        cursor.close();
				}
			}
		};
		msDownloadCAJViewerQueryThread.start();
		return downloadId;
	}
	
	/**
	 * Starts ACTION_VIEW with the APK MIME type so the system package installer opens the file;
	 * any exception, such as no matching activity, is printed and swallowed.
	 */
	public static void InstallApk(Uri uri, Context context)
	{
		try
		{
            Intent intent = new Intent();  
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri,"application/vnd.android.package-archive");
            context.startActivity(intent);  
        } 
		catch (Exception e)
		{
			e.printStackTrace();  
        }
	}
}
