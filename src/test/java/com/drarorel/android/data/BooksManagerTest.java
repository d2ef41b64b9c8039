package com.drarorel.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.drarorel.android.agencylibrary.util.FileManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The library's book list: books.plist saved and read back, and the record rules the shelf rests on. */
@RunWith(RobolectricTestRunner.class)
public class BooksManagerTest {
	@Before
	public void setUp() {
		// the app's own start of its data (a fresh root dir on this test's external storage)
		UserData.init(RuntimeEnvironment.getApplication());
	}

	private static Map<String, Object> record(Object... keysAndValues) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static File file(String path, String text) throws IOException {
		File f = new File(path);
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(text.getBytes("UTF-8"));
		out.close();
		return f;
	}

	/** FileManager (util) reads back an item in the form its save writes: name the key, value the type, text the value. */
	@Test
	public void fileManagerReadsBackItsSavedItems() throws IOException {
		String item = "<item name=\"Pages\" value=\"integer\">5</item>";
		File f = file(RuntimeEnvironment.getApplication().getFilesDir() + "/fm/files.plist",
				"<?xml version='1.0' encoding='UTF-8' ?><AllFile><book><dict>" + item + "</dict></book></AllFile>");
		FileManager.getInstance().readAllFile(f);
		FileManager.getInstance().saveFileToLocal();
		String saved = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
				"TTKN/AgencyLibrary/test/files.plist").toPath()), "UTF-8");
		assertTrue(saved, saved.contains(item));
	}

	@Test
	public void localListReadsBackEveryValueType() {
		Map<String, Object> local = record(BooksManager.NAME, "玉米高产栽培技术 <第2版> & 附录",
				BooksManager.PATH, "$(ROOTDIR)/Documents/B0001.caj",
				BooksManager.RECORD_TYPE, BooksManager.FILE_DOWNLOAD,
				BooksManager.FILE_SIZE, 1048576,
				BooksManager.DOWNLOAD_ID, 1700000000123L,
				BooksManager.CAN_SYNC, Boolean.TRUE,
				BooksManager.IS_USER_FILE, Boolean.FALSE,
				"ReadStatus_Android", new ReadStatus("android", 3600, 5, "2024-05-01 08:30:00"),
				"ReadStatus_WindowsPhone", new ReadStatus("windows-phone", 0, 0, "N/A"),
				BooksManager.AUTHOR, null);
		Map<String, Object> user = record(BooksManager.NAME, "水稻病虫害绿色防控",
				BooksManager.IS_USER_FILE, Boolean.TRUE);
		BooksManager books = new BooksManager();
		books.addAllBooks(local);
		books.addAllBooks(user);
		assertTrue(books.saveLocalBookList());

		BooksManager read = new BooksManager();
		read.readLocalBookList();
		List<Map<String, Object>> list = read.getBookData();
		// user records go to the user's own list only
		assertEquals(1, list.size());
		Map<String, Object> back = list.get(0);
		for (String key : local.keySet()) {
			Object v = local.get(key);
			if (v instanceof ReadStatus) {
				assertEquals(key, v.toString(), back.get(key).toString());
			} else {
				assertEquals(key, v, back.get(key));
			}
		}
		// a null value is left out
		assertEquals(local.size() - 1, back.size());
	}

	/** An empty list (a save cut short) or one that cannot be read (cut off mid-way) is replaced by the copy the previous save kept. */
	@Test
	public void brokenListFallsBackToPreviousSave() throws IOException {
		for (String broken : new String[] {"", "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><plist><array><dict><key>Na"}) {
			BooksManager books = new BooksManager();
			books.addAllBooks(record(BooksManager.NAME, "first"));
			books.saveLocalBookList();
			books.addAllBooks(record(BooksManager.NAME, "second"));
			books.saveLocalBookList();
			file(UserData.getProfileDir() + "/books.plist", broken);

			BooksManager read = new BooksManager();
			read.readLocalBookList();
			assertEquals(broken, 1, read.getBookData().size());
			assertEquals(broken, "first", read.getBookData().get(0).get(BooksManager.NAME));
		}
	}

	/** The reading data uploaded for the user's books carries a summary's markup characters as text. */
	@Test
	public void uploadXmlEscapesSummary() {
		String xml = UserData.userDataToXmlForUpload(
				Collections.singletonList(record("Summary", "亩产 < 600 & 抗倒伏")), "dev");
		assertTrue(xml, xml.contains("<S>亩产 &lt; 600 &amp; 抗倒伏</S>"));
	}

	/** Import of a local file, the detail screen's "already in the library", a download's record added once. */
	@Test
	public void recordsAreFoundByPathAndInstance() throws IOException {
		String path = UserData.getRootDir() + "/Documents/Corn.Guide.caj";
		file(path, "page one");
		BooksManager books = new BooksManager();
		Map<String, Object> added = books.addBookToList(path, true);
		assertEquals("$(ROOTDIR)/Documents/Corn.Guide.caj", added.get(BooksManager.PATH));
		assertEquals("Corn.Guide", added.get(BooksManager.NAME));
		// MD5 of "page one" is the file sign
		assertEquals("6f0cba7e8c78450abb4d5af036f77155", added.get(BooksManager.FILE_SIGN));
		assertSame(added, books.lookupBookForPathName(path));
		assertSame(added, books.lookupBookForPathName(path.toUpperCase()));
		assertNull(books.lookupBookForPathName(UserData.getRootDir() + "/Documents/other.caj"));

		Map<String, Object> download = record(BooksManager.NAME, "水稻", BooksManager.INSTANCE, "books:B0002");
		books.addAllBooks(download);
		books.addAllBooks(new HashMap<String, Object>(download));
		assertEquals(2, books.getBookData().size());
		assertSame(download, books.lookupBookByInstance("BOOKS:b0002"));
		assertNull(books.lookupBookByInstance("books:B0003"));
	}

	/** What a shelf row shows: downloaded or not, and the percentage. */
	@Test
	public void downloadCompleteNeedsStatusAndFile() throws IOException {
		String path = UserData.getRootDir() + "/Documents/B0001.caj";
		Map<String, Object> download = record(BooksManager.RECORD_TYPE, BooksManager.FILE_DOWNLOAD,
				BooksManager.FILE_SIGN, "books_B0001", BooksManager.PATH, "$(ROOTDIR)/Documents/B0001.caj",
				BooksManager.DOWNLOAD_STATUS, BooksManager.DOWNLOADING,
				BooksManager.FILE_SIZE, 2048, BooksManager.CUR_SIZE, 512);
		assertFalse(BooksManager.isDownloadComplete(download));
		assertEquals(25, BooksManager.getDownloadPercent(download));
		download.put(BooksManager.DOWNLOAD_STATUS, BooksManager.DOWNLOAD_COMPLETE);
		download.put(BooksManager.CUR_SIZE, 4096);
		assertEquals(100, BooksManager.getDownloadPercent(download));
		assertFalse(BooksManager.isDownloadComplete(download));
		file(path, "x");
		assertTrue(BooksManager.isDownloadComplete(download));

		assertFalse(BooksManager.isDownloadComplete(record(BooksManager.RECORD_TYPE, BooksManager.FILE_FAVORITY)));
		assertTrue(BooksManager.isDownloadComplete(record(BooksManager.RECORD_TYPE, BooksManager.FILE_LOCAL)));
		assertEquals(0, BooksManager.getDownloadPercent(record(BooksManager.CUR_SIZE, 512)));
	}
}
