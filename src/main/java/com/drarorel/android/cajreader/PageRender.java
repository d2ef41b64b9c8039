/*
 * Shows the document that CAJReaderManager has open, so the caller must open it before starting
 * this activity. onCreate reads the page sizes, the catalog and the saved notes; MyView asks the
 * PageLayer which pages are visible and places one TiledView per page. Each TiledView gets its
 * image from getPageImage, which returns a cached bitmap or queues the page on the single render
 * thread; pageRendered then stores the result and redraws the page on the main thread. Taps, long
 * presses and drags drive text selection, notes and paging. finish saves the notes and returns the
 * reading state.
 */
package com.drarorel.android.cajreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import com.drarorel.android.cajreader.note.NoteLayer;
import com.drarorel.android.cajreader.note.NoteObject;
import com.drarorel.android.cajreader.pageview.CatalogEntry;
import com.drarorel.android.cajreader.pageview.ContinuousPageLayout;
import com.drarorel.android.cajreader.pageview.DrawView;
import com.drarorel.android.cajreader.pageview.MyLinearLayout;
import com.drarorel.android.cajreader.pageview.PageBitmap;
import com.drarorel.android.cajreader.pageview.PageBitmapCache;
import com.drarorel.android.cajreader.pageview.PageDrawInfo;
import com.drarorel.android.cajreader.pageview.PageNumberAdapter;
import com.drarorel.android.cajreader.pageview.PageRect;
import com.drarorel.android.cajreader.pageview.PageSize;
import com.drarorel.android.cajreader.pageview.PagedPageLayout;
import com.drarorel.android.cajreader.pageview.TiledView;
import com.drarorel.android.cajreader.utils.GeneralUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 阅读界面：显示 CAJReaderManager 当前打开的文档（getCurOpenedHandle）。
 * 页面由 PageLayer（连续或单页）排版，TiledView 显示，后台线程通过 CAJObject.DrawPageSlice1
 * 绘制并存入 PageBitmapCache；批注保存在 NotePath/note.xml。
 * 返回结果：RESULT_OK，int 附加值 LastReadPage（当前页，从 1 开始）、LastPageMode（0 连续，1 单页）、
 * ReadDuration（阅读秒数）。
 */
public class PageRender extends Activity implements View.OnClickListener {
	/**
	 * onScale and relayout switch between FITWIDTH and CUSTOM. The choice decides whether fitScale
	 * follows the scale the layout settles on.
	 */
	public enum ScaleModeType { FITWIDTH, FITWIDTH2, CUSTOM }

	/** 最大放大倍数（CAJReaderManager.setMaxScale） */
	public static float maxScale = 4.0f;

	/**
	 * Set only once a document is open and cleared in onDestroy. While it is null, the static
	 * entry points do nothing. pageRendered also compares against it so that it can drop results
	 * that arrive for an activity that is gone.
	 */
	private static PageRender instance = null;
	/**
	 * These lists are static so other screens can reach them through getCatalog and getNote. They
	 * outlive the activity, so onCreate clears and refills them each time.
	 */
	private static List<CatalogEntry> catalog = new ArrayList<CatalogEntry>();
	private static List<NoteObject> notes = new ArrayList<NoteObject>();

	/**
	 * Both screens may answer with result code 1 and the extras Page, X and Y, which are a
	 * position to jump to.
	 */
	private static final int REQUEST_NAV = 2;
	private static final int REQUEST_SEARCH = 3;
	// DrawView 的目标（区域选择后的用途）及处理结果
	private static final int MSG_OCR_REGION = 101;
	/**
	 * MSG_OCR_REGION and MSG_IMAGE_REGION are the targets handed to DrawView, and each comes back
	 * with the region vector. MSG_OCR_TEXT and MSG_IMAGE_ANSWER carry the loaders' results, and
	 * MSG_READER carries reader library events.
	 */
	private static final int MSG_IMAGE_REGION = 102;
	private static final int MSG_OCR_TEXT = 103;
	private static final int MSG_IMAGE_ANSWER = 104;
	private static final int MSG_READER = 105;
	/**
	 * The color passed to SelectTextEx for the text selection.
	 */
	private static final int SELECT_COLOR = 0xff00b3ff;

	// 排版所用的成员，由 ContinuousPageLayout / PagedPageLayout 读写；页码从 1 开始
	public int mPageCount;
	/**
	 * mTopPage and mLastPage are the visible page range written by the layout. pageInView, pageAt
	 * and the cache trim depend on them.
	 */
	public int mTopPage, mLastPage, mCurPage = 1;
	public ScaleModeType ScaleMode = ScaleModeType.FITWIDTH;
	public float mScale = 1.0f;
	/**
	 * Set in onCreate to 4 dp by 8 dp, converted to pixels.
	 */
	public Point PageMarge = new Point();
	/** 页面尺寸的均方根（参考页）与最大值，单位 1/7200 英寸 */
	public int mRMSPageWidth, mRMSPageHeight, mMaxPageWidth, mMaxPageHeight;
	/**
	 * Converts page units to pixels as units × zoom × dpi / 7200. For example, a page 72000 units
	 * wide at zoom 1 on a 160 dpi screen is 1600 px wide.
	 */
	public float deviceDPI;
	/**
	 * Both lists are indexed by page − 1 and filled once in onCreate.
	 */
	public List<PageSize> pageSizes = new ArrayList<PageSize>();
	public List<PageRect> pageRects = new ArrayList<PageRect>();
	public MyView myview;

	private CAJObject fileObject;
	private PageLayer layer;
	/** 0 = 连续，1 = 单页翻页（LastPageMode） */
	private int pageMode;
	/** 适合宽度时的比例，缩小不低于它 */
	private float fitScale;
	/** 内存缓存中的页面图像所对应的 mScale */
	private float cachedScale;
	/**
	 * Holds bitmaps for the current scale only. dropStalePages and MSG_READER empty it, and
	 * layoutTiledView trims it to the pages near the visible range.
	 */
	private PageBitmapCache cache;
	/**
	 * A single thread draws one page at a time, in request order. onDestroy shuts it down.
	 */
	private final ExecutorService renderer = Executors.newSingleThreadExecutor();
	/** 正在后台绘制的页面及其比例 */
	private final SparseArray<Float> rendering = new SparseArray<Float>();
	/**
	 * One NoteLayer per page, created on demand by getPageObjects. After the notes screen removes
	 * notes, onActivityResult rebuilds them from notes.
	 */
	private final SparseArray<NoteLayer> noteLayers = new SparseArray<NoteLayer>();
	/**
	 * Caches GetTextInfo per page, so repeated hit tests during an anchor drag do not query the
	 * document again. Pages without text are not cached.
	 */
	private final SparseArray<PageTextObject> textInfos = new SparseArray<PageTextObject>();

