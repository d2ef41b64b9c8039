package com.drarorel.android.cajreader;

import static com.drarorel.android.agencylibrary.App.add;
import static com.drarorel.android.agencylibrary.App.drag;
import static com.drarorel.android.agencylibrary.App.open;
import static com.drarorel.android.agencylibrary.App.shelf;
import static com.drarorel.android.agencylibrary.App.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.App;
import com.drarorel.android.agencylibrary.MainActivity;
import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.base.reader.CommentActivity;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.data.BooksManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

/**
 * The reader's extras from the app's start: region OCR and image search against the local server, share, comments
 * and translate through the shelf's listeners, and the shelf's thumbnail of a document.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderExtrasTest {

	/** Opens a new document of the text from the shelf, its first page drawn. */
	static PageRender read(MainActivity main, String text) throws Exception {
		PageRender pr = open(main, add(write("x" + System.nanoTime() + ".caj", text)));
		ReaderJobsTest.rendered(pr, 1);
		return pr;
	}

	/** Chooses the region tool and drags a rectangle from a to b (reader view points) on its drawing layer. */
	static void region(PageRender pr, int tool, int[] a, int[] b) {
		App.click(pr, tool);
		View drawView = ((ViewGroup) pr.findViewById(R.id.reader_draw_layer)).getChildAt(0);
		drag(drawView, a, b[0] - a[0], b[1] - a[1]);
	}

	static String message(AlertDialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Job 1: a region of the page with a heading is recognised by the server's OCR and the text is shown. */
	@Test
	public void ocrOfRegionShowsText() throws Exception {
		PageRender pr = read(shelf(), "OCR\n# HELLO WORLD");
		TextRun line = pr.getFileObject().GetTextInfo(1).Lines.get(1);
		Rect r = line.getBounds();
		region(pr, R.id.reader_btn_ocr, ReaderJobsTest.at(pr, 1, r.left - 600, r.top - 400),
				ReaderJobsTest.at(pr, 1, r.right + 600, r.bottom + 400));
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("HELLO WORLD", message(dialog));
	}

	/** Job 2: a region is posted to image search and the answer, describing the picture sent, is shown in a web view. */
	@Test
	public void imageSearchOfRegionShowsAnswer() throws Exception {
		PageRender pr = read(shelf(), "# 玉米\n玉米喜欢疏松肥沃的土壤。");
		region(pr, R.id.reader_btn_image_search, new int[] { 240, 180 }, new int[] { 40, 100 });
		App.waitFor(() -> shadowOf(pr).peekNextStartedActivity() != null);
		WebViewActivity web = App.next(pr);
		String html = shadowOf(web.webView).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("格式：JPEG") && html.contains("宽度：200 像素") && html.contains("高度：80 像素"));
	}

	/** Jobs 1 and 2, failures: with the services out of reach OCR shows the failure text and image search says so. */
	@Test
	public void regionServicesUnreachable() throws Exception {
		PageRender pr = read(shelf(), "# 玉米");
		String ocr = AppConfig.ocrUrl, image = AppConfig.imageUploadUrl;
		AppConfig.ocrUrl = "http://ocr.example:9/ocronline/gettext.ashx";
		AppConfig.imageUploadUrl = "http://image.example:9/cajpost.ashx?fileName=&Description=";
		try {
			region(pr, R.id.reader_btn_ocr, new int[] { 40, 100 }, new int[] { 240, 180 });
			App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("网络状态异常", message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()));
			region(pr, R.id.reader_btn_image_search, new int[] { 40, 100 }, new int[] { 240, 180 });
			App.waitFor(() -> "网络状态异常".equals(ShadowToast.getTextOfLatestToast()));
			assertNull(shadowOf(pr).getNextStartedActivity());
		} finally {
			AppConfig.ocrUrl = ocr;
			AppConfig.imageUploadUrl = image;
		}
	}

	/** Jobs 1 and 2: a region with no width is not captured. */
	@Test
	public void regionCaptureOfEmptyBoxIsNull() throws Exception {
		assertNull(ScreenCapture.saveScreenshot(read(shelf(), "# 玉米"), AppConfig.sharePath, 40, 100, 40, 180));
	}

	/** Job 3: share hands the open document's file to another app; a document without an instance has no comments. */
	@Test
	public void shareSendsTheFile() throws Exception {
		MainActivity main = shelf();
		File file = write("分享" + System.nanoTime() + ".caj", "# 分享\n玉米。");
		PageRender pr = open(main, add(file));
		assertEquals(View.GONE, pr.findViewById(R.id.reader_btn_comment).getVisibility());
		App.click(pr, R.id.reader_btn_share);
		Intent chooser = shadowOf(pr).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("application/octet-stream", send.getType());
		// a download not complete is not shared, though its partial file exists
		Map<String, Object> part = add(write("部分" + System.nanoTime() + ".caj", "# 部分\n玉米。"));
		part.put(BooksManager.RECORD_TYPE, BooksManager.FILE_DOWNLOAD);
		part.put(BooksManager.FILE_SIGN, "1");
		part.put(BooksManager.DOWNLOAD_STATUS, 1);
		assertEquals(View.GONE, open(main, part).findViewById(R.id.reader_btn_share).getVisibility());
	}

	/**
	 * Job 4: the comment button of a document from the server (downloaded and opened as ReadAndDownload has it done
	 * with the server's download address) opens its comments and praise.
	 */
	@Test
	public void commentsOfTheOpenDocument() throws Exception {
		MainActivity main = shelf();
		MyBook.GetCnkiArticlesDownloadManager().addToDownloadList("http://cloud.vendor.example/mdlmngr/files/YNKX_CACB/B0001.teb",
				AgencyLibraryApplication.GetSyncUtility(), "YNKX_CACB:B0001", "玉米高产栽培技术", "王建国", MyBook.GetBooksManager(), true);
		App.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PageRender pr = App.next(main);
		App.click(pr, R.id.reader_btn_comment);
		CommentActivity comments = App.next(pr);
		TextView title = comments.findViewById(R.id.title);
		assertTrue(title.getText().toString().endsWith("玉米高产栽培技术"));
		App.waitFor(() -> App.findText(comments.findViewById(R.id.comments_list), "内容实用，密植部分讲得很清楚。") != null);
		TextView praise = comments.findViewById(R.id.comment_praise);
		App.waitFor(() -> praise.getText().toString().matches("赞 \\d+"));
	}

	/** Job 5: selected text is split into words, and the words are shown with their dictionary entries. */
	@Test
	public void translateShowsWordsAndEntries() throws Exception {
		PageRender pr = read(shelf(), "玉米病虫害防治技术");
		View host = pr.findViewById(R.id.reader_page_host);
		TextRun line = pr.getFileObject().GetTextInfo(1).Lines.get(0);
		ReaderJobsTest.longPressAt(host, ReaderJobsTest.at(pr, 1, line.charOffsets[0] + 400, line.top + line.height / 2));
		Rect sel = pr.myview.getSelectTextObject(1).bounds();
		int[] anchor = ReaderJobsTest.at(pr, 1, sel.right, sel.bottom);
		int[] end = ReaderJobsTest.at(pr, 1, line.charOffsets[8] + 400, line.top + line.height / 2);
		drag(host, new int[] { anchor[0] + 4, anchor[1] + 4 }, end[0] - anchor[0] - 4, end[1] - anchor[1] - 4);
		App.click(pr, R.id.reader_btn_translate);
		App.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		String text = message((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		for (String s : new String[] { "玉米", "maize; corn", "病虫害", "diseases and insect pests", "防治", "技术" })
			assertTrue(text, text.contains(s));
	}

	/** Job 6: after the first open the first page is saved as the thumbnail, and the shelf row shows it. */
	@Test
	public void thumbnailOfFirstPageOnShelf() throws Exception {
		MainActivity main = shelf();
		Map<String, Object> rec = add(write("t" + System.nanoTime() + ".caj", "# 缩略图\n玉米。"));
		open(main, rec);
		// the row's picture becomes one of the page's shape, not the placeholder cover
		ListView list = main.findViewById(com.drarorel.android.agencylibrary.R.id.mybook_list);
		App.waitFor(() -> {
			View row = list.getChildAt(MyBook.GetBooksManager().getBookData().indexOf(rec) - list.getFirstVisiblePosition());
			Drawable d = row == null ? null : ((ImageView) row.findViewById(com.drarorel.android.agencylibrary.R.id.res_img)).getDrawable();
			Bitmap shown = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
			return shown != null && Math.abs(shown.getWidth() * ReaderExLib.PAGE_HEIGHT - shown.getHeight() * ReaderExLib.PAGE_WIDTH)
					< ReaderExLib.PAGE_WIDTH;
		});
		Bitmap b = BitmapFactory.decodeFile(new File(MyBook.getNotePath(rec), "thumbnail.png").getPath());
		assertEquals(ReaderExLib.PAGE_WIDTH * 96 / 7200, b.getWidth());
		assertEquals(ReaderExLib.PAGE_HEIGHT * 96 / 7200, b.getHeight());
		assertTrue(ReaderJobsTest.darkPixels(b) > 10);
	}
}
