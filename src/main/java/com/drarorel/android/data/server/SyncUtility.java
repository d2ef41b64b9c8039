/*
 * Keeps a reading library's local data in step with a cloud service: the book list, the book class
 * tree, each book's reading status and each book's notes. Callers queue numbered jobs through the
 * public do* methods, and one SyncQueueThread runs them in order. A full sync first reconciles the
 * class tree. It then loads the server's book records into mBookSyncInfoArray and
 * mDeleteLocalBookInfo, matches every local item against them by timestamp, pushes queued
 * deletions and fills EPub URLs. isLogin needs both the token and the sync-field list that login
 * loads, and jobs needing a session are dropped until it succeeds. Short one-off requests such as
 * payment, download authority, org binding, version and notice image each run on their own
 * SyncThread and answer through an Android Handler.
 */
package com.drarorel.android.data.server;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.util.Xml;

import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.util.MyLog;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajreader.note.NoteObject;
import com.drarorel.android.data.BookClassRoot;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.ReadStatus;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.util.DataQueryWebApi;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.Httputil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One instance holds the session (token, user name, password) and the sync caches. Only the job
 * queue is accessed under mSyncQueueLock. The session and cache fields are written by whichever
 * thread runs the job, which for queued jobs is the single SyncQueueThread.
 */
public class SyncUtility {
	private static final String TAG            = "SyncUtility";
	/**
	 * Job codes are read by two switches: the queue thread's switch over SyncJob.getWhat() and
	 * SyncThread.run over mod. The values only need to differ from one another within each switch.
	 */
	private static final int DO_AUTO_LOGIN     = 1;
	private static final int DO_SYNC_SINGLE    = 2;
	private static final int DO_DELETE_BOOKINFO= 4;
	private static final int DO_SYNC_CLASSFICATION = 6;
	private static final int DO_SYNC_SUBSCRIBE = 7;
	private static final int USER_PAY          = 16;
	/**
	 * SYNC_ALL and SYNC_ALL1 run the same steps in the queue thread. autoBookListSynchronous turns
	 * only SYNC_ALL into an incremental fetch from UserData.mBookInfoLatestUpdateTime; SYNC_ALL1
	 * asks the server for every record.
	 */
	private static final int SYNC_ALL          = 5;
	private static final int SYNC_ALL1         = 18;
	private static final int DO_LOGOUT         = 17;
	private static final int LOCAL_FILE_SHARE  = 10;
	private static final int FETCH_DOWNLOAD_URL= 15;
	private static final int DOWNLOAD_LOCAL_FILE = 11;
	private static final int GET_VERSION       = 12;
	private static final int GET_NOTICE_PNG    = 13;
	private static final int DO_TEST_ORG_LOGIN = 14;
	/**
	 * Result holder for FETCH_DOWNLOAD_URL and USER_PAY. The caller passes one as obj; the
	 * SyncThread sets isok and json, or errcode, and then posts the same object as msg.obj. The
	 * Handler should therefore read these fields only after its message arrives. dataItem, foropen
	 * and iscaj ride along for the caller and are not touched in this class.
	 */
	public static class FetchDownloadUrl {
	    public FetchDownloadUrl (Map<String, Object> dataItem) {
	        this.dataItem = dataItem;
	    }
	    public Map<String, Object> dataItem = null;
	    public boolean isok         = false;
	    public int     errcode      = 0;
	    public JSONObject json      = null;
	    public boolean foropen      = false;
	    public boolean iscaj        = false;
	}
	/**
	 * Set by a successful login and reset to null by doLogout. It is sent as "usertoken" in almost
	 * every request body, and a null or empty value makes isLogin false.
	 */
	private String  mUserToken = null;
	/**
	 * Not changed anywhere in this class. login reads it to decide whether the password is kept in
	 * mPassword for later DO_AUTO_LOGIN jobs or replaced by an empty string.
	 */
	private boolean mAutoLogin = true;
	/**
	 * Only stored and returned through getAutoSyncStatus and setAutoSyncStatus; no sync path in
	 * this class reads it.
	 */
	private boolean mAutoSync  = true;
	/**
	 * Gates the one-off threads started by updateLocalFile, getLocalFile, getNoticePng and
	 * getVersionForce. While it is false those calls start nothing.
	 */
	private boolean modifySync = true;
	private String  mUserName  = null;
	private String  mPassword  = null;
	/**
	 * Reset to -1 at the start of each login. It takes the server's "errorcode" only when the
	 * server rejects the login, so it stays -1 after a network or parse failure and also after a
	 * success.
	 */
	private int     mLoginErrorCode = 0;
    /**
     * JSONObject records for the current user's live server books (deleted "0"), each carrying at
     * least "recid" and "time". getRemoteBookInfo rebuilds it. Pushes append to it and deletions
     * remove from it, so later decisions in the same pass see the server's newer state.
     */
    private List<Object>     mBookSyncInfoArray   = new ArrayList<Object>();
    /**
     * Server records whose "deleted" is not "0". syncBookInfo uses them to decide whether to
     * re-add a book, and deleteBookInfoFromLocalExceptQuery uses them to decide whether to remove
     * the local copy.
     */
    private List<Object>     mDeleteLocalBookInfo = new ArrayList<Object>();
    /**
     * recids queued by willDeleteBookInfo. deleteBookInfoFromRemote sends them all in one request
     * and clears them only after the server reports success, so a failed send is retried by the
     * next full sync or DO_DELETE_BOOKINFO job.
     */
    private List<String>     mDeletedBookInfos    = new ArrayList<String>();
    /**
     * File ids queued by willDeleteLocalBook. deleteLocalBookFromRemote() sends one request per
     * id.
     */
    private List<String>     mDeletedLocalBookFileIds = new ArrayList<String>();
    /**
     * Receiver of the UI notifications (toast, book list update, delete files, class update).
     * While it is null every send* helper does nothing.
     */
    private MyBook           mMyBook              = null;
    private BookClassRoot    mClassTree;
    private BooksManager     mBooksManager;
    /**
     * Text returned by /conf/get as "value". Both book-info serializers keep a key only when this
     * text contains it, using String.contains. A key therefore passes when it appears anywhere
     * inside the text: with the text "Name,Author", the key "Name" passes but so would "Auth". It
     * must be loaded before serialBookInfo or unserialBookInfo runs, and login loads it.
     */
    private String           mSyncFields;
    /**
     * Last "message" the server returned for a rejected login or a failed logout, shown to the
     * user through getWrongInfo.
     */
    private String           mWrongInfo;   
    /**
     * Sent as "clientid" by login and keepAlive; set from outside through setClientId.
     */
    private String           mClientId;
    
    /**
     * Server view of one note of one book: id is the server's "itemid", syncTime is the server's
     * "time" text, and deleted is non-zero when the server marks the note deleted.
     */
    public class NoteSyncItem {
        public String   id;
        public String   syncTime;
        public int      deleted;
    }
    /**
     * Server note lists keyed by book recid. getRemoteNoteInfo replaces a book's list only when
     * the reply has at least one record, so an empty reply leaves the earlier list in place.
     */
    private Map<String, List<NoteSyncItem>> mNoteSync    = new HashMap<String, List<NoteSyncItem>>();
    /**
     * Note ids to delete, keyed by book recid. addWillDeleteNotes fills it and updateNotes sends
     * it; after a successful send updateNotes empties the same list object.
     */
    private Map<String, List<String> > mDeletedBookNotes = new HashMap<String, List<String> >();
    
    public int getLoginErrorCode() {
    	return mLoginErrorCode;
    }

    public void setFavorites(MyBook mybok){
    	mMyBook = mybok;
    }
    public void setBookInfo(BookClassRoot classTree, BooksManager manager) {
        mClassTree = classTree;
        mBooksManager = manager;
    }
    public boolean getAutoSyncStatus() {
        return mAutoSync;
    }
    public void setAutoSyncStatus(boolean b) {
        mAutoSync = b;
    }
    public boolean getModifySync() {
    	return modifySync;
    }
    public void setModifySync(boolean b){
    	modifySync = b;
    }


    
    
    /**
     * Starts the queue thread at once so jobs can be queued before login. A job that needs isLogin
     * and is reached before login succeeds is run as a no-op and removed, not kept for later.
     */
    public SyncUtility(BookClassRoot classTree, BooksManager manager) {
        mClassTree = classTree;
        mBooksManager = manager;
        startSyncThread();
    }
    
    /**
     * Leaves mClassTree and mBooksManager null. setBookInfo must be called before any class or
     * book sync job runs, since those paths dereference both.
     */
    public SyncUtility() {
    	startSyncThread();
    }
    
    /**
     * Writes the class tree inside a "catalog" root element and returns it Base64-encoded without
     * line breaks. parseClassXml reverses this. Any serializer failure returns an empty string,
     * which is then sent as "classxml".
     */
    String serialClassInfo(BookClassRoot classTree) {
        try { 
            ByteArrayOutputStream output = new ByteArrayOutputStream();     
            XmlSerializer serializer = Xml.newSerializer();
            final OutputStreamWriter writer = new OutputStreamWriter(output);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "catalog" );
            classTree.save(serializer);
            serializer.endTag("", "catalog");
            serializer.endDocument();
            // endDocument flushes the serializer's output, so the writer has passed every byte to
            // output before toByteArray copies them.
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Runs the cloud upload in the queue thread. That thread's case for this job calls
     * autoClassInfoSynchronous, which works on mClassTree; the root given here is stored as job
     * data.
     */
    public void doUpdateClassficationLocalToCloud(BookClassRoot root) {
    	addSyncJob(null, 0, DO_SYNC_CLASSFICATION , root);
    }
    
    /**
     * Asks /info/get for the user's "classification" record and posts the tree with /info/add when
     * the reply is an empty JSON array, otherwise with /info/update. Only a bare JSON array reply
     * is acted on; a JSON object reply, a null reply or a network failure sends nothing.
     */
    public void doUpdateClassficationLocalToCloudThread(BookClassRoot root) {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("time", "");
            JSONTokener jsontoken = httpPost("/info/get", json.toString());
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return;
                if (JSONArray.class.isInstance(reply)){
                	JSONArray ar = (JSONArray)reply;
                	if (ar.length() == 0)
                		updateRemoteClassInfoFromLocal(root, true);
                	else
                		updateRemoteClassInfoFromLocal(root, false);
                	// The local update time is set after the push whether or not the server
                	// accepted it.
                	root.setUpdateTime(System.currentTimeMillis());
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        }  
    }
    
    public void doSyncSubscrible() {
    	addSyncJob (null, 0, DO_SYNC_SUBSCRIBE, null);
    }
	
    /**
     * Posts the whole serialized tree: add creates the server record, otherwise the existing one
     * is updated. Only when the server answers result true is the tree marked unmodified and given
     * the server's "time" as its sync time. autoClassInfoSynchronous later compares the server
     * time against that sync time to decide whether to pull.
     */
    public void updateRemoteClassInfoFromLocal(BookClassRoot root, boolean add) {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("classxml", serialClassInfo(root));
            JSONTokener jsontoken;
            if (add) {
                jsontoken = httpPost("/info/add", json.toString());
            } else {
                jsontoken = httpPost("/info/update", json.toString());
            }
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    // getBoolean throws JSONException when "result" is missing; the catch below
                    // then leaves the tree marked modified, so the next sync tries again.
                    if (jobj.getBoolean("result") == true ){
                    	root.setModified(false);
                    	root.setSyncTime(jobj.getString("time"));
                    }
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        }  
    }
    
