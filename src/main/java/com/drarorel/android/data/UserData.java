/*
 * Holds the app's settings and per-user data as static fields, and loads and saves each store.
 * init records the Context, the package version, a default root directory and the file-type icons.
 * loadSetting and saveSetting copy the client settings between these fields and SharedPreferences.
 * initial and logout read and write userconf.plist and bookclass.plist in the account's profile
 * directory; each save keeps the previous file as a .bak copy, which a later read falls back to.
 * Expected call order is init, then loadSetting, then initial before any per-user read or save.
 * Other helpers create folders under mRootDir, pick icons by extension, prepare splash data and
 * build upload XML.
 */
package com.drarorel.android.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Xml;

import com.drarorel.android.agencylibrary.Common;
import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.server.CnkiArticle;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.ScreenInfomation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class UserData
{			
	// 授权账户信息
	public static MyCnkiAccount mAccount = null;
	/**
	 * Icons decoded once in init and returned by getFileIcon; they stay null until init runs.
	 */
	public static Bitmap mCaj;
	public static Bitmap mPdf;
	public static Bitmap mNh;
	public static Bitmap mKdh;
	public static Bitmap mEpub;
	public static Bitmap mTeb;
	
	/**
	 * File name used by getSharePngBakPath; init sets it, so the path is built from mRootDir plus
	 * this name.
	 */
	public static String mSharePngFileName;
	public static Context mContext;
	
	// 客户端配置
	public static String mRootDir = null;
	public static BookClassRoot mClassTree = new BookClassRoot();
	/**
	 * Persisted as numbered keys DOC_PATH0, DOC_PATH1 and so on; loadSetting skips duplicates when
	 * it rebuilds the list.
	 */
	public static List<String> mDocumentPaths = new ArrayList<String>(); 
	public static int mSortBy = 1;			// 0-date 1-title 2-author
	public static int mSortAs = 0;			// 0-asc 1-descending
	public static int mPageLayout = 1;
	public static boolean mSaveViewStatus = true;
	public static boolean mBlockIntoStandby = false;
	public static boolean mFirstRun = true;
	public static String mLatestPath = "/";	
	public static String mVersion = null;
	
	public static boolean mShowAutoEpubPrompt = true;
	
	// 字体
	public static String mZh_cn_font;
	public static String mZh_tw_font;
	public static String mKo_kr_font;
	public static String mJa_jp_font;
	
	// 刊推荐更新时间
	public static String mFoucsRecommendUpdateTime = "";
		
	// 用户配置	
	// 图书信息更新时间
	public static String mBookInfoLatestUpdateTime = "";
	/**
	 * Saved as a string set, so loadSetting gets the entries back in whatever order the set
	 * yields, not the order they were added.
	 */
	public static ArrayList<String> mSearchHistoryList = new ArrayList<String>(); 
	// 组织帐号列表
	public static List<OrgAccount> mOrgAccountList = new ArrayList<OrgAccount>();
	// 是否使用组织帐号登录
	public static boolean mUseOrgAccount = false;
	// 当前组织帐号
	public static int mCurrentOrgAccount = 0;
	
	// 更新信息
	public static UpdateInfo mUpdateInfo = new UpdateInfo();
	
	/**
	 * Hex colour text without a leading '#'; getSplashBackColor adds the '#' before parsing.
	 */
	public static String mSplashBackColor;
	public static String mSplashLandscopeBackColor;
	public static boolean mHomeVisible = true;
	public static boolean moreOrderVisible = true;
	public static boolean mSearchVisible = true;
	public static boolean mOnlyWifiDownloadImage = false;
	
	public static String mSplashUrl = null;
	public static String mSplashLandscopeUrl = null;
	
	
	// 排序方式
	public final static int	SORT_BY_DATE		= 0;
	public final static int	SORT_BY_TITLE		= 1;
	public final static int	SORT_BY_AUTHOR		= 2;
	// 排序
	public final static int	SORT_AS_ASC			= 0;
	public final static int	SORT_AS_DES			= 1;
	
	/**
	 * Must run before loadSetting: loadSetting replaces the root directory only when a non-empty
	 * RootDir is stored, so otherwise the default set here remains.
	 */
	public static void init(Context context)
	{
		mContext = context;

		try {
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			// If the package lookup fails, the version fields keep their defaults and the rest of
			// init still runs.
			mUpdateInfo.mCurrentVersionCode = info.versionCode;
			mUpdateInfo.mCurrentVersionName = info.versionName;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		File root = Environment.getExternalStorageDirectory();
		mRootDir = root.getPath() + "/TTKN/AgencyLibrary";
		
		mCaj = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.caj_128x128);
		mPdf = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.pdf_128x128);
		mNh = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.nh_128x128);
		mKdh = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.kdh_128x128);
		mEpub = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.epub_128x128);
		mTeb = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.teb_128x128);
		
		setSharePngFileName("shareBmpBak.jpg");
	}
	
	public static List<String> getDocumentPaths()
	{
		return mDocumentPaths;
	}
	
	/**
	 * Reads every client setting back into the static fields, using the same keys saveSetting
	 * writes.
	 */
	public static void loadSetting(SharedPreferences settings)
	{
		String s = settings.getString("RootDir", "");
		if(!s.isEmpty())
		{
			setRootDir(s);
		}
		
		mUpdateInfo.mCheckUpdateDate = settings.getString("CheckUpdateDate", "");
		mUpdateInfo.mDownloadId = settings.getLong("DownloadIdForUpdate", -1);
		
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		// Credentials are applied only when AutoLogin is set and both the name and the password
		// are non-empty; otherwise the account object is left as it was.
		if(settings.getBoolean("AutoLogin", false))
		{
			String sUserName = settings.getString("UserName", "");
			String sUserPwd = settings.getString("UserPwd", "");
			if(!sUserName.isEmpty() && !sUserPwd.isEmpty())
			{
				account.setLoginSaveStatus(MyCnkiAccount.AUTO_LOGIN);
				account.setUserName(sUserName);
				account.setUserPwd(sUserPwd);
			}
		}
		mShowAutoEpubPrompt = settings.getBoolean("ShowAutoEpubPrompt", true);		
		mHomeVisible = settings.getBoolean("HomeVisible", true);
		moreOrderVisible = settings.getBoolean("MoreOrderVisible", true);
		mSearchVisible = settings.getBoolean("SearchVisible", true);
		
		mOnlyWifiDownloadImage = settings.getBoolean("OnlyWifiDownloadImage", false);
		
		mSplashUrl = settings.getString("SplashUrl", null);
		mSplashBackColor = settings.getString("SplashBackColor", null);
		mSplashLandscopeBackColor = settings.getString("SplashLandscopeBackColor", null);
		mSplashLandscopeUrl = settings.getString("SplashLandscopeUrl", null);
		
		AgencyLibraryApplication.GetSyncUtility().setAutoSyncStatus(settings.getBoolean("AutoSyncStatus", true));
		AgencyLibraryApplication.GetSyncUtility().setModifySync(settings.getBoolean("ModifySync", true));
		
		mDocumentPaths.clear();
		int i = 0;
		String strpath = "";
		// Reads DOC_PATH0, DOC_PATH1 and so on until the first missing or empty key. For example,
		// stored keys DOC_PATH0 "/a", DOC_PATH1 "/a", DOC_PATH2 "/b" give the list ["/a", "/b"].
		while((strpath=settings.getString(String.format("DOC_PATH%d", i++), "")) != null && !strpath.isEmpty())
		{
			if(!mDocumentPaths.contains(strpath))
			{
				mDocumentPaths.add(strpath);
			}				
		}
		
		mSortBy = settings.getInt("SortBy", SORT_BY_TITLE);
		mSortAs = settings.getInt("SortAs", SORT_AS_ASC);
		
		// -1 marks that no layout was stored; both screen-size branches then choose 1.
		mPageLayout = settings.getInt("PageLayout", -1);
		if(mPageLayout == -1)
		{
			if(Common.GetScreenInfomation().isLarge())
			{
				mPageLayout = 1;
			}
			else
			{
				mPageLayout = 1;
			}
		}
		mBlockIntoStandby = settings.getBoolean("BlockIntoStandby", false);
		mSaveViewStatus = settings.getBoolean("SaveViewStatus", true);
		
		mZh_cn_font = settings.getString("Font_zh_cn", "");
		mZh_tw_font = settings.getString("Font_zh_tw", "");
		mKo_kr_font = settings.getString("Font_ko_kr", "");
		mJa_jp_font = settings.getString("Font_ja_jp", "");
		
		mFirstRun = settings.getBoolean("FirstRun", true);
		mLatestPath = settings.getString("LatestPath", "/");
		
		mVersion = settings.getString("Version", null);
		
		mFoucsRecommendUpdateTime = settings.getString("FoucsRecommendUpdateTime", "");
		
		Set<String> set = settings.getStringSet("SearchHistory", null);
		if(set != null)
		{
			mSearchHistoryList.clear();
			mSearchHistoryList.addAll(set);
		}
	}
	
	/**
	 * Writes the fields back with apply, which commits to memory at once and writes to disk in the
	 * background.
	 */
	public static void saveSetting(SharedPreferences settings)
	{
		SharedPreferences.Editor edit = settings.edit();
		
		// Because the editor is cleared first, every key not written below is removed. For
		// example, AutoLogin and the credentials vanish when auto-login is off, stale DOC_PATH
		// keys beyond the list size disappear, and SearchHistory is dropped when the list is
		// empty.
		edit.clear();
		
		edit.putString("CheckUpdateDate", mUpdateInfo.mCheckUpdateDate);
		edit.putLong("DownloadIdForUpdate", mUpdateInfo.mDownloadId);
		
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		if(account.hasUserInfo() && account.isAutoLogin())
		{
			edit.putBoolean("AutoLogin", true);
			edit.putString("UserName", account.getUserName());
			edit.putString("UserPwd", account.getUserPwd());
		}	
		edit.putBoolean("ShowAutoEpubPrompt", mShowAutoEpubPrompt);		
		edit.putBoolean("AutoSyncStatus", AgencyLibraryApplication.GetSyncUtility().getAutoSyncStatus());	
		edit.putBoolean("ModifySync", AgencyLibraryApplication.GetSyncUtility().getModifySync());	

		edit.putString("RootDir", getRootDir());
		edit.putBoolean("HomeVisible", mHomeVisible);
		edit.putBoolean("MoreOrderVisible", moreOrderVisible);
		
		edit.putBoolean("SearchVisible", mSearchVisible);
		edit.putBoolean("OnlyWifiDownloadImage", mOnlyWifiDownloadImage);	
		
		// The splash keys are written only when non-null; since the editor was cleared, a null
		// field removes its stored key.
		if(mSplashUrl != null)
		{
			edit.putString("SplashUrl", mSplashUrl);
		}
		if(mSplashBackColor != null)
		{
			edit.putString("SplashBackColor", mSplashBackColor);
		}
		if(mSplashLandscopeUrl != null)
		{
			edit.putString("SplashLandscopeUrl", mSplashLandscopeUrl);
		}
		if(mSplashLandscopeBackColor != null)
		{
			edit.putString("SplashLandscopeBackColor", mSplashLandscopeBackColor);
		}
		
		for(int i = 0; i < mDocumentPaths.size(); i++)
		{
			edit.putString(String.format("DOC_PATH%d", i), mDocumentPaths.get(i));
		}	
		edit.putInt("SortBy", mSortBy);
		edit.putInt("SortAs", mSortAs);
		
		edit.putInt("PageLayout", mPageLayout);
		edit.putBoolean("BlockIntoStandby", mBlockIntoStandby);
		edit.putBoolean("SaveViewStatus", mSaveViewStatus);
		
		edit.putString("Font_zh_cn", mZh_cn_font);
		edit.putString("Font_zh_tw", mZh_tw_font);
		edit.putString("Font_ko_kr", mKo_kr_font);
		edit.putString("Font_ja_jp", mJa_jp_font);
		
		edit.putBoolean("FirstRun", mFirstRun);
		edit.putString("LatestPath", mLatestPath);
		
		edit.putString("FoucsRecommendUpdateTime", mFoucsRecommendUpdateTime);
		
		if(mVersion != null)
		{
			edit.putString("Version", mVersion);
		}
		else
		{
			// Putting null into a SharedPreferences editor removes the key, so a null mVersion
			// clears any stored Version.
			edit.putString("Version", null);
		}
		
		if(mSearchHistoryList.size() > 0)
		{
			Set<String> set = new HashSet<String>();
			set.addAll(mSearchHistoryList);
			edit.putStringSet("SearchHistory", set);
		}
		
		edit.putInt("mLocalInterval", MainActivity.mLocalInterval);
		
		edit.apply();
	}
	
	/**
	 * mAccount must be set first, because readBookClass and readUserConfig both take their
	 * directory from mAccount.getUserProfileDir().
	 */
	public static void initial(MyCnkiAccount account)
	{
		mAccount = account;
		// The tree is cleared before loading, so classes from a previous account do not carry
		// over.
		mClassTree.clear();
		readBookClass(mClassTree);
		readUserConfig();
	}
	
	/**
	 * Saves both per-user files while mAccount still points at the current user, then empties the
	 * organisation account list; mAccount itself is kept.
	 */
	public static void logout()
	{
		saveBookClass();
		saveUserConfig();
		mOrgAccountList.clear();
	}
	
	public static boolean isWifiDownloadImage()
	{
		return mOnlyWifiDownloadImage;
	}
	
	public static void setWifiDownloadImage(boolean wifiDownloadImage)
	{
		mOnlyWifiDownloadImage = wifiDownloadImage;
	}
	
	
	public static BookClassRoot getBookClassRoot()
	{
		return mClassTree;
	}
	
	public static void setRootDir(String rootDir)
	{
		mRootDir = rootDir;
	}
	
	public static String getRootDir()
	{
		return mRootDir;
	}
	
	/**
	 * This and the other directory getters create the folder under mRootDir on first use and
	 * return its absolute path; the result of mkdirs is not checked.
	 */
	public static String getRecommendCacheDir()
	{
		File path = new File(mRootDir, "Recommendation");
		if(!path.exists())
		{
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
	
	/**
	 * Picks the landscape or portrait splash file in mRootDir and decodes it at full pixel size
	 * (inScaled off). The result is null when the file is missing, cannot be decoded, or decoding
	 * runs out of memory.
	 */
	public static Bitmap getSplashBitmap(boolean islandscope, int width, int height) {
		
		File file;
		if(islandscope)
		{
			file = new File(mRootDir, "splash_landscope.png");
		}
		else
		{
			file = new File(mRootDir, "splash.png");
		}
		Bitmap bmp = null;
		if(file != null && file.exists())
		{
			
			
			try {
				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
				mOptions.inPurgeable = true;
				mOptions.inScaled = false;
				Bitmap mBitmap =  BitmapFactory.decodeFile(file.getAbsolutePath(), mOptions);
				if(mBitmap != null)
				{
					SoftReference<Bitmap> softBitmap = new SoftReference<>(mBitmap);
					mBitmap = softBitmap.get();
				}
				bmp = mBitmap;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}	
		return bmp;		
	}
	
	/**
	 * Returns 0, a fully transparent colour, when no colour is stored or the text is not valid
	 * hex. For example, "FF0000" parses as "#FF0000" to 0xFFFF0000.
	 */
	public static int getSplashBackColor(boolean islandscope)
	{
		int color = 0;		
		String scolor;
		if(islandscope)
		{
			scolor = mSplashLandscopeBackColor;
		}
		else {
			scolor = mSplashBackColor;
		}
		
		if(scolor != null) {
			try {
				color = Color.parseColor("#" + scolor);
			}
			catch(IllegalArgumentException e) {		
			}
		}
		
		return color;
	}
	
	public static String getSplashImagePath()
	{
		return mRootDir + "/splash.png";
	}
	
	public static String getSplashLandscopeImagePath()
	{
		return mRootDir + "/splash_landscope.png";
	}
	
	
	/**
	 * Sends the screen size in both orientations, portrait first, as JSON to getNoticePng.
	 */
	public static void updateSplashImage(ScreenInfomation screen)
	{
		JSONArray jArray = new JSONArray();
		JSONObject jobj1 = new JSONObject();
		try {			
			int width = screen.getWidth();
			int height = screen.getHeight();
			
			// Swaps landscape dimensions so that the first entry is always portrait. For example,
			// a 1920x1005 landscape screen with a 75-pixel status bar gives {1080,1920}, then
			// {1920,1080}, the same pair that a 1080x1845 portrait screen produces.
			if(width > height)
			{
				// 横屏				
				int tmp = height;
				height = width;
				width = tmp + screen.getStatusHeight();
			}
			else
			{
				// 竖屏
				height += screen.getStatusHeight();
			}
			
			jobj1.put("width", width);
			jobj1.put("height", height);
			
			jArray.put(jobj1);
			
			JSONObject jobj2 = new JSONObject();
			jobj2.put("width", height);
			jobj2.put("height", width);
			
			jArray.put(jobj2);
			
			AgencyLibraryApplication.GetSyncUtility().getNoticePng(jArray.toString());
			
		} catch (JSONException e) {			
			e.printStackTrace();
		}
	}
	
	public static String getRecommendJournalCacheDir()
	{
		File path = new File(mRootDir, "Recommendation/Journal");
		if(!path.exists())
		{
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
	
	public static String getCacheDir()
	{
		File path = new File(mRootDir, "Cache");
		if(!path.exists())
		{
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
	
	public static String getCoverCacheDir()
	{
		File path = new File(mRootDir, "Cache/Cover");
		if(!path.exists())
		{
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
	
	public static String getJournalCacheDir()
	{
		File path = new File(mRootDir, "Cache/Journal");
		if(!path.exists())
		{
			path.mkdirs();
		}
		return path.getAbsolutePath();
	}
	
	/**
	 * True when Wi-Fi is connected or the Wi-Fi-only restriction is off; on mobile data it is true
	 * only when mOnlyWifiDownloadImage is false.
	 */
	public static boolean canDownloadImage()
	{		
		return GeneralUtil.IsWifiConnect(mContext) || !mOnlyWifiDownloadImage;
	}
	
	public static String getProfileDir()
	{
		File file = new File(mRootDir, "Library/Profile");
		if(!file.exists())
		{
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static String getBookProfileDir()
	{
		File file = new File(mRootDir, "Library/BookProfile");
		if(!file.exists())
		{
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	
	// 用户数据转换为xml格式数据
	public static String userDataToXmlForUpload(List<Map<String, Object>> userBooksData, String sDevId)
	{
		StringBuffer sDataBuffer = new StringBuffer();
		sDataBuffer.append("<U><D>");
		sDataBuffer.append(GeneralUtil.CalcMd5(sDevId));
		sDataBuffer.append("</D>");
		for(int i = 0; i < userBooksData.size(); ++i)
		{
			sDataBuffer.append("<I>");			
			Map<String, Object> dataItem = userBooksData.get(i);
			Object oFileSign = dataItem.get("FileSign");
			if(oFileSign != null)
			{
				sDataBuffer.append("<F>");
				sDataBuffer.append(oFileSign.toString());
				sDataBuffer.append("</F>");
			}			
			Object ofileOpenTimes = dataItem.get("fileOpenTimes");
			if(ofileOpenTimes != null)
			{
				sDataBuffer.append("<T>");
				sDataBuffer.append(ofileOpenTimes.toString());
				sDataBuffer.append("</T>");
			}
			Object oReadDuration = dataItem.get("ReadDuration");
			if(oReadDuration != null)
			{
				sDataBuffer.append("<D>");
				sDataBuffer.append(oReadDuration.toString());
				sDataBuffer.append("</D>");
			}
			// Summary is sent only for items without a FileSign, and it is the only value that is
			// HTML-encoded.
			if(oFileSign == null)
			{
				Object oSummary = dataItem.get("Summary");
				if(oSummary != null)
				{
					sDataBuffer.append("<S>");
					sDataBuffer.append(TextUtils.htmlEncode(oSummary.toString()));
					sDataBuffer.append("</S>");
				}
			}
			sDataBuffer.append("</I>");
		}
		sDataBuffer.append("</U>");
		return sDataBuffer.toString();
	}	
	
	public static String getCurrentOrgAccountName()
	{
		// Returns "" when the index is past the end of the list, for instance after a saved index
		// outlives a shorter account list.
		return mCurrentOrgAccount < mOrgAccountList.size() ? mOrgAccountList.get(mCurrentOrgAccount).getName() : "";
	}
	
	public static String getCurrentOrgAccountPassword()
	{
		return mCurrentOrgAccount < mOrgAccountList.size() ? mOrgAccountList.get(mCurrentOrgAccount).getPassword() : "";
	}
	
	// 读取用户配置	
	public static void readUserConfig()
	{
		mBookInfoLatestUpdateTime = "";
		mOrgAccountList.clear();
		mOrgAccountList.add(new OrgAccount(Common.GetResourcesStatic().getString(R.string.text_ip_auto_login), "", ""));
		String profileDir = mAccount.getUserProfileDir();
		File file = new File(profileDir, "userconf.plist");
		File bakfile = new File(profileDir, "userconf.bak.plist");
		// File.length() is 0 both for an empty file and for a missing one, so an interrupted save
		// falls back to the .bak copy written by saveUserConfig.
		if(file.length() == 0 && bakfile.exists())
		{
			bakfile.renameTo(file);
		}
		if(file.exists())
		{
			try {
		    	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    	DocumentBuilder builder  = factory.newDocumentBuilder();
	    		Document rootDoc = builder.parse(file);
	    		Element rootElement = rootDoc.getDocumentElement();
	    		// Only the children of the first <class> element are read; DevId is skipped and
	    		// unknown tags are ignored.
	    		NodeList classNodes = rootElement.getElementsByTagName("class").item(0).getChildNodes();
		       	for(int i = 0; i < classNodes.getLength(); ++i)
		       	{
		       		Node node = classNodes.item(i);
		       		String sNodeName = node.getNodeName();
		       		if(sNodeName.equals("DevId"))
		       		{
		       			continue;
		       		}
		       		else if(sNodeName.equals("BookInfoLatestUpdateTime"))
		       		{
		       			mBookInfoLatestUpdateTime = node.getTextContent();
		       		}
		       		else if(sNodeName.equals("OrgAccount"))
		       		{
		       			loadOrgAccount(node.getChildNodes());
		       		}
		       		else if(sNodeName.equals("UseOrgAccount"))
		       		{
		       			mUseOrgAccount = Boolean.parseBoolean(node.getTextContent());
		       		}
		       		else if(sNodeName.equals("CurrentOrgAccount"))
		       		{
		       			mCurrentOrgAccount = Integer.parseInt(node.getTextContent());
		       		}
		       	}	    		 
	    	}
	    	catch(ParserConfigurationException e1) {
	    		e1.printStackTrace();
	    	}		    	
	    	catch(SAXException e2) {
	    		e2.printStackTrace();
	    	}
	    	catch(IOException e3) {
	    		e3.printStackTrace();
	    	}
		}
	}
	
	/**
	 * Appends one OrgAccount per <Account> child, filled from its Title, Name and Password
	 * children; any field that is missing stays "".
	 */
	private static void loadOrgAccount(NodeList orgNodes)
	{
		for(int i = 0; i < orgNodes.getLength(); ++i)
    	{
			Node node = orgNodes.item(i);
			String sNodeName = node.getNodeName();
			if(sNodeName.equals("Account"))
			{
				OrgAccount orgAccount = new OrgAccount("", "", "");
				NodeList accountNodes = node.getChildNodes();				
				for(int j = 0; j < accountNodes.getLength(); ++j)
				{
					// Reuses the outer node variable for the inner loop; this is harmless because
					// the outer loop fetches orgNodes.item(i) again on each pass.
					node = accountNodes.item(j);
					sNodeName = node.getNodeName();
					if(sNodeName.equals("Title"))
					{
						orgAccount.setTitle(node.getTextContent());
					}
					else if(sNodeName.equals("Name"))
					{
						orgAccount.setName(node.getTextContent());
					}
					else if(sNodeName.equals("Password"))
					{
						orgAccount.setPassword(node.getTextContent());
					}
				}
				mOrgAccountList.add(orgAccount);
			}
		}
	}
	
	// 保存用户配置
	public static void saveUserConfig()
	{
		// Renames the current file to the .bak name before writing, so if the write fails,
		// readUserConfig restores the previous copy.
		String profileDir = mAccount.getUserProfileDir();
		File file = new File(profileDir, "userconf.plist");
		File f = new File(profileDir, "userconf.bak.plist");
		if(f.exists())
		{
			f.delete();
		}
		file.renameTo(f);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			serializer.setOutput(osw);
			serializer.startDocument("UTF-8", true);

			serializer.startTag("", "plist");
	    	serializer.startTag("", "class");
	    	serializer.startTag("", "DevId");
	    	// DevId is always written empty, and readUserConfig skips it.
	    	serializer.text("");
	    	serializer.endTag("", "DevId");
	    	serializer.startTag("", "BookInfoLatestUpdateTime");
	    	if(mBookInfoLatestUpdateTime != null)
	    	{
	    		serializer.text(mBookInfoLatestUpdateTime);
	    	}
	    	else
	    	{
	    		serializer.text("");
	    	}
	    	serializer.endTag("", "BookInfoLatestUpdateTime");
	    	serializer.startTag("", "UseOrgAccount");
	    	serializer.text(Boolean.valueOf(mUseOrgAccount).toString());
	    	serializer.endTag("", "UseOrgAccount");
	    	serializer.startTag("", "CurrentOrgAccount");
	    	serializer.text(Integer.valueOf(mCurrentOrgAccount).toString());
	    	serializer.endTag("", "CurrentOrgAccount");
	    	serializer.startTag("", "OrgAccount");
	    	// Starts at 1 to skip the placeholder entry that readUserConfig always inserts at
	    	// index 0.
	    	for(int i = 1; i < mOrgAccountList.size(); i++)
	    	{
	    		OrgAccount orgAccount = mOrgAccountList.get(i);
	    		serializer.startTag("", "Account");
	    		serializer.startTag("", "Title");
	    		serializer.text(orgAccount.getTitle());
	    		serializer.endTag("", "Title");
	    		serializer.startTag("", "Name");
		    	serializer.text(orgAccount.getName());
		    	serializer.endTag("", "Name");
		    	serializer.startTag("", "Password");
		    	serializer.text(orgAccount.getPassword());
		    	serializer.endTag("", "Password");
		    	serializer.endTag("", "Account");
	    	}
	    	serializer.endTag("", "OrgAccount");
	    	serializer.endTag("", "class");
	    	serializer.endTag("", "plist");
			serializer.endDocument();
	    	
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GeneralUtil.CloseQuietly(os);
		}
	}
	
	// 读取分类
	public static void readBookClass(BookClassRoot classRoot)
	{
		String profileDir = mAccount.getUserProfileDir();
		File file = new File(profileDir, "bookclass.plist");
		File bakfile = new File(profileDir, "bookclass.bak.plist");
		if(file.length() == 0 && bakfile.exists())
		{
			bakfile.renameTo(file);
		}
		if(file.exists())
		{
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder  = factory.newDocumentBuilder();
				Document rootDoc = builder.parse(file);
				Element rootElement = rootDoc.getDocumentElement();				
				classRoot.load(rootElement);				
			}	
			catch(ParserConfigurationException e1) {
	    		e1.printStackTrace();
	    	}		    	
	    	catch(SAXException e2) {
	    		e2.printStackTrace();
	    	}
	    	catch(IOException e3) {
			e3.printStackTrace();
	    	}
		}
		// When nothing was loaded, seeds four classes with ids "-1", "0", "1" and "2"; the first
		// two take their names from string resources and the last two use fixed names.
		if(classRoot.size() == 0)
		{
			BookClassObject classObject = new BookClassObject("-1", mContext.getResources().getString(R.string.text_all_class));	
			classRoot.addChild(classObject);
			classObject = new BookClassObject("0", mContext.getResources().getString(R.string.text_unclassified));
			classRoot.addChild(classObject);
			classObject = new BookClassObject("1", "期刊");
			classRoot.addChild(classObject);
			classObject = new BookClassObject("2", "报纸");
			classRoot.addChild(classObject);
		}
	}
	
	// 保存分类
	public static void saveBookClass()
	{
		saveBookClass(mClassTree);
	}
	
	/**
	 * Uses the same backup step as saveUserConfig, writing a <catalog> root with updatetime and
	 * synctime attributes; classRoot.save writes the children.
	 */
	public static void saveBookClass(BookClassRoot classRoot)
	{
		String profileDir = mAccount.getUserProfileDir();
		File file = new File(profileDir, "bookclass.plist");
		File bakfile = new File(profileDir, "bookclass.bak.plist");
		if(bakfile.exists())
		{
			bakfile.delete();
		}
		file.renameTo(bakfile);
		OutputStream os = null;
		try {
			os = new FileOutputStream(file);
			XmlSerializer serializer = Xml.newSerializer();
			OutputStreamWriter osw = new OutputStreamWriter(os);
			serializer.setOutput(osw);
			serializer.startDocument("UTF-8", true);			
			serializer.startTag("", "catalog");
			String.valueOf(classRoot.getUpdateTimeLong());
			serializer.attribute("", "updatetime", String.valueOf(classRoot.getUpdateTimeLong()));
			serializer.attribute("", "synctime", String.valueOf(classRoot.getSyncTimeLong()));
			classRoot.save(serializer);
			serializer.endTag("", "catalog");
			serializer.endDocument();
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GeneralUtil.CloseQuietly(os);
		}
	}
	
	public static void setSharePngFileName(String sFileName)
	{
		mSharePngFileName = sFileName;
	}
	
	public static String getSharePngBakPath()
	{
		return mRootDir + "/" + mSharePngFileName;
	}
	
	/**
	 * TelephonyManager.getDeviceId needs the phone-state permission and can return null on devices
	 * without telephony.
	 */
	public static String getDevId()
	{
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}
	
	@SuppressLint("DefaultLocale")
	public static Bitmap getFileIcon(String sFileName)
	{
		int n = sFileName.lastIndexOf('.');
		if(n == -1)
		{
			return null;
		}
		String strExt = sFileName.substring(n+1).toLowerCase();
		if(strExt.compareToIgnoreCase("pdf") == 0)
		{
			return mPdf;
		}
		else if(strExt.compareToIgnoreCase("caj") == 0)
		{
			return mCaj;
		}
		else if(strExt.compareToIgnoreCase("kdh") == 0)
		{
			return mKdh;
		}
		else if(strExt.compareToIgnoreCase("nh") == 0)
		{
			return mNh;
		}			
		else if(IsEpub(strExt))
		{
			return mEpub;
		}
		else if(strExt.compareToIgnoreCase("teb") == 0)
		{
			return mTeb;
		}
		return null;
	}

	public static String getDocumentsDir()
	{
		File file = new File(mRootDir, "Documents");
		if(!file.exists())
		{
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}
	
	@SuppressLint("DefaultLocale")
	public static boolean IsEpubByPath(String sFileName)
	{
		int n = sFileName.lastIndexOf('.');
		if(n == -1)
		{
			return false;
		}
		
		String strExt = sFileName.substring(n+1).toLowerCase();			
		if(IsEpub(strExt))
		{
			return true;
		}	
		return false;
	}

	/**
	 * Inner, non-static class, so creating it needs a UserData instance.
	 */
	public class HttpThread extends Thread
	{
		private String mUriAPI;
		
		private String mPostContent;
		
		/**
		 * The constructor starts the thread itself, so calling start() again throws
		 * IllegalThreadStateException.
		 */
		HttpThread(String sUriAPI, String sPostContent)
		{
			mUriAPI = sUriAPI;
			mPostContent = sPostContent;
			start();
		}
		
		@Override
		public void run() 
		{

			// Posts mPostContent as the single form field "name", UTF-8 encoded, to mUriAPI.
			HttpPost httpRequest=new HttpPost(mUriAPI);
			List <NameValuePair> params=new ArrayList<NameValuePair>();
			params.add( new BasicNameValuePair("name", mPostContent) );
			try
			{
				httpRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
				HttpResponse httpResponse=new DefaultHttpClient().execute(httpRequest);
				if(httpResponse.getStatusLine().getStatusCode() == 200) 
				{  
					EntityUtils.toString(httpResponse.getEntity());
				}
				else
				{
					String ss = "Error Response"+httpResponse.getStatusLine().toString();
				}

			}
			catch (ClientProtocolException e)
			{
				e.getMessage().toString();
				e.printStackTrace();
			} catch (UnsupportedEncodingException e)
			{
				e.getMessage().toString();
				e.printStackTrace();
			} catch (IOException e)
			{
				e.getMessage().toString();
				e.printStackTrace();
			} 

		}
	}

	@SuppressLint("DefaultLocale")
	public static boolean IsCajTouchByPath(String sFileName)
	{
		int n = sFileName.lastIndexOf('.');
		if(n == -1)
		{
			return false;
		}
		
		String strExt = sFileName.substring(n+1).toLowerCase();			
		if(IsCajTouch(strExt))
		{
			return true;
		}	
		return false;
	}

	
	@SuppressLint("DefaultLocale")
	public static String IsEpub(Map<String, Object> dataItem)
	{
		String sFileName = BooksManager.getPath(dataItem);
		if(sFileName != null)
		{
			if(!IsEpubByPath(sFileName))
			{
				sFileName = null;
			}
		}
		return sFileName;
	}	
	
	@SuppressLint("DefaultLocale")
	private static boolean IsEpub(String strExt)
	{
		return strExt.toLowerCase().equals("epub");
	}
	
	private static boolean IsCajTouch(String strExt)
	{
		// Only the extension is lower-cased, so it matches only when the constant itself is lower
		// case.
		return strExt.toLowerCase().equals(CnkiArticle.CAJ_TOUCH_ARTICLE_EXT);
	}
	
	/**
	 * Returns the item's path when it has the CAJ_TOUCH_ARTICLE_EXT extension, otherwise null.
	 */
	public static String IsCajTouch(Map<String, Object> dataItem)
	{
		String sFileName = BooksManager.getPath(dataItem);
		if(sFileName != null)
		{
			if(!IsCajTouchByPath(sFileName))
			{
				sFileName = null;
			}
		}
		return sFileName;
	}
	
	/**
	 * Reports whether the splash image should be downloaded again, then stores all four new values
	 * whatever the outcome.
	 */
	public static boolean updateSplashUrl(String splashUrl, String splashLandscopeUrl, String splashBackColor, String splashLandscopeBackColor)
	{
		// 比较url是否相等, 不相等  返回true
		boolean bChange = false;
		try
		{
			// No stored URL: returns true only if the new URL is non-empty.
			if(mSplashUrl == null || mSplashUrl.isEmpty())
			{
				if(splashUrl != null && !splashUrl.isEmpty())
				{
					bChange = true;
					throw new Exception();
				}
				else
				{
					throw new Exception();
				}				
			}
			// Stored URL but empty new URL: deletes both cached splash images and returns false.
			if(splashUrl == null || splashUrl.isEmpty())
			{				
				File file = new File(mRootDir, "splash_landscope.png");
				file.delete();
				file = new File(mRootDir, "splash.png");
				file.delete();
				throw new Exception();
			}
			// Same URL, compared ignoring case: returns true only when the landscape image file is
			// missing. A different URL returns true.
			if(mSplashUrl.equalsIgnoreCase(splashUrl))
			{				
				File file = new File(mRootDir, "splash_landscope.png");
				if(!file.exists())
				{
					bChange = true;
				}
				throw new Exception();
			}
			bChange = true;
		}
		catch(Exception e)
		{			
		}
		mSplashUrl = splashUrl;
		mSplashLandscopeUrl = splashLandscopeUrl;
		mSplashBackColor = splashBackColor;
		mSplashLandscopeBackColor = splashLandscopeBackColor;
		
		return bChange;
	}
}
