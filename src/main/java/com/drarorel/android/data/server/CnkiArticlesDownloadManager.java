/*
 * Manages article downloads for the user's library. Each book is a string-keyed map held in the
 * shared BooksManager; this class creates or updates those records, starts DownloadUtility
 * transfers, and keeps active transfers in a CajObjectDownloadHandlers registry that is looked up
 * both by book record and by download object. fetchDownloadUrl asks the sync service for a
 * download address; continueToDownloadList and continueToDownloadEpub start transfers and register
 * them. Static helpers pull "type:id" instance ids out of URLs, paths and cajviewer links, and
 * recover file paths from open document handles.
 */
package com.drarorel.android.data.server;

import android.content.Context;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.home.HomeFragment;
import com.drarorel.android.agencylibrary.util.ReadAndDownload;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajreader.CAJObject;
import com.drarorel.android.cajreader.ReaderExLib;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.utils.log.MyLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CnkiArticlesDownloadManager {

	public static final int DOWNLOAD_ARTICLE		= 0;
	public static final int START_DOWNLOADING		= 1;
	public static final int OPEN_FILE				= 2;
	public static final int WAIT_DIALOG_ID			= 3;
	public static final int DIMISS_WAIT_DIALOG_ID	= 4;
	public static final int TOAST					= 5;
	public static final int OPENBOOK_MSG            = 6;
	
	/**
	 * Result codes of addToDownloadList; its success path returns the literal 0, which equals
	 * DOWNLOAD_SUCESS.
	 */
	public static final int DOWNLOAD_SUCESS			= 0;
	// 下载失败
	public static final int DOWNLOAD_FALED			= -1;
	// 文件有重复，可能是不同的http地址都雷同为同一个文件
	public static final int DOWNLOAD_REPEAT			= 1;

	private final int DOWNLOAD_FILE		= 0; 
	private final int OPEN_ONLINE_FILE	= 1;

	/**
	 * Registry of running transfers; get accepts a book record or a download object, and getKey
	 * resolves a native handle.
	 */
	private CajObjectDownloadHandlers	mDownloadHandlers = new CajObjectDownloadHandlers();
	
	private     Handler mParentHandler = null;
	private     int     msgBackId    = -1;
	private Context		mContext = null;
	private List<Map<String, Object>>	mItems;
	private static final String TAG = "CnkiArticlesDownloadManager";
	public CajObjectDownloadHandlers getCCajObjectDownloadHandlers() {
		return mDownloadHandlers;
	}
	
	/**
	 * Stores the caller's handler and message id; setHandler can replace the handler later.
	 */
	public CnkiArticlesDownloadManager(Handler parentHandler, int nMessageId)
	{
		this.mParentHandler  = parentHandler;
		this.msgBackId       = nMessageId;
	}
	
	public void setContext(Context context)
	{
		mContext = context;
	}

	public void setHandler(Handler handler) {
		mParentHandler = handler;
	}	
	public void setItems(List<Map<String, Object>> items)
	{
		mItems = items;
	}
	/**
	 * Returns DOWNLOAD_FALED for a null instance id. A complete existing record returns
	 * DOWNLOAD_REPEAT, after opening it if foropen. An existing favourite is turned into a pending
	 * user download with the new Url. Any other existing record is used unchanged. An unknown id
	 * gets a new record. Every path that does not return early refreshes the view, syncs the
	 * record and returns 0.
	 */
	public int addToDownloadList(String url, SyncUtility syncUtility, String InstanceIdEx, String Name, String Author,
			BooksManager books, boolean foropen)
	{
		String fn = InstanceIdEx;
		//Name 文件名（不包括扩展名）
		String fileName = Name;
		//Author 作者 
		String author = Author;
		
		if(fn == null)
		{
			Log.e("download","fn is null");
			return DOWNLOAD_FALED;
		}
		
		// Looks the instance up in the global manager, while new records are added through the
		// books argument.
		Map<String, Object> bookMap = MyBook.GetBooksManager().lookupBookByInstance(InstanceIdEx);
		if(bookMap != null)
		{
			if(BooksManager.isFavorites(bookMap))
			{
				bookMap.put("DownloadStatus", 1);
				bookMap.put("RecordType", 1);
				bookMap.put("Url", url);
				bookMap.put("IsUserFile", true);
			}
			else if(BooksManager.isDownloadComplete(bookMap))
			{
				if(foropen)
				{
					MyBook.OpenBookData(bookMap);
					 
				}
				
				return DOWNLOAD_REPEAT;				
			}
		}
		else
		{
			bookMap = new HashMap<String, Object>();

			bookMap.put("IsUserFile", true);
			bookMap.put("DownloadStatus", 1);
			bookMap.put("RecordType", 1);
			bookMap.put("Latest Read Time", "N/A");

			// Colons are replaced in the file sign, e.g. instance "CJFD:AB12" gives fn and FileMD5
			// "CJFD_AB12", while "instance" keeps the colon.
			bookMap.put("fn", fn.replace(':', '_'));
			bookMap.put("instance", fn);
			bookMap.put("Url", url);
			bookMap.put("FileMD5", fn.replace(':', '_'));
			bookMap.put("Name", fileName);
			bookMap.put("Author", author);
			
			books.addAllBooks(bookMap);
		}
		
		// Only download type 1 hands the record to MyBook, in READ mode when foropen is set and
		// DOWNLOAD mode otherwise; for other types the record is only stored and synced.
		if(ReadAndDownload.getInstance().getDownloadType() == 1)
		{
			if(getMyBook() != null)
			{
				if(foropen)
				{
					getMyBook().openbook(bookMap, MyBook.FILELOCAL.SERVER, MyBook.READDOWNLOAD.READ);
				}
				else
				{
					getMyBook().openbook(bookMap, MyBook.FILELOCAL.SERVER, MyBook.READDOWNLOAD.DOWNLOAD);
				}
			}	
		}
		MyBook.RefreshView();
		AgencyLibraryApplication.GetSyncUtility().doSyncBookInfo(bookMap);
		return 0;
	}

	/**
	 * Null when MainActivity has no base fragment, so every caller must check before use.
	 */
	private MyBook getMyBook(){
		if(null == MainActivity.getBaseFragment()){
			return null;
		}
		return (MainActivity.getBaseFragment()).getMyBook();
	}
	
	
	/**
	 * Adds a book from a QR download item, matched by its file name. An unknown name gets a new
	 * record with RecordType 0 and CanSync false, placed in the user's documents folder; a name
	 * that resolves outside that folder returns null. A complete known record is returned without
	 * downloading. Otherwise the file is downloaded to the record's path. Unlike the continueTo
	 * methods, this transfer is not put in mDownloadHandlers.
	 */
	public Map<String, Object> addToDownloadList(HomeFragment.JournalQrDown away, Handler handler, int what)
	{
		BooksManager books = MyBook.GetBooksManager();
		Map<String, Object> bookData = books.lookupBookForFileSign(away.filename);
		String Path = "";
		
		if (bookData == null)
		{
			File documentsDir = new File(AgencyLibraryApplication.GetMyCnkiAccount().getUserDocumentsDir());
			File fileProfile = new File(documentsDir, away.filename);
			// Rejects names such as "../x" that would write outside the documents folder.
			if (!isInsideFolder(documentsDir, fileProfile))
			{
				Log.e("download", "invalid file name");
				return null;
			}

			bookData = new HashMap<String, Object>();

			String filePath = fileProfile.getAbsolutePath();
			
			bookData.put("Name", away.title);
			bookData.put("Path", BooksManager.makeVariablePath(filePath));
			
			 bookData.put("Latest Read Time", GeneralUtil.getTodayString());
			
			bookData.put("fn", away.filename);
			bookData.put("FileMD5", away.filename);
			
			bookData.put("Url", away.url);
			
			bookData.put("cam", away.cam);
			bookData.put("blocksize", away.block);
			bookData.put("FilePwd", away.password);
			bookData.put("validity", away.validity);
			
			bookData.put("RecordType", 0);
			// The record counts as a user file only when an account is logged in or auto-logging
			// in.
			bookData.put("IsUserFile", AgencyLibraryApplication.GetMyCnkiAccount().isLoginOrAutoLogin());

			bookData.put("CanSync", false);
			
			Path = filePath;
		}	
		else
		{
			if(BooksManager.isDownloadComplete(bookData))
			{
					return bookData;
			}
			
			Path = BooksManager.getPath(bookData);
		}
		
		DownloadUtility downloadCaj = new DownloadUtility(handler, what);
		downloadCaj.downloadToFile(away.url, null, Path, false, bookData);
		
		return bookData;
	}
	
	/**
	 * Canonical paths resolve ".." and links before comparing. The trailing separator stops
	 * "/docs2/a" from passing as inside "/docs". Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File base, File file)
	{
		try {
			String basePath = base.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Sends a request for the download URL; the result arrives on handler with code what. For
	 * "CJFD:AB12", typeid is "CJFD" and fileid is "AB12". A one-part instance gives an empty
	 * typeid, and its id also goes to switch2ExType. Three or more parts leave both fields empty
	 * but still send. A null or empty instance sends nothing.
	 */
	public void fetchDownloadUrl(Map<String, Object> bookInfo, boolean isDoc, boolean foropen, Handler handler, int what)
	{
		JSONObject infor = new JSONObject();
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();
		try
		{
			String instance = (String) bookInfo.get("instance");
			if(!TextUtils.isEmpty(instance)){
				String[] instances = instance.split(":");
				String fileid = "";
				String typeid = "";
				if(instances.length == 2){
					fileid = instances[1];	
					typeid = instances[0];	
				}else if(instances.length == 1) {
					fileid = instances[0];	
				}
				
					infor.put("usertoken", sync.getToken());
					infor.put("fileid", fileid);
					infor.put("filename", fileid);
					infor.put("typeid", typeid);
	
					infor.put("filetype", ReadAndDownload.getInstance()
							.switch2ExType(instances[0]));
					// With an org account, a zero current-account index sends empty credentials.
					if (UserData.mUseOrgAccount) {
						infor.put("isband", "1");
						
						if (UserData.mCurrentOrgAccount != 0) {
							infor.put("orgname", UserData.getCurrentOrgAccountName());
							infor.put("orgpwd", UserData.getCurrentOrgAccountPassword());
						}
						else {
							infor.put("orgname", "");
							infor.put("orgpwd", "");
						}
					}
					else {
						infor.put("isband", "0");
					}
					
					// foropen and iscaj ride along with the request so the reply handler knows how
					// to continue.
					SyncUtility.FetchDownloadUrl fetchDownloadAccord = new SyncUtility.FetchDownloadUrl(bookInfo);
					fetchDownloadAccord.foropen = foropen;
					fetchDownloadAccord.iscaj = isDoc;
	
					sync.doFetchDownloadUrl(infor.toString(), handler, what, fetchDownloadAccord);
				
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing if the record already has a registered transfer. Otherwise it resumes from Url
	 * into the record's path, passing the stored file size as the expected length. It then
	 * registers the transfer and saves the book list. It always returns 0.
	 */
	public int continueToDownloadList(Map<String, Object> bookData, Handler handler, int what)
	{
		Object downloadInstance = mDownloadHandlers.get(bookData);
		if (downloadInstance == null)
		{
			String url = (String) bookData.get("Url");
			String Path = BooksManager.getPath(bookData);
			DownloadUtility downloadCaj = new DownloadUtility(handler, what);
			downloadCaj.setContentLength(BooksManager.getFileSize(bookData));
			downloadCaj.downloadToFile(url, null, Path, true, bookData);
			mDownloadHandlers.put(downloadCaj, bookData);
			MyBook.GetBooksManager().saveBookList();
			MyBook.RefreshView();
		}
		return 0;
	}
	
	/**
	 * Same flow for the EPUB copy. The token is appended with "&", so EPubUrl must already carry a
	 * query string.
	 */
	public int continueToDownloadEpub(Map<String, Object> bookData, Handler handler, int what)
	{
		Object downloadInstance = mDownloadHandlers.get(bookData);
		if (downloadInstance == null)
		{
			String url = (String) bookData.get("EPubUrl");
			String Path = BooksManager.getEpubPath(bookData);
			DownloadUtility downloadCaj = new DownloadUtility(handler, what);
			// The token is URL-encoded before being appended.
			url += "&usertoken=" + DataQueryWebApi.urlEncodeToUTF8ForChinese(AgencyLibraryApplication.GetSyncUtility().getToken());
			downloadCaj.downloadToFile(url, null, Path,  true, bookData);
			mDownloadHandlers.put(downloadCaj, bookData);
			MyBook.GetBooksManager().saveBookList();
			MyBook.RefreshView();
		}
		return 0;
	}
	
	/**
	 * Returns the first record whose fn equals fileSign ignoring case, or null. A null fileSign
	 * throws once any record has an fn.
	 */
	public Map<String, Object> lookupBookForFileSign(String fileSign)
	{
		List<Map<String, Object>> books = MyBook.GetBooksManager().getBookData();
		
		for (int i = 0; i < books.size(); i++)
		{
			Map<String, Object> bookData = books.get(i);
			Object fn = bookData.get("fn");
			if (fn != null)
			{
				if (fn.toString().compareToIgnoreCase(fileSign) == 0)
					return bookData;
			}
		}
		
		return null;
	}
	
	public Map<String, Object> get(Object key)
	{
		return mDownloadHandlers.get(key);
	}
	
	public Map<String, Object> put(Object key, Map<String, Object> value)
	{
		return mDownloadHandlers.put(key, value);
	}
	
	public void refreshAll()
	{
		mDownloadHandlers.refreshAllDownload();
	}
	
	/**
	 * Finds the download object that owns a native document handle.
	 */
	public CAJObject getDownloadForHandle(int handle) {
		return mDownloadHandlers.getKey(handle);
	}
	
	/**
	 * Resolves the record to its registry key first; an unregistered record is ignored.
	 */
	public void removeFromDownloadList(Map<String, Object> bookData)
	{
		Object key = lookupFileFromDownloadList(bookData);
		if (key != null)
			removeFromDownloadList(key);
	}

	public void removeFromDownloadList(Object key)
	{
		mDownloadHandlers.remove(key);
	}
	
	public void removeNoClose(Object key)
	{
		mDownloadHandlers.removeNoClose(key);
	}
	
	public int size()
	{
		return mDownloadHandlers.size();
	}
	
	public void clearDownloadList()
	{
		mDownloadHandlers.clear();
	}
	
	public Object lookupFileFromDownloadList(Map<String, Object> bookData)
	{
		return mDownloadHandlers.get(bookData);
	}
	
	public Map<String, Object> lookupMapFromDownloadList(CAJObject downloadInstance)
	{
		return mDownloadHandlers.get(downloadInstance);
	}

	/**
	 * Returns true when every incomplete book already has a registered transfer. It also returns
	 * true for an empty list. It stops at the first incomplete book with no transfer.
	 */
	public boolean noneNeedDownload() {

		boolean noneNeed = true;

		List<Map<String, Object>> books = MyBook.GetBooksManager().getBookData();

		for (int i = 0; i < books.size(); i++) {
			Map<String, Object> bookData = books.get(i);

			if (!BooksManager.isDownloadComplete(bookData)) {
				Object download = lookupFileFromDownloadList(bookData);
				if (download != null) {
					continue;
				}
				else {
					noneNeed = false;
				}

				break;
			}
		}

		return noneNeed;
	}
	
	/**
	 * Reads a comma-separated key=value list, e.g. "cajviewer:key=CJFD:AB12,mode=1" with key "key"
	 * gives "CJFD:AB12". A missing key gives null. The search is a plain substring match, so
	 * "key=" also matches inside "mykey=".
	 */
	public static String getString(String strURL, String key)
	{
		String strResult = null;
		
		do {
			String s = key + "=";
			int index = strURL.indexOf(s);
			if (index == -1) {
				break;
			}
			
			index += s.length();
			int methodLenth = strURL.indexOf(',', index);
			if (methodLenth == -1) {
				strResult = strURL.substring(index);
			}
			else {
				strResult = strURL.substring(index, methodLenth);
			}
			
		} while (false);
		
		return strResult;
	}

	/**
	 * Accepts only "http" and "cnki" schemes, so https links give null. The instanceid parameter
	 * wins over id. The value is URL-decoded and returned only if it contains a colon. Malformed
	 * URLs give null.
	 */
	public static String getInstanceByUrl(String browserUrl) {
		String strFileName = null;
		
		do {
			try {
				URI uri = new URI(browserUrl);
				String scheme = uri.getScheme();
				if (scheme == null || !(scheme.equals("http") || scheme.equals("cnki"))) {
					break;
				}
				
				UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(browserUrl);
				String instance = sanitizer.getValue("instanceid");
				if (instance == null) {
					instance = sanitizer.getValue("id");
					if (instance == null) {
						break;
					}
				}
				
				String decode = Uri.decode(instance);
				if (decode.contains(":")) {
					strFileName = decode;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
				break;
			}
			
		} while (false);
		
		return strFileName;
	}
	
	/**
	 * Joins the last two path segments, e.g. "/files/CJFD/AB12" splits to four parts and gives
	 * "CJFD:AB12". Two or fewer parts, as in "CJFD/AB12", give null.
	 */
	public static String getInstanceByPath(String strPath)
	{
		String strFileName = null;
		
		do {
			String[] parts = strPath.split("/");
			if (parts == null || parts.length <= 2) {
				break;
			}
			strFileName = String.format("%s:%s", parts[parts.length - 2], parts[parts.length - 1]);
			
		} while (false);
		
		return strFileName;
	}

	/**
	 * Non-cajviewer links and links without a key give null.
	 */
	public static String getInstanceByCAJViewer(String strURL) {
		String strFileName = null;
		
		if (strURL.startsWith("cajviewer:")) {
			strFileName = CnkiArticlesDownloadManager.getString(strURL, "key");
		}
		
		return strFileName;
	}
	
	
	/**
	 * Asks the reader library for document info item 13 as UTF-8 bytes. When none come back, it
	 * builds "<documents dir>/<id>.<ext>" from the record's "type:id" instance. A missing or
	 * colon-less instance returns "".
	 */
	public static String getPathByHandle(CAJObject fileHandle, Map<String, Object> bookData)
	{
		byte[] pathbytes = ReaderExLib.GetDocInfoEx(fileHandle.getFileHandle(), 13);
		
		// no path from the document: build it from the instance id
		if(pathbytes == null || pathbytes.length < 0) {
			try {
				
				AgencyLibraryApplication.getInstance();
				String userpath = AgencyLibraryApplication.GetMyCnkiAccount().getUserDocumentsDir();
				Object objId = bookData.get("instance");
				if(objId == null || objId.toString().isEmpty()) {
					return "";
				}
				String id = "";
				String ex = "";
				String[] ids =  objId.toString().split(":");
				if(ids.length > 1) {
					id = ids[1];
					// The extension comes from the type part, e.g. "CJFD:AB12" gives AB12 plus the
					// extension switch2ExType maps "CJFD" to.
					ex = ReadAndDownload.getInstance().switch2ExType(ids[0]);
				}
				
				else {
					return "";
				}
				String filePath =userpath + "/"+ id + "." + ex;
				
				MyLog.v(TAG, "filePath" + filePath);
				// Android's default charset is UTF-8, so this round-trips through the decode
				// below.
				pathbytes = filePath.getBytes();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		
		
		String path2 = null;
		try {
			path2 = new String(pathbytes, 0, pathbytes.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return path2;
	}
	
	/**
	 * Same native lookup without a fallback; null when the library returns no bytes.
	 */
	public static String getPathByHandle(CAJObject fileHandle)
	{
		byte[] pathbytes = ReaderExLib.GetDocInfoEx(fileHandle.getFileHandle(), 13);
		
		String path2 = null;
		try {
			if(pathbytes != null)
				path2 = new String(pathbytes, 0, pathbytes.length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return path2;
	}

	// little-endian 4 bytes to int
	public static int byte2int(byte[] b, int index)
	{
		// Since b & 0xff is always 0..255, the 0x1ff branch never runs and each byte adds its
		// unsigned value. For example {0x01,0x02,0x00,0x00} gives 0x0201 = 513. index+3 must lie
		// inside b.
		int r0 = (b[index + 0] & 0xff) < 0 ? b[index + 0] & 0x1ff : b[index + 0] & 0xff;
		int r1 = (b[index + 1] & 0xff) < 0 ? b[index + 1] & 0x1ff : b[index + 1] & 0xff;
		int r2 = (b[index + 2] & 0xff) < 0 ? b[index + 2] & 0x1ff : b[index + 2] & 0xff;
		int r3 = (b[index + 3] & 0xff) < 0 ? b[index + 3] & 0x1ff : b[index + 3] & 0xff;
		return ((r3 << 24) | (r2 << 16) | (r1 << 8) | (r0 << 0));		
	}

}