	private boolean enableNote;
	private String notePath;
	private Serializable commentObject, shareObject, translateObject;
	/**
	 * readMillis adds up the time between onResume and onPause. A resumedAt of 0 means the
	 * activity is paused.
	 */
	private long readMillis, resumedAt;
	/**
	 * The note count taken before the catalog screen starts. A different count on return means
	 * notes were removed there.
	 */
	private int noteCountBeforeNav;

	// 选中的文本（行、列为 GetTextInfo 的行与字符序号）
	private Highlight selection = null;
	private String selectedText = "";
	private int selRow1, selCol1, selRow2, selCol2;
	/** 选中的可移动批注 */
	private NoteObject selectedNote = null;
	/** 待放置的批注类型，-1 表示无 */
	private int toolType = -1;

	private View topBar, bottomBar, annotateBar, selectBar;
	private TextView pageNumView;
	private FrameLayout drawLayer;

	/**
	 * Bound to the main looper, so any thread can post to it. Messages that arrive once the
	 * activity is finishing are ignored.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing())
				return;
			switch (msg.what) {
			case MSG_OCR_REGION:
			case MSG_IMAGE_REGION:
				regionSelected(msg.what, (Vector<?>) msg.obj);
				break;
			case MSG_OCR_TEXT:
				// A null text from the OCR loader means the request failed, so the failure message
				// is shown instead.
				new AlertDialog.Builder(PageRender.this).setTitle(R.string.reader_ocr_result)
						.setMessage(msg.obj != null ? (String) msg.obj : getString(R.string.reader_request_failed))
						.setPositiveButton(R.string.reader_ok, null).show();
				break;
			case MSG_IMAGE_ANSWER:
				// A non-null answer is treated as a URL and opened in WebViewActivity.
				if (msg.obj == null)
					toast(R.string.reader_request_failed);
				else
					startActivity(new Intent(PageRender.this, WebViewActivity.class).putExtra("Url", (String) msg.obj));
				break;
			// Only type 8 is acted on. Any other arg1 is ignored.
			case MSG_READER:
				// 8 = 网络文档下载完成：重新绘制页面
				if (msg.arg1 == 8) {
					// Dropping every cached image makes each visible TiledView ask again, so the
					// pages are drawn from the newly completed file.
					cache.clearPages();
					myview.refresh();
				}
				break;
			}
		}
	};

	/** 缩放停止后丢弃旧比例的页面图像，使页面按新比例重新绘制 */
	private final Runnable dropStalePages = new Runnable() {
		// Runs 300 ms after the last pinch step. For example, after a pinch from 1.0 to 1.5,
		// cachedScale is 1.0, which differs from 1.5, so the cache is cleared. If the scale is
		// unchanged, nothing happens.
		@Override
		public void run() {
			if (mScale != cachedScale) {
				cachedScale = mScale;
				cache.clearPages();
				myview.refresh();
			}
		}
	};

	public static PageRender Instance() {
		return instance;
	}

	public static void UpdatePage(int pageIndex) {
		if (instance != null)
			instance.myview.updatePage(pageIndex);
	}

	/**
	 * Lets other classes post to the handler. Calls made while no reader is shown are dropped.
	 */
	public static void SendMessage(int what, int arg1, int arg2, Object obj) {
		if (instance != null)
			instance.handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
	}

	/** 由阅读库的线程调用，转到界面线程处理 */
	public static void ReaderMessage(int type, int value) {
		if (instance != null)
			instance.handler.obtainMessage(MSG_READER, type, value).sendToTarget();
	}

	public static List<CatalogEntry> getCatalog() {
		return catalog;
	}