    /**
     * Base64-decodes the stored class XML, parses it with DOM and hands the document's root
     * element to mClassTree.load. Because load runs only after a full parse succeeds, a malformed
     * reply leaves the tree untouched and returns false.
     */
    boolean parseClassXml(String xml) {
        byte[]          bytexml = Base64.decode(xml, Base64.NO_WRAP);
        DocumentBuilderFactory dbf;
        DocumentBuilder        docBuilder;
        Element                root;
        try {
            dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
            root = docBuilder.parse(new ByteArrayInputStream(bytexml)).getDocumentElement();
            // Precondition: mClassTree must already be set by the constructor or setBookInfo.
            mClassTree.load(root);
            return true;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Pulls the first "classification" record and replaces the local tree with it. The server time
     * becomes the tree's sync time only when the XML parsed, so a bad record is retried on the
     * next sync.
     */
    void updateLocalClassInfoFromRemote() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("time", "");
            json.put("classxml", "");
            JSONTokener jsontoken = httpPost("/info/get", json.toString());
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true ){
                        // Only the first record is used; any further records in "data" are
                        // ignored.
                        JSONArray ar = jobj.getJSONArray("data");
                        if (ar.length() > 0){
                            JSONObject record = ar.getJSONObject(0);
                            if (parseClassXml(record.getString("classxml")) == true){
                                mClassTree.setSyncTime(record.getString("time"));
                            }
                        }
                    }
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        }  
    }
    
    /**
     * Chooses the direction of the class-tree sync from two timestamps. With no server record, the
     * tree is uploaded only if it changed locally. With a server record and local changes, the
     * newer side wins: a positive TimeInterval(remote, local update time) pulls and anything else
     * pushes. Without local changes, the tree is pulled only when the server time is later than
     * the last sync time, so an unchanged tree that is already in step costs a single request.
     */
    private void autoClassInfoSynchronous() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("name", "classification");
            json.put("username", mUserName);
            json.put("time", "");
            JSONTokener jsontoken = httpPost("/info/get", json.toString());
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                // A non-object reply skips every branch but still falls through to the UI
                // notification below.
                if (reply != null && JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true ){
                        JSONArray ar = jobj.getJSONArray("data");
                        // An empty "data" array means the server has never stored a class tree for
                        // this user.
                        if (ar.length() == 0) {
                            // 服务器上没有，且当前分类树已经修改
                            if (mClassTree.isChanged() == true){
                                updateRemoteClassInfoFromLocal(mClassTree, true);
                            }
                        }
                        else{
                            String remoteTime = ar.getJSONObject(0).getString("time");
                            // 远程有信息       
                            if (mClassTree.isChanged()){
                                // 本地有改变
                                long t = GeneralUtil.TimeInterval(remoteTime,
                                        mClassTree.getUpdateTime());
                                // Per the branch comments, a positive TimeInterval(a, b) means a
                                // is later than b. A tie counts as local-newer and pushes.
                                if (t > 0){
                                    // 远程比本地新
                                    updateLocalClassInfoFromRemote();
                                }
                                else{
                                    // 本地比远程新
                                    updateRemoteClassInfoFromLocal(mClassTree, false);
                                }
                            }else{
                                // 本地没有更改
                                long t = GeneralUtil.TimeInterval(remoteTime,
                                        mClassTree.getSyncTime());
                                // With no local change and a remote time equal to or earlier than
                                // the sync time, nothing is sent or fetched.
                                if (t > 0){
                                    // 远程比同步时间新,  从远程更新本地分类信息
                                    updateLocalClassInfoFromRemote();
                                }
                            }
                        }
                        
                    }
                }
            }
            // Sent after every reply that parsed without a JSONException, including when nothing
            // changed, so the UI redraws the class list after each class sync.
            sendUpdateClassMessage();
            
        } catch (JSONException e) {      
            e.printStackTrace();
        }  
        
    }
    
	/**
	 * Loads the server's "myfavorites" records into the two caches and returns the server's
	 * "updatetime", or null on any failure. A failed call leaves the previous caches as they were.
	 * For each live record it also loads that book's note list, costing one extra request per
	 * book: records with deleted "0", "1", "0" give two entries in mBookSyncInfoArray, two note
	 * requests and one entry in mDeleteLocalBookInfo.
	 */
	String getRemoteBookInfo(String updatetime) {
		JSONObject json = new JSONObject();
		try { 
			json.put("usertoken", mUserToken);
			json.put("name", "myfavorites");
			json.put("username", mUserName);
			json.put("deleted", "");
			// With a time the ">=" prefix asks only for records changed at or after it, which is
			// the incremental fetch used by SYNC_ALL and single-book sync. null asks for every
			// record.
			if (updatetime != null){
				json.put("time", ">=" + updatetime);
			}else{
				json.put("time", "");
			}
			json.put("recid", "");
			JSONTokener jsontoken = httpPost("/info/get", json.toString());
			if (jsontoken != null){
				Object reply = jsontoken.nextValue();
				if (reply == null) return null;
				if (JSONObject.class.isInstance (reply)) {
					JSONObject jobj = (JSONObject) reply;
					if (jobj.getBoolean("result") == true ){
						String string = jobj.getString("updatetime");
						JSONArray ar = jobj.getJSONArray("data");
						int n = ar.length();
						Log.d(TAG, "getRemoteBookInfo " + n);
						Log.d(TAG, "getRemoteBookInfo " + jobj.toString());
						// Cleared only once the server has answered result true, so the caches
						// then hold exactly this reply's records.
						mBookSyncInfoArray.clear();
						mDeleteLocalBookInfo.clear();
						for (int i = 0; i < n; ++ i){
							JSONObject jsonObj = ar.getJSONObject(i);
							// Any "deleted" value other than "0" goes to the deletion cache.
							if (jsonObj.getString("deleted").equals("0")){
								mBookSyncInfoArray.add(ar.get(i));
								getRemoteNoteInfo(jsonObj.getString("recid"));
							}
							else{
								mDeleteLocalBookInfo.add(ar.get(i));
							}				
						}
						// autoBookListSynchronous stores this value as the base of the next
						// incremental fetch, but only after the whole sync succeeds.
						return string;
					}
				}
			}			
		} catch (JSONException e) {      
			e.printStackTrace();
		}  
		return null;
	}
	
    /**
     * Loads the server's live notes for one book, where fn is the book's recid, into mNoteSync. It
     * returns true on result true even when there are no notes, and false on a missing reply, a
     * non-object reply or a JSON error.
     */
    boolean getRemoteNoteInfo(String fn) {
        JSONObject json = new JSONObject();
        try { 
            json.put("usertoken", mUserToken);
            json.put("name", "note");
            json.put("username", mUserName);
            json.put("time", "");
            json.put("recid", fn);
            json.put("itemid", "");
            json.put("deleted", 0);
            JSONTokener jsontoken = httpPost("/info/get", json.toString());
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return false;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true ){
                        Log.d(TAG, jobj.toString());
                        JSONArray ar = jobj.getJSONArray("data");
                        // An empty list does not overwrite an earlier list for this book; see
                        // mNoteSync.
                        if (ar.length() > 0) {
                            List<NoteSyncItem> items = new ArrayList<NoteSyncItem>();
                            for (int i = 0; i < ar.length(); ++ i){
                                JSONObject record = ar.getJSONObject(i);
                                NoteSyncItem item = new NoteSyncItem();
                                item.deleted  = record.getInt("deleted");
                                item.id       = record.getString("itemid");
                                item.syncTime = record.getString("time");
                                items.add(item);
                            }
                            mNoteSync.put(fn, items);
                        }
                        // True here only means the server answered; mNoteSync may still hold the
                        // earlier list.
                        return true;
                    }
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        }  
        return false;
    }
    
    /**
     * Pushes one book's record. forAdd posts both docinfo and readstatus to /info/add and ignores
     * the two flags. Otherwise only the parts whose flag is true go to /info/update. On result
     * true setSyncTime stores the server time and clears both dirty flags; on any failure the
     * flags stay set and the next sync pushes again.
     */
    void updateOrAddRemoteBookInfoFromLocal(Map<String, Object> dataItem, 
            boolean forAdd, boolean updateDocInfo, boolean updateReadStatus) {
        JSONObject json = new JSONObject();
        try {
            String fn =  (String)dataItem.get("fn");
            json.put("usertoken", mUserToken);  
            json.put("name", "myfavorites"); 
            json.put("username", mUserName);   
            // Sending deleted 0 also revives a record the server had marked deleted; syncBookInfo
            // relies on this when it re-adds a book after a remote deletion.
            json.put("deleted", 0);
            json.put("recid", fn);
            JSONTokener jsontoken;
            if (forAdd){
                json.put("docinfo", serialBookInfo(dataItem));
                json.put("readstatus", serialReadStatus(dataItem));
                jsontoken = httpPost("/info/add", json.toString());
            }else{
                // With both flags false an update still goes out, carrying only the identifying
                // fields; the server's reply time then becomes the item's SyncTime.
                if (updateDocInfo) {
                    json.put("docinfo", serialBookInfo(dataItem));
                }
                if (updateReadStatus) {
                    json.put("readstatus", serialReadStatus(dataItem));
                }
                jsontoken = httpPost("/info/update", json.toString());
            }
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject)reply;
                    if (jobj.getBoolean("result") == true) {
                        setSyncTime (dataItem, jobj.getString("time"));
                        // The new record is cached at once so that later steps in the same pass,
                        // such as the loop in syncAllBookList that creates local items for
                        // server-only records, see it as known.
                        if (forAdd == true) {
                            JSONObject dict = new JSONObject();
                            dict.put("recid", fn);
                            dict.put("time", jobj.getString("time"));
                            dict.put("deleted", 0);
                            mBookSyncInfoArray.add(dict);
                        }
                        else {
                        	JSONObject dict = (JSONObject) lookupJsonBookForRecId(mBookSyncInfoArray, fn);
                        	if ( dict != null )
                        		dict.put("time",    jobj.getString("time"));
                        }				
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }       
    }

    /**
     * Reconciles one local book with the cached server records. Only items passing
     * BooksManager.canSync and having "fn" are handled. A live server record is compared by time
     * and dirty flags to choose between push, pull, or merge then push. A book missing on the
     * server is added, or updated when only its read status changed. A book the server deleted is
     * re-added only if the local sync time is later than the deletion. Every path that reaches the
     * server also runs updateNotes for the book.
     */
    void syncBookInfo(Map<String, Object> dataItem)
            throws JSONException, IllegalArgumentException,
            IllegalStateException, IOException, ParserConfigurationException,
            SAXException {
        // Exceptions from the network helpers and parsers propagate to the caller, which aborts
        // the whole pass in syncAllBookList.
        if (dataItem != null && BooksManager.canSync (dataItem)){
            Object obj  = dataItem.get("fn");
            if (obj != null){
                String fn         = obj.toString();
                JSONObject dict   = lookupBookSyncRec(fn);
                // The deletion cache is checked first: a book that appears in both caches follows
                // the deleted branch.
                JSONObject dictDelete = lookupBookSyncRec(mDeleteLocalBookInfo, fn);
                if (dictDelete == null) {
                    if (dict!= null){
                        String strLocalTime  = (String) dataItem.get("SyncTime");
                        boolean readStatusUpdate = false;
                        boolean bookInfoUpdate   = false;
                        boolean noteUpdate       = false;
                        obj = dataItem.get("ReadStatusUpdate");
                        if (obj!=null)
                            readStatusUpdate = (Boolean) obj;
                        if (dataItem.get("BookInfoUpdate") != null)
                            bookInfoUpdate = (Boolean) dataItem.get("BookInfoUpdate");
                        if (strLocalTime != null) { 
                            String strRemoteTime = dict.getString("time");
                            if (GeneralUtil.TimeInterval(strRemoteTime, strLocalTime) > 0){
                                //本机不是最近阅读机器，使用服务器更新时间 
                                if (readStatusUpdate || bookInfoUpdate || noteUpdate) {
                                    diffAndUpdateBookInfo(dataItem, bookInfoUpdate, readStatusUpdate);
                                }
                                else {
                                    updateLocalBookInfoFromRemote (dataItem, false);
                                }
                            }
                            else{
                                //本机比服务器新本机比同步时间新，或者没有同步时间    
                                if (readStatusUpdate || bookInfoUpdate || noteUpdate) {
                                    updateOrAddRemoteBookInfoFromLocal (dataItem, false, bookInfoUpdate, readStatusUpdate);
                                }
                            }          
                        }
                        else{
                            if (readStatusUpdate || bookInfoUpdate || noteUpdate) 
                                diffAndUpdateBookInfo(dataItem, bookInfoUpdate, readStatusUpdate);
                            else {
                                updateLocalBookInfoFromRemote(dataItem, false);
                            }
                        }

                        updateNotes(dataItem);
                    }
                    else {
                        //远程没有，本地有的
                        if (dataItem.get("BookInfoUpdate") == null) {
                            updateOrAddRemoteBookInfoFromLocal(dataItem, true, true, true);
                            updateNotes(dataItem);
                        }
                        else {
                            boolean readStatusUpdate = false;
                            obj = dataItem.get("ReadStatusUpdate");
                            if (obj!=null)
                                readStatusUpdate = (Boolean) obj;
                            // An item synced before but unknown to the server is updated rather
                            // than re-added when its read status is dirty; otherwise it is posted
                            // with /info/add.
                            if (readStatusUpdate) {
                                updateOrAddRemoteBookInfoFromLocal(dataItem, false, true, true);
                                updateNotes(dataItem);
                            }
                            else {
                                updateOrAddRemoteBookInfoFromLocal (dataItem, true, true, true);
                                updateNotes(dataItem);
                            }
                        }
                    }                       
                } 
                else{
                    //远程已经删除
                    String strLocalTime  = (String) dataItem.get("SyncTime");
                    // Both times are compared with TimeInterval(remote deletion time, local
                    // SyncTime).
                    String strRemoteTime = dictDelete.getString("time");
                    // A negative value means the local sync time is later than the deletion, so
                    // the book is posted again. forAdd sends docinfo and readstatus regardless of
                    // the two false flags. For a zero or positive value nothing is sent here;
                    // deleteBookInfoFromLocalExceptQuery decides about the local copy.
                    if (GeneralUtil.TimeInterval(strRemoteTime, strLocalTime) < 0) {
                        updateOrAddRemoteBookInfoFromLocal(dataItem, true, false, false);
                        updateNotes(dataItem);
                    }
                }
            }
        }
    }
    
    /**
     * Merges for a book that is dirty locally while the server copy is newer. It fetches the
     * server record, takes its time, and, when the local book info is not dirty, merges the server
     * docinfo into the item. It then pushes both parts as an update. The read status always comes
     * from the local item.
     */
    void diffAndUpdateBookInfo(Map<String, Object> dataItem, boolean isBookInfoUpdate, 
                   boolean isReadStatusUpdate) throws JSONException, FileNotFoundException{
        String fn  = (String)dataItem.get("fn");
        JSONObject json = new JSONObject(); 
        json.put("usertoken", mUserToken);
        json.put("name", "myfavorites");
        json.put("username", mUserName);
        json.put("recid", fn);
        json.put("docinfo", "");
        json.put("readstatus", "");
        json.put("time", "");
        JSONTokener jsontoken = httpPost("/info/get", json.toString());
        String docInfo = null;
        if (jsontoken != null){
            Object reply = jsontoken.nextValue();
            if (reply != null) {
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true ){
                        JSONArray ar = jobj.getJSONArray("data");
                        // An empty "data" array makes ar.get(0) throw JSONException, which reaches
                        // syncBookInfo's caller.
                        JSONObject dict = (JSONObject) ar.get(0);
                        dataItem.put("SyncTime", dict.getString("time"));
                        // ReadStatusUpdate is cleared here before the push below; that push clears
                        // both flags again on success through setSyncTime.
                        dataItem.put("ReadStatusUpdate", false);
                        docInfo = dict.getString("docinfo");
                    }
                }
            }
        }
        // When the local book info is dirty the server's docinfo is dropped and the local fields
        // overwrite the server. When it is clean, the server's fields replace matching local keys
        // first. The server gives the literal "null" when it has no docinfo.
        if (!isBookInfoUpdate) { 
            if (docInfo != null && !docInfo.equals("null"))
                unserialBookInfo (dataItem, docInfo);
        }
        // The push runs even when the fetch above failed, so the local state is still sent.
        updateOrAddRemoteBookInfoFromLocal(dataItem, false, true, true);
    }
    
    /**
     * Serializes the item's sync fields as a Base64 "package" XML document with one item element
     * per entry: a key, a type of "string", "number" or "boolean", and the value from toString().
     * Entries whose key is not in mSyncFields, or whose value is null, are left out. Any
     * serializer error returns an empty string.
     */
    String serialBookInfo(Map<String, Object> dataItem) {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();     
            XmlSerializer serializer = Xml.newSerializer();
            final OutputStreamWriter writer = new OutputStreamWriter(output);
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", "package" );

            Iterator<Map.Entry<String, Object>> it = dataItem.entrySet().iterator();

            while (it.hasNext ()){
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>)it.next(); 
                // Throws NullPointerException, which is not caught here, when mSyncFields is still
                // null because login or getRemoteConfig has not succeeded.
                if (mSyncFields.contains(entry.getKey())) {
                    Object obj = entry.getValue();
                    if (obj != null) {
                        serializer.startTag("", "item");
                        serializer.startTag("", "key");
                        serializer.text(entry.getKey());
                        serializer.endTag("", "key");
                        // A value of any other class, such as Long, gets an empty type element;
                        // unserialBookInfo then matches none of its type names and skips that
                        // item.
                        String classname = obj.getClass().getSimpleName();
                        serializer.startTag("", "type");
                        if (classname.equals("String")) {
                            serializer.text("string");
                        }else if (classname.equals("Integer")){
                            serializer.text("number");
                        }else if (classname.equals("Boolean")) {
                            serializer.text("boolean");
                        }
                        serializer.endTag("", "type");
                        serializer.startTag("", "value");
                        serializer.text(obj.toString());
                        serializer.endTag("", "value");
                        serializer.endTag("", "item");
                    }
                }
            }
            serializer.endTag("", "package");
            serializer.endDocument();
            return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch(FileNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }
    
    /**
     * Parses a Base64 "package" document from serialBookInfo back into the item, overwriting
     * matching keys. Items that lack key, type or value, have an empty value, or have a key
     * outside mSyncFields are skipped. It returns false on a parse failure, in which case the item
     * is unchanged.
     */
    boolean unserialBookInfo(Map<String, Object> dataItem, String docInfo) {
        try {
            DocumentBuilderFactory dbf;
            DocumentBuilder        docBuilder;
            Element                root;
            dbf = DocumentBuilderFactory.newInstance();
            docBuilder = dbf.newDocumentBuilder();
            root = docBuilder.parse(new ByteArrayInputStream(Base64.decode(docInfo, Base64.NO_WRAP))).getDocumentElement();
            // getElementsByTagName searches every depth below the root, so item elements nested
            // anywhere are read.
            NodeList nodes = root.getElementsByTagName("item");
            if (nodes != null) {
                for (int i = 0; i< nodes.getLength(); ++ i) {
                    Node node = nodes.item(i);
                    NodeList nodes1 = node.getChildNodes();
                    String key = null;
                    String value = null;
                    String typename = null;
                    if ( nodes1 != null) {
                        for (int j = 0; j < nodes1.getLength(); ++ j) {
                            Node node1 = nodes1.item(j);
                            String nodename = node1.getNodeName();
                            if (nodename.equals("key")){
                                key = node1.getTextContent();
                            }else if (nodename.equals("type")) {
                                typename = node1.getTextContent();
                            } else if (nodename.equals("value")) {
                                value = node1.getTextContent();
                            }
                        }
                    }
                    if (key!=null && value != null && value !=null && typename != null) {
                        // An empty value is skipped rather than stored, so a field the server
                        // holds empty never clears a local value.
                        if (value.length() > 0 && mSyncFields.contains(key)) {
                            if (typename.equals("string")) {
                                dataItem.put(key, value);
                            }else if (typename.equals("number")){
                                // "number" and "integer" are both accepted and stored as Integer.
                                // A value that is not a valid int makes Integer.parseInt throw
                                // NumberFormatException, which this method does not catch.
                                dataItem.put(key, Integer.parseInt(value));
                            } else if (typename.equals("integer")) {
                                dataItem.put(key, Integer.parseInt(value));
                            } else if (typename.equals("boolean")) {
                                dataItem.put(key, Boolean.parseBoolean(value));
                            }
                        }
                    }
                }
            }
            // Set on every parse that succeeded, even one with no items.
            dataItem.put("IsUserFile", true);
            dataItem.get("Path");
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
     * Out-parameter of noteNeedUpdateRemote: isnew is true when the server has no note with that
     * id, and deleted is true when the matching server note is marked deleted.
     */
    private class NoteSyncProp {
        public boolean isnew;
        public boolean deleted;
    }
    
    /**
     * A note edited in the reader carries its time as epoch milliseconds (NoteObject.update), the
     * server's times are "yyyy-MM-dd HH:mm:ss": the local time is compared in the server's form.
     */
    private static String noteTime(String time) {
        // Example: a digits-only value such as 12345 is read as epoch milliseconds and formatted
        // by GeneralUtil.TimeLongToString. A value already in text form, or null, is returned as
        // it is.
        return time != null && time.matches("\\d+") ? GeneralUtil.TimeLongToString(Long.parseLong(time)) : time;
    }

    /**
     * Decides whether a local note must go to the server. A note the server lacks always returns
     * true with isnew set. For a known note it returns true only when TimeInterval(server time,
     * local time) is negative, so equal times mean no push. When that matching server note is
     * marked deleted, updateNotes drops the local note instead of pushing it.
     */
    boolean noteNeedUpdateRemote (List<NoteSyncItem> items, String id, String time, NoteSyncProp prop) {
        prop.isnew   = true;
        prop.deleted = false;
        boolean needUpdate = true;
        if (items != null) {
            // The first server item with the same id decides, and the break stops the scan there.
            for (NoteSyncItem o : items) {
                if (o.id.equals(id)) {
                    prop.isnew = false;
                    if (o.deleted != 0){ 
                        prop.deleted = true;
                    }
                    // Local times may be epoch milliseconds from the reader, so noteTime converts
                    // them into the server's text form before comparing.
                    if (GeneralUtil.TimeInterval(o.syncTime, noteTime(time)) >= 0) {
                        needUpdate = false;
                    }
                    break;
                }
            }
        }
        return needUpdate;
    }
    
    /**
     * Decides whether a server note must be downloaded. It is needed when no local note has the
     * id, or when the local time is earlier than the server time. Equal times keep the local copy;
     * for example, after a push in updateNotes the local syncTime equals the server time and
     * nothing is downloaded.
     */
    boolean noteNeedUpdateLocal (NoteSyncItem item, List<NoteObject> noteObjects) {
        boolean needUpdate = true;
        for (NoteObject o : noteObjects) {
            if (!o.id.equals(item.id))
                continue;
            // The condition keeps the local note when TimeInterval(server time, local time) is
            // zero or negative.
            if (GeneralUtil.TimeInterval(item.syncTime, noteTime(o.syncTime)) <= 0) {
                needUpdate = false;
            }
            break;
        }
        return needUpdate;
    }
    
    /**
     * Serializes one note inside an "Item" element and Base64-encodes it as UTF-8. Everything
     * before "<Item" is cut off, which removes the XML declaration, so the server stores only the
     * element. unserialNoteItem puts a declaration back.
     */
    String serialNoteItem(NoteObject o) 
            throws IllegalArgumentException, IllegalStateException, IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();     
        XmlSerializer serializer = Xml.newSerializer();
        final OutputStreamWriter writer = new OutputStreamWriter(output);
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "Item" );
        o.save(serializer);
        serializer.endTag("", "Item");
        serializer.endDocument();
        // output.toString() decodes the bytes with the platform's default charset before the text
        // is re-encoded as UTF-8 below.
        StringBuilder note = new StringBuilder(output.toString()); 
        int n = note.indexOf("<Item");
        if (n != -1) 
            note.delete(0, n);
        // Charset.encode can return a buffer whose backing array is longer than its content, so
        // only the bytes up to limit() are encoded.
        ByteBuffer wordbuf = Charset.forName("utf-8").encode(note.toString());
        return Base64.encodeToString(wordbuf.array(), 0, wordbuf.limit(), Base64.NO_WRAP);
    } 
    
    /**
     * Reverse of serialNoteItem. The UTF-8 XML declaration is prepended when the decoded text does
     * not start with one, so both stripped notes from serialNoteItem and full documents reach
     * NoteObject.loadNote.
     */
    NoteObject unserialNoteItem(String s) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();    
        ByteBuffer wordbuf = Charset.forName("utf-8").encode("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
        byte[] buf = Base64.decode(s, Base64.NO_WRAP);
        String temp = new String(buf, "utf-8");
        // The check is done on a string copy while the original bytes are written below unchanged.
        if (temp.startsWith("<?xml version=") == false) {
            output.write(wordbuf.array(), 0, wordbuf.limit());
        }
        output.write(buf);
        ByteArrayInputStream input = new ByteArrayInputStream(output.toByteArray());
        return NoteObject.loadNote(input);
    }
    
    /**
     * Replaces any earlier list for this book. updateNotes clears the same list object after the
     * server accepts the deletion, so a list the caller keeps is emptied too.
     */
    public void addWillDeleteNotes(String fn, ArrayList<String> ar) {
        mDeletedBookNotes.put(fn, ar);
    }
    
    /**
     * Syncs one book's notes in three phases. First it pushes local notes that are new or newer
     * and drops local notes the server has deleted. Next it sends queued deletions in one request.
     * Last it downloads server notes that are missing or newer locally. The note file is rewritten
     * only when some exchange changed the list, and the old file is kept as the backup. The method
     * returns false only when the book has neither fn nor FileMD5 or its name leaves the profile
     * folder. Network and parse errors propagate.
     */
    boolean updateNotes(Map<String, Object> dataItem) throws IllegalArgumentException,
            IllegalStateException, IOException, JSONException {
        List<NoteObject> noteObjects = new ArrayList<NoteObject>();
        // false asks for the path without moving the current file to the backup name.
        File file = getNoteFile(dataItem, false);
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            NoteObject.loadNoteList(noteObjects, new FileInputStream(file));
        }
        String fn = (String) dataItem.get("fn");
        // Refreshes this book's server list before comparing; see mNoteSync for what happens on an
        // empty reply.
        getRemoteNoteInfo (fn);
        List<NoteSyncItem> items = mNoteSync.get(fn);
        NoteSyncProp prop = new NoteSyncProp();
        boolean update   = false;
        boolean bHasSync = false;
        // Phase 1: push or drop local notes.
        if (noteObjects.size() > 0 ) {
            List<NoteObject> deletedNotes = new ArrayList<NoteObject>();
            for (NoteObject o : noteObjects) {
                if (noteNeedUpdateRemote (items, o.id, o.syncTime, prop)) {
                    if (prop.deleted) {
                        deletedNotes.add (o);
                        update = true;
                    }
                    else {
                        bHasSync = true;
                        JSONObject json = new JSONObject();
                        json.put("usertoken", mUserToken);
                        json.put("name", "note");
                        json.put("username", mUserName);
                        json.put("recid", fn);
                        json.put("item", serialNoteItem(o));
                        json.put("itemid", o.id);
                        json.put("deleted", 0);
                        JSONTokener jsontoken;
                        if (prop.isnew) {
                            jsontoken = httpPost("/info/add", json.toString());
                        } else {
                            jsontoken = httpPost("/info/update", json.toString());
                        }
                        if (jsontoken != null){
                            Object reply = jsontoken.nextValue();
                            // A missing reply skips only this note; its syncTime stays old, so it
                            // is pushed again on the next sync.
                            if (reply == null) continue;
                            if (JSONObject.class.isInstance (reply)) {
                                JSONObject jobj = (JSONObject) reply;
                                if (jobj.getBoolean("result") == true) {
                                    // Storing the server time on the local note makes the next
                                    // comparison in noteNeedUpdateRemote find equal times and skip
                                    // the note.
                                    o.syncTime = jobj.getString("time");
                                    update = true;
                                }
                            }
                        }
                    }
                }
            }
            // Dropped notes are removed after the loop, since removing from the list while the
            // for-each loop iterates it would throw ConcurrentModificationException.
            if (deletedNotes.size() > 0) {
                noteObjects.removeAll(deletedNotes);
            }
        }
        // Phase 2: queued deletions.
        List<String> willDeleted = mDeletedBookNotes.get(fn);
        if (willDeleted != null && willDeleted.size() > 0) {
            bHasSync = true;
            JSONObject json = new JSONObject();
            json.put("usertoken", mUserToken);
            json.put("name", "note");
            json.put("username", mUserName);
            json.put("recid", fn);
            json.put("deleted", 1);
            // All queued ids go in one request as a JSON array.
            json.put("itemid", new JSONArray(willDeleted));
            JSONTokener jsontoken = httpPost("/info/update", json.toString());
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply != null && JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true) {
                        // The queue is cleared only after the server accepts the deletion;
                        // otherwise the ids stay queued for the next sync.
                        willDeleted.clear();
                        update = true;
                        // Re-reads the server list so that phase 3 works from the server's state
                        // after the deletion.
                        getRemoteNoteInfo (fn);
                    }
                }
            }
        }
        // Phase 3: download server notes.
        List<NoteSyncItem> items2 = mNoteSync.get(fn);
        if (items2 != null) {
            for (NoteSyncItem o : items2) {
                if (o.deleted == 0) {
                    // Server notes marked deleted are never downloaded.
                    if (noteNeedUpdateLocal(o, noteObjects)) {
                        JSONObject json = new JSONObject();
                        json.put("usertoken", mUserToken);
                        json.put("name", "note");
                        json.put("username", mUserName);
                        json.put("recid", fn);
                        json.put("itemid", o.id);
                        json.put("item", "");
                        json.put("time", "");
                        JSONTokener jsontoken = httpPost("/info/get", json.toString());
                        if (jsontoken != null){
                            Object reply = jsontoken.nextValue();
                            if (reply == null) continue;
                            if (JSONObject.class.isInstance (reply)) {
                                JSONObject jobj = (JSONObject) reply;
                                if (jobj.getBoolean("result") == true ){
                                    JSONArray ar = jobj.getJSONArray("data");
                                    if (ar.length() > 0){
                                        JSONObject record = (JSONObject) ar.get(0);
                                        String syncTime = record.getString("time");
                                        // IOException from a bad note propagates and ends
                                        // updateNotes before any file is written.
                                        NoteObject o1 = unserialNoteItem(record.getString("item"));
                                        if ( o1 != null) {
                                            Log.d(TAG, o1.toString());
                                            o1.syncTime = syncTime;
                                            // The downloaded note replaces the local note with the
                                            // same id or is added, and it keeps the server time so
                                            // phase 1 of the next sync skips it.
                                            replaceNoteItem(noteObjects, o1);
                                            update = true;
                                            bHasSync = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // bHasSync records that a note was pushed, a deletion was sent, or a note was downloaded.
        // The NoteUpdate flag is cleared only then, and the file is written only when update is
        // also true.
        if (bHasSync) {
            if (update) {
                // getNoteFile with true renames the current note.xml to note.bak.xml before this
                // stream creates a new note.xml, so the previous notes survive as the backup.
                OutputStream output = new FileOutputStream(getNoteFile(dataItem, true));
                OutputStreamWriter writer = new OutputStreamWriter(output);
                NoteObject.saveNoteList(noteObjects, writer);
            }
            dataItem.put("NoteUpdate", false);
        }
        return true;    
    }
    
    /**
     * Finds a book's note.xml in a folder named after "fn", or "FileMD5" when fn is absent, under
     * the user's book profile folder. It creates that folder when needed. With bakup true, an
     * existing note.xml is moved to note.bak.xml, replacing the older backup. It returns null when
     * both keys are missing or the name resolves outside the profile folder.
     */
    public static File getNoteFile(Map<String, Object> dataItem, boolean bakup) {
        String md5 = null;
        Object obj = dataItem.get("fn");
        if (obj != null) {
            md5 = obj.toString();
        }
        else {
            obj = dataItem.get("FileMD5");
            if (obj != null)
                md5 = obj.toString();
            else
                return null;
        }
        // Depends on AgencyLibraryApplication's current account, so the folder changes with the
        // logged-in user.
        File baseDir = new File (AgencyLibraryApplication.GetMyCnkiAccount().getUserBookProfileDir());
        File path = new File (baseDir, md5);
        // A recid such as "../other" would resolve outside the profile folder; such a name gets
        // null, which makes updateNotes return false.
        if (!isWithinDir(baseDir, path)) {
            return null;
        }
        // mkdirs also returns false when the folder already exists, which is the usual case, so
        // the result is not acted on.
        if (!path.mkdirs()) {
        }
        File file = new File (path, "note.xml");
        // The older backup is deleted first so that note.bak.xml always holds the version written
        // just before this one.
        if (bakup && file.exists()) {
            File fileBackup = new File (path, "note.bak.xml");
            if (fileBackup.exists())
                fileBackup.delete();
            file.renameTo(fileBackup);
        }
        return file;
    }

    /**
     * Compares canonical paths, which resolve "." and ".." and symbolic links. The added separator
     * keeps a sibling such as "/base2" from matching the base "/base". Any IOException while
     * resolving counts as outside.
     */
    private static boolean isWithinDir(File baseDir, File child) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = child.getCanonicalPath();
            // The base folder itself counts as inside.
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes the first note with the same id, then appends the new one. A replaced note therefore
     * moves to the end of the list. The break is needed because removing inside the for-each loop
     * and then continuing would throw ConcurrentModificationException.
     */
    void replaceNoteItem(List<NoteObject> noteObjects, NoteObject item) {
        for (NoteObject o : noteObjects) {
            if (o.id.equals(item.id)) {
                noteObjects.remove(o);
                break;
            }
        }
        noteObjects.add(item);
    }
    
    /**
     * Writes the three read-status fields used both for the item's own summary and for each
     * platform item. A null count is written as 0.
     */
    void putReadStatusItem(XmlSerializer serializer, Integer readDuration,
            Integer openTimes, String latestRead) 
            throws IllegalArgumentException, IllegalStateException, IOException{
        serializer.startTag("", "latest-read-time");
        serializer.text(latestRead);
        serializer.endTag("", "latest-read-time");
        serializer.startTag("", "open-times" );
        // Example: openTimes null writes "0"; openTimes 7 writes "7".
        if (openTimes == null) {
            serializer.text(new Integer(0).toString());
        }
        else {
            serializer.text(openTimes.toString());
        }
        serializer.endTag("", "open-times");
        serializer.startTag("", "read-duration" );
        if (readDuration == null) {
            serializer.text(new Integer(0).toString());
        }
        else {
            serializer.text(readDuration.toString());
        }
        serializer.endTag("", "read-duration");
    }
    
    /**
     * Builds the Base64 "read-status" document, version "1.0": the last page (default "1"), the
     * optional page mode, the summary fields, then one item per platform whose ReadStatus is
     * present. unserialReadStatus reads this layout and maps each platform attribute back to its
     * map key.
     */
    String serialReadStatus(Map<String, Object> dataItem) 
            throws IllegalArgumentException, IllegalStateException, IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();     
        XmlSerializer serializer = Xml.newSerializer();
        final OutputStreamWriter writer = new OutputStreamWriter(output);
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "read-status" );
        serializer.attribute("", "version", "1.0");
        // Example: an item without "LastReadPage" is sent as page 1, which unserialReadStatus also
        // uses for an empty page.
        serializer.startTag("", "latest-page" );
        if (dataItem.get("LastReadPage") != null)
            serializer.text(dataItem.get("LastReadPage").toString());
        else {
            serializer.text("1");
        }
        serializer.endTag("", "latest-page");
        if ( dataItem.get("LastPageMode") != null ){
            serializer.startTag("", "latest-page-mode");
            serializer.text(dataItem.get("LastPageMode").toString());
            serializer.endTag("", "latest-page-mode");
        }
        // Precondition: "Latest Read Time" must be present, or toString() throws
        // NullPointerException. Items created in syncAllBookList start with "N/A" for this reason.
        String latestTime = dataItem.get("Latest Read Time").toString();
        Integer openTimes = 0;
        if (dataItem.get("fileOpenTimes") != null)
            openTimes = (Integer) dataItem.get("fileOpenTimes");
        Integer readDuration = 0;
        if (dataItem.get("ReadDuration") != null)
            readDuration = (Integer) dataItem.get("ReadDuration");
        putReadStatusItem(serializer, readDuration, openTimes, latestTime);
        Object o;
        // The five ReadStatus_* keys map to the platform attributes "android", "macos", "ios",
        // "windows" and "windows-phone", the same pairs unserialReadStatus uses in reverse.
        o = dataItem.get("ReadStatus_Android");
        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "android");
            ReadStatus r = (ReadStatus)o;
            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(), r.getLatestRead());
            serializer.endTag("", "item");
        }
        
        o = dataItem.get("ReadStatus_MacOS");
        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "macos");
            ReadStatus r = (ReadStatus)o;
            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(), r.getLatestRead());
            serializer.endTag("", "item");
        }
        
        o = dataItem.get("ReadStatus_IOS");
        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "ios");
            ReadStatus r = (ReadStatus)o;
            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(), r.getLatestRead());
            serializer.endTag("", "item");
        }
        
        o = dataItem.get("ReadStatus_Windows");
        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "windows");
            ReadStatus r = (ReadStatus)o;
            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(), r.getLatestRead());
            serializer.endTag("", "item");
        }
        
        o = dataItem.get("ReadStatus_WindowsPhone");
        if (o != null) {
            serializer.startTag("", "item");
            serializer.attribute("", "platform", "windows-phone");
            ReadStatus r = (ReadStatus)o;
            putReadStatusItem(serializer, r.getReadDuration(), r.getOpenTimes(), r.getLatestRead());
            serializer.endTag("", "item");
        }
        
        serializer.endTag("", "read-status");
        serializer.endDocument();
        // Closing the writer pushes any buffered characters into output before toByteArray copies
        // it.
        writer.close();
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }
    
    /**
     * Reads a Base64 "read-status" document into the item, filling "N/A" or 0 where fields are
     * missing. getElementsByTagName searches every depth, so the top-level lookups take item(0),
     * the first match in document order. In documents from serialReadStatus that is the summary
     * field, since it precedes the platform items. A parse failure throws to the caller.
     */
    void unserialReadStatus(Map<String, Object> dataItem, String readStatus) 
            throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf;
        DocumentBuilder        docBuilder;
        Element                root;
        
        dbf = DocumentBuilderFactory.newInstance();
        docBuilder = dbf.newDocumentBuilder();
        root = docBuilder.parse(new ByteArrayInputStream(Base64.decode(readStatus, Base64.NO_WRAP))).getDocumentElement();
        // An empty page value is stored as 1 instead of being parsed.
        NodeList nodes = root.getElementsByTagName("latest-page");
        if (nodes != null && nodes.getLength() > 0) { 
        	String s = nodes.item(0).getTextContent();
        	// A page that is not a valid int makes parseInt throw NumberFormatException, which
        	// propagates.
        	if (!s.isEmpty())
        	    dataItem.put("LastReadPage", Integer.parseInt(nodes.item(0).getTextContent()));
        	else
        		 dataItem.put("LastReadPage", 1);
        }
        nodes = root.getElementsByTagName("latest-page-mode");
        if (nodes!=null && nodes.getLength() > 0) {
            // An empty or non-numeric mode makes parseInt throw NumberFormatException, which
            // propagates.
            dataItem.put("LastPageMode", Integer.parseInt(nodes.item(0).getTextContent()));
        }
        if (dataItem.get("Latest Read Time") == null) 
            dataItem.put("Latest Read Time", "N/A");
        // The server's value replaces a local one; the fallback below covers a missing element.
        nodes = root.getElementsByTagName("latest-read-time");
        if (nodes != null && nodes.getLength() > 0) {
            dataItem.put("Latest Read Time", nodes.item(0).getTextContent());
        }
        if (dataItem.get("Latest Read Time") == null)
            dataItem.put("Latest Read Time", "N/A");
        nodes = root.getElementsByTagName("open-times");
        if (nodes != null && nodes.getLength() > 0) { 
            dataItem.put("fileOpenTimes", GeneralUtil.ParseInt(nodes.item(0).getTextContent()));
        }
        if (dataItem.get("fileOpenTimes") == null) 
            dataItem.put("fileOpenTimes", 0);
        nodes = root.getElementsByTagName("read-duration");
        if (nodes != null && nodes.getLength() > 0) {
            dataItem.put("ReadDuration", GeneralUtil.ParseInt(nodes.item(0).getTextContent()));
        }
        if (dataItem.get("ReadDuration") == null) 
            dataItem.put("ReadDuration", 0);
        // Each platform item becomes one ReadStatus stored under the key that serialReadStatus
        // reads it from.
        NodeList itemNodes = root.getElementsByTagName("item");
        if (itemNodes != null && itemNodes.getLength() > 0) {
            for (int i = 0; i < itemNodes.getLength(); ++ i) {
                Element ele = (Element)itemNodes.item(i);
                // DOM getAttribute returns an empty string, not null, when the attribute is
                // absent, so such an item is stored under the key "".
                String platform = ele.getAttribute("platform");
                if (platform != null) {
                    nodes = ele.getElementsByTagName("read-duration");
                    Integer readDuration;
                    if (nodes != null && nodes.getLength() > 0) { 
                        readDuration = GeneralUtil.ParseInt(nodes.item(0).getTextContent());
                    }
                    else { 
                        readDuration = 0;
                    }
                    
                    Integer openTimes;
                    nodes = ele.getElementsByTagName("open-times");
                    if (nodes != null && nodes.getLength() > 0) {
                        openTimes = GeneralUtil.ParseInt(nodes.item(0).getTextContent());
                    } else {
                        openTimes = 0;
                    }
                    
                    String latestTime;
                    nodes = ele.getElementsByTagName("latest-read-time");
                    if (nodes != null && nodes.getLength() > 0) {
                        latestTime = nodes.item(0).getTextContent();
                    } else {
                        latestTime = "N/A";
                    }
                    
                    ReadStatus r = new ReadStatus(platform, readDuration, openTimes, latestTime);
                    String key = platform;
                    // A platform value outside the five known names is stored under that value
                    // itself as the key.
                    if (platform.equals("android")) {
                        key = "ReadStatus_Android";
                    }else if (platform.equals("windows")) {
                        key = "ReadStatus_Windows";
                    }else if (platform.equals("windows-phone")) {
                        key = "ReadStatus_WindowsPhone";
                    }else if (platform.equals("macos")) {
                        key = "ReadStatus_MacOS";
                    }else if (platform.equals("ios")) {
                        key = "ReadStatus_IOS";
                    }
                    dataItem.put(key, r);
                    
                }
            }
        }
    }
    
    /**
     * Marks the item as in step with the server: the server time becomes its SyncTime, and both
     * dirty flags are cleared so the next sync does not push it again.
     */
    void setSyncTime(Map<String, Object> dataItem, String syncTime){
        dataItem.put("SyncTime", syncTime);
        dataItem.put("ReadStatusUpdate", false);
        dataItem.put("BookInfoUpdate",   false);
    }
    
    /**
     * Overwrites the local item with the server's record: its time, then its docinfo, then its
     * read status. The server gives the literal "null" for a missing part. It returns true on
     * result true even when no record exists, false when the docinfo cannot be parsed or the reply
     * is missing. forNew is not read.
     */
    boolean updateLocalBookInfoFromRemote(Map<String, Object> dataItem, boolean forNew)
            throws JSONException, IllegalArgumentException, IllegalStateException, 
            IOException, ParserConfigurationException, SAXException {
        String fn = (String) dataItem.get("fn");
        JSONObject json = new JSONObject(); 
        json.put("usertoken", mUserToken);
        json.put("name", "myfavorites");
        json.put("username", mUserName);
        json.put("recid", fn);
        json.put("docinfo", "");
        json.put("readstatus", "");
        json.put("time", "");
        JSONTokener jsontoken = httpPost("/info/get", json.toString());
        if (jsontoken != null){
            Object reply = jsontoken.nextValue();
            if (reply == null) return false;
            if (JSONObject.class.isInstance (reply)) {
                JSONObject jobj = (JSONObject) reply;
                if (jobj.getBoolean("result") == true ){
                    JSONArray ar = jobj.getJSONArray("data");
                    if (ar.length() > 0){
                        JSONObject record = (JSONObject) ar.get(0);
                        String syncTime = record.getString("time");
                        // The sync time is set before merging, so an item whose docinfo then fails
                        // to parse is still marked with the server's time.
                        setSyncTime(dataItem, syncTime);
                        String docInfo = record.getString("docinfo");
                        String readstatus = record.getString("readstatus");
                        
                        // A failed parse returns false, which makes syncAllBookList abort the
                        // pass.
                        if (docInfo != null && !docInfo.equals("null") &&
                                (unserialBookInfo(dataItem, docInfo) == false)) {
                            return false;
                        }
                        // getString throws JSONException when "readstatus" is absent from the
                        // record.
                        if (!readstatus.equals("null"))
                            unserialReadStatus(dataItem, readstatus);
                    }
                    // With an empty "data" array the item is unchanged, but the call still reports
                    // success.
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Linear search by the "fn" key; the first match wins and null means no local copy.
     */
    Map<String, Object> lookupBookForRecId (List<Map<String, Object>> ar, String recId) {
        for (Map<String, Object> map : ar) {
            String fn = (String)map.get("fn");
            if (fn != null && fn.equals (recId)) 
                return map; 
        }
        return null;
    }
    
    /**
     * Asks the server in one batch for the EPub status of every syncable, non-favorite item that
     * has no "EPubUrl" yet. Status 1 stores the server's URL. Status 0 stores the string "null",
     * so the item is not asked about again. Any other status leaves the key unset, so the item is
     * asked again on the next full sync.
     */
    void getEPubDownloadUrl(List<Map<String, Object> > ar){
        List<Map<String, Object>> ar1 = new ArrayList<Map<String, Object>>();
        try {
            JSONArray jsonar = new JSONArray();
            for (Map<String, Object> dataItem : ar ){
                // A non-null EPubUrl, including the stored "null", excludes the item from later
                // queries.
                if (BooksManager.canSync(dataItem) && 
                        !BooksManager.isFavorites(dataItem) &&
                        dataItem.get("EPubUrl") == null) {
                    JSONObject jobj = new JSONObject();
                    String instance = (String) dataItem.get("instance");
                    if (instance != null) {
                        // Example: an instance "12:345" sends typeid "12" and fileid "345". A
                        // value with no colon, or with more than one, gives a length other than 2
                        // and is skipped.
                        String[] inst = instance.toString().split(":");
                        if (inst.length == 2) {
                            jobj.put("typeid", inst[0]);
                            jobj.put("fileid", inst[1]);
                            jsonar.put(jobj);
                            ar1.add(dataItem);
                        }
                    }
                    else {
                        Log.d(TAG, dataItem.toString());
                    }
                }
            }
            if (jsonar.length() > 0) {
                Log.d(TAG, jsonar.toString());
                JSONTokener jsontoken = httpPost("/download/getepubstatus", jsonar.toString());
                if (jsontoken != null){
                    Object reply = jsontoken.nextValue();
                    if (reply != null && JSONObject.class.isInstance (reply)) {
                        Log.d(TAG, "getEPubDownloadUrl " + reply.toString());
                        JSONObject jobj = (JSONObject) reply;
                        if (jobj.getBoolean("result") == true) {
                            // Replies are matched to items by position: entry i belongs to
                            // ar1.get(i), so the server must answer in request order.
                            jsonar = jobj.getJSONArray("data");
                            if (jsonar != null && jsonar.length() > 0) {
                                for (int i = 0; i < jsonar.length(); ++ i ) {
                                    int status = jsonar.getJSONObject(i).getInt("status");
                                    if (status == 1) {
                                        ar1.get(i).put("EPubUrl", jsonar.getJSONObject(i).getString("epuburl"));
                                    }
                                    else if (status == 0) {
                                        // The string "null", not a Java null, marks a book that
                                        // has no EPub.
                                        ar1.get(i).put("EPubUrl", "null");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Linear search for the JSONObject whose "fn" equals recId. An object without "fn" makes
     * getString throw JSONException; that exception is swallowed and the search moves on, so such
     * objects never match.
     */
    Object lookupJsonBookForRecId (List<Object> ar, String recId) throws JSONException {
        for (Object dataItem : ar) {
        	String fn;
        	try {
        		fn = ((JSONObject)dataItem).getString("fn");
        		if (fn == null) continue;
        		if (fn.equals (recId)) 
            		return dataItem; 
        	}catch (JSONException e) {
        	}
        }
        return null;
    }
    
    /**
     * Only queues the recid; deleteBookInfoFromRemote sends it during the next full sync or
     * DO_DELETE_BOOKINFO job.
     */
    public void willDeleteBookInfo(String fn) {
        mDeletedBookInfos.add(fn);
    }
    
    private void deleteBooksRemote() {
        deleteBookInfoFromRemote ();
    }
    
    /**
     * Marks every queued recid deleted on the server with one update request. On result true each
     * recid also leaves mBookSyncInfoArray, so the rest of the pass no longer treats those books
     * as live. On refusal or failure the queue stays for a retry.
     */
    void deleteBookInfoFromRemote() {
        if (mDeletedBookInfos.size() > 0) {
            JSONObject json = new JSONObject();
            try {
                json.put("usertoken", mUserToken);  
                json.put("name", "myfavorites");
                json.put("username", mUserName);   
                json.put("recid", new JSONArray(mDeletedBookInfos));
                json.put("deleted", 1);
                JSONTokener jsontoken = httpPost("/info/update", json.toString());
                if (jsontoken != null){
                    Object reply = jsontoken.nextValue();
                    if (reply == null) return ;
                    if (JSONObject.class.isInstance (reply)) {
                        JSONObject jobj = (JSONObject) reply;
                        if (jobj.getBoolean("result") == true) {
                            // removeBookSyncRec throws JSONException for a cached record without
                            // "recid"; the catch below then leaves the queue uncleared.
                            for (String o: mDeletedBookInfos) {
                                removeBookSyncRec(o);
                            }
                            mDeletedBookInfos.clear();
                        }
                        else {
                            Log.d(TAG, jobj.toString());
                        }
                    }
                }           
            } catch (JSONException e) {      
            e.printStackTrace();
            }  
        }
    }
    
    /**
     * Only queues the id; deleteLocalBookFromRemote() sends the queued ids.
     */
    public void willDeleteLocalBook (String fileId) {
        mDeletedLocalBookFileIds.add(fileId);
    }
    
    /**
     * Uses Httputil.httpPost with the parameters in the URL instead of a JSON body. The token is
     * URL-encoded and the file id is appended as given.
     */
    private void deleteLocalBookFromRemote(String fileId) {
        try {
            // ServerAddr.URL_USER_TOKEN_CLOUD is the same base address the static httpPost
            // prepends to its paths.
            String s = ServerAddr.URL_USER_TOKEN_CLOUD + "/upload/delete?usertoken=" + 
                    DataQueryWebApi.urlEncodeToUTF8ForChinese(mUserToken) +
                    "&fileid=" + fileId;
            JSONTokener jsonTokener = Httputil.httpPost(s);
            if (jsonTokener != null) {
                Object reply = jsonTokener.nextValue();
                if (reply != null && JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    jobj.getBoolean("result");
                }
            }
        } catch (JSONException e) {      
            e.printStackTrace();
        }           
    }
    
    /**
     * One request per queued id, in queue order.
     */
    private void deleteLocalBookFromRemote () {
        for (String o: mDeletedLocalBookFileIds) {
            deleteLocalBookFromRemote (o);
        }
    }
    
    /**
     * Applies the server deletions cached by getRemoteBookInfo without a new request. A local book
     * with the deleted recid is removed when it has no SyncTime, or when its SyncTime is earlier
     * than the deletion time: if the server deleted at T2 and the item last synced at T1 before
     * T2, it goes. The actual removal is left to MyBook through sendDeleteFileMessage.
     */
    private void deleteBookInfoFromLocalExceptQuery() {
    	List<Map<String, Object> > removed = new ArrayList<Map<String,Object>>();
        for (int i = 0; i < mDeleteLocalBookInfo.size(); ++ i){
        	JSONObject record = (JSONObject)mDeleteLocalBookInfo.get(i);
        	String recid = null;
        	String remoteTime = null;
        	try {
        		recid      = (String) record.get("recid");
        		remoteTime = record.getString("time");
        	} catch (JSONException e) {
                e.printStackTrace();
            } 
        	// A record whose fields could not be read leaves recid null and is skipped.
        	if (recid != null){
	        	Map<String, Object> dataItem = lookupBookForRecId(mBooksManager.getBookData(), recid);
	        	if (dataItem != null){
	        		Object obj = dataItem.get("SyncTime");
	        		if (obj != null){
	        			// A positive TimeInterval(remote time, local SyncTime) means the deletion
	        			// is later than the last sync.
	        			if (GeneralUtil.TimeInterval(remoteTime, obj.toString()) > 0){
	        				// 同步时间比服务器时间旧，删除
	        				removed.add(dataItem);
	        			}	        			
	        		}
	        		else	        			
	        			removed.add (dataItem);
	        	}
        	}
        }
        
        // One message carries every book to remove, and no message is sent when the list is empty.
        if (removed.size() > 0){
        	sendDeleteFileMessage (removed);	
        }
    }
    
    /**
     * Fetches every server record marked deleted and asks MyBook to remove each matching local
     * book, with no time comparison; unlike deleteBookInfoFromLocalExceptQuery, a book re-synced
     * after its deletion is removed as well.
     */
    void deleteBookInfoFromLocal() {
        JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);  
            json.put("name", "myfavorites");
            json.put("username", mUserName);   
            json.put("deleted", 1);
            json.put("recid", "");
            JSONTokener jsontoken = httpPost("/info/get", json.toString());
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return ;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true ){
                        JSONArray ar = jobj.getJSONArray("data");
                        List<Map<String, Object> > removed = new ArrayList<Map<String,Object>>();
                        for (int i = 0; i < ar.length(); ++ i){
                            String recid = (String)((JSONObject)ar.get(i)).get("recid");
                            if (recid != null) {
                                Map<String, Object> dataItem = lookupBookForRecId(mBooksManager.getBookData(), recid);
                                if (dataItem != null) {
                                    // Each matching local item is collected here and sent after
                                    // the loop in one message.
                                    removed.add (dataItem);
                                }
                            }
                        }
                        if (removed.size() > 0) {
                            sendDeleteFileMessage(removed);
                        }
                    }
                }
            }           
        } catch (JSONException e) {      
        e.printStackTrace();
        }  
    }
    
    /**
     * Removes only the first cached record with that recid. A record without "recid" throws
     * JSONException to the caller.
     */
    void removeBookSyncRec(String recid) throws JSONException{
        for (int i = 0; i < mBookSyncInfoArray.size(); ++ i){
            if (((JSONObject)mBookSyncInfoArray.get(i)).getString("recid").equals(recid)){
                mBookSyncInfoArray.remove(i);
                return;
            }
        }
    }
    
    /**
     * Looks in mBookSyncInfoArray, the live server records; null means the server has no live
     * copy.
     */
    JSONObject lookupBookSyncRec(String recid) throws JSONException{
        for (int i = 0; i < mBookSyncInfoArray.size(); ++ i){
            JSONObject object = (JSONObject)mBookSyncInfoArray.get(i);
            if (object.getString("recid").equals(recid))
                return object;
        }
        return null;
    }
    
    /**
     * Same search over any record list; syncBookInfo passes mDeleteLocalBookInfo here.
     */
    JSONObject lookupBookSyncRec(List<Object> ar, String recid) throws JSONException{
        for (int i = 0; i < ar.size(); ++ i){
            JSONObject object = (JSONObject)ar.get(i);
            if (object.getString("recid").equals(recid))
                return object;
        }
        return null;
    }
    
    /**
     * Runs one full book pass in order: reconcile every local item, create local items for
     * server-only records, push queued deletions, apply server deletions, then fill EPub URLs. The
     * first exception or failed pull returns false and skips the later steps, so the caller
     * neither saves the list nor advances the update time.
     */
    private boolean syncAllBookList() {
        try {
            // Iterates a clone so that books added to the manager during the pass do not disturb
            // this loop.
            List<Map<String, Object>> allBooks =  mBooksManager.getBookDataClone();
            for (Map<String, Object> dataItem : allBooks) {
                syncBookInfo (dataItem);
            }

            // Records pushed by the first loop are found in allBooks and skipped, so only books
            // that exist only on the server are created.
            for (int i = 0; i < mBookSyncInfoArray.size(); ++ i) {
                JSONObject record = (JSONObject) mBookSyncInfoArray.get(i);
                String recid = record.getString("recid");
                Map<String, Object> dataItem = lookupBookForRecId(allBooks, recid);
                if (dataItem == null) {
                    // A new local item starts with fn and FileMD5 both set to the recid so
                    // getNoteFile finds its folder, and with "N/A" as the read time so
                    // serialReadStatus has a value. Name is empty until the server's docinfo fills
                    // it.
                    Map<String, Object> dataItem1 = new HashMap<String, Object> ();
                    dataItem1.put("fn", recid);
                    dataItem1.put("FileMD5", recid);
                    dataItem1.put("Latest Read Time", "N/A");
                    dataItem1.put("Name", "");
                    // The item joins the book list only after its record and notes have loaded, so
                    // a half-loaded book is never added.
                    if (updateLocalBookInfoFromRemote(dataItem1, true) == false) return false;
                    if (updateNotes(dataItem1) == false) return false; 
                    mBooksManager.addAllBooks(dataItem1);
                }
            }
            
            // Queued deletions go out after reconciling; removing them from mBookSyncInfoArray
            // earlier would have made syncBookInfo re-add those books.
            deleteBooksRemote ();
            deleteBookInfoFromLocalExceptQuery();
            getEPubDownloadUrl(mBooksManager.getBookDataClone());
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
            return false;
        } catch (SAXException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    
    /**
     * Fetches the server's book records, incrementally for SYNC_ALL and in full otherwise, then
     * runs the pass. The list is saved, the UI notified and the incremental base advanced to the
     * server's updatetime only after both succeed. On failure the old base stays, so the next
     * SYNC_ALL asks again for the same span.
     */
    public void autoBookListSynchronous(int what) {
    	String updateTime;
    	// Example: SYNC_ALL with a stored base sends ">=" plus that base as the time filter;
    	// SYNC_ALL1 sends an empty time and receives every record.
    	if (what == SYNC_ALL){
	    	updateTime = getRemoteBookInfo(UserData.mBookInfoLatestUpdateTime);
    	}
    	else {
    		updateTime = getRemoteBookInfo(null);
    	}
    	// null means the fetch failed, and nothing else runs.
    	if (updateTime != null) {
    		if (syncAllBookList() == true ) {
    			mBooksManager.saveBookList();
	            sendUpdateBookListMessage();
	            // Stored only after success, so it always matches a completed pass.
	            UserData.mBookInfoLatestUpdateTime = updateTime; 
    		}
    	}
    }
    
    /**
     * Refreshes the server caches with the incremental fetch and reconciles the given item. The
     * item's notes are handled inside syncBookInfo. Failures are only logged; the queue thread
     * then notifies the job's handler as usual.
     */
    private void syncSingleBookInfo (Map<String, Object> syncDataItem) {
        try {
            getRemoteBookInfo(UserData.mBookInfoLatestUpdateTime);
            
            syncBookInfo (syncDataItem);
            
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Reports the client's status to the server and returns the interval the server asks for, or 0
     * when the reply is missing, refused or malformed. The token is included only while logged in,
     * so the call also works before login.
     */
    public int keepAlive(int status) {
        JSONObject json = new JSONObject();
        int interval = 0;
        try {   
            // mClientId is sent either way and identifies the device without a session.
            if (isLogin()) {
                json.put("usertoken", mUserToken); 
            }
            json.put("clientid", mClientId); 
            json.put("status", status);

            // Example: release "9", manufacturer "Acme" and model "X1" give "android-9-Acme-X1".
            json.put("platform", String.format("android-%s-%s-%s", android.os.Build.VERSION.RELEASE, 
                    android.os.Build.MANUFACTURER, android.os.Build.MODEL));
           
            JSONTokener jsontoken = httpPost("/users/keepalive", json.toString());
            if (jsontoken != null){
        		Log.d(TAG, jsontoken.toString());
                Object reply = jsontoken.nextValue();
                if (reply == null) return 0;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    if (jobj.getBoolean("result") == true) {
                        // Only the value is returned; nothing here stores it or schedules the next
                        // call.
                        interval = jobj.getInt("interval");
                    }
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        } 
        return interval;
    }
    
    /**
     * Runs outside the job queue on its own SyncThread, so it does not wait behind a full sync.
     * obj must be a FetchDownloadUrl, since the thread casts it to that type when recording the
     * result.
     */
    public void doFetchDownloadUrl(final String postData, Handler handler, int msgwhat, Object obj) {
        SyncThread thread = new SyncThread(FETCH_DOWNLOAD_URL, postData, handler, msgwhat, obj);
        thread.start();
    }
    
    /**
     * Same contract as doFetchDownloadUrl: its own thread, obj must be a FetchDownloadUrl, and
     * arg1 of the handler's message is 1 on success and 0 otherwise.
     */
    public void doUserPay(final String postData, Handler handler, int msgwhat, Object obj) {
        SyncThread thread = new SyncThread(USER_PAY, postData, handler, msgwhat, obj);
        thread.start();
    }

    /**
     * Asks the server for the file id of a local file by its name and extension, and returns the
     * id only on result true. Example: "/a/b/book.pdf" sends filename "book.pdf" and filetype
     * "pdf". A path without "/" or a name without "." returns null without a request.
     */
    private String updateLocalFileList(String path){
        JSONObject json = new JSONObject();
        try {
            // The name is taken after the last "/", so paths must use forward slashes.
            int n = path.lastIndexOf('/');
            if (n == -1) return null;
            String name = path.substring(n + 1);
            n = name.lastIndexOf('.');
            if (n==-1) return null;
            // The private overload is used here, which takes a full URL, sends no app_id, sign or
            // timestamp headers, and uses 15 second timeouts.
            String s = ServerAddr.URL_USER_TOKEN_CLOUD + "/download/getfilelist?usertoken=" + 
                    DataQueryWebApi.urlEncodeToUTF8ForChinese(mUserToken) + 
                    "&filename=" + DataQueryWebApi.urlEncodeToUTF8ForChinese(name) + "&filetype=" + name.substring(n+1);
            json.put("fileid", "");
            JSONTokener jsontoken = httpPost(s, json);
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return null;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    boolean b = jobj.getBoolean("result");
                    String string = jobj.getString("fileid");
                    if (b == true ) {
                        return string;
                    }
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        } 
        return null;
    }
    
    /**
     * Like updateLocalFileList, but also sends the file's MD5 and length so the server can issue
     * an upload id for this exact content. It returns the id on result true and null otherwise.
     */
    private String updateLocalFileGetId(String path, String md5, long length){
        JSONObject json = new JSONObject();
        try {
            int n = path.lastIndexOf('/');
            if (n == -1) return null;
            String name = path.substring(n + 1);
            n = name.lastIndexOf('.');
            if (n==-1) return null;
            // The md5 is appended without URL encoding, while the token and file name are encoded.
            String s = ServerAddr.URL_USER_TOKEN_CLOUD + "/upload/getid?usertoken=" + 
                    DataQueryWebApi.urlEncodeToUTF8ForChinese(mUserToken) + "&filename=" + 
                    DataQueryWebApi.urlEncodeToUTF8ForChinese(name) + "&filetype=" + name.substring(n+1) +
                    "&md5=" + md5 + "&length=" + length;
            json.put("fileid", "");
            JSONTokener jsontoken = httpPost(s, json);
            if (jsontoken != null){
                Object reply = jsontoken.nextValue();
                if (reply == null) return null;
                if (JSONObject.class.isInstance (reply)) {
                    JSONObject jobj = (JSONObject) reply;
                    boolean b = jobj.getBoolean("result");
                    String string = jobj.getString("fileid");
                    if (b == true ) {
                        return string;
                    }
                }
            }           
        } catch (JSONException e) {      
            e.printStackTrace();
        } 
        return null;
    }
    
    /**
     * Queue entry: what picks the work, data is its argument, and handler with msgid is the
     * optional reply. arg1, arg2 and obj keep their 0, 0 and null defaults, since nothing in this
     * class sets them, so the handler learns only that the job finished.
     */
    private class SyncJob {
        public SyncJob(Handler handler, int msgid, int what, Object data) {
            this.handler = handler;
            this.msgid = msgid;
            this.what  = what;
            this.data  = data;
        }
        public Object getData() {
            return data;
        }
        public int getWhat() {
            return what;
        }
        /**
         * Called after the job has run whether it did any work or was skipped for lack of login. A
         * null handler sends nothing.
         */
        public void SendMessage () {
            if (handler != null) {
                Message msg = handler.obtainMessage(msgid, arg1, arg2, obj);
                handler.sendMessage(msg);
            }
        }
        Handler handler = null;
        int msgid = 0;
        int arg1  = 0;
        int arg2  = 0;
        Object obj= null;
        int what  = 0;
        Object data = null;
    }
    
	/**
	 * Creates the thread only when none exists. close sets mthread back to null, so a later
	 * addSyncJob starts a fresh thread.
	 */
	public void startSyncThread() {
		if (mthread == null){
			// Reset here because a DO_LOGOUT job leaves exit_thread true; without the reset a new
			// thread would stop at once.
			exit_thread = false;
			mthread = new SyncQueueThread();
			Log.d(TAG, "create new thread " + mthread.getName());
			mthread.start();
		}
	}
    
    /**
     * Single consumer of mSyncQueue. It peeks the head under the lock, runs the job without the
     * lock so callers can keep queueing, then removes the head. Because only this thread removes
     * entries, the head it removes is the job it just ran.
     */
    private class SyncQueueThread extends Thread {
    	public void run() {
    		while (exit_thread != true) {
    			Log.d(TAG, Thread.currentThread().getName());
    			Log.d(TAG, Integer.valueOf(mSyncQueue.size()).toString() + "in run");
    			mSyncQueueLock.lock();
    			// peek rather than poll: the job stays at the head while it runs.
    			SyncJob job = mSyncQueue.peek();
    			mSyncQueueLock.unlock();
    			if (job != null)
    			{
		    		switch (job.getWhat()) {
		    			// Both full-sync codes sync the class tree before the book list; the code
		    			// is passed on so autoBookListSynchronous can choose an incremental or
		    			// full fetch.
		    			case SYNC_ALL1:
		    			case SYNC_ALL:
		    				if ( isLogin() ) {
		    					autoClassInfoSynchronous();
				    			autoBookListSynchronous(job.getWhat());
		    				}
		    				break;
		    			// Logs in again with the stored name and password. The outcome is visible
		    			// only through mUserToken, mLoginErrorCode and mWrongInfo.
		    			case DO_AUTO_LOGIN:
		    				if (mUserName != null && mUserName.length() > 0) {
		    					if (login(mUserName, mPassword)) {
		    					}
		    				}
		    				break;
		    			case DO_SYNC_SINGLE:
		    				if (isLogin()) {
		    					syncSingleBookInfo((Map<String, Object>) job.getData());
		    				}
		    				break;
		    			case DO_DELETE_BOOKINFO:
		    				if ( isLogin() ) {
		    					deleteBooksRemote();
		    				}
		    				break;
		    			case DO_SYNC_CLASSFICATION:
		    				if ( isLogin() ) {
		    					autoClassInfoSynchronous();
		    				}
		    				break;
		    			case DO_SYNC_SUBSCRIBE:
		    				if ( isLogin() ) {
		    				}
		    				break;
		    			// Logs out and sets the exit flag, so the loop ends after this job is
		    			// removed. Jobs queued behind it are not run; close clears them.
		    			case DO_LOGOUT:
		    				doLogout();
		    				exit_thread = true;
		    				break;
		    			default:
		    				break;
		    		}
		    		// The handler is told before the job leaves the queue.
		    		job.SendMessage();
		    		mSyncQueueLock.lock();
		    		// A LinkedList remove() takes the head, which is the job just run.
		    		mSyncQueue.remove();
		    		Log.d(TAG, "remove");
		    		mSyncQueueLock.unlock();
    			}
    			else {
    				// Checked before waiting so that a thread asked to exit does not block on an
    				// empty queue.
    				if (exit_thread){
    					break;
    				}
    				// addSyncJob queues before it notifies and notifies inside this monitor.
    				// Checking the queue inside the monitor therefore catches a job added after
    				// the peek, which would otherwise leave this thread waiting although a job is
    				// ready.
    				synchronized(mWaitObj){
	    				try {
	    					// A job added since the look above has already notified: no wait then.
	    					if (mSyncQueue.isEmpty())
	    						mWaitObj.wait();
	    				} catch (InterruptedException e) {
	    					e.printStackTrace();
	    				}
    				}
    			}
    		}
    	}
    }
    
	/**
	 * The running queue thread, or null before the first start and after close.
	 */
	private Thread mthread = null;
	/**
	 * Pending jobs in arrival order; the head is the running job.
	 */
	private Queue<SyncJob> mSyncQueue     = new LinkedList<SyncJob>();
	/**
	 * Monitor used only for the idle wait and the notify from addSyncJob.
	 */
	Object    mWaitObj = new Object();
	/**
	 * Set by the DO_LOGOUT job and read by the loop and by every UI notification helper, so no UI
	 * call goes out after logout.
	 */
	private boolean exit_thread = false;
	/**
	 * Guards adding, peeking and removing on mSyncQueue.
	 */
	private Lock  mSyncQueueLock = new ReentrantLock();
	
	/**
	 * Starts the thread if needed, queues the job under the lock, then wakes the thread. notify
	 * wakes a single waiter, which is enough because only one queue thread waits on mWaitObj.
	 */
	private void addSyncJob(Handler handler, int msgid, int what, Object data) {
		startSyncThread();
		mSyncQueueLock.lock();
		mSyncQueue.add(new SyncJob(handler, msgid, what, data));
		Log.d(TAG, Integer.valueOf(mSyncQueue.size()).toString() + " add");
		mSyncQueueLock.unlock();
		synchronized(mWaitObj){
			// Notifying with nobody waiting is harmless, since the thread checks the queue before
			// it waits.
			mWaitObj.notify();
		}
	}
	
	/**
	 * With a handler the job is a full fetch (SYNC_ALL1) and msgid is posted when it ends. Without
	 * a handler it is the incremental SYNC_ALL, with no reply.
	 */
	public void doAutoSyncAll(Handler handler, int msgid) {
    	if ( handler != null ) {
    		addSyncJob(handler, msgid, SYNC_ALL1, null);
    	}
    	else {
    		addSyncJob(handler, msgid, SYNC_ALL, null);	
    	}
    }
	
	/**
	 * Sends the deletions queued by willDeleteBookInfo from the queue thread.
	 */
	public void doDeleteBookInfo(){
		addSyncJob(null, 0, DO_DELETE_BOOKINFO, null);
	}
	
	/**
	 * Queues logout and then blocks the caller until the queue thread has ended. That can take as
	 * long as the jobs ahead of the logout plus its request, each request up to the 60 second
	 * timeouts. addSyncJob starts a thread if none exists, so there is always a thread to wait
	 * for. Afterwards it drops the thread reference and clears leftover jobs.
	 */
	public void close(){
		addSyncJob(null, 0, DO_LOGOUT, null);
    	if (mthread != null){
    		// Busy-waits with Thread.yield instead of join, so the calling thread stays runnable
    		// until the queue thread ends.
    		while (mthread.isAlive()){
				Thread.yield();
				System.out.println("running");
			}
    		mthread = null;
    	}		
	    // Leftover jobs are dropped without their handlers being notified.
	    mSyncQueue.clear();
	    Log.d(TAG, "close");
	}

    /**
     * The map is queued by reference and changed by the sync while the queue thread works on it.
     */
    public void doSyncBookInfo(Map<String, Object> dataItem) {
        addSyncJob(null, 0, DO_SYNC_SINGLE, dataItem);  
    }

	/**
	 * Loads mSyncFields from /conf/get. It returns true for any JSON object reply carrying
	 * "value", without checking "result". A missing "value" throws JSONException, which leaves
	 * mSyncFields unchanged and returns false.
	 */
	boolean getRemoteConfig(){
		JSONObject json = new JSONObject();
		try { 
			json.put("usertoken", mUserToken);
			json.put("name", "syncfield");	
			JSONTokener jsontoken = httpPost("/conf/get", json.toString());
			if (jsontoken != null){
				Object reply = jsontoken.nextValue();
				if (reply == null) return false;
				if (JSONObject.class.isInstance (reply)) {
					JSONObject jobj = (JSONObject) reply;
					// Without this value isLogin stays false even when a token exists.
					mSyncFields = jobj.getString("value");
					return true;
				}
			}			
		} catch (JSONException e) {      
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Posts the credentials, client id, app version and platform string. On result true it stores
	 * the token and loads the sync fields. It returns true only when the token is non-empty and
	 * mSyncFields is loaded. A refused login keeps the server's message and error code for the
	 * caller.
	 */
	public boolean login(String username, String password) {
		// The name is stored before the request, so it is kept even when the login fails;
		// DO_AUTO_LOGIN uses it.
		mUserName = username;
		JSONObject json = new JSONObject();
		// -1 stands for "no server error code received"; see mLoginErrorCode.
		mLoginErrorCode = -1;
		try {   
			json.put("username", username);
			json.put("password", password); 
			json.put("clientid", mClientId);
			json.put("version", UserData.mUpdateInfo.mCurrentVersionName);    
            json.put("platform", String.format("android-%s-%s-%s", android.os.Build.VERSION.RELEASE, 
                    android.os.Build.MANUFACTURER, android.os.Build.MODEL));
			JSONTokener jsontoken = httpPost("/users/login", json.toString());
			if (jsontoken != null){
	    		System.out.println("不是nulllogin");
				Object reply = jsontoken.nextValue();
				if (reply != null){
					if (JSONObject.class.isInstance (reply)) {
						JSONObject jsonObj = (JSONObject) reply;
						if (jsonObj.getBoolean("result") == true ){
							mUserToken = jsonObj.getString("usertoken");
							// isLogin also needs mSyncFields, so a failure here makes this login
							// return false despite the token.
							getRemoteConfig();
						}
						else {
							// A refusal without "message" or "errorcode" throws JSONException,
							// which is caught below and leaves the earlier value.
							mWrongInfo = jsonObj.getString("message");
							mLoginErrorCode = jsonObj.getInt("errorcode");
						}
					}
				}
			}			
		} catch (JSONException e) {      
			e.printStackTrace();
		}  
		// The password is kept for DO_AUTO_LOGIN only when a token exists; otherwise it is cleared
		// so a failed attempt is not retried automatically.
		if (mAutoLogin && mUserToken != null) {
			mPassword = password;
		}
		else {
			mPassword = "";
		}
		// An empty token counts as not logged in, the same as in isLogin.
		if (mUserToken == null || mSyncFields == null || mUserToken.isEmpty()) {
			return false;
		}
		return true;
	}


	/**
	 * Tells the server to end the session when a token exists and then drops the token whatever
	 * the server answered. mSyncFields is kept, but isLogin is false until the next login sets a
	 * token.
	 */
	public void doLogout(){
		JSONObject json = new JSONObject();
		try { 
            if (mUserToken != null) {
                json.put("usertoken", mUserToken);
                JSONTokener jsontoken = httpPost("/users/logout", json.toString());
                if (jsontoken != null){
                	System.out.println("不是null"+"doLogout");
                    Object reply = jsontoken.nextValue();
                    if (reply != null){
                        Log.d(TAG, "logout " + reply.toString());
                        if (JSONObject.class.isInstance (reply)) {
                            JSONObject jsonObj = (JSONObject) reply;
                            System.out.println(jsonObj.toString());
                            if ( jsonObj.getBoolean("result") == false){
                                mWrongInfo = jsonObj.getString("message");
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {      
			e.printStackTrace();
		} 
		// Cleared even when the request failed, so every later job needing a session is skipped.
		mUserToken = null;
	}

    /**
     * Ends the queue thread as well as the session, through close; a later job starts a new
     * thread.
     */
    public void logout() {
        close();
    }

	/**
	 * All three must hold: a token, a non-empty token, and loaded sync fields.
	 */
	public boolean isLogin(){
        return mUserToken != null && mUserToken.length() != 0 && mSyncFields != null;
	}

	public String getUserName() {
		return mUserName;
	}
	
	public void setUserName(String u) {
		this.mUserName = u;
	}

	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String p) {
		this.mPassword = p;
	}
	public boolean autoLogin() {
		return mAutoLogin;
	}

	public String getWrongInfo() {
		return mWrongInfo;
	}

	public String getToken() {
		return mUserToken;
	}

	public void setClientId(String s) {
		mClientId = s;
	}
	
	/**
	 * Returns the item's "sync_status" as an int, or -1 when not logged in or when the key is
	 * missing. A value of another type throws ClassCastException.
	 */
	public int querySyncStatus(Map<String, Object> dataItem) {
		int sync = -1;
		if (isLogin()) {
			Object syncobj = dataItem.get("sync_status");
			if (syncobj != null) {
				sync = (Integer) syncobj;
			}
		}
		return sync;
	}

	
	/**
	 * List.indexOf compares with equals, and Map equality compares contents, so an equal map that
	 * is a different object also counts as contained.
	 */
	public boolean isContain(Map<String, Object> dataItem) {
		return mBooksManager.getBookData().indexOf(dataItem) != -1;
	}
	
	/**
	 * Posts postString to a path under ServerAddr.URL_USER_TOKEN_CLOUD with app_id, sign and
	 * timestamp headers and 60 second timeouts. It returns a tokenizer over the body on HTTP 200
	 * and null otherwise. The caller still has to call nextValue, which throws JSONException on a
	 * body that is not JSON. A new client is created for every call.
	 */
	public static JSONTokener httpPost(String request, String postString) {
		String appId = "YOUR_APP_ID";
		String appKey = "YOUR_APP_KEY";
		long timeStamp = System.currentTimeMillis();
		// The long is joined to appKey as text before hashing. Example: timestamp 12345 with
		// appKey "K" hashes "12345K". The server can only check the sign against the same
		// timestamp header sent below.
		String sign = GeneralUtil.SHA1(timeStamp + appKey);

		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(
				HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// request is a path such as "/info/get", never a full URL; the private overload takes full
		// URLs.
		HttpPost httppost = new HttpPost(ServerAddr.URL_USER_TOKEN_CLOUD + request);
		httppost.setHeader("app_id",appId);
		httppost.setHeader("sign",sign);
		httppost.setHeader("timestamp", String.valueOf(timeStamp));
		try {
			StringEntity entity = new StringEntity(postString, "UTF-8");
			// The JSON text goes out labeled as form data; only the header changes, not the body.
			entity.setContentType("application/x-www-form-urlencoded");
			httppost.setEntity(entity);
			// 超时设置
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 60000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 60000);
			HttpResponse response = httpclient.execute(httppost);
			System.out.println(response);
			int status = response.getStatusLine().getStatusCode();
			System.out.println(status+"------------");
			// Any other status, including redirects and server errors, returns null, which callers
			// treat as no reply.
			if (status == 200) {
				return new JSONTokener(EntityUtils.toString(response.getEntity(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			MyLog.v("login", "error = "+e.getMessage());
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Takes a full URL and a JSON object, sends no signing headers and uses 15 second timeouts.
	 * Java picks this overload when the second argument is a JSONObject and the static one when it
	 * is a String.
	 */
	private JSONTokener httpPost(String url, JSONObject jsonObj) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		httpclient.getParams().setParameter(
				HttpProtocolParams.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		// url must already carry the base address and its query string; see updateLocalFileList.
		HttpPost httppost = new HttpPost(url);
		try {
			StringEntity entity = new StringEntity(jsonObj.toString(), "UTF-8");
			entity.setContentType("application/x-www-form-urlencoded");
			httppost.setEntity(entity);
			// 超时设置
			httpclient.getParams().setParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			httpclient.getParams().setParameter(
					CoreConnectionPNames.SO_TIMEOUT, 15000);                
			HttpResponse response = httpclient.execute(httppost);
			if (response.getStatusLine().getStatusCode() == 200) {
				return new JSONTokener(EntityUtils.toString(response.getEntity(), "utf-8"));
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Starts a SyncThread with mode LOCAL_FILE_SHARE and this map when modifySync is true.
	 */
	public void updateLocalFile(Map<String, Object> data) {
		if (modifySync) {
		    SyncThread thread = new SyncThread(LOCAL_FILE_SHARE, data);
		    thread.start();
		}
	}
	
	/**
	 * Page size for the paged file listing in syncNoFnAllBookList.
	 */
	private final int NO_FN_DEFAULT_LENGTH = 100;
	public final int NO_FN_FILE_SHARE = 0;

	/**
	 * Pages through the server's uploaded files, starting at the given offset, and adds a local
	 * item for every completed file whose "fileid" is not yet in the book list. A full page
	 * triggers a request for the next one. Example: 250 files need requests at 0, 100 and 200, and
	 * the third returns 50 entries and stops. Exactly 100 files cost one extra request that
	 * returns an empty array. The result reflects only this page; later pages are not checked.
	 */
	boolean syncNoFnAllBookList(int start){
		JSONObject json = new JSONObject();
		try {
			json.put("usertoken", mUserToken);
			json.put("start", String.valueOf(start));
			json.put("length", String.valueOf(NO_FN_DEFAULT_LENGTH));
            JSONTokener jsontoken = httpPost("/download/getfilelist", json.toString());
            // Only a JSON array reply counts; a JSON object reply also returns false.
            if (jsontoken == null) return false;
            Object reply = jsontoken.nextValue();
            if (reply == null) return false;
            if (JSONArray.class.isInstance (reply)){
            	JSONArray ar = (JSONArray) reply;
            	int n = ar.length();
            	for (int i = 0; i < n; ++i){
            		JSONObject jsonObj = (JSONObject) ar.getJSONObject(i);
				    // Files still uploading ("iscompleted" not "1") are left out until a later
				    // listing.
				    if (jsonObj.getString("iscompleted").equals("1")) {
				    	String s     = jsonObj.getString("fileid");
				    	String title = jsonObj.getString("filename");
				    	Integer size = jsonObj.getInt("filesize");
				    	if (s == null || size == null || title == null) continue;
				    	// Matched by "fileid", not "fn", since these items are created without a
				    	// recid.
				    	Map<String, Object> dataItem = BooksManager.findData("fileid", s, mBooksManager.getBookData());
				    	if (dataItem == null) {
				    	    Map<String, Object> dataItem1 = new HashMap<String, Object> ();
		                    dataItem1.put("fileid", s);
		                    dataItem1.put("FileSize", size);
		                    dataItem1.put("Latest Read Time", "N/A");
		                    dataItem1.put("Name", title);
		                    mBooksManager.addAllBooks(dataItem1);
				    	}
				    }
            	}
            	// Recursion depth grows by one per 100 files.
            	if (n == NO_FN_DEFAULT_LENGTH){
            	    syncNoFnAllBookList(start + NO_FN_DEFAULT_LENGTH);
				}
            	return true;
        	}
		} catch (JSONException e) {
            e.printStackTrace();
		} 
		return false;
	}
    
	/**
	 * Starts a SyncThread with mode DOWNLOAD_LOCAL_FILE and this map when modifySync is true.
	 */
	public void getLocalFile(Map<String, Object> data) {
		if (modifySync) {
		    SyncThread thread = new SyncThread(DOWNLOAD_LOCAL_FILE, data);
		    thread.start();
		}
	}

	/**
	 * Fetches the splash image records: entry 0 is used for portrait and entry 1 for landscape,
	 * and fewer than two entries change nothing. Both images are downloaded only when
	 * UserData.updateSplashUrl returns true.
	 */
	private void getNoticePngThread(String postData) {
	    JSONTokener jsontoken = httpPost("/image/getnotice", postData);
	    if (jsontoken != null){
	        try {
	            Object reply = jsontoken.nextValue();
	            if (reply == null) 
	                return;
	            if (JSONObject.class.isInstance (reply)) {
	                JSONObject jobj = (JSONObject) reply;
	                Log.d(TAG, jobj.toString());
	                if (jobj.getBoolean("result") == true) {
	                    JSONArray jArray = jobj.getJSONArray("data");
	                    // Entries after the second are ignored.
	                    if (jArray.length() >= 2){
	                        String splashUrl = jArray.getJSONObject(0).getString("imgsrc");
	                        String splashLandscopeUrl = jArray.getJSONObject(1).getString("imgsrc");
	                        String splashBackColor = jArray.getJSONObject(0).getString("backcolor");
	                        String splashLandscopeBackColor = jArray.getJSONObject(1).getString("backcolor");
	                        // Both downloads run one after another on this thread, each into its
	                        // own path from UserData.
	                        if (UserData.updateSplashUrl(splashUrl, splashLandscopeUrl, splashBackColor, splashLandscopeBackColor)) {
	                            DownloadUtility download1 = new DownloadUtility(null, 0);
	                            download1.downloadToFile(splashUrl, null, UserData.getSplashImagePath(), false);
	                            DownloadUtility download2 = new DownloadUtility(null, 0);
	                            download2.downloadToFile(splashLandscopeUrl, null, UserData.getSplashLandscopeImagePath(), false);
	                        }
	                    }
	                }
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	    }
	}
	
	/**
	 * Runs /users/bindorg on its own thread. The handler gets msgwhat with arg1 1 only when both
	 * "result" and "binded" are true, and 0 for every other outcome, including a network or parse
	 * failure.
	 */
	public void doTestOrgLogin(final String postData, Handler handler, int msgwhat) {
	    SyncThread thread = new SyncThread(DO_TEST_ORG_LOGIN, postData, handler, msgwhat);
	    thread.start();
	}
    
	/**
	 * Asks /version/getforce for the "android" client and logs the reply; nothing is stored from
	 * it here.
	 */
	private void getVersionForceThread() {
	    JSONObject json = new JSONObject();
        try {
            json.put("usertoken", mUserToken);
            json.put("client", "android");
            JSONTokener jsontoken = httpPost("/version/getforce", json.toString());
            if (jsontoken != null) {
                Object reply = jsontoken.nextValue();
                if (reply != null) {
                    Log.d(TAG, reply.toString());
                    if (JSONObject.class.isInstance(reply)) {
                        JSONObject jObj = (JSONObject) reply;
                        jObj.getBoolean("result");
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void getAppInfo() {
        getVersionForce();
    }
	
	/**
	 * Runs the notice image fetch on its own thread when modifySync is true.
	 */
	public void getNoticePng(String postData) {
         if (modifySync) {
             SyncThread thread = new SyncThread(GET_NOTICE_PNG, postData);
             thread.start();
         }
     }
    /**
     * Runs the version request on its own thread when modifySync is true.
     */
    public void getVersionForce() {
         if (modifySync) {
             SyncThread thread = new SyncThread(GET_VERSION, (String)null);
             thread.start();
         }
     }
    
	/**
	 * Like the other UI helpers below, it does nothing once the logout job has run or when no
	 * MyBook is set.
	 */
	private void toastMessage(String s) {
		if (!exit_thread && null != mMyBook) {
			mMyBook.toastMessage(s);
		}
	}
	
	private void sendUpdateBookListMessage() {
		if (!exit_thread && null != mMyBook) {
			mMyBook.sendUpdateBookListMessage();
		}
	}
	
	private void sendDeleteFileMessage(List<Map<String, Object>> removed){
		if (!exit_thread && null != mMyBook) {
			mMyBook.sendDeleteFileMessage(removed);
		}
	}
	
	private void sendUpdateClassMessage(){
		if (!exit_thread && null != mMyBook) {
			mMyBook.sendUpdateClassMessage();
		}
	}

    /**
     * Only code 0 maps to a message (the book list update); any other code does nothing.
     */
    private void sendMessage(int i) {
        if (!exit_thread && null != mMyBook) {
            switch (i) { 
                case 0:
                    mMyBook.sendUpdateBookListMessage();
            }
        }
    }
    
    /**
     * Thread for a single request that must not wait behind the job queue. mod picks the work in
     * run; each constructor fills only the fields its modes need. Results go back through mHandler
     * with msgwhat, arg1 1 or 0, and mObj as msg.obj.
     */
    private class SyncThread extends Thread {
        public SyncThread(int n, String postData) {
            mod = n;
            mPostData = postData;
        }
        public SyncThread(int n, String postData, Handler handler, 
                int msgwhat) {
            mod = n;
            mPostData = postData;
            mHandler = handler;
            mMsgWhat = msgwhat;
        }
        public SyncThread(int n,  String postData, Handler handler, 
                int msgwhat, Object obj) {
            mod = n;
            mPostData = postData;
            mHandler = handler;
            mMsgWhat = msgwhat;
            mObj = obj;
        }
        public SyncThread(int n, Map<String, Object> dataItem) {
            mod = n;
            mData = dataItem;
        }

        public void stopThread() {
            mStop = false;
        }
    
        @Override 
        public void run() {
            // A mode with no case here ends the thread without a request.
            switch (mod) {
             case GET_NOTICE_PNG:
                 getNoticePngThread(mPostData);
                 break;
            case GET_VERSION:
                 getVersionForceThread();
                 break;
                 
            case DO_TEST_ORG_LOGIN:
                doTestOrgLoginThread(mPostData);
                break;
            case FETCH_DOWNLOAD_URL:
                doFetchDownloadUrl(mPostData);
                break;
            case USER_PAY:
                doUserPay(mPostData);
                break;
            }
            
        }
        
        /**
         * arg1 carries success as 1 or failure as 0, and obj returns the caller's own object, such
         * as a FetchDownloadUrl, so the handler can read the fields set before the call.
         */
        private void sendMessage(int arg0) {
            if (mHandler != null) {
                Message msg = mHandler.obtainMessage(mMsgWhat, arg0, 0);
                msg.obj = mObj;
                mHandler.sendMessage(msg);
            }
        }

        /**
         * The reply must hold "result" true and "binded" true for arg1 1; every other path falls
         * through to arg1 0.
         */
        private void doTestOrgLoginThread(String postData) { 
            JSONTokener jsontoken = httpPost("/users/bindorg",postData);
            if (jsontoken != null) {
                Log.d(TAG, jsontoken.toString());
                try {
                    Object reply = jsontoken.nextValue();
                    if (reply != null && JSONObject.class.isInstance (reply)) {
                        JSONObject jobj = (JSONObject) reply;
                        if (jobj.getBoolean("result") == true ){
                            // getBoolean throws JSONException when "binded" is missing; the catch
                            // leads to the 0 message.
                            if (jobj.getBoolean("binded") == true) {
                                sendMessage (1);
                                return;
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } 
            }
            sendMessage(0);
        }
        
        /**
         * Inner method with the same name as the outer public one; run calls this one, which posts
         * to /download/chkauthority. On result true the holder gets isok and the whole reply as
         * json. On refusal it gets the server's errorcode. Every failure ends with isok false and
         * arg1 0.
         */
        private void doFetchDownloadUrl(String postData) {
            JSONTokener jsontoken = httpPost("/download/chkauthority", postData);
            if (jsontoken != null) {
                Object obj;
                try {
                    obj = jsontoken.nextValue();
                    if (obj != null) {
                        Log.d(TAG, obj.toString());
                        if (JSONObject.class.isInstance (obj)) {
                            JSONObject jobj = (JSONObject) obj;
                            // mObj must be a FetchDownloadUrl; the public doFetchDownloadUrl
                            // passes the caller's obj through unchecked.
                            if (jobj.getBoolean("result")) {
                                ((FetchDownloadUrl)mObj).isok = true;
                                ((FetchDownloadUrl)mObj).json = jobj;
                                sendMessage(1);
                                return;
                            }
                            else {
                                ((FetchDownloadUrl)mObj).errcode = jobj.getInt("errorcode");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((FetchDownloadUrl)mObj).isok = false;
            // Reached on any failure, so the handler always receives exactly one message.
            sendMessage(0);
        }
        
        /**
         * Same flow as doFetchDownloadUrl against /download/feefile: isok and json on success,
         * errcode on refusal, arg1 1 or 0 in the message.
         */
        private void doUserPay(String postData) {
            JSONTokener jsontoken = httpPost("/download/feefile", postData);
            if (jsontoken != null) {
                Object obj;
                try {
                    obj = jsontoken.nextValue();
                    if (obj != null) {
                        Log.d(TAG, obj.toString());
                        if (JSONObject.class.isInstance (obj)) {
                            JSONObject jobj = (JSONObject) obj;
                            if (jobj.getBoolean("result")) {
                                ((FetchDownloadUrl)mObj).isok = true;
                                ((FetchDownloadUrl)mObj).json = jobj;
                                sendMessage(1);
                                return;
                            }
                            else {
                                ((FetchDownloadUrl)mObj).errcode = jobj.getInt("errorcode");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            ((FetchDownloadUrl)mObj).isok = false;
            sendMessage(0);
        }
            
        /**
         * Per-thread request data; none of it is shared between SyncThread instances.
         */
        private boolean mStop = false;
        private String mPostData = null;
        private Handler mHandler = null;
        private int mMsgWhat = 0;
        private Object mObj = null;
        private int mod;
        private Map<String, Object> mData;
    }

}
