package com.drarorel.android.agencylibrary.base.mybook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.BaseFragment;
import com.drarorel.android.agencylibrary.base.ListAdapterImp;
import com.drarorel.android.agencylibrary.base.reader.CommentActivity;
import com.drarorel.android.agencylibrary.base.reader.ShareObject;
import com.drarorel.android.agencylibrary.util.ReadAndDownload;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.cajcloud.MyFileManager;
import com.drarorel.android.cajreader.CAJObject;
import com.drarorel.android.cajreader.CAJReaderManager;
import com.drarorel.android.cajreader.CommentListener;
import com.drarorel.android.cajreader.OpenListener;
import com.drarorel.android.cajreader.ShareListener;
import com.drarorel.android.cajreader.TranslateListener;
import com.drarorel.android.data.BookClassObject;
import com.drarorel.android.data.BookClassRoot;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.ServerAddr;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.CnkiArticlesDownloadManager;
import com.drarorel.android.data.server.CnkiServerData;
import com.drarorel.android.data.server.CnkiServerDataSet;
import com.drarorel.android.data.server.GetArticleData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.data.server.comment.ArticleComments;
import com.drarorel.android.data.server.comment.ArticlePraise;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.GeneralUtil;
import com.drarorel.android.util.MessageHolder;
import com.drarorel.android.util.words.WordsTool;
import com.drarorel.android.view.BookClassMyAdapter;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shelf of the library tab: lists BooksManager's records, opens them in the reader and saves
 * the reading state when the reader returns, runs the downloads of server documents, and applies
 * what the cloud sync reports. One instance lives in the library tab; the statics serve the rest
 * of the app and act on that instance.
 */