	public static List<NoteObject> getNote() {
		return notes;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CAJReaderManager manager = CAJReaderManager.Instance();
		// Without an open document, super.finish skips this class's finish, so no notes are saved
		// and no RESULT_OK is returned. The null checks in onDestroy exist for this early exit.
		fileObject = manager == null ? null : manager.getCurOpenedHandle();
		if (fileObject == null || !fileObject.isOpened()) {
			super.finish();
			return;
		}
		instance = this;
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		enableNote = intent.getBooleanExtra("EnableNote", false);
		notePath = intent.getStringExtra("NotePath");
		// Any value other than 1 selects continuous mode.
		pageMode = intent.getIntExtra("LastPageMode", 0) == 1 ? 1 : 0;
		commentObject = intent.getSerializableExtra("CommentObject");
		shareObject = intent.getSerializableExtra("ShareObject");
		translateObject = intent.getSerializableExtra("TranslateObject");
		if (intent.getBooleanExtra("BlockIntoStandby", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		deviceDPI = dm.densityDpi;
		PageMarge.set((int) (4 * dm.density), (int) (8 * dm.density));
		mPageCount = fileObject.GetPageCount();
		// Squares are summed as doubles because a product such as 80000 × 80000 would overflow an
		// int. For widths 60000 and 80000, the RMS is sqrt((3.6e9 + 6.4e9) / 2) = 70710.
		double w2 = 0, h2 = 0;
		for (int i = 1; i <= mPageCount; i++) {
			int[] size = fileObject.GetPageSize(i);
			pageSizes.add(new PageSize(size[0], size[1]));
			pageRects.add(new PageRect());
			w2 += (double) size[0] * size[0];
			h2 += (double) size[1] * size[1];
			mMaxPageWidth = Math.max(mMaxPageWidth, size[0]);
			mMaxPageHeight = Math.max(mMaxPageHeight, size[1]);
		}
		// Guards the division for a document with no pages.
		if (mPageCount > 0) {
			mRMSPageWidth = (int) Math.sqrt(w2 / mPageCount);
			mRMSPageHeight = (int) Math.sqrt(h2 / mPageCount);
		}
		// Clamps the saved page to the range 1..mPageCount. A saved page of 500 in a 120-page
		// document gives 120, and an empty document gives 1.
		mCurPage = Math.max(1, Math.min(intent.getIntExtra("LastReadPage", 1), mPageCount));

		catalog.clear();
		byte[] xml = fileObject.GetCatalogXML();
		if (xml != null)
			addCatalog(OutlineNode.parse(xml).child, 0);
		notes.clear();
		if (notePath != null)
			NoteObject.getNoteList(new File(notePath, "note.xml"), notes, noteLayers);

		cache = new PageBitmapCache(this);
		// The layout must match pageMode. The mode button swaps both together.
		layer = pageMode == 0 ? new ContinuousPageLayout() : new PagedPageLayout();

		setContentView(R.layout.reader_main);
		((TextView) findViewById(R.id.reader_title)).setText(intent.getStringExtra("Title"));
		topBar = findViewById(R.id.reader_top_bar);
		bottomBar = findViewById(R.id.reader_bottom_bar);
		annotateBar = findViewById(R.id.reader_annotate_bar);
		selectBar = findViewById(R.id.reader_select_bar);
		pageNumView = (TextView) findViewById(R.id.reader_page_num);
		drawLayer = (FrameLayout) findViewById(R.id.reader_draw_layer);

		MyLinearLayout host = (MyLinearLayout) findViewById(R.id.reader_page_host);
		myview = new MyView(this);
		host.addView(myview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// Tells the host which view to forward paging gestures to.
		host.pageView = myview;
		host.mListener = new MyLinearLayout.SwipeListener() {
			@Override
			public void onSwipeRight() {	// 手指左移：下一页
				myview.swipe(1);
			}

			@Override
			public void onSwipeLeft() {
				// A swipe to the left side of the mapping goes back one page. MyView.swipe ignores
				// it outside single-page mode.
				myview.swipe(-1);
			}
		};

		int[] buttons = { R.id.reader_btn_back, R.id.reader_page_num, R.id.reader_btn_catalog, R.id.reader_btn_search,
				R.id.reader_btn_bookmark, R.id.reader_btn_annotate, R.id.reader_btn_ocr, R.id.reader_btn_image_search,
				R.id.reader_btn_share, R.id.reader_btn_comment, R.id.reader_btn_mode, R.id.reader_btn_note,
				R.id.reader_btn_line, R.id.reader_btn_rect, R.id.reader_btn_ellipse, R.id.reader_btn_highlight,
				R.id.reader_btn_underline, R.id.reader_btn_strikethrough, R.id.reader_btn_translate };
		// Every button is routed to onClick.
		for (int id : buttons)
			findViewById(id).setOnClickListener(this);
		int[] noteButtons = { R.id.reader_btn_bookmark, R.id.reader_btn_annotate, R.id.reader_btn_highlight,
				R.id.reader_btn_underline, R.id.reader_btn_strikethrough };
		// With notes disabled, the note buttons are hidden. saveNotes and note hit testing in
		// onTap also stay off.
		for (int id : noteButtons)
			findViewById(id).setVisibility(enableNote ? View.VISIBLE : View.GONE);
		// Each button is shown only when its listener is registered. onClick checks the listener
		// again before calling it.
		findViewById(R.id.reader_btn_share).setVisibility(manager.getShareListener() != null ? View.VISIBLE : View.GONE);
		findViewById(R.id.reader_btn_comment).setVisibility(manager.getComemntListener() != null ? View.VISIBLE : View.GONE);
		findViewById(R.id.reader_btn_translate).setVisibility(manager.getTranslateListener() != null ? View.VISIBLE : View.GONE);
	}

	/** 目录树展开为列表：每个 items 的第一个节点是占位，其 next 链才是条目 */
	private static void addCatalog(OutlineNode first, int level) {
		// Depth-first order puts each entry right before its children, which get level + 1. The
		// node's x and y become the entry's page offset and page count.
		for (OutlineNode node = first == null ? null : first.next; node != null; node = node.next) {
			CatalogEntry entry = new CatalogEntry();
			entry.title = node.name;
			entry.level = level;
			entry.pageIndex = node.page;
			entry.pageOffset = node.x;
			entry.pageCount = node.y;
			catalog.add(entry);
			addCatalog(node.child, level + 1);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumedAt = SystemClock.elapsedRealtime();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Adds the time of this visible stretch only once per resume.
		if (resumedAt != 0)
			readMillis += SystemClock.elapsedRealtime() - resumedAt;
		resumedAt = 0;
	}

	@Override
	public void finish() {
		// Notes are written before the result goes back to the caller.
		saveNotes();
		// Includes the running stretch when finish is called while resumed. ReadDuration truncates
		// to whole seconds, so 90500 ms becomes 90.
		long millis = readMillis + (resumedAt != 0 ? SystemClock.elapsedRealtime() - resumedAt : 0);
		Intent data = new Intent();
		data.putExtra("LastReadPage", mCurPage);
		data.putExtra("LastPageMode", pageMode);
		data.putExtra("ReadDuration", (int) (millis / 1000));
		setResult(RESULT_OK, data);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		// A newer PageRender may already have replaced instance. In that case it must not be
		// cleared.
		if (instance == this)
			instance = null;
		// Stops queued renders. Results already posted are skipped because pageRendered checks
		// instance.
		renderer.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		if (myview != null)
			myview.close();
		if (cache != null)
			cache.clearPages();
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back first dismisses an open region selection instead of leaving the reader.
		if (drawLayer != null && drawLayer.getVisibility() == View.VISIBLE) {
			drawLayer.removeAllViews();
			drawLayer.setVisibility(View.GONE);
			return;
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 批注列表中删除的批注：重建各页批注并保存
		if (requestCode == REQUEST_NAV && notes.size() != noteCountBeforeNav) {
			// Every layer is rebuilt from the shared list, so notes removed on the other screen
			// disappear from the pages. A selected note that is gone is dropped.
			noteLayers.clear();
			for (NoteObject no : notes)
				myview.getPageObjects(no.page, true).add(no);
			if (!notes.contains(selectedNote))
				selectedNote = null;
			saveNotes();
			myview.refresh();
		}
		if ((requestCode == REQUEST_NAV || requestCode == REQUEST_SEARCH) && resultCode == 1 && data != null)
			goToPosition(data.getIntExtra("Page", 1), data.getIntExtra("X", 0), data.getIntExtra("Y", 0));
	}

	@Override
	public void onClick(View v) {
		CAJReaderManager manager = CAJReaderManager.Instance();
		switch (v.getId()) {
		case R.id.reader_btn_back:
			finish();
			break;
		case R.id.reader_page_num:
			showPageNumbers();
			break;
		case R.id.reader_btn_catalog:
			noteCountBeforeNav = notes.size();
			startActivityForResult(new Intent(this, DocContentNavActivity.class), REQUEST_NAV);
			break;
		case R.id.reader_btn_search:
			startActivityForResult(new Intent(this, TextSearchActivity.class), REQUEST_SEARCH);
			break;
		case R.id.reader_btn_bookmark:
			toggleBookmark();
			break;
		case R.id.reader_btn_annotate:
			// The selected state records whether the annotate bar is wanted. toggleBars reads it
			// when showing the bars again.
			v.setSelected(!v.isSelected());
			annotateBar.setVisibility(v.isSelected() ? View.VISIBLE : View.GONE);
			break;
		case R.id.reader_btn_note:
		case R.id.reader_btn_line:
		case R.id.reader_btn_rect:
		case R.id.reader_btn_ellipse:
			int id = v.getId();
			// Arms the tool. The next tap on a page places the note there through placeNote.
			toolType = id == R.id.reader_btn_note ? NoteObject.XOB_NOTE : id == R.id.reader_btn_line ? NoteObject.XOB_LINE
					: id == R.id.reader_btn_rect ? NoteObject.XOB_RECTANGLE : NoteObject.XOB_ELLIPSE;
			toast(R.string.reader_tap_to_place);
			break;
		case R.id.reader_btn_highlight:
			markSelection(NoteObject.XOB_HIGHLIGHT);
			break;
		case R.id.reader_btn_underline:
			markSelection(NoteObject.XOB_UNDERLINE);
			break;
		case R.id.reader_btn_strikethrough:
			markSelection(NoteObject.XOB_CROSSOUT);
			break;
		case R.id.reader_btn_translate:
			// Translation needs a selection. The selection is cleared in either case.
			if (manager.getTranslateListener() != null && selection != null)
				manager.getTranslateListener().onTranslate(this, selectedText, translateObject);
			clearSelection();
			break;
		case R.id.reader_btn_ocr:
			startRegionSelect(MSG_OCR_REGION);
			break;
		case R.id.reader_btn_image_search:
			startRegionSelect(MSG_IMAGE_REGION);
			break;
		case R.id.reader_btn_share:
			if (manager.getShareListener() != null)
				manager.getShareListener().onShare(this, shareObject);
			break;
		case R.id.reader_btn_comment:
			if (manager.getComemntListener() != null)
				manager.getComemntListener().onComment(this, commentObject);
			break;
		case R.id.reader_btn_mode:
			// Switches between continuous and single-page layout at fit width. relayout returns to
			// the top of the current page.
			pageMode = 1 - pageMode;
			layer = pageMode == 0 ? new ContinuousPageLayout() : new PagedPageLayout();
			ScaleMode = ScaleModeType.FITWIDTH;
			relayout(mCurPage);
			break;
		}
	}

	// ------------------------------------------------------------ 排版接口（供 PageLayer 调用）

	public CAJObject getFileObject() {
		return fileObject;
	}

	public Rect getBounds() {
		return new Rect(0, 0, myview.getWidth(), myview.getHeight());
	}

	public void setScale(float scale) {
		mScale = scale;
	}

	public float getScale() {
		return mScale;
	}

	/** 每 1/7200 英寸对应的像素 × 7200 */
	public float getScaleF() {
		// For example, mScale 1.5 on a 320 dpi screen gives 480, so a page unit is 480 / 7200 px.
		return mScale * deviceDPI;
	}

	public boolean isDoublePage() {
		return false;
	}

	public Point contentOffset() {
		return new Point(myview.getScrollX(), myview.getScrollY());
	}

	/**
	 * Goes through MyView.scrollTo, which clamps the offset to the content.
	 */
	public void setContentOffset(int x, int y) {
		myview.scrollTo(x, y);
	}

	public void scrollRectToVisible(Rect rect) {
		myview.smoothScrollTo(rect.left, rect.top);
	}

	public void scrollRectToVisibleQuick(Rect rect) {
		// Stops a running fling first, so it cannot carry the view past the target.
		myview.scroller.forceFinished(true);
		myview.scrollTo(rect.left, rect.top);
	}

	/**
	 * The render thread uses this to skip pages that scrolled out of view before their turn.
	 */
	public boolean pageInView(int pageIndex) {
		return pageIndex >= mTopPage && pageIndex <= mLastPage;
	}

	/** 内存不足时丢弃内存中的页面图像（可能在后台线程调用） */
	public void clearCache() {
		// Posted because the cache is used on the main thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				cache.clearPages();
			}
		});
	}

	// ------------------------------------------------------------ 翻页与定位

	/** 重新排版并定位到 page 页首 */
	private void relayout(int page) {
		// Until the view has a width there is nothing to fit. onSizeChanged calls this again once
		// it is measured.
		if (myview.getWidth() == 0 || mPageCount == 0)
			return;
		layer.onStart(this);
		// In fit-width mode, fitScale takes the scale the layout chose in onStart. onScale never
		// zooms out below it.
		if (ScaleMode == ScaleModeType.FITWIDTH)
			fitScale = mScale;
		// Clears the cache when the new layout changed the scale.
		dropStalePages.run();
		goToPage(page);
	}

	private void goToPage(int page) {
		// Pages out of range are ignored. A tap on the left edge of page 1 does nothing.
		if (page < 1 || page > mPageCount)
			return;
		layer.onDraw(this, page, -1, -1);
		myview.layoutTiledView();
	}

	/** 定位到页内位置，x/y 为页面单位（1/7200 英寸） */
	private void goToPosition(int page, int x, int y) {
		if (page < 1 || page > mPageCount)
			return;
		// A position of (0, 0) means the top of the page.
		if (x == 0 && y == 0) {
			goToPage(page);
			return;
		}
		// The page's pixelScale converts the page-unit position into the layout's pixels.
		float ratio = pageRects.get(page - 1).pixelScale;
		layer.onDraw(this, page, NoteObject.PointtoDP(x, ratio), NoteObject.PointtoDP(y, ratio));
		myview.layoutTiledView();
	}

	private void showPageNumbers() {
		String[] labels = new String[mPageCount];
		for (int i = 0; i < mPageCount; i++)
			labels[i] = String.valueOf(i + 1);
		PageNumberAdapter adapter = new PageNumberAdapter(this, labels, mPageCount);
		adapter.setSelectedIndex(mCurPage - 1);
		ListView list = new ListView(this);
		list.setBackgroundColor(0xe0303030);
		list.setAdapter(adapter);
		list.setSelection(mCurPage - 1);
		// A focusable popup half the view's height, so an outside tap dismisses it.
		final PopupWindow popup = new PopupWindow(list, AppConfig.pageNumWindowWidth, myview.getHeight() / 2, true);
		popup.setBackgroundDrawable(new ColorDrawable(0));
		popup.setOutsideTouchable(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				popup.dismiss();
				goToPage(position + 1);
			}
		});
		popup.showAsDropDown(pageNumView);
	}

