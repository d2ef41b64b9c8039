package com.drarorel.android.cajreader;

import static com.drarorel.android.agencylibrary.App.add;
import static com.drarorel.android.agencylibrary.App.drag;
import static com.drarorel.android.agencylibrary.App.idle;
import static com.drarorel.android.agencylibrary.App.open;
import static com.drarorel.android.agencylibrary.App.shelf;
import static com.drarorel.android.agencylibrary.App.tap;
import static com.drarorel.android.agencylibrary.App.touch;
import static com.drarorel.android.agencylibrary.App.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.App;
import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.cajreader.note.NoteObject;
import com.drarorel.android.cajreader.pageview.PageBitmapCache;
import com.drarorel.android.cajreader.pageview.PageDrawInfo;
import com.drarorel.android.cajreader.pageview.PageRect;
import com.drarorel.android.cajreader.pageview.PagedPageLayout;
import com.drarorel.android.cajreader.utils.DownloadUtility;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.UserData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The reader's jobs from the app's start: documents of the renderer stand-in's form are written to the app's
 * storage, put on the shelf as the import does, and opened by tapping their shelf row.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderJobsTest {
	/** Six pages, a heading on each, the word 玉米 on pages 1, 3 and 5. */
	static final String DOC_A = "# 第一章 土壤\n玉米喜欢疏松肥沃的土壤。\fno heading here\n# 第二章 播种\n播种深度三到五厘米。"
			+ "\f# 第三章 施肥\n玉米需要足够的氮肥。\f# 第四章 灌溉\n干旱时及时浇水。\f# 第五章 病虫害\n玉米螟是常见害虫。"
			+ "\f# 第六章 收获\n籽粒变硬后收获。";
	static final String DOC_B = "# 概述\n水稻栽培。\f第二页\f第三页";

	/** Back from the reader: its result goes to the shelf as the system would hand it. */
	static void close(MainActivity main, PageRender pr) {
		App.click(pr, R.id.reader_btn_back);
		shadowOf(main).receiveResult(pr.getIntent(), shadowOf(pr).getResultCode(), shadowOf(pr).getResultIntent());
		idle();
	}

	/** Draws the window until the page's image is shown (rendering starts when its view is drawn). */
	static Bitmap rendered(PageRender pr, int page) {
		View v = pr.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		App.waitFor(() -> {
			v.draw(new Canvas(b));
			float zoom = pr.myview.zoomOf(page);
			return zoom > 0 && pr.myview.getPageImage(page, zoom, 1) != null && pr.myview.getPageImage(page, zoom, 1).getBitmap() != null;
		});
		v.draw(new Canvas(b));
		return b;
	}

	/** A finger from (x1, y) to (x2, y). */
	static void swipe(View v, float x1, float x2, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x1, y);
		for (int i = 1; i <= 4; i++)
			touch(v, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y);
		touch(v, MotionEvent.ACTION_UP, x2, y);
		idle();
	}

	/** Two fingers moving apart diagonally about (cx, cy), from distance d1 to d2 each way. */
	static void pinch(View v, float cx, float cy, float d1, float d2) {
		touch(v, MotionEvent.ACTION_DOWN, cx - d1, cy - d1);
		touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d1, cy - d1, cx + d1, cy + d1);
		for (int i = 1; i <= 5; i++) {
			float d = d1 + (d2 - d1) * i / 5;
			touch(v, MotionEvent.ACTION_MOVE, cx - d, cy - d, cx + d, cy + d);
		}
		touch(v, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d2, cy - d2, cx + d2, cy + d2);
		touch(v, MotionEvent.ACTION_UP, cx - d2, cy - d2);
		idle();
	}

	static int darkPixels(Bitmap b) {
		int n = 0;
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				if ((b.getPixel(x, y) & 0xff) < 0x40)
					n++;
		return n;
	}

	/**
	 * Job 1: the reader opens each document at its last page, turns pages by the page-number popup and by swipe
	 * in paged mode, zooms by pinch up to the maximum, renders pages through the renderer into the memory and
	 * disk caches, and gives the page and mode back to the shelf for the next open.
	 */
	@Test
	public void openReadTurnZoomAndModes() throws Exception {
		MainActivity main = shelf();
		Map<String, Object> a = add(write("a" + System.nanoTime() + ".caj", DOC_A));
		Map<String, Object> b = add(write("b" + System.nanoTime() + ".caj", DOC_B));
		PageRender pr = open(main, a);
		assertEquals(6, pr.mPageCount);
		assertEquals(1, pr.mCurPage);
		Bitmap page1 = rendered(pr, 1);
		App.shot(pr, "reader-1-open");
		assertTrue(darkPixels(page1) > 50);
		File disk = PageBitmapCache.getCacheSubdir(pr, "thumbnails");
		assertTrue(disk.list().length > 1);

		gotoPage(pr, 4);
		assertEquals(4, pr.mCurPage);
		assertEquals("4/6", ((TextView) pr.findViewById(R.id.reader_page_num)).getText().toString());

		App.click(pr, R.id.reader_btn_mode);
		View host = pr.findViewById(R.id.reader_page_host);
		swipe(host, 250, 50, 200);
		assertEquals(5, pr.mCurPage);
		swipe(host, 50, 250, 200);
		assertEquals(4, pr.mCurPage);
		swipe(host, 250, 50, 200);
		rendered(pr, 5);
		App.shot(pr, "reader-2-paged");

		float fit = pr.mScale;
		pinch(host, 160, 240, 60, 90);
		assertTrue(pr.mScale > fit * 1.1f);
		for (int i = 0; i < 3; i++)
			pinch(host, 160, 240, 60, 150);
		assertEquals(PageRender.maxScale, pr.mScale, 0.001f);
		rendered(pr, 5);
		App.shot(pr, "reader-3-zoomed");
		close(main, pr);
		assertEquals(5, a.get("LastReadPage"));
		assertEquals(1, a.get("LastPageMode"));

		PageRender prb = open(main, b);
		assertEquals(3, prb.mPageCount);
		assertEquals(1, prb.mCurPage);
		close(main, prb);

		PageRender again = open(main, a);
		assertEquals(5, again.mCurPage);
		swipe(again.findViewById(R.id.reader_page_host), 250, 50, 200);
		assertEquals(6, again.mCurPage);

		// the renderer's message for the open document (8 = downloaded) reaches the reader, which redraws (2c-1)
		rendered(again, 6);
		float zoom = again.myview.zoomOf(6);
		PixmapObject image = again.myview.getPageImage(6, zoom, 1);
		MainActivity.getCajManager().messageCallback.getListener().onReaderMessage(8, again.getFileObject().getFileHandle(), 0);
		idle();
		assertNotSame(image, again.myview.getPageImage(6, zoom, 1));
	}

	/** note.xml of the record's profile folder, as a sync or another reader would have written it. */
	static File notes(Map<String, Object> rec, String items) throws Exception {
		File f = new File(MyBook.getNotePath(rec), "note.xml");
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Package><Note-Package><NoteItems Unit=\"PointsM\">"
					+ items + "</NoteItems></Note-Package></Package>").getBytes("UTF-8"));
		}
		return f;
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	static int count(String s, String part) {
		return s.split(Pattern.quote(part), -1).length - 1;
	}

	/** The reader's result handed back to it from the screen it started. */
	static void back(PageRender pr, Activity from) {
		shadowOf(pr).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	static void gotoPage(PageRender pr, int page) {
		App.click(pr, R.id.reader_page_num);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ListView) popup.getContentView()).performItemClick(null, page - 1, page - 1);
		idle();
	}

	/** Lets the clock run for ms (timed posts, view animations). */
	static void pause(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Job 2: the catalogue tab lists the document's headings in order; a tap goes to the heading's page and
	 * position.
	 */
	@Test
	public void catalogueGoesToHeading() throws Exception {
		MainActivity main = shelf();
		PageRender pr = open(main, add(write("c" + System.nanoTime() + ".caj", DOC_A)));
		App.click(pr, R.id.reader_btn_catalog);
		DocContentNavActivity nav = App.next(pr);
		ListView lv = nav.findViewById(R.id.lv_content_list);
		assertEquals(6, lv.getAdapter().getCount());
		App.shot(nav, "reader-4-catalogue");
		assertNotNull(App.findText(lv, "第二章 播种"));
		assertEquals("目录", ((TextView) nav.findViewById(R.id.tv_content_title)).getText().toString());
		lv.performItemClick(null, 1, 1);
		back(pr, nav);
		assertEquals(2, pr.mCurPage);
		int y = nav.getIntent().getIntExtra("Y", 0);
		assertTrue(y > ReaderExLib.MARGIN);
		assertEquals(pr.pageRects.get(1).top + (int) (y * pr.pageRects.get(1).pixelScale / 7200), pr.myview.getScrollY());
	}

	static String desc(String text) throws Exception {
		return Base64.encodeToString(text.getBytes("UTF-16"), Base64.NO_WRAP);
	}

	/**
	 * Job 3: the notes tab lists the book's notes; a tap goes to the note, delete removes it and the reader saves
	 * the change. A sideways swipe off the catalogue rows does not crash (2c-7); the tab arrow and a row slid
	 * open keep their end position (2c-5); the tab chosen stays selected when the arrow is placed again.
	 */
	@Test
	public void notesListGoesToAndDeletes() throws Exception {
		MainActivity main = shelf();
		Map<String, Object> rec = add(write("n" + System.nanoTime() + ".caj", DOC_A));
		File xml = notes(rec, "<Item Page=\"3\" Type=\"Highlight\" Color=\"ffff00\" Date=\"2018-01-01\"><RC l=\"3000\" t=\"5000\" r=\"9000\" b=\"6000\"/></Item>"
				+ "<Item Page=\"5\" Type=\"Note\" Color=\"ff\" Date=\"2018-01-02\" DescText=\"" + desc("注意虫害") + "\"><PT x=\"12000\" y=\"10000\"/></Item>"
				+ "<Item Page=\"2\" Type=\"Bookmark\" Color=\"ff\" Date=\"2018-01-03\"><PT x=\"20000\" y=\"0\"/></Item>");
		PageRender pr = open(main, rec);
		App.click(pr, R.id.reader_btn_catalog);
		DocContentNavActivity nav = App.next(pr);
		ListView lv = nav.findViewById(R.id.lv_content_list);
		swipe(lv, 200, 60, lv.getHeight() - 10);

		View notesTab = nav.findViewById(R.id.btn_note);
		App.click(nav, R.id.btn_note);
		pause(600);
		View arrow = nav.findViewById(R.id.arrow_up);
		assertEquals(notesTab.getLeft() + notesTab.getWidth() / 2, arrow.getLeft() + arrow.getWidth() / 2, 2);
		assertTrue(notesTab.isSelected());
		assertEquals(3, lv.getAdapter().getCount());
		assertNotNull(App.findText(lv, "注意虫害"));
		lv.performItemClick(null, 1, 1);
		back(pr, nav);
		assertEquals(5, pr.mCurPage);

		App.click(pr, R.id.reader_btn_catalog);
		nav = App.next(pr);
		App.click(nav, R.id.btn_note);
		lv = nav.findViewById(R.id.lv_content_list);
		View row = lv.getChildAt(0);
		View left = row.findViewById(R.id.left_child), right = row.findViewById(R.id.right_child);
		int y = row.getTop() + row.getHeight() / 2;
		touch(lv, MotionEvent.ACTION_DOWN, 200, y);
		touch(lv, MotionEvent.ACTION_MOVE, 185, y);
		touch(lv, MotionEvent.ACTION_MOVE, 170, y);
		touch(lv, MotionEvent.ACTION_UP, 170, y);
		pause(300);
		App.shot(nav, "reader-5-notes");
		assertEquals(row.getWidth() - right.getWidth(), right.getLeft());
		assertEquals(right.getLeft(), left.getRight());
		row.findViewById(R.id.btn_delete).performClick();
		assertEquals(2, lv.getAdapter().getCount());
		App.click(nav, R.id.btn_back);
		back(pr, nav);
		String saved = read(xml);
		assertEquals(0, count(saved, "Highlight"));
		assertEquals(1, count(saved, "Type=\"Note\""));
		assertEquals(1, count(saved, "Bookmark"));
	}

	/**
	 * Job 4: a bookmark added on the current page is saved; the bookmark tab lists the bookmarks only (2c-6), a
	 * tap goes to its page, and one deleted there is gone from the saved notes.
	 */
	@Test
	public void bookmarkAddedListedAndGoneTo() throws Exception {
		MainActivity main = shelf();
		Map<String, Object> rec = add(write("k" + System.nanoTime() + ".caj", DOC_A));
		File xml = notes(rec, "<Item Page=\"1\" Type=\"Note\" Color=\"ff\" Date=\"2018-01-02\" DescText=\"" + desc("看这里") + "\"><PT x=\"12000\" y=\"10000\"/></Item>");
		PageRender pr = open(main, rec);
		gotoPage(pr, 3);
		App.click(pr, R.id.reader_btn_bookmark);
		assertTrue(read(xml).contains("Page=\"3\" Type=\"Bookmark\""));
		rendered(pr, 3);
		App.shot(pr, "reader-6-bookmark");
		gotoPage(pr, 1);

		App.click(pr, R.id.reader_btn_catalog);
		DocContentNavActivity nav = App.next(pr);
		App.click(nav, R.id.btn_bookmark);
		ListView lv = nav.findViewById(R.id.lv_content_list);
		assertEquals(1, lv.getAdapter().getCount());
		assertNotNull(App.findText(lv, "第3页"));
		lv.performItemClick(null, 0, 0);
		back(pr, nav);
		assertEquals(3, pr.mCurPage);

		App.click(pr, R.id.reader_btn_catalog);
		nav = App.next(pr);
		App.click(nav, R.id.btn_bookmark);
		lv = nav.findViewById(R.id.lv_content_list);
		lv.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		App.click(nav, R.id.btn_back);
		back(pr, nav);
		assertEquals(0, count(read(xml), "Bookmark"));
		assertEquals(1, count(read(xml), "Type=\"Note\""));
	}

	/** The view point (in the reader's page view) of a point of the page in page units. */
	static int[] at(PageRender pr, int page, int ux, int uy) {
		PageRect r = pr.pageRects.get(page - 1);
		return new int[] { r.getAbsoluteLeft() + (int) (ux * r.pixelScale / 7200) - pr.myview.getScrollX(),
				r.getAbsoluteTop() + (int) (uy * r.pixelScale / 7200) - pr.myview.getScrollY() };
	}

	static void tapAt(View host, int[] p) {
		touch(host, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(host, MotionEvent.ACTION_UP, p[0], p[1]);
		idle();
	}

	static void longPressAt(View host, int[] p) {
		touch(host, MotionEvent.ACTION_DOWN, p[0], p[1]);
		pause(700);
		touch(host, MotionEvent.ACTION_UP, p[0], p[1]);
		idle();
	}

	/** The centre of a character of a text line, in page units. */
	static int[] charAt(TextRun line, int i) {
		return new int[] { line.charOffsets[i] + 400, line.top + line.height / 2 };
	}

	/** The reader's note of the type on page 1. */
	static NoteObject noteOfType(int type) {
		for (NoteObject no : PageRender.getNote())
			if (no.type == type && no.page == 1)
				return no;
		throw new AssertionError("no note of type " + type);
	}

	/** Job 5: a tap exactly at the left edge of a line of one character finds that character. */
	@Test
	public void tapAtLeftEdgeOfOneCharacterLine() {
		assertEquals(0, new TextRun(1, 600, 1000, new int[] { 5000 }, 400, "玉").getCharIndexAt(5000, 1300));
	}

	/**
	 * Job 5: selected text is highlighted, underlined and struck through; a text note, a line, a rectangle and
	 * an ellipse are placed, moved and resized; all is saved to the book's note.xml, with a note that has no
	 * description (2c-11), and shown again at the next open.
	 */
	@Test
	public void annotateSavedAndShownAgain() throws Exception {
		MainActivity main = shelf();
		Map<String, Object> rec = add(write("t" + System.nanoTime() + ".caj", DOC_A));
		File xml = notes(rec, "<Item Page=\"2\" Type=\"Note\" Color=\"ff\" Date=\"2018-01-01\"><PT x=\"12000\" y=\"20000\"/></Item>");
		PageRender pr = open(main, rec);
		rendered(pr, 1);
		View host = pr.findViewById(R.id.reader_page_host);
		PageTextObject text = pr.getFileObject().GetTextInfo(1);
		TextRun heading = text.Lines.get(0), body = text.Lines.get(1);

		longPressAt(host, at(pr, 1, charAt(body, 0)[0], charAt(body, 0)[1]));
		Rect sel = pr.myview.getSelectTextObject(1).bounds();
		int[] anchor = at(pr, 1, sel.right, sel.bottom);
		int[] to = at(pr, 1, charAt(body, 4)[0], charAt(body, 4)[1]);
		drag(host, new int[] { anchor[0] + 4, anchor[1] + 4 }, to[0] - anchor[0] - 4, to[1] - anchor[1] - 4);
		App.click(pr, R.id.reader_btn_highlight);
		longPressAt(host, at(pr, 1, charAt(body, 6)[0], charAt(body, 6)[1]));
		App.click(pr, R.id.reader_btn_underline);
		longPressAt(host, at(pr, 1, charAt(heading, 0)[0], charAt(heading, 0)[1]));
		App.click(pr, R.id.reader_btn_strikethrough);

		App.click(pr, R.id.reader_btn_annotate);
		App.click(pr, R.id.reader_btn_note);
		tapAt(host, at(pr, 1, 8000, 20000));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
		input.setText("施肥前看天气");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		drag(host, at(pr, 1, 8000, 20000), 30, 20);
		App.click(pr, R.id.reader_btn_line);
		tapAt(host, at(pr, 1, 20000, 22000));
		drag(host, at(pr, 1, 26400, 22000), 0, 30);
		App.click(pr, R.id.reader_btn_rect);
		tapAt(host, at(pr, 1, 9000, 32000));
		drag(host, at(pr, 1, 15400, 38400), 20, 10);
		App.click(pr, R.id.reader_btn_ellipse);
		tapAt(host, at(pr, 1, 23000, 32000));
		drag(host, at(pr, 1, 23000, 32000), -10, -25);
		App.shot(pr, "reader-7-annotated");

		String saved = read(xml);
		for (String type : new String[] { "Highlight", "Underline", "Crossout", "Line", "Rectangle", "Ellipse" })
			assertEquals(type, 1, count(saved, "Type=\"" + type + "\""));
		assertEquals(2, count(saved, "Type=\"Note\""));
		close(main, pr);

		pr = open(main, rec);
		assertEquals(8, PageRender.getNote().size());
		assertEquals("玉米喜欢疏", noteOfType(1).desc);
		float k = 7200 / pr.pageRects.get(0).pixelScale;
		NoteObject note = noteOfType(5);
		assertEquals("施肥前看天气", note.desc);
		assertEquals(8000 + 30 * k, note.bounds().centerX(), 2 * k);
		assertEquals(20000 + 20 * k, note.bounds().centerY(), 2 * k);
		assertEquals(22000 + 30 * k, noteOfType(4).bounds().bottom, 2 * k);
		assertEquals(15400 + 20 * k, noteOfType(9).bounds().right, 2 * k);
		assertEquals(38400 + 10 * k, noteOfType(9).bounds().bottom, 2 * k);
		assertEquals(23000 - 10 * k, noteOfType(10).bounds().centerX(), 2 * k);
		Bitmap shown = rendered(pr, 1);
		App.shot(pr, "reader-8-annotations-again");
		int[] h = at(pr, 1, charAt(body, 2)[0], body.top + 100);
		int yellow = shown.getPixel(h[0], h[1]);
		assertTrue(Integer.toHexString(yellow), Color.red(yellow) > 200 && Color.blue(yellow) < 100);
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				T v = find(g.getChildAt(i), type);
				if (v != null)
					return v;
			}
		}
		return null;
	}

	/** The reader's tool button shows its text without a text colour or background, and measures without text. */
	@Test
	public void toolButtonWithoutColourBackgroundOrText() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout bar = new FrameLayout(a);
		bar.addView(new ImageTextButton(a, Robolectric.buildAttributeSet().addAttribute(R.attr.itbText, "目录").build()));
		bar.addView(new ImageTextButton(a, Robolectric.buildAttributeSet().build()));
		bar.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, bar.getMeasuredWidth(), bar.getMeasuredHeight());
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		bar.draw(new Canvas(b));
		assertTrue(darkPixels(b) > 0);
	}

	/** Types the word in the search screen and runs the search to its end. */
	static void search(TextSearchActivity ts, String word) {
		((TextView) ts.findViewById(R.id.edit_search_text)).setText(word);
		TextView button = ts.findViewById(R.id.btn_text_search);
		App.click(ts, R.id.btn_text_search);
		App.waitFor(() -> button.getText().toString().equals("搜索"));
	}

	/**
	 * Job 6: the search screen streams the hits with their pages, the list shown is the list tapped (2c-4) and a
	 * tap goes to the hit; a second search lists only its own hits; a search can be stopped.
	 */
	@Test
	public void textSearchListsStopsAndGoesToHit() throws Exception {
		MainActivity main = shelf();
		PageRender pr = open(main, add(write("s" + System.nanoTime() + ".caj", DOC_A)));
		App.click(pr, R.id.reader_btn_search);
		TextSearchActivity ts = App.next(pr);
		ListView lv = ts.findViewById(R.id.lv_search_result_list);
		TextView count = ts.findViewById(R.id.tv_search_result);

		// the renderer is busy (another call holds the document) while the search starts and is stopped
		CAJObject doc = pr.getFileObject();
		CountDownLatch held = new CountDownLatch(1);
		new Thread(() -> {
			doc.lock();
			held.countDown();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			doc.unlock();
		}).start();
		held.await();
		((TextView) ts.findViewById(R.id.edit_search_text)).setText("玉米");
		ts.findViewById(R.id.btn_text_search).performClick();
		assertEquals("停止", ((TextView) ts.findViewById(R.id.btn_text_search)).getText().toString());
		ts.findViewById(R.id.btn_text_search).performClick();
		idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals("共找到0条结果", count.getText().toString());

		search(ts, "章");
		assertEquals(6, lv.getAdapter().getCount());
		search(ts, "玉米");
		assertEquals("共找到3条结果", count.getText().toString());
		assertEquals(3, lv.getAdapter().getCount());
		App.shot(ts, "reader-9-search");
		assertNotNull(App.findText(lv, "第5页"));
		assertNotNull(App.findText(lv, "玉米螟是常见害虫。"));
		lv.performItemClick(null, 2, 2);
		back(pr, ts);
		assertEquals(5, ts.getIntent().getIntExtra("Page", 0));
		int y = ts.getIntent().getIntExtra("Y", 0);
		assertEquals(pr.pageRects.get(4).top + (int) (y * pr.pageRects.get(4).pixelScale / 7200), pr.myview.getScrollY());
		assertEquals(5, pr.mCurPage);
	}

	/** Job 7: an ePub on the shelf opens in the ePub reader with the extras the reader manager sets. */
	@Test
	public void epubOpensInEpubReader() throws Exception {
		MainActivity main = shelf();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			String[][] entries = { { "mimetype", "application/epub+zip" },
					{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
					{ "content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\"><metadata/><manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest><spine><itemref idref=\"c1\"/></spine></package>" },
					{ "c1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c1</title></head><body><h1>小麦</h1><p>返青期管理要点。</p></body></html>" } };
			for (String[] e : entries) {
				zip.putNextEntry(new ZipEntry(e[0]));
				zip.write(e[1].getBytes("UTF-8"));
			}
		}
		File file = write("e" + System.nanoTime() + ".epub", bytes.toByteArray());
		Map<String, Object> rec = add(file);
		tap(main, rec);
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Activity reader = App.next(main);
		assertEquals("org.geometerplus.android.fbreader.FBReader", reader.getClass().getName());
		assertEquals(file.getPath(), reader.getIntent().getData().getPath());
		assertEquals(rec.get("Name"), reader.getIntent().getStringExtra("Name"));
		assertEquals(MyBook.getNotePath(rec), reader.getIntent().getStringExtra("NotePath"));
		assertTrue(reader.getIntent().getBooleanExtra("EnableNote", false));
		assertEquals(UserData.mBlockIntoStandby, reader.getIntent().getBooleanExtra("BlockIntoStandby", !UserData.mBlockIntoStandby));
		assertNotNull(App.findText(reader.getWindow().getDecorView(), "返青期管理要点。"));
		App.shot(reader, "reader-10-epub");
	}

	/**
	 * Job 1, failures: a document that cannot be read shows its open-error text, and opens once it can be read
	 * (2c-3); a document whose name the reader rewrites on open (vendor scheme to http) opens again after it
	 * was read and closed (2c-2).
	 */
	@Test
	public void unreadableShowsErrorAndRetries() throws Exception {
		MainActivity main = shelf();
		Map<String, Object> bad = add(write("x" + System.nanoTime() + ".caj", new byte[] { (byte) 0xff, (byte) 0xfe, (byte) 0xc3, 0x28 }));
		tap(main, bad);
		App.waitFor(() -> "文件格式不支持".equals(ShadowToast.getTextOfLatestToast()));

		File file = write("m" + System.nanoTime() + ".caj", DOC_B);
		Map<String, Object> moved = add(file);
		assertTrue(file.delete());
		tap(main, moved);
		App.waitFor(() -> "文件不存在或无法读取".equals(ShadowToast.getTextOfLatestToast()));
		write(file.getName(), DOC_B);
		close(main, open(main, moved));

		Map<String, Object> net = new HashMap<String, Object>();
		net.put(BooksManager.NAME, "玉米密植高产技术要点");
		net.put(BooksManager.PATH, App.fromSource("cajreader/CAJReaderManager.java", "replace\\(\"([a-z]+):\", \"http:\"\\)") + "://cloud.vendor.example/mdlmngr/files/YNKX_CACM/NYKJ201801001.caj");
		for (int i = 0; i < 2; i++) {
			MyBook.OpenBookData(net);
			App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
			PageRender pr = App.next(main);
			App.waitFor(() -> pr.mLastPage > 0);
			assertEquals(4, pr.mPageCount);
			close(main, pr);
		}
	}

	/** Job 1, page cache: a page read back from the disk cache once the memory cache is dropped leaves no file open. */
	@Test
	public void pageReadFromDiskCacheClosesItsFiles() throws Exception {
		PageRender pr = open(shelf(), add(write("d" + System.nanoTime() + ".caj", DOC_B)));
		rendered(pr, 1);
		float zoom = pr.myview.zoomOf(1);
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 30; i++) {
			pr.clearCache();
			idle();
			App.waitFor(() -> pr.myview.getPageImage(1, zoom, 1) != null && pr.myview.getPageImage(1, zoom, 1).getBitmap() != null);
		}
		assertTrue(new File("/proc/self/fd").list().length - before < 20);
	}

	/** Double-page layout: the last spread of an even page count shows both pages, the second at the spread's scale. */
	@Test
	public void doublePageLastSpreadShowsBothPages() {
		PageRender r = new PageRender() {
			@Override
			public boolean isDoublePage() {
				return true;
			}
		};
		r.mPageCount = 4;
		r.mCurPage = 3;
		r.mScale = 1.5f;
		r.pageRects.addAll(Arrays.asList(new PageRect(), new PageRect(), new PageRect(), new PageRect()));
		PagedPageLayout layout = new PagedPageLayout();
		layout.onResize(r, 320, 480);
		assertEquals(4, r.mLastPage);
		List<PageDrawInfo> shown = new ArrayList<PageDrawInfo>();
		layout.onPageChanged(r, new Rect(), shown);
		assertEquals(2, shown.size());
		assertEquals(1.5f, shown.get(1).scale, 0);
	}

	/**
	 * The reader's downloads: a resumed file whose server ignores the range and sends it whole is the file once; a
	 * failed download is tried again on the next request; a stopped job whose thread has ended is not restarted.
	 */
	@Test
	public void readerDownloadsResumeRetryAndRestart() throws Exception {
		String url = "http://cloud.vendor.example/mdlmngr/webhome.html";
		File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "dl" + System.nanoTime());
		new DownloadUtility().downloadToFile(url, dir.getPath(), "whole.html", false, null).join();
		byte[] whole = Files.readAllBytes(new File(dir, "whole.html").toPath());
		Files.write(new File(dir, "part.html").toPath(), Arrays.copyOf(whole, 40));
		DownloadUtility.DownloadJob job = new DownloadUtility().downloadToFile(url, dir.getPath(), "part.html", true, null);
		job.join();
		assertTrue(job.isDownloadComplete());
		assertEquals(new String(whole, "UTF-8"), read(new File(dir, "part.html")));

		DownloadUtility d = new DownloadUtility();
		String missing = "http://cloud.vendor.example/mdlmngr/files/YNKX_CACM/none.caj";
		job = d.downloadToFile(missing, dir.getPath(), null, false, null);
		job.join();
		assertTrue(job.isFailed());
		assertNotSame(job, d.downloadToFile(missing, dir.getPath(), null, false, null));

		job = d.downloadToFile(url, dir.getPath(), "stopped.html", false, null);
		d.stop(url);
		job.join();
		assertEquals(DownloadUtility.DOWN_STOP, job.getStatus());
		assertFalse(d.restart(url));
		assertNotSame(job, d.downloadToFile(url, dir.getPath(), "stopped.html", false, null));
	}
}