public class MyBook implements OpenListener, BaseFragment.OnActivityResult, CommentListener, ShareListener,
		TranslateListener {

	public enum FILELOCAL {
		SERVER, LOCAL
	}

	public enum READDOWNLOAD {
		READ, DOWNLOAD
	}

	/**
	 * msHandler's message: a util.DownloadUtility report (arg1 = DOWN_*, obj = the download, whose
	 * data item is the book record), for the QR journal downloads and the downloads started here.
	 */
	public static final int DOWNLOAD_MSG = 33;
	/**
	 * Request codes of the document picker (cajcloud.MyFileManager): one file, or the document
	 * folders.
	 */
	public static final int SELECT_FILE_REQUEST_CODE = 6;
	public static final int SELECT_FOLDERS_REQUEST_CODE = 7;

	public static float mScaleDensity;
	public static DownloadManager msDownloadManager;

	private static MyBook msMyBook;
	private static BooksManager msBooksManager;
	/**
	 * The account whose saved records the list was read for (the Application's, one a process).
	 */
	private static MyCnkiAccount msBooksAccount;
	private static CnkiArticlesDownloadManager msCnkiArticlesDownloadManager;
	/**
	 * The record being opened or read, its open document, and the record to open once its download
	 * completes.
	 */
	private static Map<String, Object> msOpenedItem;
	private static CAJObject msOpenedObj;
	private static Map<String, Object> msReadAfterDownload;

	private Context mContext;
	private View mRootView;
	private ListAdapterImp mAdapter;
	private BookClassMyAdapter mClassAdapter;

	/**
	 * Runs on the main thread whatever thread posts to it.
	 */
	public static Handler msHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DOWNLOAD_MSG) {
				onDownloadMessage(msg.arg1, (DownloadUtility) msg.obj);
			}
		}
	};

	public MyBook(Context context) {
		mContext = context;
		msMyBook = this;
		mScaleDensity = context.getResources().getDisplayMetrics().scaledDensity;
		msDownloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public void setRootView(View v) {
		mRootView = v;
	}

	public Context getContext() {
		return mContext;
	}

	public void init() {
		if (msBooksAccount != AgencyLibraryApplication.GetMyCnkiAccount()) {
			msBooksAccount = AgencyLibraryApplication.GetMyCnkiAccount();
			GetBooksManager().initial(msBooksAccount);
		}
		ListView list = (ListView) mRootView.findViewById(R.id.mybook_list);
		mAdapter = new ListAdapterImp(mContext, GetBooksManager().getBookDataClone());
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> item = mAdapter.getListData().get(position);
				if (mAdapter.editing) {
					Boolean selected = (Boolean) item.get("Selected");
					item.put("Selected", selected == null || !selected);
					updateSelection();
				} else {
					OpenBookData(item);
				}
			}
		});
		AgencyLibraryApplication.GetSyncUtility().setFavorites(this);
	}

	public static BooksManager GetBooksManager() {
		if (msBooksManager == null) {
			msBooksManager = new BooksManager();
		}
		return msBooksManager;
	}

	public static CnkiArticlesDownloadManager GetCnkiArticlesDownloadManager() {
		if (msCnkiArticlesDownloadManager == null) {
			msCnkiArticlesDownloadManager = new CnkiArticlesDownloadManager(msHandler, DOWNLOAD_MSG);
		}
		return msCnkiArticlesDownloadManager;
	}

	/**
	 * The shelf shows a copy of the record list, taken again on the main thread at every refresh,
	 * so that the sync thread adding records never changes the list under the ListView.
	 */
	private void refresh() {
		if (mAdapter != null) {
			mAdapter.setListData(GetBooksManager().getBookDataClone());
		}
	}

	/**
	 * Rebuilds the shelf after the account changed (the callers have re-read the records).
	 */
	public static void InitView() {
		RefreshView();
	}

	public static void RefreshView() {
		msHandler.post(new Runnable() {
			@Override
			public void run() {
				if (msMyBook != null) {
					msMyBook.refresh();
				}
			}
		});
	}

	/**
	 * The per-book folder that holds note.xml and thumbnail.png; null for a record without a file
	 * sign or MD5.
	 */
	public static String getNotePath(Map<String, Object> item) {
		String md5 = BooksManager.getMD5(item);
		return md5 == null ? null : GetBooksManager().getBookProfile(md5);
	}

	private static int getInt(Map<String, Object> item, String key, int def) {
		Object value = item.get(key);
		return value == null ? def : (Integer) value;
	}

	// ---------------------------------------------------------------- edit mode

	public void setEdit(boolean editing) {
		mAdapter.editing = editing;
		if (!editing) {
			for (Map<String, Object> item : GetBooksManager().getBookData()) {
				item.remove("Selected");
			}
		}
		updateSelection();
	}

	public void selectedall() {
		for (Map<String, Object> item : mAdapter.getListData()) {
			item.put("Selected", true);
		}
		updateSelection();
	}

	private List<Map<String, Object>> getSelected() {
		List<Map<String, Object>> selected = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : GetBooksManager().getBookData()) {
			if (Boolean.TRUE.equals(item.get("Selected"))) {
				selected.add(item);
			}
		}
		return selected;
	}

	private void updateSelection() {
		mAdapter.notifyDataSetChanged();
		MainActivity.getBaseFragment().setDeleteCount(getSelected().size(), BaseFragment.TYPE.BOOK);
	}

	/**
	 * Deletes the selected documents here and queues their removal from the cloud.
	 */
	public void deleteSelectedFiles() {
		List<Map<String, Object>> selected = getSelected();
		SyncUtility sync = AgencyLibraryApplication.GetSyncUtility();
		for (Map<String, Object> item : selected) {
			Object fn = item.get(BooksManager.FILE_SIGN);
			if (fn != null && BooksManager.canSync(item)) {
				sync.willDeleteBookInfo(fn.toString());
			}
		}
		removeBooks(selected);
		sync.doDeleteBookInfo();
		updateSelection();
	}

	/**
	 * Stops their downloads, deletes their files and note folders, and drops the records.
	 */
	private void removeBooks(List<Map<String, Object>> books) {
		for (Map<String, Object> item : books) {
			GetCnkiArticlesDownloadManager().removeFromDownloadList(item);
			deleteFile(BooksManager.getPath(item));
			deleteFile(BooksManager.getEpubPath(item));
			deleteFile(getNotePath(item));
		}
		GetBooksManager().removeAll(books);
		GetBooksManager().saveBookList();
		refresh();
	}

	private static void deleteFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child.getPath());
			}
		}
		file.delete();
	}

	// ---------------------------------------------------------------- open and read

	/**
	 * Opens a downloaded or local document in the reader; a server document that is not (fully)
	 * downloaded yet is downloaded first and opened when complete.
	 */
	public static void OpenBookData(Map<String, Object> item) {
		if (!BooksManager.isDownloadComplete(item) && item.get(BooksManager.CNKI_URL) != null) {
			msMyBook.openbook(item, FILELOCAL.SERVER, READDOWNLOAD.READ);
		} else {
			msMyBook.open(item);
		}
	}

	private void open(Map<String, Object> item) {
		msOpenedItem = item;
		String path = BooksManager.getPath(item);
		if (path == null) {
			showOpenFailed(null);
		} else if (BooksManager.isCajTouch(item)) {
			MainActivity.getCajManager().open(path, (Integer) item.get(BooksManager.CAM),
					(Integer) item.get(BooksManager.BLOCK_SIZE), (String) item.get(BooksManager.FILE_PWD), this);
		} else {
			MainActivity.getCajManager().open(path, this);
		}
	}

	/**
	 * A server document gets its Path (user documents folder, "<id>.<ext>" from its instance
	 * "type:id") and is downloaded, resuming a partial file; READ opens it afterwards.
	 */
	public void openbook(Map<String, Object> item, FILELOCAL where, READDOWNLOAD action) {
		if (where == FILELOCAL.SERVER && !BooksManager.isDownloadComplete(item)) {
			if (item.get(BooksManager.PATH) == null) {
				String[] ids = item.get(BooksManager.INSTANCE).toString().split(":");
				String path = AgencyLibraryApplication.GetMyCnkiAccount().getUserDocumentsDir() + "/" + ids[1]
						+ "." + ReadAndDownload.getInstance().switch2ExType(ids[0]);
				item.put(BooksManager.PATH, BooksManager.makeVariablePath(path));
			}
			if (action == READDOWNLOAD.READ) {
				msReadAfterDownload = item;
			} else {
				ReadAndDownload.getInstance().DissMissProgressDialog();
			}
			GetCnkiArticlesDownloadManager().continueToDownloadList(item, msHandler, DOWNLOAD_MSG);
		} else if (action == READDOWNLOAD.READ) {
			open(item);
		}
	}

	@Override
	public void onBeforeOpen(String fileName) {
	}

	@Override
	public void onOpenSuccess(final CAJObject file) {
		msHandler.post(new Runnable() {
			@Override
			public void run() {
				startReader(file);
			}
		});
	}

	@Override
	public void onOpenFailed(final CAJObject file) {
		msHandler.post(new Runnable() {
			@Override
			public void run() {
				showOpenFailed(file);
			}
		});
	}

	/**
	 * Only local files are opened here (server documents are downloaded first), so there is no
	 * progress of a document being read over the network.
	 */
	@Override
	public void onDownload(CAJObject file, int fileSize, int curSize) {
	}

	@Override
	public void onDownloadComplete(CAJObject file) {
	}

	private void openingDone() {
		ReadAndDownload.getInstance().DissMissProgressDialog();
		BaseActivity.mOpening = false;
	}

	private void showOpenFailed(CAJObject file) {
		openingDone();
		int id = MessageHolder.getOpenFileErrorMsgId(file == null ? 0 : file.getErrorCode());
		Toast.makeText(mContext, mContext.getString(id != 0 ? id : R.string.open_file_error_0),
				Toast.LENGTH_SHORT).show();
	}

	private void startReader(CAJObject file) {
		Map<String, Object> item = msOpenedItem;
		msOpenedObj = file;
		openingDone();
		if (!file.isEpub()) {
			item.put(BooksManager.PAGECOUNT, file.GetPageCount());
		}
		item.put(BooksManager.OPEN_TIMES, getInt(item, BooksManager.OPEN_TIMES, 0) + 1);
		item.put(BooksManager.LATEST_READ_TIME, GeneralUtil.getTodayString());

		String notePath = getNotePath(item);
		if (notePath != null && !new File(notePath, "thumbnail.png").exists()) {
			createThumbnail(file, item, notePath + "/thumbnail.png");
		}

		String name = (String) item.get(BooksManager.NAME);
		CAJReaderManager manager = MainActivity.getCajManager();
		// Comments need the document's instance; sharing needs its file.
		ArticleComments comments = item.get(BooksManager.INSTANCE) != null ? getComments(item) : null;
		ShareObject share = new ShareObject();
		share.setShareFile(item);
		if (file.isEpub()) {
			manager.startEpubReaderActivity1((Activity) mContext, file, name, true, notePath,
					UserData.mBlockIntoStandby, comments != null ? this : null, comments,
					share.canShareFile() ? this : null, share, this, null);
		} else {
			manager.startReaderActivity1((Activity) mContext, file, name, true, notePath,
					getInt(item, BooksManager.LAST_READ_PAGE, 1), getInt(item, BooksManager.LAST_PAGE_MODE, 0),
					UserData.mBlockIntoStandby, comments != null ? this : null, comments,
					share.canShareFile() ? this : null, share, this, null);
		}
	}

	/**
	 * The reader's comment button: the comments and praise of the open document.
	 */
	@Override
	public void onComment(Activity activity, Serializable commentObject) {
		showComments(activity, commentObject, msOpenedItem);
	}

	/**
	 * The reader's share button: the document's file goes to the app the user picks.
	 */
	@Override
	public void onShare(Activity activity, Serializable shareObject) {
		ShareObject share = (ShareObject) shareObject;
		String path = share.getPath();
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				path.substring(path.lastIndexOf('.') + 1).toLowerCase());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType(type != null ? type : "application/octet-stream");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		intent.putExtra(Intent.EXTRA_SUBJECT, share.getFileName());
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.reader_share)));
	}

	/**
	 * The reader's translate button: the selected text is segmented into words, each word is
	 * looked up in the dictionary in turn, then the words and their entries are shown.
	 */
	@Override
	public void onTranslate(final Activity activity, String text, Serializable translateObject) {
		final WordsTool tool = new WordsTool(text, null);
		tool.setOnWordsListener(new WordsTool.SegWordsListener() {
			@Override
			public void getSegWords(String xml) {
				lookUp(0);
			}

			@Override
			public void getDictionary(String word, String xml) {
				lookUp(tool.getWordsList().indexOf(word) + 1);
			}

			private void lookUp(int n) {
				if (!tool.getDictionary(n)) {
					msHandler.post(new Runnable() {
						@Override
						public void run() {
							showTranslation(activity, tool);
						}
					});
				}
			}
		});
		tool.getSegmentation(0);
	}

	private static void showTranslation(Activity activity, WordsTool tool) {
		if (activity.isFinishing()) {
			return;
		}
		if (tool.getWordsList().isEmpty()) {
			Toast.makeText(activity, R.string.reader_request_failed, Toast.LENGTH_SHORT).show();
			return;
		}
		StringBuilder html = new StringBuilder();
		for (int i = 0; i < tool.getWordsList().size(); i++) {
			html.append(tool.getInteretation(i)).append("<br/>");
		}
		new AlertDialog.Builder(activity).setTitle(R.string.reader_translate).setMessage(Html.fromHtml(html.toString()))
				.setPositiveButton(R.string.text_ok, null).show();
	}

	/**
	 * Renders the first page (zoom 1 at 96 dpi) into thumbPath off the main thread, then refreshes
	 * the shelf.
	 */
	private void createThumbnail(final CAJObject file, final Map<String, Object> item, final String thumbPath) {
		new Thread() {
			@Override
			public void run() {
				if (file.isEpub()) {
					CAJReaderManager.createEpubThumbnail(file.getPathName(), 90, 120, thumbPath);
				} else if (BooksManager.isCajTouch(item)) {
					MainActivity.getCajManager().createFileThumbnail(file.getPathName(),
							(Integer) item.get(BooksManager.CAM), (Integer) item.get(BooksManager.BLOCK_SIZE),
							(String) item.get(BooksManager.FILE_PWD), 1.0f, 96, thumbPath);
				} else {
					MainActivity.getCajManager().createFileThumbnail(file.getPathName(), 0, 0, null, 1.0f, 96,
							thumbPath);
				}
				RefreshView();
			}
		}.start();
	}

	public BaseFragment.OnActivityResult getOnActivityResult() {
		return this;
	}

	/**
	 * Request code 1: the reader closed (RESULT_OK with int extras LastReadPage (1-based),
	 * LastPageMode and ReadDuration in seconds). 6 and 7: documents picked in MyFileManager.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAJReaderManager.PAGERENDER_REQUEST_CODE:
			Map<String, Object> item = msOpenedItem;
			if (item != null) {
				if (resultCode == Activity.RESULT_OK && data != null) {
					item.put(BooksManager.LAST_READ_PAGE,
							data.getIntExtra("LastReadPage", getInt(item, BooksManager.LAST_READ_PAGE, 1)));
					item.put(BooksManager.LAST_PAGE_MODE,
							data.getIntExtra("LastPageMode", getInt(item, BooksManager.LAST_PAGE_MODE, 0)));
					item.put(BooksManager.READ_DURATION,
							getInt(item, BooksManager.READ_DURATION, 0) + data.getIntExtra("ReadDuration", 0));
				}
				item.put(BooksManager.READ_STATUS_UPDATE, true);
				item.put(BooksManager.LATEST_READ_TIME, GeneralUtil.getTodayString());
				GetBooksManager().saveBookList();
				AgencyLibraryApplication.GetSyncUtility().doSyncBookInfo(item);
				refresh();
			}
			MainActivity.getCajManager().onReaderActivityResult(resultCode, data);
			MainActivity.getCajManager().closeFile(msOpenedObj);
			msOpenedItem = null;
			msOpenedObj = null;
			break;
		case SELECT_FILE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				addDocument(new File(data.getStringExtra("PathName")));
				GetBooksManager().saveBookList();
				refresh();
			}
			break;
		case SELECT_FOLDERS_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK && data != null) {
				String[] paths = data.getStringArrayExtra("SelectedPaths");
				UserData.mDocumentPaths.clear();
				for (String path : paths) {
					UserData.mDocumentPaths.add(path);
					File[] files = new File(path).listFiles();
					if (files != null) {
						for (File file : files) {
							addDocument(file);
						}
					}
				}
				GetBooksManager().saveBookList();
				refresh();
			}
			break;
		}
	}

	/**
	 * Adds a readable document (pdf, caj, kdh, nh, teb, epub, thdf) not on the shelf yet.
	 */
	private void addDocument(File file) {
		String path = file.getAbsolutePath();
		if (file.isFile() && (UserData.getFileIcon(path) != null || UserData.IsCajTouchByPath(path))
				&& GetBooksManager().lookupBookForPathName(path) == null) {
			GetBooksManager().addBookToList(path, true);
		}
	}

	/**
	 * Starts the document picker: one file (request code 6) or the document folders (7).
	 */
	public void selectDocuments(int requestCode) {
		Intent intent = new Intent(mContext, MyFileManager.class);
		intent.putExtra("LatestPath", UserData.mLatestPath);
		if (requestCode == SELECT_FILE_REQUEST_CODE) {
			intent.putExtra("SelectFile", true);
			intent.putExtra("SelectOne", true);
		} else {
			intent.putExtra("SelectedPaths", UserData.mDocumentPaths.toArray(new String[0]));
		}
		((Activity) mContext).startActivityForResult(intent, requestCode);
	}

	// ---------------------------------------------------------------- downloads

	/**
	 * Pauses a running download of the record, or resumes it from the partial file.
	 */
	public static void ToggleDownload(Map<String, Object> item) {
		CnkiArticlesDownloadManager manager = GetCnkiArticlesDownloadManager();
		if (manager.lookupFileFromDownloadList(item) != null) {
			manager.removeFromDownloadList(item);
			GetBooksManager().saveBookList();
			RefreshView();
		} else {
			manager.continueToDownloadList(item, msHandler, DOWNLOAD_MSG);
		}
	}

	/**
	 * A QR journal download (HomeFragment) arrives here without a shelf record or a download-list
	 * entry: it gets both on start. Progress goes to CurSize/FileSize; completion marks the record
	 * downloaded, saves and syncs it, and opens it if that was asked. An error of a download no
	 * longer in the list is a pause.
	 */
	private static void onDownloadMessage(int code, DownloadUtility download) {
		@SuppressWarnings("unchecked")
		Map<String, Object> item = (Map<String, Object>) download.getDataItem();
		CnkiArticlesDownloadManager manager = GetCnkiArticlesDownloadManager();
		switch (code) {
		case DownloadUtility.DOWN_START:
			GetBooksManager().addAllBooks(item);
			if (manager.get(download) == null) {
				manager.put(download, item);
			}
			item.put(BooksManager.DOWNLOAD_STATUS, BooksManager.DOWNLOADING);
			if (download.getContentLength() > 0) {
				item.put(BooksManager.FILE_SIZE, (int) download.getContentLength());
			}
			item.put(BooksManager.CUR_SIZE, (int) download.getDownLoadProcess());
			RefreshView();
			break;
		case DownloadUtility.DOWN_POSITION:
			int percent = BooksManager.getDownloadPercent(item);
			item.put(BooksManager.CUR_SIZE, (int) download.getDownLoadProcess());
			if (BooksManager.getDownloadPercent(item) != percent) {
				RefreshView();
			}
			break;
		case DownloadUtility.DOWN_COMPLETE:
			manager.removeNoClose(download);
			GetBooksManager().addAllBooks(item);
			item.put(BooksManager.DOWNLOAD_STATUS, BooksManager.DOWNLOAD_COMPLETE);
			item.put(BooksManager.DOWNLOAD_DATE, GeneralUtil.getTodayString());
			if (download.getContentLength() > 0) {
				item.put(BooksManager.FILE_SIZE, (int) download.getContentLength());
				item.put(BooksManager.CUR_SIZE, (int) download.getContentLength());
			}
			GetBooksManager().saveBookList();
			AgencyLibraryApplication.GetSyncUtility().doSyncBookInfo(item);
			RefreshView();
			if (item == msReadAfterDownload) {
				msReadAfterDownload = null;
				OpenBookData(item);
			}
			break;
		case DownloadUtility.DOWN_ERROR:
			if (manager.get(download) != null) {
				manager.removeNoClose(download);
				msMyBook.toast("下载失败");
			}
			if (item == msReadAfterDownload) {
				msReadAfterDownload = null;
				msMyBook.openingDone();
			}
			GetBooksManager().saveBookList();
			RefreshView();
			break;
		}
	}

	// ---------------------------------------------------------------- row buttons

	/**
	 * Shows the document's record from the article data.
	 */
	public static void ShowDocumentDetail(String instance) {
		new GetArticleData().searchDataByInstance(instance, new GetArticleData.OnRevDataListener() {
			@Override
			public void onRevData(CnkiServerDataSet searchResult, String s) {
				Context context = msMyBook.mContext;
				if (searchResult == null) {
					msMyBook.toast(context.getString(R.string.text_not_get_doc_info));
					return;
				}
				CnkiServerData data = searchResult.getData().get(0);
				StringBuilder text = new StringBuilder();
				appendField(text, "作者：", data.getCreatorToOne());
				appendField(text, "来源：", data.getSource());
				appendField(text, "日期：", data.getDate());
				appendField(text, "摘要：", data.getDescription());
				new AlertDialog.Builder(context).setTitle(data.getTitle()).setMessage(text.toString())
						.setPositiveButton(R.string.text_ok, null).show();
			}
		});
	}

	private static void appendField(StringBuilder text, String label, String value) {
		if (value != null && !value.isEmpty()) {
			text.append(label).append(value).append('\n');
		}
	}

	/**
	 * Opens the comments and praise of the document (instance "type:id") with the signed-in
	 * user's token.
	 */
	public static void ShowComments(Map<String, Object> item) {
		showComments(msMyBook.mContext, getComments(item), item);
	}

	private static void showComments(Context context, Serializable comments, Map<String, Object> item) {
		String[] ids = item.get(BooksManager.INSTANCE).toString().split(":");
		ArticlePraise praise = new ArticlePraise();
		praise.initial(ServerAddr.URL_USER_TOKEN_CLOUD, AgencyLibraryApplication.GetSyncUtility().getToken());
		praise.setTitle((String) item.get(BooksManager.NAME));
		praise.setArticleInfo(ids[1], ids[0]);
		Intent intent = new Intent(context, CommentActivity.class);
		intent.putExtra("CommentObject", comments);
		intent.putExtra("PraiseObject", (Serializable) praise);
		context.startActivity(intent);
	}

	/**
	 * The comments of the document (instance "type:id") with the signed-in user's token.
	 */
	private static ArticleComments getComments(Map<String, Object> item) {
		String[] ids = item.get(BooksManager.INSTANCE).toString().split(":");
		ArticleComments comments = new ArticleComments();
		comments.initial(ServerAddr.URL_USER_TOKEN_CLOUD, AgencyLibraryApplication.GetSyncUtility().getToken());
		comments.setTitle((String) item.get(BooksManager.NAME));
		comments.setArticleInfo(ids[1], ids[0]);
		return comments;
	}

	// ---------------------------------------------------------------- book classes

	/**
	 * The book classes in a dialog: a tap marks a class (check mark), or in edit mode renames it;
	 * new appends a class to be named; edit shows the delete buttons; done keeps the name typed.
	 * Every change is saved and synced.
	 */
	public void showBookClasses() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.book_class_dialog, null);
		ListView list = (ListView) view.findViewById(R.id.book_class_list);
		mClassAdapter = new BookClassMyAdapter(this, UserData.getBookClassRoot());
		list.setAdapter(mClassAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (!mClassAdapter.editing) {
					BookClassObject item = (BookClassObject) mClassAdapter.getItem(position);
					item.checked = !item.checked;
				} else if (position > 1 && !mClassAdapter.text_editing) {
					mClassAdapter.text_editing = true;
					mClassAdapter.in_edit_position = position;
				}
				mClassAdapter.notifyDataSetChanged();
			}
		});
		view.findViewById(R.id.class_add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mClassAdapter.text_editing) {
					mClassAdapter.addClass();
					mClassAdapter.notifyDataSetChanged();
				}
			}
		});
		view.findViewById(R.id.class_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mClassAdapter.editing = true;
				mClassAdapter.notifyDataSetChanged();
			}
		});
		view.findViewById(R.id.class_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookClassRoot root = UserData.getBookClassRoot();
				if (mClassAdapter.text_editing && mClassAdapter.in_edit_view != null) {
					EditText title = (EditText) mClassAdapter.in_edit_view.findViewById(R.id.edit_class_title);
					root.setName(title.getText().toString(), mClassAdapter.in_edit_position);
				}
				mClassAdapter.endEdit();
				mClassAdapter.notifyDataSetChanged();
				saveClasses(root);
			}
		});
		new AlertDialog.Builder(mContext).setTitle("分类").setView(view).show();
	}

	public void removeClass(int position) {
		BookClassRoot root = UserData.getBookClassRoot();
		root.remove(position);
		root.setModified(true);
		mClassAdapter.notifyDataSetChanged();
		saveClasses(root);
	}

	private void saveClasses(BookClassRoot root) {
		UserData.saveBookClass();
		AgencyLibraryApplication.GetSyncUtility().doUpdateClassficationLocalToCloud(root);
	}

	// ---------------------------------------------------------------- sync reports (sync thread)

	private void toast(String s) {
		Toast.makeText(mContext, s, Toast.LENGTH_SHORT).show();
	}

	public void toastMessage(final String s) {
		msHandler.post(new Runnable() {
			@Override
			public void run() {
				toast(s);
			}
		});
	}

	public void sendUpdateBookListMessage() {
		RefreshView();
	}

	/**
	 * Records deleted in the cloud are deleted here too.
	 */
	public void sendDeleteFileMessage(final List<Map<String, Object>> removed) {
		msHandler.post(new Runnable() {
			@Override
			public void run() {
				removeBooks(removed);
			}
		});
	}

	/**
	 * The class tree changed in a sync: it is saved and the class list redrawn.
	 */
	public void sendUpdateClassMessage() {
		msHandler.post(new Runnable() {
			@Override
			public void run() {
				UserData.saveBookClass();
				if (mClassAdapter != null) {
					mClassAdapter.notifyDataSetChanged();
				}
			}
		});
	}
}
