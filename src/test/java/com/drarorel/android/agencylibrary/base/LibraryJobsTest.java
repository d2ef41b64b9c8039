package com.drarorel.android.agencylibrary.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.App;
import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.base.reader.CommentActivity;
import com.drarorel.android.agencylibrary.base.scanrecord.MapCell;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.home.bean.BooksBean;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.MyFileManager;
import com.drarorel.android.cajreader.PageRender;
import com.drarorel.android.cajreader.note.NoteObject;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.SyncUtility;
import com.drarorel.android.data.server.comment.Comments;
import com.drarorel.android.util.DownloadUtility;
import com.drarorel.android.util.GeneralUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

/**
 * The jobs of the library tab (书房) and of the cloud sync, each started from the app's start against the
 * local server: shelf, open and read, edit, sync, downloads, history, import, classes, comments, detail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryJobsTest {
	private static final String CLOUD = "http://cloud.vendor.example/mdlmngr";

	// ------------------------------------------------------------------ helpers

	/** A document in the renderer's text form (form feed between pages) in a new folder of the app. */
	private static File doc(Activity a, String folder, String name, int pages) throws Exception {
		File dir = new File(a.getFilesDir(), folder);
		dir.mkdirs();
		File f = new File(dir, name);
		StringBuilder b = new StringBuilder();
		for (int i = 1; i <= pages; i++) {
			b.append(i > 1 ? "\f" : "").append("# ").append(name).append(" 第").append(i).append("页\n\n正文。");
		}
		try (OutputStream out = new FileOutputStream(f)) {
			out.write(b.toString().getBytes(StandardCharsets.UTF_8));
		}
		return f;
	}

	/** The library tab's shelf. */
	private static ListView shelf(MainActivity main) {
		App.click(main, R.id.bot_library_layout);
		return (ListView) main.findViewById(R.id.mybook_list);
	}

	/** The shelf row showing name, once the list has laid it out. */
	private static View row(ListView list, String name) {
		App.waitFor(() -> rowOrNull(list, name) != null);
		return rowOrNull(list, name);
	}

	private static View rowOrNull(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = (TextView) list.getChildAt(i).findViewById(R.id.res_title);
			if (t != null && t.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private static void tap(ListView list, View row) {
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The shelf's record named name, or null. */
	private static Map<String, Object> record(String name) {
		for (Map<String, Object> item : MyBook.GetBooksManager().getBookData()) {
			if (name.equals(item.get("Name"))) {
				return item;
			}
		}
		return null;
	}

	/** Picks file through the shelf's import button and MyFileManager (one file, request code 6). */
	private static void importFile(MainActivity main, File file) {
		UserData.mLatestPath = file.getParent();
		App.click(main, R.id.import_file);
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		MyFileManager fm = Robolectric.buildActivity(MyFileManager.class, req.intent).setup().get();
		ListView l = fm.getListView();
		for (int i = 0; i < l.getCount(); i++) {
			if (file.getName().equals(l.getItemAtPosition(i))) {
				l.performItemClick(null, i, i);
			}
		}
		assertTrue(fm.isFinishing());
		shadowOf(main).receiveResult(req.intent, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		idle();
	}

	/** A POST of JSON to the cloud service (as another device of the user would send it). */
	private static Object post(String path, Object json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CLOUD + path).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(json.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new JSONTokener(new String(in.readAllBytes(), StandardCharsets.UTF_8)).nextValue();
		}
	}

	/** A new account on the server; returns its name (the password is "pw" + name). */
	private static String newUser(String prefix) throws Exception {
		String user = prefix + Integer.toString(new Random().nextInt(1 << 30), 36);
		post("/users/register", new JSONObject().put("username", user).put("password", "pw" + user).put("email", ""));
		return user;
	}

	private static String token(String user) throws Exception {
		return ((JSONObject) post("/users/login", new JSONObject().put("username", user).put("password", "pw" + user)))
				.getString("usertoken");
	}

	/** The app's record of a server document, as another device put it into the user's cloud shelf. */
	private static void cloudBook(String user, String instance, String name, String author) throws Exception {
		String[] t = instance.split(":");
		StringBuilder x = new StringBuilder("<?xml version='1.0' encoding='UTF-8' ?><package>");
		String[][] items = { { "Name", "string", name }, { "Author", "string", author }, { "instance", "string", instance },
				{ "RecordType", "number", "1" }, { "Url", "string", CLOUD + "/files/" + t[0] + "/" + t[1] + ".teb" } };
		for (String[] i : items) {
			x.append("<item><key>").append(i[0]).append("</key><type>").append(i[1]).append("</type><value>").append(i[2])
					.append("</value></item>");
		}
		x.append("</package>");
		post("/info/add", new JSONObject().put("usertoken", token(user)).put("name", "myfavorites").put("username", user)
				.put("deleted", 0).put("recid", instance.replace(':', '_'))
				.put("docinfo", Base64.encodeToString(x.toString().getBytes(StandardCharsets.UTF_8), 2)));
	}

	/** The user's cloud records of a kind ("myfavorites", "note", "classification") with the fields asked. */
	private static JSONArray cloud(String user, String name, String... fields) throws Exception {
		JSONObject q = new JSONObject().put("usertoken", token(user)).put("name", name).put("username", user);
		for (String f : fields) {
			q.put(f, "");
		}
		return ((JSONObject) post("/info/get", q)).getJSONArray("data");
	}

	/** Logs in from the me tab, then syncs the shelf with the sync button of the library tab. */
	private static ListView loginAndSync(MainActivity main, String user) {
		App.login(main, user, "pw" + user);
		while (shadowOf(main).getNextStartedActivityForResult() != null) {
			// the login screen, started for its result, is done with
		}
		ListView list = shelf(main);
		App.click(main, R.id.manual_sync);
		return list;
	}

	// ------------------------------------------------------------------ jobs

	/** Job 7: the import buttons start MyFileManager for one file (code 6) or folders (code 7); the documents join the shelf. */
	@Test
	public void importAddsPickedFileAndFolderDocuments() throws Exception {
		MainActivity main = App.start();
		ListView list = shelf(main);
		File one = doc(main, "in1", "导入单个.teb", 2);
		importFile(main, one);
		row(list, "导入单个");

		File a = doc(main, "in2/目录甲", "甲文档.caj", 1);
		doc(main, "in2/目录甲", "乙文档.teb", 1);
		doc(main, "in2/目录甲", "说明.txt", 1);
		UserData.mLatestPath = a.getParentFile().getParent();
		App.click(main, R.id.import_folder);
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(MyBook.SELECT_FOLDERS_REQUEST_CODE, req.requestCode);
		MyFileManager fm = Robolectric.buildActivity(MyFileManager.class, req.intent).setup().get();
		ListView l = fm.getListView();
		App.waitFor(() -> App.findText(l, "目录甲") != null);
		View folderRow = (View) App.findText(l, "目录甲").getParent();
		folderRow.findViewById(R.id.check).performClick();
		fm.findViewById(R.id.btn_ok).performClick();
		shadowOf(main).receiveResult(req.intent, shadowOf(fm).getResultCode(), shadowOf(fm).getResultIntent());
		row(list, "甲文档");
		row(list, "乙文档");
		assertNull(record("说明"));
		App.shot(main, "library-import");

		// The remembered folder is gone since: the picker shows the rows to the root and up, and up lists the parent.
		UserData.mLatestPath = new File(main.getFilesDir(), "gone").getPath();
		App.click(main, R.id.import_file);
		fm = Robolectric.buildActivity(MyFileManager.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView up = fm.getListView();
		assertEquals(2, up.getCount());
		up.performItemClick(null, 1, 1);
		App.waitFor(() -> App.findText(up, "in2") != null);
	}

	/**
	 * Job 2: a tap opens the document in the reader; its result (last page, page mode, read time) and the open count are
	 * saved and synced, and shown as the read percentage. A reading started while another tab is shown returns to the
	 * shelf too (reader.md 2c-15).
	 */
	@Test
	public void openFromShelfSavesAndSyncsReadingState() throws Exception {
		String user = newUser("rd");
		cloudBook(user, "YNKX_CACB:B0002", "水稻病虫害绿色防控", "李秀兰");
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);
		tap(list, row(list, "水稻病虫害绿色防控"));
		App.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(PageRender.class.getName(), req.intent.getComponent().getClassName());
		Map<String, Object> item = record("水稻病虫害绿色防控");
		assertTrue(BooksManager.isDownloadComplete(item));
		// The downloaded document lies in the user's documents folder (cloud.md C15).
		assertTrue(BooksManager.getPath(item).startsWith(AgencyLibraryApplication.GetMyCnkiAccount().getUserDocumentsDir()));
		assertEquals(1, req.intent.getIntExtra("LastReadPage", 0));
		Intent result = new Intent().putExtra("LastReadPage", 3).putExtra("LastPageMode", 1).putExtra("ReadDuration", 95);
		// The sync that the finished download started is done before the reading ends (as a reader's minutes
		// allow), so it does not mark the new reading state as synced.
		java.util.Queue<?> jobs = (java.util.Queue<?>) org.robolectric.util.ReflectionHelpers.getField(
				AgencyLibraryApplication.GetSyncUtility(), "mSyncQueue");
		App.waitFor(jobs::isEmpty);
		shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, result);
		idle();
		assertEquals(3, item.get("LastReadPage"));
		assertEquals(1, item.get("fileOpenTimes"));
		assertEquals(95, item.get("ReadDuration"));
		App.waitFor(() -> App.findText(list, "已读") != null);
		App.waitFor(() -> new File(MyBook.getNotePath(item), "thumbnail.png").exists());
		App.waitFor(() -> {
			try {
				String rs = cloud(user, "myfavorites", "recid", "readstatus").getJSONObject(0).optString("readstatus");
				return new String(Base64.decode(rs, 2), StandardCharsets.UTF_8).contains("<latest-page>3<");
			} catch (Exception e) {
				return false;
			}
		});

		// Read again, this time started while the home tab is shown (as the detail page's read does).
		App.click(main, R.id.bot_kb_layout);
		MyBook.OpenBookData(item);
		App.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		req = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(3, req.intent.getIntExtra("LastReadPage", 0));
		shadowOf(main).receiveResult(req.intent, Activity.RESULT_OK, result.putExtra("LastReadPage", 5));
		idle();
		assertEquals(5, item.get("LastReadPage"));
		assertEquals(2, item.get("fileOpenTimes"));
		assertEquals(190, item.get("ReadDuration"));
	}

	/**
	 * Job 1: the shelf lists the documents (cloud record, local file, downloads) with title, author, read percentage and
	 * download progress; an EPUB download shows the EPUB sizes the download code writes (reader.md 2c-10).
	 */
	@Test
	public void shelfListsDocumentsWithTheirState() throws Exception {
		String user = newUser("sh");
		cloudBook(user, "YNKX_CACB:B0001", "玉米高产栽培技术", "王建国");
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);
		View cloudRow = row(list, "玉米高产栽培技术");
		assertEquals("王建国", ((TextView) cloudRow.findViewById(R.id.author)).getText().toString());
		assertEquals("未阅读", ((TextView) cloudRow.findViewById(R.id.read_persent)).getText().toString());
		importFile(main, doc(main, "sh", "本地资料.teb", 2));
		row(list, "本地资料");

		Map<String, Object> epub = new HashMap<String, Object>();
		epub.put("Name", "电子书下载中");
		epub.put("RecordType", 1);
		epub.put("EPubUrl", CLOUD + "/files/YNKX_CACB/B0003.epub?format=epub");
		epub.put("EpubFileSize", 12000000);
		epub.put("EpubCurSize", 2500000);
		MyBook.GetBooksManager().addAllBooks(epub);
		MyBook.RefreshView();
		View epubRow = row(list, "电子书下载中");
		assertEquals("2M/12M", ((TextView) epubRow.findViewById(R.id.download_txt_percent)).getText().toString());
		assertEquals(View.VISIBLE, epubRow.findViewById(R.id.epub_download_progress).getVisibility());
		assertEquals(20, ((ProgressBar) epubRow.findViewById(R.id.epub_download_progress)).getProgress());
		App.shot(main, "library-shelf");
		// the shelf's search finds a document added since the shelf was shown, whatever the case typed
		Map<String, Object> maize = new HashMap<String, Object>();
		maize.put("Name", "Maize Notes");
		MyBook.GetBooksManager().addAllBooks(maize);
		MyBook.RefreshView();
		idle();
		ListAdapterImp adapter = (ListAdapterImp) list.getAdapter();
		adapter.search("MAIZE");
		assertEquals(Arrays.asList(maize), adapter.getListData());
	}

	/**
	 * Job 3: edit mode selects rows one by one or all, shows the total count, deletes the selected after confirmation
	 * (an empty selection deletes nothing), removes them here and from the cloud, and finishes.
	 */
	@Test
	public void editSelectsDeletesHereAndInCloud() throws Exception {
		String user = newUser("ed");
		cloudBook(user, "YNKX_CACB:B0005", "生猪健康养殖技术", "陈立新");
		cloudBook(user, "YNKX_CACB:B0006", "肉牛规模化养殖", "赵海");
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);
		View pig = row(list, "生猪健康养殖技术");
		row(list, "肉牛规模化养殖");
		TextView count = (TextView) main.findViewById(R.id.bottom_menu_delete_count);

		App.click(main, R.id.top_bar_edit);
		assertEquals(View.VISIBLE, main.findViewById(R.id.library_bottom_menu).getVisibility());
		assertEquals(View.VISIBLE, pig.findViewById(R.id.library_checkbox).getVisibility());
		confirmDelete(main);
		assertEquals(2, list.getCount());
		tap(list, row(list, "生猪健康养殖技术"));
		assertEquals("(1)", count.getText().toString());
		App.click(main, R.id.bottom_menu_select_all);
		assertEquals("(2)", count.getText().toString());
		tap(list, row(list, "肉牛规模化养殖"));
		assertEquals("(1)", count.getText().toString());
		confirmDelete(main);
		App.waitFor(() -> rowOrNull(list, "生猪健康养殖技术") == null);
		assertNull(record("生猪健康养殖技术"));
		assertNotNull(rowOrNull(list, "肉牛规模化养殖"));
		App.waitFor(() -> {
			try {
				JSONArray recs = cloud(user, "myfavorites", "recid", "deleted");
				for (int i = 0; i < recs.length(); i++) {
					if (recs.getJSONObject(i).getString("recid").equals("YNKX_CACB_B0005")) {
						return recs.getJSONObject(i).getInt("deleted") == 1;
					}
				}
				return false;
			} catch (Exception e) {
				return false;
			}
		});
		App.click(main, R.id.bottom_menu_finish);
		assertEquals(View.GONE, main.findViewById(R.id.library_bottom_menu).getVisibility());
		assertEquals(View.GONE, rowOrNull(list, "肉牛规模化养殖").findViewById(R.id.library_checkbox).getVisibility());
	}

	private static void confirmDelete(MainActivity main) {
		App.click(main, R.id.bottom_menu_delete);
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(App.findText(d.getWindow().getDecorView(), "您真的要删除选中的文件？"));
		d.findViewById(R.id.dialog_ok).performClick();
		idle();
	}

	/** Job 4: a cloud record without document info (null on the server) does not stop the books after it syncing in. */
	@Test
	public void recordWithoutDocInfoLetsOthersSync() throws Exception {
		String user = newUser("同步");
		post("/info/add", new JSONObject().put("usertoken", token(user)).put("name", "myfavorites").put("username", user)
				.put("deleted", 0).put("recid", "other0device0record"));
		cloudBook(user, "YNKX_CACB:B0003", "设施蔬菜种植实用技术", "张明");
		row(loginAndSync(App.start(), user), "设施蔬菜种植实用技术");
	}

	/**
	 * Job 4: books, reading state and notes go both ways with the server, by the sync button and by the sync after the
	 * automatic login at the next start; the shelf refreshes after a sync (cloud.md C1). A user name in Chinese reaches
	 * the server (request bodies in UTF-8, C10); a note edited after a sync is uploaded again (note times, C5).
	 */
	@Test
	public void syncGoesBothWaysByButtonAndAfterLogin() throws Exception {
		String user = newUser("读者");
		cloudBook(user, "YNKX_CACB:B0003", "设施蔬菜种植实用技术", "张明");
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);
		row(list, "设施蔬菜种植实用技术");
		App.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()); // the sync's wait dialog
		Map<String, Object> item = record("设施蔬菜种植实用技术");

		// A bookmark made in the reader goes up with the next sync ...
		File notes = SyncUtility.getNoteFile(item, false);
		NoteObject mark = NoteObject
				.createNoteObject(NoteObject.XOB_BOOKMARK);
		mark.desc = "第一版";
		mark.page = 2;
		mark.update();
		List<NoteObject> marks = new ArrayList<>();
		marks.add(mark);
		NoteObject.saveNoteList(notes, marks);
		App.click(main, R.id.manual_sync);
		String first = waitForNote(user, null);

		// ... and again when edited later.
		String synced = loadNotes(notes).get(0).syncTime;
		App.waitFor(() -> GeneralUtil.getTodayString().compareTo(synced) > 0);
		marks = loadNotes(notes);
		marks.get(0).desc = "第二版";
		marks.get(0).update();
		NoteObject.saveNoteList(notes, marks);
		App.click(main, R.id.manual_sync);
		waitForNote(user, first);

		// Another device adds a book, a note and a class; the next start logs in by itself and syncs them in.
		cloudBook(user, "YNKX_CACB:B0004", "果树修剪与管理", "刘志强");
		String note = new String(Base64.decode(waitForNote(user, null), 2), StandardCharsets.UTF_8)
				.replace(marks.get(0).id, "other0device0note");
		post("/info/add", new JSONObject().put("usertoken", token(user)).put("name", "note").put("username", user)
				.put("recid", "YNKX_CACB_B0003").put("itemid", "other0device0note").put("deleted", 0)
				.put("item", Base64.encodeToString(note.getBytes(StandardCharsets.UTF_8), 2)));
		String classes = "<?xml version='1.0' encoding='UTF-8' ?><catalog><item><title>远端分类</title><id>r1</id></item></catalog>";
		post("/info/add", new JSONObject().put("usertoken", token(user)).put("name", "classification").put("username", user)
				.put("classxml", Base64.encodeToString(classes.getBytes(StandardCharsets.UTF_8), 2)));
		MainActivity again = App.start();
		ListView list2 = (ListView) again.findViewById(R.id.mybook_list);
		App.click(again, R.id.bot_library_layout);
		row(list2, "果树修剪与管理");
		row(list2, "设施蔬菜种植实用技术");
		App.waitFor(() -> {
			try {
				return loadNotes(notes).size() == 2 && UserData.getBookClassRoot().getClassWithName("远端分类") != null;
			} catch (Exception e) {
				return false;
			}
		});
	}

	private static List<NoteObject> loadNotes(File f) throws Exception {
		List<NoteObject> l = new ArrayList<>();
		try (InputStream in = new FileInputStream(f)) {
			NoteObject.loadNoteList(l, in);
		}
		return l;
	}

	/** Waits until the user's one cloud note differs from before (null: exists), returns its item. */
	private static String waitForNote(String user, String before) {
		String[] item = new String[1];
		App.waitFor(() -> {
			try {
				JSONArray n = cloud(user, "note", "recid", "itemid", "item");
				item[0] = n.length() == 1 ? n.getJSONObject(0).optString("item") : null;
				return item[0] != null && !item[0].equals(before);
			} catch (Exception e) {
				return false;
			}
		});
		return item[0];
	}

	/**
	 * Job 5: a tapped server document downloads with progress; pausing stops it, resuming continues from the partial file
	 * (Range), or replaces it when the server sends the whole file; a journal issue downloaded by its QR code finishes into
	 * the shelf (cloud.md C16).
	 */
	@Test
	public void downloadsShowProgressPauseResumeAndQrJournal() throws Exception {
		String user = newUser("dl");
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);

		// A document of 8 KB whose server stops after the first half until let go.
		StringBuilder text = new StringBuilder();
		while (text.length() < 8192) {
			text.append("断点续传的正文。\f");
		}
		byte[] data = text.toString().getBytes(StandardCharsets.UTF_8);
		CountDownLatch gate = new CountDownLatch(1);
		HttpServer server = slowServer(data, gate);
		try {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("Name", "断点续传测试");
			item.put("RecordType", 1);
			item.put("instance", "YNKX_CACB:R" + System.nanoTime());
			item.put("fn", item.get("instance").toString().replace(':', '_'));
			item.put("Url", "http://127.0.0.1:" + server.getAddress().getPort() + "/doc.teb");
			item.put("FileSize", data.length);
			item.put("Latest Read Time", "N/A");
			MyBook.GetBooksManager().addAllBooks(item);
			MyBook.RefreshView();
			tap(list, row(list, "断点续传测试"));
			App.waitFor(() -> Integer.valueOf(data.length / 2).equals(item.get("CurSize")));
			View r = row(list, "断点续传测试");
			App.waitFor(() -> "暂停".equals(((TextView) r.findViewById(R.id.download_btn_pause)).getText().toString()));
			assertEquals(BooksManager.getDownloadPercent(item),
					((ProgressBar) r.findViewById(R.id.caj_download_progress)).getProgress());
			r.findViewById(R.id.download_btn_pause).performClick();
			gate.countDown();
			idle();
			App.waitFor(() -> "继续".equals(((TextView) row(list, "断点续传测试").findViewById(R.id.download_btn_pause)).getText().toString()));
			File file = new File(BooksManager.getPath(item));
			assertEquals(data.length / 2, file.length());
			assertFalse(BooksManager.isDownloadComplete(item));

			row(list, "断点续传测试").findViewById(R.id.download_btn_pause).performClick();
			App.waitFor(() -> BooksManager.isDownloadComplete(item));
			assertTrue(Arrays.equals(data, Files.readAllBytes(file.toPath())));
		} finally {
			gate.countDown();
			server.stop(0);
		}

		// A server that ignores Range answers the resumed download with the whole file, which replaces the partial one.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", ex -> {
			ex.sendResponseHeaders(200, data.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
		});
		whole.start();
		try {
			File part = new File(main.getFilesDir(), "whole.teb");
			Files.write(part.toPath(), Arrays.copyOf(data, data.length / 2));
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("Name", "整篇重传测试");
			item.put("RecordType", 1);
			item.put("instance", "YNKX_CACB:W" + System.nanoTime());
			item.put("fn", item.get("instance").toString().replace(':', '_'));
			item.put("Path", part.getAbsolutePath());
			item.put("Url", "http://127.0.0.1:" + whole.getAddress().getPort() + "/doc.teb");
			item.put("FileSize", data.length);
			item.put("CurSize", data.length / 2);
			item.put("Latest Read Time", "N/A");
			MyBook.GetBooksManager().addAllBooks(item);
			MyBook.RefreshView();
			row(list, "整篇重传测试").findViewById(R.id.download_btn_pause).performClick();
			App.waitFor(() -> BooksManager.isDownloadComplete(item));
			assertTrue(Arrays.equals(data, Files.readAllBytes(part.toPath())));
		} finally {
			whole.stop(0);
		}

		// The QR code of a journal issue, scanned on the home tab.
		App.click(main, R.id.bot_kb_layout);
		App.click(main, R.id.scan);
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		Intent code = new Intent().putExtra("result", App.qrScheme() + "://cloud.vendor.example/mdlmngr/qr/journal?id=QRNYKJ201802&userid=");
		shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, code);
		App.waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && App.findText(d.getWindow().getDecorView(), "2018") != null;
		});
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
				.performClick();
		App.waitFor(() -> record("农业科技通讯") != null && BooksManager.isDownloadComplete(record("农业科技通讯")));
		row(shelf(main), "农业科技通讯");
	}

	/** A failed file download tells its reason in arg2: here a body short of the size known before (2). */
	@Test
	public void failedDownloadReportsItsReason() {
		List<Integer> reasons = new ArrayList<>();
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.arg1 == DownloadUtility.DOWN_ERROR) {
					reasons.add(msg.arg2);
				}
			}
		};
		DownloadUtility download = new DownloadUtility(handler, 1);
		download.setContentLength(1 << 24);
		download.downloadToFile(CLOUD + "/files/YNKX_CACB/B0001.teb",
				RuntimeEnvironment.getApplication().getFilesDir().getPath(), "short.teb", false);
		App.waitFor(() -> !reasons.isEmpty());
		assertEquals(Arrays.asList(2), reasons);
	}

	/** A file server of its own: sends the first half of data, then the rest only after gate opens; honours Range. */
	private static HttpServer slowServer(byte[] data, CountDownLatch gate)
			throws Exception {
		HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
			int half = data.length / 2;
			ex.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
			try (OutputStream out = ex.getResponseBody()) {
				if (from < half) {
					out.write(data, from, half - from);
					out.flush();
					gate.await();
				}
				out.write(data, Math.max(from, half), data.length - Math.max(from, half));
			} catch (Exception e) {
				// the client went away (paused)
			}
		});
		s.start();
		return s;
	}

	/**
	 * Job 6: the history pane groups the browsed items into today, yesterday, the day before and earlier; a tap opens the
	 * detail screen again; the edit button clears the history after confirmation.
	 */
	@Test
	public void historyGroupsByDayOpensAgainAndClears() throws Exception {
		Scanrecord history =
				Scanrecord.getInstance();
		history.getHistory().clear();
		history.getHistory().put(daysAgo(1), cell("B0002", "水稻病虫害绿色防控"));
		history.getHistory().put(daysAgo(2), cell("B0003", "设施蔬菜种植实用技术"));
		history.getHistory().put(daysAgo(40), cell("B0004", "果树修剪与管理"));
		history.saveRecord();
		MainActivity main = App.start();
		View home = main.findViewById(R.id.home_list);
		App.waitFor(() -> App.findText(home, "玉米高产栽培技术") != null);
		View cell = App.findText(home, "玉米高产栽培技术");
		while (!cell.hasOnClickListeners()) {
			cell = (View) cell.getParent();
		}
		cell.performClick();
		shadowOf(main).getNextStartedActivity();

		App.click(main, R.id.bot_library_layout);
		TopView top = (TopView) main.findViewById(R.id.library_top_btn);
		long t = SystemClock.uptimeMillis();
		top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, top.getWidth() - 2, 5, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, top.getWidth() - 2, 5, 0));
		idle();
		assertEquals(View.VISIBLE, main.findViewById(R.id.scanned_content).getVisibility());
		assertNotNull(App.findText(main.findViewById(R.id.today_listview), "玉米高产栽培技术"));
		App.click(main, R.id.yesterday_triangle);
		App.click(main, R.id.beforeyesterday_triangle);
		App.click(main, R.id.earlier_triangle);
		ListView yesterday = (ListView) main.findViewById(R.id.yesterday_listview);
		App.waitFor(() -> App.findText(yesterday, "水稻病虫害绿色防控") != null);
		App.waitFor(() -> App.findText(main.findViewById(R.id.berforeyesterday_listview), "设施蔬菜种植实用技术") != null);
		App.waitFor(() -> App.findText(main.findViewById(R.id.earlier_listview), "果树修剪与管理") != null);
		App.shot(main, "library-history");

		yesterday.performItemClick(yesterday.getChildAt(0), 0, 0);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals("B0002", ((BooksBean) detail.getParcelableExtra("book")).getBookNo());

		App.click(main, R.id.top_bar_edit);
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull(App.findText(d.getWindow().getDecorView(), "清空全部浏览记录？"));
		d.findViewById(R.id.dialog_ok).performClick();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.s_today).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.s_earlier).getVisibility());
		history.getHistory().put(daysAgo(3), cell("B0005", "x"));
		history.readRecord();
		assertTrue(history.getHistory().isEmpty());
		// the history file is on shared storage: only the record beans are read back from it
		assertEquals("B0005", ((BooksBean) Scanrecord.unSerialize(Scanrecord.serialize(cell("B0005", "x").first))).getBookNo());
		try {
			Scanrecord.unSerialize(Scanrecord.serialize(new Date()));
			fail();
		} catch (InvalidClassException e) {
			// refused
		}
	}

	private static String daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, -n);
		c.set(Calendar.HOUR_OF_DAY, 12);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(c.getTime());
	}

	private static MapCell cell(String no, String title) {
		BooksBean b = new BooksBean();
		b.setBookNo(no);
		b.setBookTitle(title);
		return new MapCell(b,
				Scanrecord.TYPE.BOOK);
	}

	/** Job 8: book classes are added, renamed, marked and deleted in the class list; each change is saved and synced. */
	@Test
	public void classesAddRenameMarkDeleteSavedAndSynced() throws Exception {
		String user = newUser("cl");
		MainActivity main = App.start();
		loginAndSync(main, user);
		App.click(main, R.id.book_class);
		Dialog d = ShadowDialog.getLatestDialog();
		ListView classes = (ListView) d.findViewById(R.id.book_class_list);
		App.waitFor(() -> App.findText(classes, "期刊") != null);
		String name = "园艺" + user;
		d.findViewById(R.id.class_add).performClick();
		App.waitFor(() -> classes.findViewById(R.id.edit_class_title) != null);
		((TextView) classes.findViewById(R.id.edit_class_title)).setText(name);
		d.findViewById(R.id.class_done).performClick();
		waitForClasses(user, name, true);
		App.waitFor(() -> App.findText(classes, name) != null);

		View journals = App.findText(classes, "期刊");
		classes.performItemClick(journals, classes.getPositionForView(journals), 0);
		App.waitFor(() -> ((CheckedTextView) App.findText(classes, "期刊")).isChecked());

		String renamed = "花卉" + user;
		d.findViewById(R.id.class_edit).performClick();
		idle();
		View mine = App.findText(classes, name);
		classes.performItemClick(mine, classes.getPositionForView(mine), 0);
		App.waitFor(() -> classes.findViewById(R.id.edit_class_title) != null);
		((TextView) classes.findViewById(R.id.edit_class_title)).setText(renamed);
		d.findViewById(R.id.class_done).performClick();
		waitForClasses(user, renamed, true);

		d.findViewById(R.id.class_edit).performClick();
		App.waitFor(() -> App.findText(classes, renamed) != null
				&& classRow(classes, renamed).findViewById(R.id.class_btn2).getVisibility() == View.VISIBLE);
		classRow(classes, renamed).findViewById(R.id.btn_delete).performClick();
		waitForClasses(user, renamed, false);
		App.waitFor(() -> App.findText(classes, renamed) == null);
		assertNull(UserData.getBookClassRoot().getClassWithName(renamed));
	}

	private static View classRow(ListView classes, String name) {
		return (View) App.findText(classes, name).getParent().getParent();
	}

	/** Waits until the user's cloud classes do (or do not) hold name. */
	private static void waitForClasses(String user, String name, boolean present) {
		App.waitFor(() -> {
			try {
				JSONArray c = cloud(user, "classification", "classxml");
				String xml = c.length() == 0 ? "" : new String(Base64.decode(c.getJSONObject(0).getString("classxml"), 2),
						StandardCharsets.UTF_8);
				return xml.contains(">" + name + "<") == present && xml.contains("<catalog>");
			} catch (Exception e) {
				return false;
			}
		});
	}

	/**
	 * Job 9: the row's comment button opens the comments of the document (cloud.md C19, C20): they load in pages up to the
	 * total count (C22), a comment with a star rating is added, the document is praised (C23), and back returns (C21).
	 */
	@Test
	public void commentsPageAddWithRatingPraiseAndBack() throws Exception {
		String user = newUser("cm");
		String id = "C" + Long.toString(System.nanoTime(), 36);
		cloudBook(user, "YNKX_CACB:" + id, "评论测试" + id, "作者");
		String other = token(newUser("cmo"));
		for (int i = 1; i <= 23; i++) {
			post("/comment/add", new JSONObject().put("usertoken", other).put("typeid", "YNKX_CACB").put("fileid", id)
					.put("title", "评论测试").put("score", "3").put("content", "第" + i + "条评论"));
		}
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);
		row(list, "评论测试" + id).findViewById(R.id.btn_load_comment).performClick();
		Intent open = shadowOf(main).peekNextStartedActivity();
		Activity comments = App.next(main);
		ListView lines = (ListView) comments.findViewById(R.id.comments_list);
		App.waitFor(() -> lines.getCount() >= 20);
		App.waitFor(() -> {
			lines.setSelection(lines.getCount() - 1);
			return lines.getCount() == 23;
		});

		App.click(comments, R.id.comment_add_btn);
		View write = comments.findViewById(R.id.comment_write);
		((RatingBar) write.findViewById(R.id.rating_star)).setRating(4);
		((TextView) comments.findViewById(R.id.comment_edit)).setText("很实用，推荐。");
		App.click(comments, R.id.comment_send);
		App.waitFor(() -> lines.getCount() == 24);
		assertEquals("很实用，推荐。", ((Comments.Comment) lines.getItemAtPosition(0)).content);
		JSONObject mine = ((JSONObject) post("/comment/get", new JSONObject().put("typeid", "YNKX_CACB").put("fileid", id)
				.put("start", "1").put("length", "1"))).getJSONArray("data").getJSONObject(0);
		assertEquals(user, mine.getString("username"));
		assertEquals(4, mine.getInt("score"));

		TextView praise = (TextView) comments.findViewById(R.id.comment_praise);
		App.waitFor(() -> praise.getText().toString().equals("赞 0"));
		App.click(comments, R.id.comment_praise);
		App.waitFor(() -> praise.getText().toString().equals("赞 1"));
		App.shot(comments, "library-comments");
		App.click(comments, R.id.btn_load_back);
		assertTrue(comments.isFinishing());

		// A comment sent just before the screen is left: its result comes when there is no screen to show it on.
		row(list, "评论测试" + id).findViewById(R.id.btn_load_comment).performClick();
		Intent again = shadowOf(main).getNextStartedActivity();
		ActivityController<CommentActivity> left = Robolectric.buildActivity(CommentActivity.class, again).setup();
		((TextView) left.get().findViewById(R.id.comment_edit)).setText("离开前发送。");
		left.get().findViewById(R.id.comment_send).performClick();
		left.pause().stop().destroy();
		Comments sent = (Comments) again.getSerializableExtra("CommentObject");
		App.waitFor(() -> sent.getCount() == 25);
		Thread.sleep(500);
		idle();
		// turned, the page holds one comments view, not a second one over the restored one
		Activity turned = Robolectric.buildActivity(CommentActivity.class, open).setup().recreate().get();
		assertEquals(1, ((ViewGroup) turned.findViewById(R.id.fragment_group)).getChildCount());
	}

	/** The library's own widgets: the popup menu shows the delete count; the canvas toggle draws in a layout and made in code. */
	@Test
	public void bottomMenuCountAndTopButtonDraw() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		LibraryBottomMenu menu = new LibraryBottomMenu();
		menu.init(a);
		menu.setDeleteCount(3);
		assertEquals("(3)", ((TextView) menu.getContentView().findViewById(R.id.bottom_menu_delete_count)).getText().toString());
		assertEquals("完成", ((TextView) menu.getContentView().findViewById(R.id.bottom_menu_finish)).getText().toString());

		FrameLayout frame = new FrameLayout(a);
		frame.addView(new TopButton(a, Robolectric.buildAttributeSet().addAttribute(R.attr.tb_c_left_width, "40px")
				.addAttribute(R.attr.tb_d_right_width, "40px").addAttribute(R.attr.tb_j_bg_color, "#ff0000").build()), 80, 20);
		frame.measure(View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
		frame.layout(0, 0, 80, 20);
		Bitmap b = Bitmap.createBitmap(80, 20, Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(b));
		assertEquals(Color.RED, b.getPixel(60, 10));
		new TopButton(a).draw(new Canvas(b));
	}

	/** Job 10: the row's detail button shows the document's record from the article data. */
	@Test
	public void detailShowsArticleRecord() throws Exception {
		String user = newUser("dt");
		cloudBook(user, "YNKX_CACM:NYKJ201801001", "玉米密植高产技术要点", "王建国");
		MainActivity main = App.start();
		ListView list = loginAndSync(main, user);
		row(list, "玉米密植高产技术要点").findViewById(R.id.btn_detail).performClick();
		// the manual sync's wait dialog may still be the latest one for a moment
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& App.findText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "玉米密植高产技术要点") != null);
		View d = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertNotNull(App.findText(d, "作者：王建国"));
		assertNotNull(App.findText(d, "来源：农业科技通讯"));
	}
}