	private void toggleBars() {
		int v = topBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
		topBar.setVisibility(v);
		bottomBar.setVisibility(v);
		// The annotate bar reappears only if its button is still selected.
		annotateBar.setVisibility(v == View.VISIBLE && findViewById(R.id.reader_btn_annotate).isSelected() ? View.VISIBLE : View.GONE);
	}

	// ------------------------------------------------------------ 页面绘制

	private void requestRender(final int page, final float zoom) {
		// Only one pending render per page. Suppose page 3 is queued at 1.0 and the user zooms to
		// 1.5: the 1.5 request is ignored. When the 1.0 result arrives, zoomOf(3) is 1.5, so the
		// result is discarded and the page redraws, which requests 1.5.
		if (rendering.get(page) != null)
			return;
		rendering.put(page, zoom);
		renderer.execute(new Runnable() {
			@Override
			public void run() {
				// Drawing is skipped for pages no longer visible. A null result still clears the
				// pending entry.
				final PixmapObject pixmap = pageInView(page) ? drawPage(page, zoom) : null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						pageRendered(page, zoom, pixmap);
					}
				});
			}
		});
	}

	/** 后台线程：按 zoom 绘制整页，位图边长不超过 PageBitmapCache.maxPixmapSize */
	private PixmapObject drawPage(int page, float zoom) {
		PageSize size = pageSizes.get(page - 1);
		float z = zoom;
		// Caps the bitmap's longest side. For a page 72000 units long at zoom 4 on 320 dpi,
		// longest is 12800 px, and z becomes 4 × maxPixmapSize / 12800.
		float longest = Math.max(size.width, size.height) * z * deviceDPI / 7200;
		if (longest > PageBitmapCache.maxPixmapSize)
			z = z * PageBitmapCache.maxPixmapSize / longest;
		// Truncates to whole percent, so 1.287 becomes 128.
		int percent = (int) (100 * z);
		// Network files need the page prepared before it can be drawn.
		if (fileObject.isNetFile())
			fileObject.PreparePage(page, true);
		// 参数含义见 CAJReaderManager.createFileThumbnail：切片左上、缩放百分比、输出宽高、dpi
		PixmapObject pixmap = fileObject.DrawPageSlice1(page, 0, 0, percent, 0, 0,
				(int) (size.width * percent / 100f * deviceDPI / 7200), (int) (size.height * percent / 100f * deviceDPI / 7200), (int) deviceDPI);
		if (pixmap != null)
			pixmap.setKey(GeneralUtil.getHashKey(fileObject.getPathName(), page, (int) (100 * zoom)));
		return pixmap;
	}

	private void pageRendered(int page, float zoom, PixmapObject pixmap) {
		rendering.remove(page);
		if (instance != this || pixmap == null || pixmap.getBitmap() == null)
			return;
		// 比例已变（缩放中）：丢弃，显示时按新比例再绘制
		if ((int) (100 * zoom) == (int) (100 * myview.zoomOf(page))) {
			PageBitmap pageBitmap = new PageBitmap();
			pageBitmap.pageIndex = page;
			// The page is drawn as a single tile.
			pageBitmap.tileIndex = 1;
			pageBitmap.scale = zoom;
			pageBitmap.dirty = false;
			pageBitmap.bitmap = pixmap;
			pageBitmap.path = pixmap.getKey();
			cache.addPage(pageBitmap);
		}
		// Redraws the page even when the image was discarded, so the view asks again at its
		// current zoom.
		myview.updatePage(page);
	}

	// ------------------------------------------------------------ 批注

	private void saveNotes() {
		if (!enableNote || notePath == null || fileObject == null)
			return;
		File dir = new File(notePath);
		// The note folder may not exist yet for a first note.
		dir.mkdirs();
		NoteObject.saveNoteList(new File(dir, "note.xml"), notes);
	}

	private void addNote(NoteObject no) {
		// update runs before the note is stored, and the list is saved at once.
		no.update();
		notes.add(no);
		myview.getPageObjects(no.page, true).add(no);
		saveNotes();
		UpdatePage(no.page);
	}

	/** 当前页有书签则删除，否则在页面右上角加书签 */
	private void toggleBookmark() {
		NoteLayer pageNotes = myview.getPageObjects(mCurPage, true);
		NoteObject bookmark = pageNotes.findByType(NoteObject.XOB_BOOKMARK, 0);
		if (bookmark != null) {
			notes.remove(bookmark);
			pageNotes.remove(bookmark);
			saveNotes();
			UpdatePage(mCurPage);
			return;
		}
		bookmark = NoteObject.createNoteObject(NoteObject.XOB_BOOKMARK);
		bookmark.page = mCurPage;
		// Places the mark 3200 units square, with its right edge 1600 units in from the page's
		// right edge.
		int x = pageSizes.get(mCurPage - 1).width - 4800;
		bookmark.rects.add(new Rect(x, 0, x + 3200, 3200));
		addNote(bookmark);
	}

	private void markSelection(int type) {
		if (selection == null)
			return;
		NoteObject no = NoteObject.createNoteObject(type);
		no.page = selection.page;
		for (Rect r : selection.rects)
			no.rects.add(new Rect(r));
		no.desc = selectedText;
		clearSelection();
		addNote(no);
	}

	private void placeNote(final int type, final int page, final int x, final int y) {
		// Shapes are placed at once with empty text. Only text notes ask for their text first, and
		// a cancelled dialog places nothing.
		if (type != NoteObject.XOB_NOTE) {
			newNote(type, page, x, y, "");
			return;
		}
		final EditText input = new EditText(this);
		input.setHint(R.string.reader_note_hint);
		new AlertDialog.Builder(this).setTitle(R.string.text_note).setView(input)
				.setPositiveButton(R.string.reader_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						newNote(type, page, x, y, input.getText().toString());
					}
				}).setNegativeButton(R.string.reader_cancel, null).show();
	}

	private void newNote(int type, int page, int x, int y, String desc) {
		NoteObject no = NoteObject.createNoteObject(type);
		no.page = page;
		no.desc = desc;
		// The note is centered on the tap point, given in page units.
		no.setCenterPoint(x, y);
		addNote(no);
		selectNote(no);
	}

	private void selectNote(NoteObject no) {
		// Only one note is selected at a time. The previous note's page is redrawn without its
		// handles.
		if (selectedNote != null) {
			selectedNote.setSelected(false);
			UpdatePage(selectedNote.page);
		}
		selectedNote = no;
		if (no != null) {
			no.setSelected(true);
			UpdatePage(no.page);
		}
	}

	// ------------------------------------------------------------ 文本选择

	/** 页面单位下 (x, y) 处的字符：{行, 列}，无文字时为 null */
	private int[] charAt(int page, int x, int y) {
		PageTextObject text = textInfos.get(page);
		if (text == null) {
			text = fileObject.GetTextInfo(page);
			if (text == null)
				return null;
			textInfos.put(page, text);
		}
		TextRun run = text.hitTest(x, y);
		// The row is the run's index in Lines, which matches the rows SelectTextEx expects.
		return run == null ? null : new int[] { text.Lines.indexOf(run), run.getCharIndexAt(x, y) };
	}

	private void selectText(int page) {
		// Puts the anchors in reading order, because dragging the end anchor above the start
		// anchor reverses them.
		if (selRow1 > selRow2 || (selRow1 == selRow2 && selCol1 > selCol2)) {
			int t = selRow1; selRow1 = selRow2; selRow2 = t;
			t = selCol1; selCol1 = selCol2; selCol2 = t;
		}
		TextBlock block = fileObject.SelectTextEx(page, selRow1, selCol1, selRow2, selCol2, SELECT_COLOR);
		// Clearing first redraws the page of the old selection. An empty result leaves nothing
		// selected.
		clearSelection();
		if (block != null && block.rects != null && !block.rects.isEmpty()) {
			selection = new Highlight();
			selection.page = page;
			selection.rects.addAll(block.rects);
			selectedText = block.text != null ? block.text : "";
			selectBar.setVisibility(View.VISIBLE);
			UpdatePage(page);
		}
	}

	private void clearSelection() {
		if (selection != null) {
			int page = selection.page;
			selection = null;
			selectBar.setVisibility(View.GONE);
			UpdatePage(page);
		}
	}

	// ------------------------------------------------------------ 区域选择：识字 / 图搜

	private void startRegionSelect(int what) {
		drawLayer.removeAllViews();
		// The overlay covers the page view and carries what, so the region comes back under that
		// message.
		drawLayer.addView(new DrawView(this, myview.getWidth(), myview.getHeight(), what));
		drawLayer.setVisibility(View.VISIBLE);
		toast(R.string.reader_select_region);
	}

	/** v = {x1, y1, x2, y2}（DrawView 坐标）：截取该区域存为 AppConfig.sharePath 后识字或图搜 */
	private void regionSelected(int what, Vector<?> v) {
		drawLayer.removeAllViews();
		drawLayer.setVisibility(View.GONE);
		int[] loc = new int[2];
		myview.getLocationInWindow(loc);
		Rect frame = new Rect();
		getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		// Turns page-view coordinates into capture coordinates: the view's window offset, minus
		// the top of the visible frame.
		int dx = loc[0], dy = loc[1] - frame.top;
		// If the capture fails, nothing is sent.
		if (ScreenCapture.saveScreenshot(this, AppConfig.sharePath, (Integer) v.get(0) + dx, (Integer) v.get(1) + dy,
				(Integer) v.get(2) + dx, (Integer) v.get(3) + dy) == null)
			return;
		toast(R.string.reader_working);
		// OCR text and the image-search answer come back through different loaders, as
		// MSG_OCR_TEXT and MSG_IMAGE_ANSWER.
		if (what == MSG_OCR_REGION)
			Utf16TextLoader.load(AppConfig.sharePath, handler, MSG_OCR_TEXT);
		else
			Utf8TextLoader.load(AppConfig.sharePath, handler, MSG_IMAGE_ANSWER);
	}

	private void toast(int resId) {
		Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
	}

	// ------------------------------------------------------------ 触摸

	/** 内容坐标 (x, y) 所在的可见页，没有时为 0 */
	private int pageAt(int x, int y) {
		// Only the visible range is searched. Edges are half-open, so a point on a page's right or
		// bottom edge is not in it.
		for (int p = Math.max(mTopPage, 1); p <= mLastPage; p++) {
			PageRect r = pageRects.get(p - 1);
			int left = r.getAbsoluteLeft(), top = r.getAbsoluteTop();
			if (x >= left && x < left + r.bounds.width() && y >= top && y < top + r.bounds.height())
				return p;
		}
		return 0;
	}

	/** 内容坐标转为页面单位 */
	private Point toPage(int page, int x, int y) {
		PageRect r = pageRects.get(page - 1);
		// Offsets the point from the page's top-left corner, then converts pixels to page units
		// with that page's pixelScale.
		return new Point(NoteObject.DPtoPoint(x - r.getAbsoluteLeft(), r.pixelScale), NoteObject.DPtoPoint(y - r.getAbsoluteTop(), r.pixelScale));
	}

	private void onTap(int vx, int vy) {
		// Converts view coordinates to content coordinates by adding the scroll offset.
		int x = vx + myview.getScrollX(), y = vy + myview.getScrollY();
		int page = pageAt(x, y);
		Point pt = page != 0 ? toPage(page, x, y) : null;
		// A pending tool consumes the tap. A tap off the pages keeps the tool armed.
		if (toolType >= 0) {
			if (page != 0) {
				placeNote(toolType, page, pt.x, pt.y);
				toolType = -1;
			}
			return;
		}
		// While text is selected, a tap only clears the selection.
		if (selection != null) {
			clearSelection();
			return;
		}
		NoteLayer pageNotes = page != 0 ? noteLayers.get(page) : null;
		NoteObject hit = pageNotes != null && enableNote ? pageNotes.findAt(pt) : null;
		if (hit != null && !hit.canSelect())
			hit = null;
		// A tap on empty space while a note is selected deselects it and does not page.
		if (hit != null || selectedNote != null) {
			selectNote(hit);
			if (hit != null && hit.type == NoteObject.XOB_NOTE && hit.desc != null && hit.desc.length() > 0)
				Toast.makeText(this, hit.desc, Toast.LENGTH_LONG).show();
			return;
		}
		// 左右边缘点击翻页，中间点击显示/隐藏工具栏
		if (vx < AppConfig.tapBoxWidth)
			goToPage(mCurPage - 1);
		else if (vx > myview.getWidth() - AppConfig.tapBoxWidth)
			goToPage(mCurPage + 1);
		else
			toggleBars();
	}

	private void onLongPress(int vx, int vy) {
		int x = vx + myview.getScrollX(), y = vy + myview.getScrollY();
		int page = pageAt(x, y);
		if (page == 0)
			return;
		Point pt = toPage(page, x, y);
		int[] rc = charAt(page, pt.x, pt.y);
		// Starts a zero-length selection at the pressed character. touchEvent extends it by
		// dragging the anchors.
		if (rc != null) {
			selRow1 = selRow2 = rc[0];
			selCol1 = selCol2 = rc[1];
			selectText(page);
		}
	}

	/**
	 * 显示页面的视图：按内容坐标滚动，子视图为各可见页的 TiledView。
	 */
	public class MyView extends ViewGroup {
		private final List<TiledView> tiles = new ArrayList<TiledView>();
		private final Scroller scroller;
		private final GestureDetector gestures;
		/** 0 = 无，1 = 移动/缩放选中的批注，2 = 拖动选择锚点 */
		private int dragMode = 0;
		private int dragHandle, dragPage, lastX, lastY;
		private boolean swiped, multiTouch;

		public MyView(Context context) {
			super(context);
			scroller = new Scroller(context);
			gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					// A touch stops any running fling.
					scroller.forceFinished(true);
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
					// Goes through scrollTo and onScrollChanged, so every scroll step clamps and
					// lays out the pages again.
					scrollBy((int) dx, (int) dy);
					return true;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
					// The velocities are negated because the content moves opposite to the finger.
					// The fling is bounded by the content size.
					scroller.fling(getScrollX(), getScrollY(), (int) -vx, (int) -vy, 0, maxScrollX(), 0, maxScrollY());
					invalidate();
					return true;
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					onTap((int) e.getX(), (int) e.getY());
					return true;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					PageRender.this.onLongPress((int) e.getX(), (int) e.getY());
				}
			});
		}

		/**
		 * With create false, a page without notes gives null.
		 */
		public NoteLayer getPageObjects(int page, boolean create) {
			NoteLayer pageNotes = noteLayers.get(page);
			if (pageNotes == null && create) {
				pageNotes = new NoteLayer(page);
				noteLayers.put(page, pageNotes);
			}
			return pageNotes;
		}

		public float getDeviceDPI() {
			return deviceDPI;
		}

		public NoteObject getSelectTextObject(int page) {
			return selection != null && selection.page == page ? selection : null;
		}

		/** 缓存中的页面图像；没有时在后台绘制并返回 null */
		public PixmapObject getPageImage(int page, float zoom, int tile) {
			PageBitmap pageBitmap = cache.getPage(page, zoom, false);
			if (pageBitmap == null) {
				requestRender(page, zoom);
				return null;
			}
			return pageBitmap.bitmap;
		}

		/** factor 为相邻两次捏合回调的比例；以视图中心为准缩放，不超过 maxScale、不小于适合宽度 */
		public void onScale(float factor) {
			// Rejects NaN, zero, negative and infinite factors, and empty documents.
			if (!(factor > 0) || Float.isInfinite(factor) || mPageCount == 0)
				return;
			float old = mScale;
			float scale = Math.min(mScale * factor, maxScale);
			// For example, with fitScale 1.0, mScale 1.2 and factor 0.8, the new scale is 0.96.
			// That falls back to fit width and leaves mScale for onStart to set.
			if (scale <= fitScale) {
				ScaleMode = ScaleModeType.FITWIDTH;
			} else {
				ScaleMode = ScaleModeType.CUSTOM;
				mScale = scale;
			}
			layer.onStart(PageRender.this);
			if (ScaleMode == ScaleModeType.FITWIDTH)
				fitScale = mScale;
			float f = mScale / old;
			// Keeps the view's center fixed. With width 1000, scrollX 0 and f = 2, the center 500
			// becomes 1000, so scrollX becomes 500.
			int cx = getScrollX() + getWidth() / 2, cy = getScrollY() + getHeight() / 2;
			scrollTo((int) (cx * f) - getWidth() / 2, (int) (cy * f) - getHeight() / 2);
			layoutTiledView();
			// Each pinch step restarts the 300 ms delay, so pages redraw at the new scale only
			// once the pinch settles.
			handler.removeCallbacks(dropStalePages);
			handler.postDelayed(dropStalePages, 300);
		}

		/** 先于滚动处理触摸：拖动选中批注的控制点、拖动选择锚点；处理了返回 true */
		public boolean touchEvent(MotionEvent ev) {
			int action = ev.getActionMasked();
			if (action == MotionEvent.ACTION_DOWN) {
				swiped = false;
				multiTouch = false;
				dragMode = 0;
			}
			// A second finger cancels any drag and blocks this gesture's swipe. Returning false
			// leaves the pinch to others.
			if (ev.getPointerCount() > 1) {
				multiTouch = true;
				dragMode = 0;
				return false;
			}
			int x = (int) ev.getX() + getScrollX(), y = (int) ev.getY() + getScrollY();
			if (action == MotionEvent.ACTION_DOWN) {
				if (selectedNote != null) {
					PageRect r = pageRects.get(selectedNote.page - 1);
					// A selected note's handles take precedence over the selection's anchors.
					dragHandle = selectedNote.resizeBoxHitTest(x - r.getAbsoluteLeft(), y - r.getAbsoluteTop(), r.pixelScale);
					dragMode = dragHandle >= 0 ? 1 : 0;
					dragPage = selectedNote.page;
				}
				if (dragMode == 0 && selection != null) {
					PageRect r = pageRects.get(selection.page - 1);
					dragHandle = selection.hitTestAnchor(x - r.getAbsoluteLeft(), y - r.getAbsoluteTop(), r.pixelScale);
					dragMode = dragHandle >= 0 ? 2 : 0;
					dragPage = selection.page;
				}
				// False lets the gesture detector scroll as usual.
				if (dragMode == 0)
					return false;
				Point pt = toPage(dragPage, x, y);
				lastX = pt.x;
				lastY = pt.y;
				return true;
			}
			if (dragMode == 0)
				return false;
			Point pt = toPage(dragPage, x, y);
			if (action == MotionEvent.ACTION_MOVE) {
				if (dragMode == 1) {
					// Moves by the change in page units since the last event.
					selectedNote.moveOrResize(dragHandle, pt.x - lastX, pt.y - lastY);
					lastX = pt.x;
					lastY = pt.y;
					updatePage(dragPage);
				} else {
					int[] rc = charAt(dragPage, pt.x, pt.y);
					if (rc != null) {
						// Handle 0 moves the start anchor. Any other handle moves the end anchor.
						if (dragHandle == 0) {
							selRow1 = rc[0];
							selCol1 = rc[1];
						} else {
							selRow2 = rc[0];
							selCol2 = rc[1];
						}
						selectText(dragPage);
					}
				}
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				// The note is only redrawn while moving. Its points are sorted, updated and saved
				// once, on release.
				if (dragMode == 1) {
					selectedNote.sort();
					selectedNote.update();
					saveNotes();
				}
				dragMode = 0;
			}
			return true;
		}

		/** 单页模式下左右滑动翻页，每次手势只翻一页；页面放大超出宽度时不翻 */
		void swipe(int delta) {
			// origin.x wider than the view means the page is zoomed past the width, so swipes are
			// left to scrolling.
			if (pageMode != 1 || swiped || multiTouch || dragMode != 0 || layer.origin.x > getWidth())
				return;
			swiped = true;
			goToPage(mCurPage + delta);
		}

		/** 排版可见页并放置对应的 TiledView */
		public void layoutTiledView() {
			if (mPageCount == 0 || getWidth() == 0)
				return;
			// The layout fixes the visible pages and their places from the width and scroll
			// offset.
			layer.onResize(PageRender.this, getWidth(), getScrollY());
			List<PageDrawInfo> infos = new ArrayList<PageDrawInfo>();
			layer.onPageChanged(PageRender.this, getBounds(), infos);
			for (int i = 0; i < infos.size(); i++) {
				PageDrawInfo pdi = infos.get(i);
				// TiledViews are reused by position and created only when more pages are visible
				// than before.
				if (i == tiles.size()) {
					tiles.add(new TiledView(getContext(), this));
					addView(tiles.get(i));
				}
				TiledView tile = tiles.get(i);
				tile.setViewPages(pdi, null);
				tile.layoutView(pdi.origin.x, pdi.origin.y, pdi.origin.x + pdi.width, pdi.origin.y + pdi.height);
				tile.invalidate();
			}
			// Spare tiles are closed and hidden. zoomOf and updatePage skip hidden tiles.
			for (int i = infos.size(); i < tiles.size(); i++) {
				tiles.get(i).close();
				tiles.get(i).setVisibility(View.GONE);
			}
			// Keeps images within two pages of the visible range. Showing pages 10–12 keeps pages
			// 8–14.
			cache.removePagesOutside(mTopPage - 2, mLastPage + 2);
			pageNumView.setText(mCurPage + "/" + mPageCount);
		}

		/** 显示该页的 TiledView 的比例，页面不可见时为 0 */
		float zoomOf(int page) {
			// Returns the scale of the visible tile showing the page. pageRendered uses it to
			// reject images drawn at an old zoom.
			for (TiledView tile : tiles) {
				if (tile.getVisibility() == View.VISIBLE && tile.getTopPageObject() != null && tile.getTopPageObject().pageNumber == page)
					return tile.getTopPageObject().scale;
			}
			return 0;
		}

		void updatePage(int page) {
			for (TiledView tile : tiles) {
				if (tile.getVisibility() == View.VISIBLE && tile.getTopPageObject() != null && tile.getTopPageObject().pageNumber == page)
					tile.invalidate();
			}
		}

		void refresh() {
			for (TiledView tile : tiles)
				tile.invalidate();
		}

		void close() {
			for (TiledView tile : tiles)
				tile.close();
		}

		void smoothScrollTo(int x, int y) {
			x = Math.max(0, Math.min(x, maxScrollX()));
			y = Math.max(0, Math.min(y, maxScrollY()));
			scroller.startScroll(getScrollX(), getScrollY(), x - getScrollX(), y - getScrollY());
			invalidate();
		}

		private int maxScrollX() {
			// origin holds the content's full extent, so scrolling stops where the last page meets
			// the view's edge.
			return Math.max(0, layer.origin.x - getWidth());
		}

		private int maxScrollY() {
			return Math.max(0, layer.origin.y - getHeight());
		}

		@Override
		public void scrollTo(int x, int y) {
			// Every scroll, including fling and smooth steps, is clamped to 0..max.
			super.scrollTo(Math.max(0, Math.min(x, maxScrollX())), Math.max(0, Math.min(y, maxScrollY())));
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			layoutTiledView();
		}

		@Override
		public void computeScroll() {
			if (scroller.computeScrollOffset()) {
				// Keeps the animation going until the scroller finishes.
				scrollTo(scroller.getCurrX(), scroller.getCurrY());
				postInvalidate();
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			gestures.onTouchEvent(ev);
			return true;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Posted so that relayout runs after the layout pass with the new size, keeping the
			// current page in view.
			post(new Runnable() {
				@Override
				public void run() {
					relayout(mCurPage);
				}
			});
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			// TiledView 由 layoutTiledView 放置
		}
	}
}
