/*
 * Holds an in-memory table of records grouped under the categories book, journal, image and
 * question, and writes it to or reads it from an XML file. Each record is a map from field name to
 * a typed value, and the XML keeps each value's type so that reading can rebuild Integer, String,
 * Long, Boolean and ReadStatus values. getInstance hands out one shared instance. init must run
 * before setData or any per-category access, because the table has no lists until then.
 * readAllFile replaces lists by category from a file, and saveFileToLocal writes the whole table
 * back out.
 */
package com.drarorel.android.agencylibrary.util;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.data.ServerData;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.ReadStatus;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/***
 * FileManager为一个单例类，管理4种类型的文件：图书，期刊，图片，问答。各种文件都维护到一个map中
 *
 */

public class FileManager {
	private static String TAG = FileManager.class.getSimpleName();
	/**
	 * These four names are both the keys of mAllFile and the XML element names; readAllFile
	 * accepts only these as category elements.
	 */
	private static String BOOK = "book";
	private static String JOURNAL = "journal";
	private static String IMAGE = "image";
	private static String QUESTON = "question";
	private static String AllFile = "AllFile";
	private static String dict = "dict";
	/**
	 * An item element holds the field name in its first attribute, the lowercased type name in its
	 * second, and the value as its text.
	 */
	private static String item = "item";
	private static String name = "name";
	private static String value = "value";
	/**
	 * Maps a category key to its list of records; the same list objects are handed to readers, so
	 * clear empties them in place.
	 */
	private Map<String, List<Map<String, Object>>> mAllFile;
	private ServerData.TYPE mType;
	private Context mContext;
	/**
	 * Passed with mType to FileDetailInfo in isExistDownload.
	 */
	private Object obj = null;
	private FileDetailInfo mDetail = null;
	private MyCnkiAccount mAccount;

	/**
	 * Private, so the only instance is the one created in Inner.
	 */
	private FileManager()
	{
		mAllFile = new HashMap<String, List<Map<String,Object>>>();
	}

	/**
	 * Puts a new empty list under each of the four keys, so lists taken from the table before this
	 * call are no longer part of it; the account is kept for readFileFromLocal.
	 */
	public void init(MyCnkiAccount am)
	{
		List<Map<String, Object>> booklist = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> journallist = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> imagelist = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> questionlist = new ArrayList<Map<String, Object>>();
		mAllFile.put(BOOK, booklist);
		mAllFile.put(JOURNAL, journallist);
		mAllFile.put(IMAGE, imagelist);
		mAllFile.put(QUESTON, questionlist);
		clear();
		mAccount = am;
	}

