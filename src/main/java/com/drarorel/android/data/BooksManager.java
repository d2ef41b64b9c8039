/*
 * Keeps the app's book records as string-keyed maps in one in-memory list and stores them as
 * plist-style XML in two profile directories, a per-account one and a local one. initial loads the
 * account file and then the local file, and saveBookList writes them back, each file getting only
 * the records its filter accepts by the IS_USER_FILE flag. Before each write the old file is
 * renamed to a backup, and reads fall back to that backup. Static helpers classify records by
 * RECORD_TYPE, download status and the CajTouch fields. lock and unlock hold back records added
 * through addBook, and paths are stored with a $(ROOTDIR) placeholder.
 */
package com.drarorel.android.data;

import android.util.Log;
import android.util.Xml;

import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.util.FileInformation;
import com.drarorel.android.util.GeneralUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class BooksManager {

	// 记录的 "key" 说明
	public static final String RECORD_TYPE = "RecordType";
	/**
	 * These strings are used as map keys in memory and are also written verbatim inside the key
	 * elements of the saved files, so changing a value stops older files from matching it.
	 */
	public static final String PATH = "Path";
	public static final String NAME = "Name";
	public static final String AUTHOR = "Author";
	public static final String IS_USER_FILE = "IsUserFile"; // 是否为用户图书
	public static final String LATEST_READ_TIME = "Latest Read Time";
	public static final String CRC = "crc";
	/**
	 * FILE_SIGN acts as the record's identity. For local files it holds the file's MD5;
	 * addFavorites instead stores the instance id with ':' replaced by '_'.
	 */
	public static final String FILE_SIGN = "fn";
	public static final String FILE_ID = "fileid";
	public static final String FILE_VALIDITY = "validity";
	public static final String FILE_SIZE = "FileSize";
	public static final String BLOCK_SIZE = "blocksize";
	public static final String CAM = "cam";
	public static final String INSTANCE = "instance";
	public static final String FILE_PWD = "FilePwd";
	public static final String CNKI_URL = "Url";
	public static final String PAGECOUNT = "PageCount";
	public static final String LAST_READ_PAGE = "LastReadPage";
	public static final String LAST_PAGE_MODE = "LastPageMode";
	public static final String DOWNLOAD_STATUS = "DownloadStatus";
	public static final String READ_DURATION = "ReadDuration"; // 阅读时长
	public static final String EPUB_URL = "EPubUrl";
	public static final String EPUB_PATH = "EPubPath";
	public static final String EPUB_FILE_SIZE = "EpubFileSize";
	public static final String EPUB_CUR_SIZE = "EpubCurSize";
	public static final String EPUB_DOWNLOAD_STATUS = "EpubDownloadStatus";
	public static final String OPEN_TIMES = "fileOpenTimes";
	public static final String SYNC_STATUS = "sync_status";

	// 是否可以同步
	public static final String CAN_SYNC = "CanSync";
	// 收藏时间
	public static final String FAVORITY_TIME = "FavorityTime";
	// 阅读状态更新标志
	public static final String READ_STATUS_UPDATE = "ReadStatusUpdate";
	// 同步时间
	public static final String SYNCTIME = "SyncTime";
	// 下载完成时间
	public static final String DOWNLOAD_DATE = "DownloadDate";

	public static final String DOWNLOAD_ID = "DownloadId";
	public static final String DOWNLOADRUNNING = "downloadrunning";
	// 大小
	public static final String FILE_SIZE_COUNT = "FileSizeCount";
	public static final String FILE_MD5 = "FileMD5";
	public static final String CUR_SIZE = "CurSize";
	// 进度条是否显示
	public static final String PROGRESSBAR_SHOW = "ProgressBar_show";

	// 书籍信息更新标志
	public static final String BOOK_INFO_UPDATE = "BookInfoUpdate";
	// 手机上的阅读时间
	public static final String LATEST_READ_TIME_ANDROID = "Latest Read Time(Android)";

	// 支持在线预览标志
	public static final String SUPPORT_ONLINE = "SupportOnline";

	// 名称的拼音
	public static final String NAME_PINYIN = "Name_PinYin";

	// 书籍类型
	public static final String TYPE = "type";

	// 类型的 "value" 说明
	public static final int FILE_LOCAL = 0;
	/**
	 * Values for RECORD_TYPE. A record with no RECORD_TYPE at all is treated as local by isLocal
	 * and by removeNotExistRecordFromLocal.
	 */
	public static final int FILE_DOWNLOAD = 1;
	public static final int FILE_FAVORITY = 2;

	/**
	 * Values for DOWNLOAD_STATUS and EPUB_DOWNLOAD_STATUS. Among these, the status checks here
	 * compare only against DOWNLOAD_COMPLETE.
	 */
	public static final int NOT_DOWNLOAD = 0;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_COMPLETE = 2;
	public static final int DOWNLOAD_OTHER = 3;
	private static final String TAG = "BooksManager";

	/**
	 * Filter used by saveBookList. The user and local savers use isUser and !isUser, so every
	 * record lands in exactly one of the two files.
	 */
	public interface BookSaver {
		boolean canSave(Map<String, Object> item);
	}
	
	//是否用户图书
	public static boolean isUser(Map<String, Object> data) {
		// A missing key means not a user book. A value that is present but not a Boolean would
		// throw ClassCastException; values read back from a boolean tag are Booleans.
		Boolean value = (Boolean) (data.get(IS_USER_FILE));
		return value == null ? false : value;
	}
	
	//是否可以同步阅读状态
	public static boolean canSync(Map<String, Object> data) {
		Boolean objectSync = (Boolean)data.get(CAN_SYNC);
		// An explicit CAN_SYNC value wins. Without one, user books can sync and other books
		// cannot.
		return objectSync == null ? isUser(data) : objectSync;
	}
	
	//是否有Epub，包含在线和本地Epub
	public static boolean haveEpub(Map<String, Object> data) {
		Object u = data.get(EPUB_URL);
		if (u == null)
			return false;
		// Both a missing key and a value whose text is exactly "null" count as having no EPUB.
		return !u.toString().equals("null");
	}

	// 判断是否是 CajTouch 正版书籍
	public static boolean isCajTouch(Map<String, Object> data) {
		Integer a = (Integer) data.get(CAM);
		Integer b = (Integer) data.get(BLOCK_SIZE);
		String pwd = (String) data.get(FILE_PWD);
		// Only the presence of all three fields is tested, not their values.
		return (a != null) && (b != null) && (pwd != null);
	}

	// 判断是否已经下载完成
	private static boolean isDownloadComplete1(Map<String, Object> record) {
		Object status = record.get(DOWNLOAD_STATUS);
		if (status == null)
			return false;

		if (((Integer) status).intValue() == DOWNLOAD_COMPLETE) {
			// 已经下载完成了，还要判断一下文件是否存在
			String sPath = getPath(record);

			File file = new File(sPath);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	// 判断是否已经下载完成
	public static boolean isDownloadComplete(Map<String, Object> record) {
		// Decision order: favourites are never complete, plain local files are always complete,
		// and CajTouch local files need their status and file checked. Download records and
		// records without a type fall through to the FILE_SIGN check below.
		Object recordType = record.get(RECORD_TYPE);

		if (recordType != null) {
			if (((Integer) recordType).intValue() == FILE_FAVORITY) {
				return false;
			}
			if (((Integer) recordType).intValue() == FILE_LOCAL) {
				if (isCajTouch(record)) {
					return isDownloadComplete1(record);
				} else {
					return true;
				}
			}
		}

		// A record with no file sign is taken as complete. For example, a FILE_DOWNLOAD record
		// that has "fn" goes through the status-and-file check, while one without it returns true.
		Object crc = record.get(FILE_SIGN);
		if (crc != null) {
			return isDownloadComplete1(record);
		} else
			return true;
	}

	// 判断是否已经下载完成 Epub
	public static boolean isEpubDownloadComplete(Map<String, Object> record) {
		// Same rule as isDownloadComplete1, applied to the EPUB status and the EPUB path.
		Object status = record.get(EPUB_DOWNLOAD_STATUS);
		if (status == null)
			return false;

		if (((Integer) status).intValue() == DOWNLOAD_COMPLETE) {
			// 已经下载完成了，还要判断一下文件是否存在
			String sPath = getEpubPath(record);

			File file = new File(sPath);
			if (file.exists()) {
				return true;
			}
		}
		return false;
	}

	// 判断是否是收藏记录
	public static boolean isFavorites(Map<String, Object> record) {
		Integer type = (Integer) (record.get(RECORD_TYPE));
		if (type != null) {
			if (type.intValue() == FILE_FAVORITY) {
				return true;
			}
		}
		return false;
	}

	// 判断是否是文件记录
	public static boolean isLocal(Map<String, Object> record) {
		// A missing type counts as local, matching removeNotExistRecordFromLocal.
		Integer type = (Integer) (record.get(RECORD_TYPE));
		if (type != null) {
			if (type.intValue() == FILE_LOCAL) {
				return true;
			}
		} else {
			return true;
		}
		return false;
	}

	// 判断是否是下载记录
	public static boolean isDownload(Map<String, Object> record) {
		Integer type = (Integer) (record.get(RECORD_TYPE));
		if (type != null) {
			if (type.intValue() == FILE_DOWNLOAD) {
				return true;
			}
		}
		return false;
	}

	// 下载记录（或 CajTouch 本地记录）且下载状态为已完成
	public static boolean isDownloading(Map<String, Object> record) {
		Integer type = (Integer) (record.get(RECORD_TYPE));
		if (type != null) {
			// Unlike isDownloadComplete, this checks only the stored status and never looks at
			// whether the file exists.
			if (type.intValue() == FILE_DOWNLOAD
					|| (type.intValue() == FILE_LOCAL && isCajTouch(record))) {
				Object status = record.get(DOWNLOAD_STATUS);
				if (status != null) {
					if (((Integer) status).intValue() == DOWNLOAD_COMPLETE) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Master list. getBookData hands out this same list, so callers share it and see later
	 * changes.
	 */
	List<Map<String, Object>> mAllBooks = new ArrayList<Map<String, Object>>();
	/**
	 * Records passed to addBook while locked wait here until unlock.
	 */
	List<Map<String, Object>> mTempBooks = new ArrayList<Map<String, Object>>();
	// 锁定时新增的记录暂存到 mTempBooks
	private boolean mIsLock = false;

	public List<Map<String, Object>> getBookData(){
		return mAllBooks;
	}
	
	public List<Map<String, Object>> getBookDataClone(){
		// ArrayList.clone is shallow: the new list can be resized on its own, but the record maps
		// inside are the same objects.
		List<Map<String, Object>> bookDataClones = (List<Map<String, Object>>)((ArrayList)mAllBooks).clone();
		return bookDataClones;
	}
	
	private MyCnkiAccount mAccount;

	/**
	 * Must run before anything that uses mAccount. The list is cleared, then the account records
	 * are loaded ahead of the local ones; mTempBooks is not cleared.
	 */
	public void initial(MyCnkiAccount account) {
		mAccount = account;

		mAllBooks.clear();
		readUserBookList();
		readLocalBookList();
	}
	
	public void lock()
	{
		// Only addBook honours the lock. readBookList and addFavorites append to mAllBooks
		// directly.
		mIsLock = true;
	}
	
	public void unlock()
	{
		mIsLock = false;
		
		if(!mTempBooks.isEmpty())
		{
			// Held records are appended after the existing ones, in the order they were added.
			mAllBooks.addAll(mTempBooks);
			mTempBooks.clear();
		}
	}
	
	private void addBook(Map<String, Object> data)
	{
		if(mIsLock)
		{
			mTempBooks.add(data);
		}
		else
		{
			mAllBooks.add(data);
		}
	}

	/**
	 * Builds a local record for the file and returns it; it is stored only when addToList is true,
	 * and then through addBook, which respects the lock. The whole file is read to compute its
	 * MD5, which is used as both FILE_MD5 and FILE_SIGN. Example: if getRootDir() returns R, then
	 * R+"/x/Book.v2.caj" is stored as "$(ROOTDIR)/x/Book.v2.caj" with the name "Book.v2".
	 */
	public Map<String, Object> addBookToList(String sPath, boolean addToList) {
		File file = new File(sPath);
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(BooksManager.RECORD_TYPE, BooksManager.FILE_LOCAL); // 这里是本地文件记录
		data.put(BooksManager.PATH, makeVariablePath(sPath));
		// “Latest Read Time”缺省值为N/A
		data.put(BooksManager.LATEST_READ_TIME, "N/A");
		// 文件名(name) 格式 String
		data.put(BooksManager.NAME, removeFileExt(file.getName()));

		String md5 = FileInformation.getFileMd5(file);
		data.put(BooksManager.FILE_MD5, md5);
		data.put(BooksManager.FILE_SIGN, md5);

		if (addToList) {
			addBook(data);
		}
		return data;
	}

	public static String removeFileExt(String strSrc) {
		Log.d(TAG, strSrc);
		// Only the last dot is cut: "a.b.caj" gives "a.b", "README" stays the same, and ".hidden"
		// becomes an empty string.
		int index = strSrc.lastIndexOf('.');
		String strNew;
		if (index != -1) {
			strNew = strSrc.substring(0, index);
		} else {
			strNew = strSrc;
		}
		return strNew;
	}

	// 通过FileSign来查找数据
	public Map<String, Object> lookupBookForFileSign(String crcString) {
		Map<String, Object> data = null;
		for (int i = 0; i < mAllBooks.size(); i++) {
			data = mAllBooks.get(i);
			Object k = data.get(FILE_SIGN);
			if (k == null)
				continue;

			String sKey = k.toString();

			// The match ignores case, and the first matching record in list order is returned.
			if (sKey.compareToIgnoreCase(crcString) == 0)
				return data;
		}
		return null;
	}

	// 通过 Url 来查找数据
	public Map<String, Object> lookupBookForUrl(String sUrl) {
		Map<String, Object> data = null;
		for (int i = 0; i < mAllBooks.size(); i++) {
			data = mAllBooks.get(i);
			Object k = data.get(CNKI_URL);
			if (k == null)
				continue;

			String sKey = k.toString();

			if (sKey.compareToIgnoreCase(sUrl) == 0)
				return data;
		}
		return null;
	}

	public Map<String, Object> lookupBookByInstance(String instanceId) {
		return lookupBookByInstance(instanceId, mAllBooks);
	}

	/**
	 * Duplicates are detected by instance id, ignoring case. If one exists, it is left untouched
	 * and false is returned. A new favourite goes straight into mAllBooks, bypassing the lock, and
	 * an id "abc:123" gets the file sign "abc_123".
	 */
	public boolean addFavorites(CnkiServerData caned) {
		boolean bAdd = true;
		Map<String, Object> data = lookupBookByInstance(caned.getInstanceIdEx(), mAllBooks);
		if (data == null) {
			data = new HashMap<String, Object>();
			data.put(BooksManager.LATEST_READ_TIME, "N/A");
			Boolean isUserFile = Boolean.valueOf(true);
			data.put(BooksManager.IS_USER_FILE, isUserFile);
			data.put(BooksManager.NAME, caned.getTitle());

			String Author = caned.getCreatorToOne();
			if (Author != null) {
				data.put(BooksManager.AUTHOR, Author);
			}
			data.put(BooksManager.CAN_SYNC, Boolean.valueOf(true));

			data.put(BooksManager.DOWNLOAD_STATUS, BooksManager.NOT_DOWNLOAD);
			data.put(BooksManager.RECORD_TYPE, BooksManager.FILE_FAVORITY); // 这里是收藏记录
			data.put(BooksManager.FAVORITY_TIME, GeneralUtil.getTodayString());
			data.put(BooksManager.FILE_SIGN, caned.getInstanceIdEx().replace(':', '_'));
			data.put(BooksManager.INSTANCE, caned.getInstanceIdEx());

			mAllBooks.add(data);
		} else {
			bAdd = false;
		}
		return bAdd;
	}

	// 名字查询
	public static  Map<String, Object> findData(String bookName,
			List<Map<String, Object>> list) {
		// Finds the first record whose NAME matches, ignoring case.
		for (int i = 0; i < list.size(); i++) {
			Map<String, Object> map = list.get(i);
			String sName = map.get(BooksManager.NAME).toString();
			if (sName.compareToIgnoreCase(bookName) == 0)
				return map;
		}
		return null;
	}

	// 通过instance来查找数据
	public static  Map<String, Object> lookupBookByInstance(String instanceId,
			List<Map<String, Object>> books) {
		Map<String, Object> data = null;
		for (int i = 0; i < books.size(); i++) {
			data = books.get(i);
			Object k = data.get(BooksManager.INSTANCE);
			if (k == null)
				continue;
			if (k.toString().equalsIgnoreCase(instanceId))
				return data;
		}
		return null;
	}

	private Map<String, Object> findData(Map<String, Object> book,
			List<Map<String, Object>> list) {
		// indexOf uses Map.equals, so a different map with the same entries counts as present. The
		// argument is returned, not the stored element.
		int index = list.indexOf(book);
		if (index < 0)
			return null;
		return book;
	}

	public static String getPath(Map<String, Object> book) {
		Object pathObj = book.get(BooksManager.PATH);
		if (pathObj == null)
			return null;
		String sPath = (String) pathObj;
		// Reverses makeVariablePath. The placeholder is substituted only when the path starts with
		// it, but String.replace then replaces every occurrence.
		if (sPath.startsWith("$(ROOTDIR)")) {
			sPath = sPath.replace("$(ROOTDIR)", UserData.getRootDir());
		}
		return sPath;
	}

	public static String getEpubPath(Map<String, Object> book) {
		Object pathObj = book.get(BooksManager.EPUB_PATH);
		if (pathObj == null)
			return null;
		String sPath = (String) pathObj;
		if (sPath.startsWith("$(ROOTDIR)")) {
			sPath = sPath.replace("$(ROOTDIR)", UserData.getRootDir());
		}
		return sPath;
	}

	public static String makeVariablePath(String sFullPath) {
		// 用一个变量路径表示，而不用绝对路径
		if (sFullPath.startsWith(UserData.getRootDir())) {
			sFullPath = sFullPath.replace(UserData.getRootDir(), "$(ROOTDIR)");
		}
		return sFullPath;
	}

	public Map<String, Object> lookupBookForPathName(String sPath) {
		Map<String, Object> data = null;
		for (int i = 0; i < mAllBooks.size(); i++) {
			data = mAllBooks.get(i);
			String bookPath = BooksManager.getPath(data);

			if (bookPath == null)
				continue;
			// Compares resolved paths ignoring case, so the argument must be a full path, not the
			// $(ROOTDIR) form.
			if (bookPath.compareToIgnoreCase(sPath) == 0)
				return data;
		}
		return null;
	}
	public Map<String, Object> lookupBookForEpubPathName(String sPath) {
		Map<String, Object> data = null;
		for (int i = 0; i < mAllBooks.size(); i++) {
			data = mAllBooks.get(i);
			String bookPath = BooksManager.getEpubPath(data);

			if (bookPath == null)
				continue;
			if (bookPath.compareToIgnoreCase(sPath) == 0)
				return data;
		}
		return null;
	}

	public void removeAll(List<Map<String, Object>> all) {
		mAllBooks.removeAll(all);
	}

	/**
	 * Drops local or untyped records that have no path or whose file no longer exists; downloads
	 * and favourites are kept. Returns true when anything was removed.
	 */
	public boolean removeNotExistRecordFromLocal() {
		List<Map<String, Object>> delete = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < mAllBooks.size(); i++) {
			String path = BooksManager.getPath(mAllBooks.get(i));
			Integer recordType = (Integer) mAllBooks.get(i).get(
					BooksManager.RECORD_TYPE);
			if (recordType == null || recordType == BooksManager.FILE_LOCAL) {
				if (path != null) {
					File localFile = new File(path);
					if (!localFile.exists()) {
						// Records to drop are collected first and removed after the loop, so
						// removal cannot shift the indexes the loop is walking.
						delete.add(mAllBooks.get(i));
					}
				} else {
					delete.add(mAllBooks.get(i));
				}
			}
		}
		// removeAll matches with equals, so any other record with identical contents is removed
		// too.
		mAllBooks.removeAll(delete);
		return delete.size() > 0;
	}

	public void addAllBooks(Map<String, Object> data) {
		// A record equal by contents to one already listed is skipped; new records go through
		// addBook and so respect the lock.
		if (findData(data, mAllBooks) == null)
			addBook(data);
	}

	public void readUserBookList() {
		if (mAccount.isLoginOrAutoLogin()) {
			String userBook = mAccount.getUserProfileDir();
			if (userBook == null) {
				Log.d(TAG, "no user login (readUserBookList)");
				return;
			}
			String localBook = UserData.getProfileDir();
			// When the account dir is the local profile dir, readLocalBookList will read the same
			// file, so skipping here avoids loading every record twice.
			if (localBook.equals(userBook)) {
				return;
			}
			File userBookListFile = new File(userBook);
			File bookListFile = new File(userBookListFile, "books.plist");

			File BackBookListFile = new File(userBookListFile, "books.bak.plist");
			// length() is 0 for both an empty and a missing file. In either case an existing
			// backup is moved into place, which recovers from a save that renamed the file and
			// then failed to write.
			if (bookListFile.length() == 0 && BackBookListFile.exists()) {
				BackBookListFile.renameTo(bookListFile);
			}
			// The backup is parsed only when the main file exists but could not be parsed.
			if (bookListFile.exists() && !readBookList(bookListFile) && BackBookListFile.exists()) {
				readBookList(BackBookListFile);
			}
		}
	}

	public void readLocalBookList() {
		String localBookDir = UserData.getProfileDir();
		File bookListFile = new File(localBookDir, "books.plist");
		File BackBookListFile = new File(localBookDir, "books.bak.plist");
		if (bookListFile.length() == 0 && BackBookListFile.exists()) {
			BackBookListFile.renameTo(bookListFile);
		}
		if (bookListFile.exists() && !readBookList(bookListFile) && BackBookListFile.exists()) {
			readBookList(BackBookListFile);
		}
	}

	/**
	 * Expects a root element whose first "array" holds "dict" elements made of key/value element
	 * pairs. Each dict becomes a map appended straight to mAllBooks, and true is returned only if
	 * the whole parse completes.
	 */
	public boolean readBookList(File f) {
		if (f.exists()) {
			Log.d(TAG, f.getAbsolutePath() + " exists");
		} else {
			Log.d(TAG, f.getAbsolutePath() + "not exists");
			return false;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止解析外部实体
			try {
				// If the parser rejects these features, the failure is only printed and parsing
				// continues.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			DocumentBuilder builder;
			Document doc;

			builder = factory.newDocumentBuilder();
			doc = builder.parse(f);
			Element root = doc.getDocumentElement();
			Node array = root.getElementsByTagName("array").item(0);
			NodeList children = array.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node node = children.item(i);

				String nodeType = node.getNodeName();
				if (nodeType.equals("dict")) {
					NodeList dictNodes = node.getChildNodes();
					Map<String, Object> map = new HashMap<String, Object>();
					// Steps by two, assuming each key is immediately followed by its value with no
					// whitespace text nodes between them, which matches the unindented output of
					// saveBookList. A pair whose first node is not "key" is skipped whole.
					for (int k = 0; k < dictNodes.getLength(); k += 2) {
						Node keyNode = dictNodes.item(k);
						if (keyNode.getNodeName().equals("key")) {
							Node valueNode = dictNodes.item(k + 1);
							String key = keyNode.getTextContent();
							String value = valueNode.getTextContent();
							// Tag names mirror saveBookList, which writes the lowercased simple
							// class name: string, integer, long, boolean and readstatus. A value
							// of any other type, such as a Float under "float", is dropped on
							// reading.
							String valueType = valueNode.getNodeName();
							if (valueType.equals("string")) {
								map.put(key, value);
							} else if (valueType.equals("integer")) {
								Integer intValue = Integer.parseInt(value);
								map.put(key, intValue);
							} else if (valueType.equals("long")) {
								Long longValue = Long.parseLong(value);
								map.put(key, longValue);
							} else if (valueType.equals("boolean")) {
								Boolean booleanValue = Boolean.valueOf(value);
								map.put(key, booleanValue);
							} else if (valueType.equals("readstatus")) {
								map.put(key, ReadStatus.fromString(value));
							}
						}
					}
					mAllBooks.add(map);
				}
			}
			return true;

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike readUserBookList, this checks only that the profile dir is not null, not the login
	 * state.
	 */
	public boolean saveUserBookList() {
		String userBook = mAccount.getUserProfileDir();
		if (userBook == null) {
			Log.d(TAG, "no user login");
			return false;
		}

		File userBookListFile = new File(userBook);

		File BookListFile = new File(userBookListFile, "books.plist");
		File BackBookListFile = new File(userBookListFile, "books.bak.plist");
		// Rotation: the old backup is deleted, the current file becomes the backup, and then a
		// fresh file is written. If that write fails, the previous contents survive in the backup
		// that the readers fall back to.
		if (BackBookListFile.exists())
			BackBookListFile.delete();
		BookListFile.renameTo(BackBookListFile);

		return saveBookList(BookListFile, new BookSaver() {
			@Override
			public boolean canSave(Map<String, Object> item) {
				return BooksManager.isUser(item);
			}
		});
	}

	public boolean saveLocalBookList() {
		String localBookDir = UserData.getProfileDir();
		File BookListFile = new File(localBookDir, "books.plist");
		File BackBookListFile = new File(localBookDir, "books.bak.plist");
		if (BackBookListFile.exists())
			BackBookListFile.delete();
		BookListFile.renameTo(BackBookListFile);
		return saveBookList(BookListFile, new BookSaver() {
			@Override
			public boolean canSave(Map<String, Object> item) {
				return !BooksManager.isUser(item);
			}
		});
	}
	
	/**
	 * Writes both files; the results of the two saves are ignored.
	 */
	public void saveBookList() {
		saveUserBookList();
		saveLocalBookList();
	}

	/**
	 * Writes every record the saver accepts, skipping entries with null values, and returns true
	 * once the document is ended. Any exception is printed and gives false, and the stream is
	 * closed in every case.
	 */
	public boolean saveBookList(File file, BookSaver saver) {
		FileOutputStream fileOutputStream = null;
		XmlSerializer xmlSerializer;
		OutputStreamWriter outStream;
		try {
			fileOutputStream = new FileOutputStream(file);

			xmlSerializer = Xml.newSerializer();
			outStream = new OutputStreamWriter(fileOutputStream);
			xmlSerializer.setOutput(outStream);

			xmlSerializer.startDocument("UTF-8", true);
			xmlSerializer.startTag("", "plist");
			xmlSerializer.startTag("", "array");
			for (int j = 0; j < mAllBooks.size(); j++) {
				if (!saver.canSave(mAllBooks.get(j))) {
					continue;
				}
				xmlSerializer.startTag("", "dict");
				Map<String, Object> bookMap = mAllBooks.get(j);
				Iterator<Map.Entry<String, Object>> it = bookMap.entrySet()
						.iterator();
				Map.Entry<String, Object> entry;
				Object value;
				while (it.hasNext()) {
					entry = it.next();
					value = entry.getValue();
					if (value == null) {
						continue;
					}
					xmlSerializer.startTag("", "key");
					xmlSerializer.text(entry.getKey());
					xmlSerializer.endTag("", "key");

					// 值的类型名作为标签名
					String type = value.getClass().getSimpleName()
							.toLowerCase();
					xmlSerializer.startTag("", type);
					xmlSerializer.text(value.toString());
					xmlSerializer.endTag("", type);

				}
				xmlSerializer.endTag("", "dict");

			}
			xmlSerializer.endTag("", "array");
			xmlSerializer.endTag("", "plist");
			xmlSerializer.endDocument();
			return true;

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			GeneralUtil.CloseQuietly(fileOutputStream);
		}

		return false;
	}

	public void removeDoc(Map<String, Object> data) {
		// Removes the first record that is equal by contents to data.
		mAllBooks.remove(data);
	}

	/**
	 * FILE_SIGN is preferred over FILE_MD5. For favourites that is the altered instance id rather
	 * than an MD5.
	 */
	public static String getMD5(Map<String, Object> mapData) {
		String md5 = null;
		Object md5Object = mapData.get(BooksManager.FILE_SIGN);
		if (md5Object != null) {
			md5 = md5Object.toString();
		} else {
			md5Object = mapData.get(BooksManager.FILE_MD5);
			if (md5Object != null)
				md5 = md5Object.toString();
		}
		return md5;
	}

	public String getBookProfile(String md5) {
		// Directory named by the given value under the account's book profile dir, created if
		// missing; the result of mkdirs is not checked.
		File dir = new File(mAccount.getUserBookProfileDir(), md5);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static  Map<String, Object> findData(String sKey, String sValue,
			List<Map<String, Object>> fList) {
		for (int i = 0; i < fList.size(); i++) {
			Map<String, Object> book = fList.get(i);
			Object k = book.get(sKey);
			if (k == null)
				continue;

			String sVal = k.toString();
			// Compares the text form of any key's value, ignoring case; the first match wins.
			if (sVal.compareToIgnoreCase(sValue) == 0)
				return book;
		}
		return null;
	}

	public static int getFileSize(Map<String, Object> map) {
		// FILE_SIZE must be stored as an Integer, and a missing value gives 0.
		Integer fileSize = (Integer) map.get(BooksManager.FILE_SIZE);
		if (fileSize == null) {
			return 0;
		}
		return fileSize.intValue();
	}

	public static int getDownloadPercent(Map<String, Object> map) {
		int downPercent = 0;
		Integer fileSize = (Integer) map.get(BooksManager.FILE_SIZE);
		if (fileSize != null) {
			Object curSize = map.get(BooksManager.CUR_SIZE);
			if (curSize != null) {
				int curSize_int = ((Integer) curSize).intValue();
				// Example: 750 of 1000 gives 0.75, so 75; the result is truncated and capped at
				// 100. A size of 0 gives Infinity, which is capped to 100, or NaN when the current
				// size is also 0, which casts to 0.
				float p = ((float) curSize_int) / fileSize.intValue();
				downPercent = (int) (p * 100);
				if (downPercent > 100)
					downPercent = 100;
			}
		}
		return downPercent;
	}

	public static int getEpubDownloadPercent(Map<String, Object> map) {
		int downPercent = 0;
		Integer fileSize = (Integer) map.get(BooksManager.EPUB_FILE_SIZE);
		if (fileSize != null) {
			Object curSize = map.get(BooksManager.EPUB_CUR_SIZE);
			if (curSize != null) {
				int curSize_int = ((Integer) curSize).intValue();
				// Same percentage rule as getDownloadPercent, applied to the EPUB sizes.
				float p = ((float) curSize_int) / fileSize.intValue();
				downPercent = (int) (p * 100);
				if (downPercent > 100)
					downPercent = 100;
			}
		}
		return downPercent;
	}
	
	public static boolean DownloadLocalFile(Map<String, Object> bookData , SyncUtility sync){
		// After sync.getLocalFile runs on the record, true is returned only if the record then
		// holds FILE_ID, FILE_SIZE and NAME.
		sync.getLocalFile(bookData);
		Object fileid = bookData.get(BooksManager.FILE_ID);
		if (fileid == null) {
			return false;
		}
		Object fileSize = bookData.get(BooksManager.FILE_SIZE);
		if (fileSize == null) {
			return false;
		}
		Object Name = bookData.get(BooksManager.NAME);
		if (Name == null) {
			return false;
		}
		return true;
	}
}
