package com.drarorel.android.agencylibrary.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.artifex.mupdf.MuPDFActivity;
import com.drarorel.android.agencylibrary.App;
import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.R;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.base.scanrecord.MapCell;
import com.drarorel.android.agencylibrary.base.scanrecord.Scanrecord;
import com.drarorel.android.agencylibrary.home.activity.AnswerDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.AnswerListActivity;
import com.drarorel.android.agencylibrary.home.activity.Book_detailsActivity;
import com.drarorel.android.agencylibrary.home.activity.BooksListActivity;
import com.drarorel.android.agencylibrary.home.activity.PDFLoadActivity;
import com.drarorel.android.agencylibrary.home.activity.PagerDetailInfoActivity;
import com.drarorel.android.agencylibrary.home.activity.PagerListActivity;
import com.drarorel.android.agencylibrary.home.activity.PaperDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.PhotoDetailActivity;
import com.drarorel.android.agencylibrary.home.activity.PhotoListActivity;
import com.drarorel.android.agencylibrary.home.activity.SearchActivity;
import com.drarorel.android.agencylibrary.home.activity.VideoListActivity;
import com.drarorel.android.agencylibrary.home.activity.Video_detailActivity;
import com.drarorel.android.agencylibrary.home.bean.PhotoBean;
import com.drarorel.android.agencylibrary.home.view.AbPullToRefreshView;
import com.drarorel.android.agencylibrary.kp.HomeWebFragment;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.BaseActivity;
import com.drarorel.android.cajreader.PageRender;
import com.drarorel.android.data.BooksManager;
import com.drarorel.android.data.server.SyncUtility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Issue 6, the knowledge-base catalogue, from the app's start against the local server: one test a job, then the
 * faults mended on the way (each fails without its mend).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeJobsTest {
	private static final Class<?>[] DETAILS = {Book_detailsActivity.class, PaperDetailActivity.class,
			Video_detailActivity.class, PhotoDetailActivity.class, AnswerDetailActivity.class};
	private static final Class<?>[] LISTS = {BooksListActivity.class, PagerListActivity.class,
			VideoListActivity.class, PhotoListActivity.class, AnswerListActivity.class};

	// ------------------------------------------------------------------ jobs

	/** J1: five sections of up to six items each; the tab strip follows the list and the list the tabs. */
	@Test
	public void homeShowsFiveSectionsAndTabsFollowList() {
		MainActivity main = home();
		int[] sizes = {6, 3, 4, 3, 6};// books 13, journals 3, videos 4, picture sets 3, questions 6
		for (int i = 0; i < 5; i++) {
			assertEquals(sizes[i], HomeFragment.dataList.get(i).size());
		}
		ImageView cover = ((ViewGroup) section(main, 0).findViewById(R.id.cells)).getChildAt(0).findViewById(R.id.iv);
		App.waitFor(() -> fromServer(cover));
		assertNotNull(App.findText(section(main, 3), "玉米常见病害图谱"));
		ViewGroup strip = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scrolltab)).getChildAt(0);
		App.waitFor(() -> strip.getChildAt(3).isSelected() && !strip.getChildAt(0).isSelected());
		ListView list = main.findViewById(R.id.home_list);
		App.findText(strip.getChildAt(1), "期刊").performClick();
		App.waitFor(() -> list.getFirstVisiblePosition() == 1);
		assertTrue(strip.getChildAt(1).isSelected());
		App.shot(main, "issue6-home");
	}

	/** J2: a cell of each section opens its detail screen (and records it); "more" opens the section's list. */
	@Test
	public void homeCellOpensDetailAndMoreOpensList() {
		MainActivity main = home();
		for (int i = 0; i < 5; i++) {
			View row = section(main, i);
			ViewGroup cells = row.findViewById(R.id.cells);
			View cell = ((ViewGroup) cells.getChildAt(0)).getChildAt(0);
			String title = ((TextView) cell.findViewById(R.id.tv)).getText().toString();
			cell.performClick();
			Intent detail = awaitStart(main, DETAILS[i]);
			assertEquals(title, titleOf(detail.getExtras().getParcelable(new String[] {"book", "pager", "video",
					"photo", "answer"}[i])));
			row.findViewById(R.id.more).performClick();
			assertNull(awaitStart(main, LISTS[i]).getStringExtra("search"));
		}
	}

	/**
	 * J3: every list shows its total and ten rows a page; the footer loads the next page, then "无更多数据". A
	 * search list opened above a list keeps its own total (C10: the total was shared by all instances). A footer
	 * pulled offline loads nothing and the next one online the page it missed (it was skipped).
	 */
	@Test
	public void listsPageWithFooterAndShowTotal() {
		MainActivity main = home();
		BooksListActivity books = open(main, 0);
		AdapterView<?> rows = rows(books);
		App.waitFor(() -> rows.getCount() == 10);
		assertEquals("共13个", text(books, R.id.tv_num));
		App.click(books, R.id.search);
		SearchActivity search = next(books, SearchActivity.class);
		searchFor(search, "玉米");
		BooksListActivity found = next(search, BooksListActivity.class);
		App.waitFor(() -> rows(found).getCount() == 1);
		assertEquals("共搜索到 玉米 1条", text(found, R.id.search_result_tv));
		ShadowConnectivityManager net = shadowOf(books.getSystemService(ConnectivityManager.class));
		NetworkInfo online = books.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		net.setActiveNetworkInfo(null);
		footer(books);
		assertEquals("网络状态异常", ShadowToast.getTextOfLatestToast());
		net.setActiveNetworkInfo(online);
		footer(books);
		App.waitFor(() -> rows.getCount() == 13);
		App.shot(books, "issue6-books");
		footer(books);
		assertEquals("无更多数据", ShadowToast.getTextOfLatestToast());
		int[] totals = {13, 3, 4, 3, 6};
		for (int i = 1; i < 5; i++) {
			Activity list = open(main, i);
			int total = totals[i];
			App.waitFor(() -> rows(list).getCount() == total);
			assertEquals("共" + total + "个", text(list, R.id.tv_num));
			ShadowToast.reset();
			footer(list);
			assertEquals("无更多数据", ShadowToast.getTextOfLatestToast());
		}
	}

	/**
	 * J4: the class popup of each list reloads page 1 of the first class. A later visit to the same list takes the
	 * same class again (C10: the chosen position was kept across visits, so it did nothing).
	 */
	@Test
	public void classPopupReloadsListForClass() {
		MainActivity main = home();
		String[] names = {"种植技术", "种植业", "种植技术", "病虫害图谱", "种植问答"};
		int[] counts = {6, 1, 2, 2, 3};
		for (int visit = 0; visit < 2; visit++) {
			for (int i = visit == 0 ? 0 : 4; i < 5; i++) {
				Activity list = open(main, i);
				App.waitFor(() -> rows(list).getCount() > 0);
				App.click(list, R.id.classify);
				App.waitFor(() -> latestPopup() != null && latestPopup().isShowing());
				ListView classes = latestPopup().getContentView().findViewById(R.id.listview);
				assertEquals("全部", classes.getAdapter().getItem(0));
				classes.performItemClick(null, 1, 1);
				int count = counts[i];
				App.waitFor(() -> rows(list).getCount() == count);
				assertEquals(names[i], text(list, R.id.title));
				assertEquals("共" + count + "个", text(list, R.id.tv_num));
				assertFalse(latestPopup().isShowing());
			}
		}
	}

	/**
	 * J5: hot words of the chosen category (also when a list opens the search: C11), an empty keyword refused,
	 * history newest first and at most ten, a history item searching again, clearing the history; a keyword with
	 * "-" stays one entry (it was split into two).
	 */
	@Test
	public void searchWithHotWordsAndHistory() {
		MainActivity main = home();
		Fragment fragment = homeFragment(main);
		fragment.getView().findViewById(R.id.search).performClick();
		SearchActivity search = next(main, SearchActivity.class);
		App.waitFor(() -> "玉米".equals(text(search, R.id.hot_tv1)));
		assertEquals("取消", text(search, R.id.cancle_search));
		App.click(search, R.id.cancle_search);
		assertTrue(search.isFinishing());
		assertNull(shadowOf(search).getNextStartedActivity());

		fragment.getView().findViewById(R.id.search).performClick();
		SearchActivity search2 = next(main, SearchActivity.class);
		App.click(search2, R.id.item_choose);
		latestPopup().getContentView().findViewById(R.id.tv1).performClick();
		assertEquals("期刊", text(search2, R.id.classify));
		App.waitFor(() -> "农业".equals(text(search2, R.id.hot_tv1)) && "".equals(text(search2, R.id.hot_tv4)));
		for (int i = 0; i < 11; i++) {
			searchFor(search2, "词" + i);
		}
		searchFor(search2, "农业");
		PagerListActivity journals = next(search2, PagerListActivity.class);// the latest search
		App.waitFor(() -> rows(journals).getCount() == 1);
		assertEquals("农业科技通讯", ((TextView) rows(journals).getAdapter().getView(0, null, rows(journals))
				.findViewById(R.id.title)).getText().toString());

		App.click(journals, R.id.search);
		SearchActivity search3 = next(journals, SearchActivity.class);
		App.waitFor(() -> "农业".equals(text(search3, R.id.hot_tv1)));
		ListView history = search3.findViewById(R.id.list_record);
		App.shot(search3, "issue6-search");
		assertEquals(10, history.getCount());
		assertEquals("农业", history.getItemAtPosition(0));
		assertEquals("词2", history.getItemAtPosition(9));
		history.performItemClick(null, 0, 0);
		assertEquals("农业", next(search3, PagerListActivity.class).getIntent().getStringExtra("search"));
		App.click(search3, R.id.clear_record);
		assertEquals(0, history.getCount());
		App.click(search3, R.id.hot_tv1);
		assertEquals("农业", next(search3, PagerListActivity.class).getIntent().getStringExtra("search"));
		searchFor(search3, "玉米-小麦");
		searchFor(search3, "水稻");
		App.click(journals, R.id.search);
		ListView again = next(journals, SearchActivity.class).findViewById(R.id.list_record);
		assertEquals(2, again.getCount());
		assertEquals("玉米-小麦", again.getItemAtPosition(1));
	}

	/** J6: the book's header, its cover from the server and the chapter list. */
	@Test
	public void bookDetailsShowHeaderCoverAndChapters() {
		MainActivity main = home();
		Book_detailsActivity book = openCell(main, 0, "玉米高产栽培技术");
		App.waitFor(() -> text(book, R.id.tv_contents).contains("第一章 玉米的生长习性     2—3\n"));
		assertEquals("2016-03", text(book, R.id.data));
		assertTrue(text(book, R.id.tv_content).contains("【ISBN】  9787109210011\n"));
		ImageView cover = book.findViewById(R.id.iv);
		App.waitFor(() -> fromServer(cover));
		App.shot(book, "issue6-book");
	}

	/** J7: cover, year/issue pickers, the articles of the chosen issue, an article's info screen. */
	@Test
	public void journalDetailsPickIssueAndOpenArticle() {
		MainActivity main = home();
		PaperDetailActivity journal = openCell(main, 1, "农业科技通讯");
		ListView articles = journal.findViewById(R.id.list_tt);
		App.waitFor(() -> articles.getCount() == 2);
		assertEquals("2018", text(journal, R.id.year_tv));
		assertEquals("03", text(journal, R.id.month_tv));
		App.click(journal, R.id.year);
		pick(latestPopup(), "2018");
		App.click(journal, R.id.month);
		pick(latestPopup(), "01");
		App.waitFor(() -> articles.getAdapter().getCount() == 2 && "玉米密植高产技术要点".equals(titleAt(articles, 0)));
		assertEquals("01", text(journal, R.id.month_tv));
		App.shot(journal, "issue6-journal");
		articles.performItemClick(null, 1, 1);
		PagerDetailInfoActivity info = next(journal, PagerDetailInfoActivity.class);
		assertEquals("冬小麦返青期田间管理", text(info, R.id.title));
		assertTrue(text(info, R.id.contents).contains("【摘要】  介绍冬小麦返青期镇压、追肥和病虫害防治技术。"));
		ImageView cover = journal.findViewById(R.id.iv);
		App.waitFor(() -> fromServer(cover));
	}

	/**
	 * J8: reading asks to sign in when logged out; a free book downloads and opens in the reader, then reads
	 * again from the shelf; downloading it again says so; a "cloud" download neither leaves the wait dialog up
	 * nor turns a later read into a record only (C8); a journal article reads too; a priced book shows the pay
	 * dialog, paying is refused, the pay request carries the book's own file type (C17), and the read button
	 * works again with the wait dialog closed (C7). A detail screen gone back to after another one downloads
	 * and reads its own document (it took the other one's).
	 */
	@Test
	public void readAndDownloadDocuments() throws Exception {
		MainActivity main = home();
		Book_detailsActivity book = openCell(main, 0, "水稻病虫害绿色防控");
		App.click(book, R.id.tv_read);
		assertEquals(book.getString(R.string.text_login_prompt), message(ShadowAlertDialog.getLatestAlertDialog()));
		login(main);

		App.click(book, R.id.tv_read);
		awaitStart(main, PageRender.class);
		App.waitFor(() -> !BaseActivity.mOpening && !waitDialogShowing());
		App.click(book, R.id.tv_read);
		awaitStart(main, PageRender.class);
		App.click(book, R.id.download);
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_local).performClick();
		assertEquals(book.getString(R.string.text_download_repeat), message(ShadowAlertDialog.getLatestAlertDialog()));

		Book_detailsActivity other = openCell(main, 0, "果树修剪与管理");
		App.click(book, R.id.tv_read);// back on the first book: it reads that one (the other one was read)
		assertEquals("水稻病虫害绿色防控", awaitStart(main, PageRender.class).getStringExtra("Title"));
		App.click(other, R.id.download);
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_dialog_cloud).performClick();
		App.waitFor(() -> MyBook.GetBooksManager().lookupBookByInstance("YNKX_CACB:B0004") != null);
		PaperDetailActivity journal = openCell(main, 1, "农业科技通讯");
		ListView articles = journal.findViewById(R.id.list_tt);
		App.waitFor(() -> articles.getCount() == 2);
		articles.performItemClick(null, 0, 0);
		PagerDetailInfoActivity article = next(journal, PagerDetailInfoActivity.class);
		articles.performItemClick(null, 1, 1);// another article's screen, then back to the first
		next(journal, PagerDetailInfoActivity.class);
		App.click(article, R.id.yulan);
		awaitStart(main, PageRender.class);
		assertTrue(BooksManager.isDownloadComplete(MyBook.GetBooksManager().lookupBookByInstance("YNKX_CACM:NYKJ201803001")));
		assertNull(MyBook.GetBooksManager().lookupBookByInstance("YNKX_CACM:NYKJ201803002"));

		BooksListActivity list = open(main, 0);
		App.waitFor(() -> rows(list).getCount() == 10);
		footer(list);
		App.waitFor(() -> rows(list).getCount() == 13);
		rows(list).performItemClick(null, 12, 12);
		Book_detailsActivity priced = next(list, Book_detailsActivity.class);
		for (int i = 0; i < 2; i++) {
			AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
			App.click(priced, R.id.tv_read);
			App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
					&& ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fee) != null);
			AlertDialog pay = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("12.00", ((TextView) pay.findViewById(R.id.fee)).getText().toString());
			assertFalse(BaseActivity.mOpening);
			assertFalse(waitDialogShowing());
		}
		PayRecorder recorder = new PayRecorder();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.waitFor(() -> priced.getString(R.string.text_pay_failed)
				.equals(message(ShadowAlertDialog.getLatestAlertDialog())));
		recorder.restore();
		JSONObject pay = new JSONObject(recorder.paid);
		assertEquals("B0013", pay.getString("fileid"));
		assertEquals("teb", pay.getString("filetype"));
	}

	/**
	 * J9: the picture set pages through its pictures; "download" saves the current one (not before it loaded: C14;
	 * also after a video was played meanwhile: it asked for a video).
	 */
	@Test
	public void pictureSetPagesAndDownloads() {
		MainActivity main = home();
		login(main);
		PhotoDetailActivity photos = openCell(main, 3, "玉米常见病害图谱");
		photos.findViewById(R.id.single_download).performClick();// before the set has loaded
		App.waitFor(() -> text(photos, R.id.tv).equals("玉米常见病害图谱\n(1/3)"));
		App.click(openCell(main, 2, "玉米田间管理技术"), R.id.play);// a video played, then back to the pictures
		((android.support.v4.view.ViewPager) photos.findViewById(R.id.viewpager)).setCurrentItem(1);
		assertEquals("玉米常见病害图谱\n(2/3)", text(photos, R.id.tv));
		App.click(photos, R.id.single_download);
		File saved = new File(Environment.getExternalStorageDirectory(), "TTKN/AgencyLibrary/MyImage/P001-02.jpg");
		App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && saved.length() > 0);
		App.shot(photos, "issue6-photos");

		PhotoBean none = new PhotoBean();
		none.setPicIndexID("P999");
		none.setPicIndexTheme("空图片集");
		Intent intent = new Intent(main, PhotoDetailActivity.class).putExtra("photo", (android.os.Parcelable) none);
		PhotoDetailActivity empty = Robolectric.buildActivity(PhotoDetailActivity.class, intent).setup().get();
		App.waitFor(() -> text(empty, R.id.tv).equals("空图片集\n(1/0)"));
		App.click(empty, R.id.single_download);
	}

	/** J10: the video's details and its playing the URL that the server returns. */
	@Test
	public void videoShowsDetailsAndPlaysServerUrl() {
		MainActivity main = home();
		login(main);
		Video_detailActivity video = openCell(main, 2, "玉米田间管理技术");
		assertTrue(text(video, R.id.tv_content).startsWith("栏目：农技课堂\n"));
		App.click(video, R.id.play);
		VideoView view = video.findViewById(R.id.video);
		App.waitFor(() -> shadowOf(view).getVideoURIString() != null);
		assertEquals("http://cloud.vendor.example/mdlmngr/files/YNKX_CACV/V001.mp4", shadowOf(view).getVideoURIString());
	}

	/** J11: the question's answer text. */
	@Test
	public void answerShowsText() {
		MainActivity main = home();
		AnswerDetailActivity answer = openCell(main, 4, "玉米叶片发黄是什么原因？");
		App.waitFor(() -> text(answer, R.id.answer_detail_txt).startsWith("专家解答\n玉米叶片发黄首先要看发黄的部位。"));
		assertTrue(text(answer, R.id.answer_detail_txt).contains("\n如果整株发黄且根系发黑"));
	}

	/**
	 * J12: opening a book, journal, picture set, video and question from their lists records each for the
	 * history pane (C9: journals and questions were not recorded; several records in one second were kept as one).
	 */
	@Test
	public void browsingRecordsEveryKindInHistory() {
		MainActivity main = home();
		Scanrecord.getInstance().clear();
		for (int i = 0; i < 5; i++) {
			Activity list = open(main, i);
			App.waitFor(() -> rows(list).getCount() > 1);
			rows(list).performItemClick(null, 0, 0);
			rows(list).performItemClick(null, 1, 1);// within the same second
		}
		List<String> recorded = new ArrayList<>();
		for (MapCell cell : Scanrecord.getInstance().getHistory().values()) {
			recorded.add(cell.second + " " + cell.first.getNO());
		}
		Collections.sort(recorded);
		assertEquals(Arrays.asList("BOOK B0001", "BOOK B0002", "IMAGE P001", "IMAGE P002", "MAGAZINE NYKJ",
				"MAGAZINE XMSY", "QUESTION 01001", "QUESTION 01002", "VIDEO V001", "VIDEO V002"), recorded);
	}

	/**
	 * J13: a journal-issue code shows the issue's dialog and downloads it into the library; an m=1 code whose
	 * userid comes first still sends the decoded id (C3); a code the server rejects shows its error; an article
	 * code opens the article (C2: the record fetched was dropped).
	 */
	@Test
	public void scanCodesOfIssuesAndArticles() throws Exception {
		String scheme = App.qrScheme();
		MainActivity main = home();
		login(main);
		AlertDialog issue = scan(main, scheme + "://cloud.vendor.example/mdlmngr/qr/journal?id=QRNYKJ201802&userid=");
		TextView title = issue.findViewById(R.id.title);
		App.waitFor(() -> title.getText().toString().equals("农业科技通讯 2018年第02期"));
		App.waitFor(() -> fromServer(issue.findViewById(R.id.cover)));
		issue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> {
			Map<String, Object> item = MyBook.GetBooksManager().lookupBookForFileSign("NYKJ201802.caj");
			return item != null && BooksManager.isDownloadComplete(item);
		});
		assertTrue(new File(BooksManager.getPath(MyBook.GetBooksManager().lookupBookForFileSign("NYKJ201802.caj")))
				.length() > 0);

		AlertDialog other = scan(main, scheme + "://cloud.vendor.example/mdlmngr/qr/journal?userid=&m=1&id=UVJTQ1laMjAxODAx");
		App.waitFor(() -> ((TextView) other.findViewById(R.id.title)).getText().toString().equals("水产养殖 2018年第01期"));

		scan(main, scheme + "://cloud.vendor.example/mdlmngr/qr/journal?id=QRNONE000000&userid=");
		App.waitFor(() -> main.getString(R.string.text_qr_error_6).equals(message(ShadowAlertDialog.getLatestAlertDialog())));

		scan(main, "http://cloud.vendor.example/mdlmngr/article?instanceid=journals%3ANYKJ201801001");
		Intent article = awaitStart(main, PagerDetailInfoActivity.class);
		PagerDetailInfoActivity info = Robolectric.buildActivity(PagerDetailInfoActivity.class, article).setup().get();
		assertEquals("玉米密植高产技术要点", text(info, R.id.title));
		assertTrue(text(info, R.id.contents).contains("【作者】  王建国,李明\n"));
	}

	/** J14: a PDF link of the web home downloads the PDF and hands it to the viewer; without a url the default one (C13). */
	@Test
	public void webPdfLinkOpensPdf() throws Exception {
		MainActivity main = App.start();
		HomeWebFragment web = (HomeWebFragment) main.getSupportFragmentManager().findFragmentById(R.id.homewebfragment);
		WebView webView = (WebView) web.getView();
		String page;
		try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
			page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
		Matcher pdfLink = Pattern.compile("href=\"([^\"]*NYKJ201802001\\.pdf)\"").matcher(page);
		assertTrue(pdfLink.find());
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, pdfLink.group(1)));
		PDFLoadActivity pdf = next(main, PDFLoadActivity.class);
		assertPdfShown(pdf, "NYKJ201802001.pdf");

		assertPdfShown(Robolectric.buildActivity(PDFLoadActivity.class).setup().get(), "SJKE201410007.pdf");
	}

	// ------------------------------------------------------------------ faults of the home load

	/** C4: a reply without Rows (for any of the five requests) neither stops the chain nor crashes it. */
	@Test
	public void homeReplyWithoutRowsKeepsLoading() throws Exception {
		MainActivity main = home();
		HomeFragment fragment = homeFragment(main);
		HomeFragment.dataList.clear();
		for (int i = 1; i <= 5; i++) {
			Field f = HomeFragment.class.getDeclaredField("handler" + i);
			f.setAccessible(true);
			Handler handler = (Handler) f.get(fragment);
			Message msg = handler.obtainMessage();
			msg.getData().putString("result", "{\"Count\":0,\"ErrorCode\":1,\"ErrorMessage\":\"unknown table\"}");
			handler.sendMessage(msg);
		}
		App.waitFor(() -> HomeFragment.dataList.containsKey(4) && HomeFragment.dataList.get(4).size() == 6);
		assertFalse(HomeFragment.dataList.containsKey(0));
	}

	/**
	 * Two issues picked one after the other before the replies: the old rows go at once (the list was emptied
	 * unseen, and a tap on a row still shown crashed) and only the last issue's articles are shown (both replies
	 * were appended).
	 */
	@Test
	public void journalIssuesPickedQuicklyShowLastIssueOnly() {
		MainActivity main = home();
		PaperDetailActivity journal = openCell(main, 1, "农业科技通讯");
		ListView articles = journal.findViewById(R.id.list_tt);
		App.waitFor(() -> articles.getCount() == 2);
		for (String issue : new String[] {"01", "02"}) {
			journal.findViewById(R.id.month).performClick();
			AdapterView<?> grid = latestPopup().getContentView().findViewById(R.id.pw_gridview);
			grid.performItemClick(null, Arrays.asList("01", "02", "03").indexOf(issue), 0);
			nextFrame(articles);
			assertEquals(0, articles.getChildCount());
		}
		App.waitFor(() -> articles.getAdapter().getCount() >= 3);
		assertEquals(3, articles.getAdapter().getCount());
		assertEquals("设施番茄水肥一体化技术", titleAt(articles, 0));
	}

	/**
	 * In each list a class, then "全部", picked before the replies: the old rows go at once (the list was emptied
	 * unseen, and a tap on a row still shown crashed) and only the rows of the last choice are shown (both replies
	 * were appended).
	 */
	@Test
	public void classesPickedQuicklyShowLastChoiceOnly() {
		MainActivity main = home();
		int[] firstPages = {10, 3, 4, 3, 6};
		for (int i = 0; i < 5; i++) {
			Activity list = open(main, i);
			AdapterView<?> rows = rows(list);
			int all = firstPages[i];
			App.waitFor(() -> rows.getCount() == all);
			App.click(list, R.id.classify);
			App.waitFor(() -> latestPopup() != null && latestPopup().isShowing());
			for (int pick : new int[] {1, 0}) {
				((ListView) latestPopup().getContentView().findViewById(R.id.listview)).performItemClick(null, pick, pick);
				nextFrame(rows);
				assertEquals(0, rows.getChildCount());
				list.findViewById(R.id.classify).performClick();
			}
			latestPopup().dismiss();
			App.waitFor(() -> rows.getAdapter().getCount() >= all);
			assertEquals(all, rows.getAdapter().getCount());
		}
	}

	// ------------------------------------------------------------------ helpers

	/** The next frame: a view that asked for a layout is measured and laid out again at its size. */
	private static void nextFrame(View v) {
		if (!v.isLayoutRequested()) {
			return;
		}
		v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
		v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
	}

	/** The app started, its catalogue loaded. */
	private static MainActivity home() {
		MainActivity main = App.start();
		HomeFragment fragment = homeFragment(main);
		App.waitFor(fragment::getDataLoaed);
		return main;
	}

	/** Logs in as reader01 and goes back to the knowledge tab. */
	private static void login(MainActivity main) {
		App.login(main, "reader01", "pass0101");
		App.click(main, R.id.bot_kb_layout);
	}

	private static HomeFragment homeFragment(MainActivity main) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof HomeFragment) {
				return (HomeFragment) f;
			}
		}
		throw new AssertionError("no HomeFragment");
	}

	/** Row i of the home list, scrolled into view and laid out. */
	private static View section(MainActivity main, int i) {
		ListView list = main.findViewById(R.id.home_list);
		list.setSelection(i);
		App.waitFor(() -> list.getFirstVisiblePosition() <= i && list.getLastVisiblePosition() >= i);
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	/** Taps the cell titled title in home section i and builds the detail screen it starts. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T openCell(MainActivity main, int i, String title) {
		View row = section(main, i);
		((View) App.findText(row.findViewById(R.id.cells), title).getParent()).performClick();
		return (T) build(awaitStart(main, DETAILS[i]));
	}

	/** Taps "more" of home section i and builds the list screen. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> T open(MainActivity main, int i) {
		section(main, i).findViewById(R.id.more).performClick();
		return (T) build(awaitStart(main, LISTS[i]));
	}

	@SuppressWarnings("unchecked")
	private static <T extends Activity> T next(Activity from, Class<T> cls) {
		return (T) build(awaitStart(from, cls));
	}

	private static Activity build(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits until from has started an activity of cls (passing over others) and returns its intent. */
	private static Intent awaitStart(Activity from, Class<?> cls) {
		Intent[] found = new Intent[1];
		App.waitFor(() -> {
			Intent i;
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static AdapterView<?> rows(Activity list) {
		View v = list.findViewById(R.id.listview);
		return (AdapterView<?>) (v != null ? v : list.findViewById(R.id.gridView));
	}

	/** Pulls the list's footer ("加载更多"). */
	private static void footer(Activity list) {
		View v = list.findViewById(R.id.mPullRefreshView);
		((AbPullToRefreshView) (v != null ? v : list.findViewById(R.id.pullRefreshView))).getFooterView().performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The image view shows a cover from the local server (120x160; the placeholder is square). */
	private static boolean fromServer(ImageView iv) {
		return iv.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) iv.getDrawable()).getBitmap().getHeight() == 160;
	}

	/** ReadAndDownload's "请稍后.." dialog is up. */
	private static boolean waitDialogShowing() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof ProgressDialog && d.isShowing()) {
				return true;
			}
		}
		return false;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String message(AlertDialog dialog) {
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Taps the grid cell of the year/issue popup that reads value. */
	private static void pick(PopupWindow popup, String value) {
		AdapterView<?> grid = popup.getContentView().findViewById(R.id.pw_gridview);
		for (int i = 0; i < grid.getCount(); i++) {
			if (value.equals(grid.getItemAtPosition(i))) {
				grid.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no " + value);
	}

	private static String titleAt(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_ti)).getText().toString();
	}

	/** The title a detail screen's bean carries, read the way the screens read it. */
	private static String titleOf(Object bean) {
		for (String getter : new String[] {"getBookTitle", "getTitle", "getShowName", "getPicIndexTheme", "getNAME"}) {
			try {
				return (String) bean.getClass().getMethod(getter).invoke(bean);
			} catch (ReflectiveOperationException e) {
				// not this kind
			}
		}
		throw new AssertionError(bean);
	}

	/** Types the keyword into the search screen and taps its search button. */
	private static void searchFor(SearchActivity search, String keyword) {
		((EditText) search.findViewById(R.id.search_et)).setText(keyword);
		assertEquals("搜索", text(search, R.id.cancle_search));
		App.click(search, R.id.cancle_search);
	}

	/** Scans text with the home screen's scan button and the capture screen; returns the newest alert dialog. */
	private static AlertDialog scan(MainActivity main, String text) {
		homeFragment(main).getView().findViewById(R.id.scan).performClick();
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		Activity capture = Robolectric.buildActivity(zxing.com.zxing.activity.CaptureActivity.class, request.intent)
				.setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) capture.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) root.getChildAt(0)).setText(text);
		root.getChildAt(1).performClick();
		shadowOf(main).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The PDF screen has downloaded the file named name and started the viewer on it. */
	private static void assertPdfShown(PDFLoadActivity pdf, String name) throws Exception {
		Intent view = awaitStart(pdf, MuPDFActivity.class);
		File file = new File(view.getData().getPath());
		assertEquals(name, file.getName());
		byte[] head = new byte[4];
		try (InputStream in = Files.newInputStream(file.toPath())) {
			assertEquals(4, in.read(head));
		}
		assertEquals("%PDF", new String(head, StandardCharsets.US_ASCII));
	}

	/** Records the pay request that ReadAndDownload hands to the app's SyncUtility, which still sends it. */
	private static final class PayRecorder extends SyncUtility {
		private final SyncUtility real = AgencyLibraryApplication.GetSyncUtility();
		private String paid;

		PayRecorder() throws Exception {
			swap(this);
		}

		void restore() throws Exception {
			swap(real);
		}

		private static void swap(SyncUtility sync) throws Exception {
			Field f = AgencyLibraryApplication.class.getDeclaredField("msSync");
			f.setAccessible(true);
			f.set(null, sync);
		}

		@Override
		public String getToken() {
			return real.getToken();
		}

		@Override
		public void doUserPay(String postData, Handler handler, int msgwhat, Object obj) {
			paid = postData;
			real.doUserPay(postData, handler, msgwhat, obj);
		}
	}
}