	/**
	 * Empties every list but keeps the keys; before init the map has no keys and this does
	 * nothing.
	 */
	public void clear()
	{
		Iterator<String> it = mAllFile.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			mAllFile.get(key).clear();
		}
	}

	/**
	 * The same map object goes into both the book and journal lists, so a change made through one
	 * list shows in the other.
	 */
	public void setData(){
		Map<String, Object> m1 = new HashMap<String, Object>();
		m1.put("xiaojingyan", "a");
		m1.put("meichangsu", 1);
		mAllFile.get(BOOK).add(m1);
		mAllFile.get(JOURNAL).add(m1);
	}

	/**
	 * Only records the type: the switch has just a default branch.
	 */
	public void readFile(Object obj,ServerData.TYPE type){
		mType = type;
		switch (type) {
		default:
			break;
		}
	}

	public void setContext(Context context){
		mContext = context;
	}
	/**
	 * 下载类型中的具体文件
	 */
	private void download(){
	}
	private void readFile(){
		// Uses the account held by the application, not mAccount; nothing happens unless the user
		// is logged in after the prompt.
		MyCnkiAccount am = AgencyLibraryApplication.GetMyCnkiAccount();
		if(am.isLoginWithPrompt(mContext)){
			Map<String, Object> dataItem = isExistDownload();
			if (dataItem != null) {
				MyBook.OpenBookData(dataItem);
			} else {
				getDownLoadUrl();
			}
		}
	}

	/**
	 * Rebuilds mDetail on each call and returns the manager's record for its instance id, or null
	 * when none exists.
	 */
	private Map<String, Object> isExistDownload(){
		mDetail = new FileDetailInfo(obj, mType);
		Map<String, Object> res = MyBook.GetBooksManager()
												.lookupBookByInstance(mDetail.getInstanceId());
		if (res == null) {
			return null;
		}
		return res;
	}

	private String getDownLoadUrl ()
	{
		return null;
	}

	/**
	 * 检查图书是否存在
	 */
	private boolean checkFile(){
		boolean res = false;
		return res;
	}

	/**
	 * Reads only for a logged-in or auto-logged-in account whose profile directory differs from
	 * the one UserData reports as current.
	 */
	private void readFileFromLocal()
	{
		if(mAccount.isLoginOrAutoLogin()){
			String dir = mAccount.getUserProfileDir();
			if (dir == null) {
				Log.d(TAG, "no user login (readUserBookList)");
			} else {
				String currentUser = UserData.getProfileDir();
				if (!currentUser.equals(dir)) {
					File dirFile = new File(dir);

					File buFile = new File(dirFile, "books.plist");
					File tempFile = new File(dirFile, "books.bak.plist");
					// File.length is 0 both for an empty file and a missing one, so in either case
					// an existing backup is renamed into place before reading.
					if (buFile.length() == 0 && tempFile.exists()) {
						tempFile.renameTo(buFile);
					}

					if (buFile.exists())
					{
						readAllFile(buFile);
					}
				}
			}
		}
	}

	/***
	 * 生成mAllFile，在访问FileManager的其他内容之前，必须要调用readAllFile方法
	 * @param f
	 */
	public void readAllFile(File f)
	{
		// Parses in document order: a category start tag opens a new list, dict opens a new map,
		// item adds one typed field, a dict end appends the map, and the category end puts the
		// list into mAllFile. Categories absent from the file keep their current lists. Any
		// exception ends parsing with no report, and only categories already closed have been
		// replaced.
		try {
            FileInputStream fis = new FileInputStream(f);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(fis, "UTF-8");
            int event = xmlPullParser.getEventType(); // 获取事件类型
            Map<String, Object> map = null;
            List<Map<String, Object>> list = null;
            String key = null;
            while (event != XmlPullParser.END_DOCUMENT) {
                String name = xmlPullParser.getName();
                Log.i(TAG, name + "====>");
                switch (event) {
                case XmlPullParser.START_TAG:
                    // Attributes are read by position, so the field name must come first and the
                    // type second.
                    if (item.equals(name)) {
                        Log.v(TAG, xmlPullParser.getAttributeName(0));
                        Log.v(TAG, xmlPullParser.getAttributeValue(0));
                        Log.v(TAG, xmlPullParser.getAttributeName(1));
                        Log.v(TAG, xmlPullParser.getAttributeValue(1));
                        // name holds the key, value the type and the text the value (see saveAllFiles);
                        // nextText moves the parser to the end tag, so the attributes are read first.
                        String itemName = xmlPullParser.getAttributeValue(0);
                        String itemType = xmlPullParser.getAttributeValue(1);
                        String text = xmlPullParser.nextText();
                        Log.v(TAG, text);
                        // For example, an item with name "id", type "integer" and text 42 stores
                        // Integer 42 under "id"; a type name matching none of the five branches
                        // drops the field.
                        if (itemType.equals("integer")) {
                            map.put(itemName,Integer.valueOf(text));
                        }
						else if (itemType.equals("string")) {
							map.put(itemName,text);
						}
						else if (itemType.equals("long")) {
							map.put(itemName,Long.parseLong(text));
						}
						else if (itemType.equals("boolean")) {
							map.put(itemName,Boolean.valueOf(text));
						}
						else if (itemType.equals("readstatus")) {
							map.put(itemName,ReadStatus.fromString(text));
						}
                    }
                    else if (dict.equals(name)){
                        // Items must sit inside a dict, because map is only created here.
                        map = new HashMap<String, Object>();
                    }
					else if (BOOK.equals(name)||
							JOURNAL.equals(name)||
							IMAGE.equals(name)||
							QUESTON.equals(name)) {
						list = new ArrayList<Map<String, Object>>();
						// Remembers the open category so that its end tag can be matched below.
						key = name;
					}

                    break;
                case XmlPullParser.END_TAG:

                    if (item.equals(name)) {

                    } else if (dict.equals(name)) {
                        list.add(map);
                    } else if (key.equals(name)) {
						// The list enters the table only when its category closes, so an unclosed
						// category leaves the old list in place.
						mAllFile.put(key, list);
                    }

                    break;
                default:

                    break;
                }

                // After nextText the parser already sits on the item's end tag, so this step moves
                // past it and the empty item branch above is never reached.
                event = xmlPullParser.next();
            }

		} catch (Exception e) {
		}
	}

	/**
	 * Logs each category key, then each field name and value of every record in it.
	 */
	public void output(){
		Iterator<String> it = mAllFile.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			Log.v(TAG, "value = " + key);
			for (int i = 0; i < mAllFile.get(key).size(); i++) {
				Iterator<?> it1 = mAllFile.get(key).get(i).keySet().iterator();
				while (it1.hasNext()) {
					String key1 = it1.next().toString();
					Log.v(TAG, "value = " + key1);
					Log.v(TAG, "value = " + mAllFile.get(key).get(i).get(key1));
				}
			}

		}
	}

	/**
	 * 保存当前的mAllFile到本地文件
	 */
	public void saveFileToLocal() {
		// Writes to a fixed directory on external storage, not to the user's profile directory.
		String dir = Environment.getExternalStorageDirectory() + "/TTKN"
				+ "/AgencyLibrary" + "/test";
		File dirFile = new File(dir);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		File buFile = new File(dir, "files.plist");
		File tempFile = new File(dir, "files.bak.plist");
		// The old backup is deleted, and then the current file becomes the new backup before a
		// fresh file is written; with no current file the rename does nothing.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		buFile.renameTo(tempFile);

		saveAllFiles(buFile);
	}
	
	/**
	 * 保存mAllFile
	 * @param f
	 */
	private void saveAllFiles(File f)
	{
		 // Writes AllFile, then one element per category, one dict per record and one item per
		 // field. Categories and fields come out in HashMap iteration order. An exception is
		 // logged and leaves the file as far as it was written.
		 try {

		 OutputStream os = new FileOutputStream(f);
		 XmlSerializer xmlSerializer = Xml.newSerializer();
		 xmlSerializer.setOutput(os, "UTF-8");
		 xmlSerializer.startDocument("UTF-8", true);
		 xmlSerializer.startTag(null, AllFile);

		 Iterator<?> it = mAllFile.keySet().iterator();

		 while (it.hasNext()) {
			 String key = it.next().toString();
			 //记录文件的具体类型
			 xmlSerializer.startTag(null, key);
			 List<Map<String, Object>> mapList = mAllFile.get(key);
			 for (int i = 0; i < mapList.size(); i++) {
				 //字典开始
				 Map<String, Object> map = mapList.get(i);
				 xmlSerializer.startTag(null, dict);
				 Iterator<String> it1 = map.keySet().iterator();
				 while (it1.hasNext()) {
					 String key1 = it1.next();
					 // For example, a Long 5 is written with type "long" and text "5"; a type that
					 // readAllFile does not list is still written but skipped when read back.
					 String valueType = map.get(key1).getClass().getSimpleName().toLowerCase();
					 String valueText = map.get(key1).toString();
					 //Item标签开始
					 xmlSerializer.startTag(null, item);
					 xmlSerializer.attribute(null, name, key1);
					 xmlSerializer.attribute(null, value, valueType);
					 xmlSerializer.text(valueText);
					 xmlSerializer.endTag(null, item);
				 }
				 xmlSerializer.endTag(null, dict);
				 //字典结束
			 }
			 xmlSerializer.endTag(null, key);
			 //记录文件的具体类型结束
		 }

		 xmlSerializer.endTag(null, AllFile);
		 xmlSerializer.endDocument();
		 os.flush();
		 os.close();

		 } catch (Exception e) {
			 Log.v("savefile", "error = " + e.getMessage());
		 }
	}
	
	private class FileCell
	{
		private List<Map<String, Object>> mData;
		
		public FileCell()
		{
			mData = new ArrayList<Map<String,Object>>();
		}
		
		public List<Map<String, Object>> getData()
		{
			return mData;
		}
	}

	/**
	 * Class initialization of Inner runs once, on the first call, so every call returns the same
	 * instance.
	 */
	public static FileManager getInstance() {

		return Inner.instance;
	}

	private static class Inner {
		private static final FileManager instance = new FileManager();
	}
}
