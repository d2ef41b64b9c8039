// Stand-in for the reader's native document renderer (the library behind ReaderExLib):
// a plain Java class with the static methods the reader code calls. It does not read CAJ/PDF/KDH
// files; it reads the plain document form below, lays it out on fixed pages, draws the pages,
// gives their text lines, selects text, finds text and gives the catalog.
//
// Document form: a file of UTF-8 text (a leading byte-order mark is skipped).
// - A form feed (\f) starts a new page; a page whose text does not fit goes on over the next page.
// - Each line ("\n"; "\r" is dropped, a tab counts as a space) is a paragraph, word-wrapped to the
//   text width. Blank lines leave one empty line (none at the top of a page).
// - A line that starts with "# " is a heading: the rest is drawn bold and larger, and it is an
//   entry of the catalog (GetCatalogXML) with the page and the top of its first line.
// Nothing else has a meaning. A file that does not exist or cannot be read opens with error code
// ERROR_FILE_NOT_FOUND (1); one that is not valid UTF-8 with ERROR_BAD_FORMAT (2) (messages
// open_file_error_1 and open_file_error_2 of util/MessageHolder).
//
// Geometry: units are 1/7200 inch; every page is PAGE_WIDTH x PAGE_HEIGHT (4.1 x 5.8 in) with a
// margin of MARGIN on each side; pages are numbered from 1. Body text is 10 pt (1000 units),
// headings 14 pt, lines 1.5 times the font size high. A character is 1 em wide when it is an East
// Asian wide character and 0.6 em otherwise, and is drawn at its own position, so the positions
// given by GetTextInfo, SelectTextEx and FindAll are those of the drawn page.
//
// DrawPageSlice1(handle, page, a3..a12), after its call in CAJReaderManager.createFileThumbnail:
//   a3, a4 = left/top of the slice in output pixels of the zoomed page (0, 0 = the page's corner),
//   a5 = zoom in percent, a8, a9 = width/height of the output bitmap in pixels, a12 = dpi;
//   a6, a7, a10, a11 are not used (pass 0). Pixels = units * a5 / 100 * a12 / 7200. Through
//   CAJObject: DrawPageSlice1(page, sliceX, sliceY, zoomPercent, 0, 0, widthPx, heightPx, dpi).
//   The result is a PixmapObject holding a white ARGB_8888 bitmap with black text; null for an
//   unknown handle or page or an empty size.
//
// Handles: documents and error objects get small positive ints from one counter (never 0).
// Net documents: OpenEx of an http:// URL first downloads the whole file (on the caller's thread)
// into the folder set with SetSysMetrics("DocumentPath", dir), named after the last segment of the
// URL's path, then opens that file; it is then complete (IsFileComplete, GetDocInfoEx 10 == 11),
// and message type 8 (download complete) goes to the callbacks given to SetNotifyMessageCallback.
package com.drarorel.android.cajreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ReaderExLib {
	public static final int PAGE_WIDTH = 29520;
	public static final int PAGE_HEIGHT = 41760;
	public static final int MARGIN = 2880;
	public static final int ERROR_FILE_NOT_FOUND = 1;
	public static final int ERROR_BAD_FORMAT = 2;
	/** Message type sent to the callbacks when a net document has been downloaded. */
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 8;

	private static final int TEXT_WIDTH = PAGE_WIDTH - 2 * MARGIN;

	/** A laid-out line: its characters, their left edges and advances (page units). */
	private static class Line {
		String text;
		int[] x;
		int[] adv;
		int top;
		int height;
		int font;
		boolean heading;
		int paragraph;
		boolean endsParagraph;
	}

	private static class Page {
		List<Line> lines = new ArrayList<Line>();
	}

	private static class Heading {
		String title;
		int page;
		int top;
	}

	private static class Doc {
		String path;
		int size;
		List<Page> pages = new ArrayList<Page>();
		List<Heading> headings = new ArrayList<Heading>();
	}

	private static final AtomicInteger nextHandle = new AtomicInteger(1);
	private static final Map<Long, Doc> docs = new ConcurrentHashMap<Long, Doc>();
	private static final Map<Long, Integer> errors = new ConcurrentHashMap<Long, Integer>();
	private static final List<ReaderMessageObj> callbacks = new CopyOnWriteArrayList<ReaderMessageObj>();
	private static final Map<String, String> sysMetrics = new ConcurrentHashMap<String, String>();
	private static volatile String logPath;
	private static volatile int logLevel;
	private static volatile String[] fontDirs;
	private static volatile Typeface baseTypeface = Typeface.MONOSPACE;
	private static volatile int baseFontSize = 10;

	// ---------------------------------------------------------------- library set-up

	public static void SetNotifyMessageCallback(ReaderMessageObj callback) {
		callbacks.add(callback);
	}

	public static void ReleaseNotifyMessageCallback(ReaderMessageObj callback) {
		callbacks.remove(callback);
	}

	/** Log lines are appended to path while level is above 0. */
	public static void SetLogPath(String path, int level) {
		logPath = path;
		logLevel = level;
	}

	/** Keeps the font folders (searched by SetBaseFontEx); data and temp folders are not needed. */
	public static boolean Init(String dataDir, String[] fonts, String tmpDir) {
		fontDirs = fonts;
		log("Init " + dataDir);
		return true;
	}

	/** Closes every document and error object and forgets the callbacks. */
	public static void Shutdown() {
		docs.clear();
		errors.clear();
		callbacks.clear();
		log("Shutdown");
	}

	/** Stores a setting; "DocumentPath" is the folder for downloaded net documents. */
	public static void SetSysMetrics(String name, String value) {
		if (value == null)
			sysMetrics.remove(name);
		else
			sysMetrics.put(name, value);
	}

	/**
	 * Base font of documents opened afterwards: size in points; the name is a font file
	 * (name, name.ttf, name.otf or name.ttc) in the Init font folders, else a system family name.
	 */
	public static void SetBaseFontEx(String fontName, int size) {
		Typeface face = null;
		String[] dirs = fontDirs;
		if (dirs != null && fontName != null) {
			for (String dir : dirs) {
				for (String ext : new String[] { "", ".ttf", ".otf", ".ttc" }) {
					File file = new File(dir, fontName + ext);
					if (face == null && file.isFile())
						face = Typeface.createFromFile(file);
				}
			}
		}
		baseTypeface = face != null ? face : Typeface.create(fontName, Typeface.NORMAL);
		baseFontSize = size;
	}

	/**
	 * Extracts the entries of zipFile whose names start with prefix into destDir, without the
	 * prefix ("Resource/a/b" with prefix "Resource/" becomes destDir/a/b). Entries that would land
	 * outside destDir are skipped. False when the zip cannot be read or a file not written.
	 */
	public static boolean UnZip(String zipFile, String prefix, String destDir) {
		try {
			ZipFile zip = new ZipFile(zipFile);
			try {
				File dest = new File(destDir);
				String root = dest.getCanonicalPath() + File.separator;
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					String name = entry.getName();
					if (!name.startsWith(prefix) || name.length() == prefix.length())
						continue;
					File out = new File(dest, name.substring(prefix.length()));
					if (!out.getCanonicalPath().startsWith(root))
						continue;
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					out.getParentFile().mkdirs();
					InputStream in = zip.getInputStream(entry);
					OutputStream os = new FileOutputStream(out);
					try {
						copy(in, os);
					} finally {
						os.close();
						in.close();
					}
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (IOException e) {
			log("UnZip " + zipFile + ": " + e);
			return false;
		}
	}

	/**
	 * The file-info reply of the download server is encrypted in a way this stand-in cannot know,
	 * so the data is returned as it is (a server for the stand-in sends it unencrypted).
	 */
	public static byte[] DecodeDocInfo(byte[] data, int enc, String key, int block) {
		return data;
	}

	// ---------------------------------------------------------------- open and close

	/** Opens a document (see the top of this file); failure gives handle 0 and an error handle. */
	public static CAJObject OpenEx(String path) {
		String local = path;
		boolean downloaded = false;
		if (path.regionMatches(true, 0, "http://", 0, 7)) {
			local = download(path);
			if (local == null)
				return failed(path, ERROR_FILE_NOT_FOUND);
			downloaded = true;
		}
		File file = new File(local);
		byte[] bytes;
		try {
			bytes = readFile(file);
		} catch (IOException e) {
			log("OpenEx " + path + ": " + e);
			return failed(path, ERROR_FILE_NOT_FOUND);
		}
		String text;
		try {
			text = Charset.forName("UTF-8").newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			log("OpenEx " + path + ": not UTF-8 text");
			return failed(path, ERROR_BAD_FORMAT);
		}
		if (text.startsWith("\uFEFF"))
			text = text.substring(1);

		Doc doc = layout(text);
		doc.path = file.getAbsolutePath();
		doc.size = bytes.length;
		long handle = nextHandle.getAndIncrement();
		docs.put(handle, doc);
		log("OpenEx " + path + " -> " + handle + ", " + doc.pages.size() + " pages");
		CAJObject obj = new CAJObject(path, handle, 0);
		if (downloaded) {
			for (ReaderMessageObj callback : callbacks)
				callback.getListener().onReaderMessage(MESSAGE_DOWNLOAD_COMPLETE, handle, 0);
		}
		return obj;
	}

	/** As OpenEx: the stand-in's documents are not encrypted, so size and password are unused. */
	public static CAJObject OpenExPwd(String path, int width, int height, String password) {
		return OpenEx(path);
	}

	public static void CloseEx(long handle, int flag) {
		docs.remove(handle);
	}

	/** The error code of an error object (see the top of this file), 0 for an unknown handle. */
	public static int GetErrorCode(long errorHandle) {
		Integer code = errors.get(errorHandle);
		return code == null ? 0 : code;
	}

	public static void ReleaseErrorObject(long errorHandle) {
		errors.remove(errorHandle);
	}

	/** Opened documents are whole files, so they are always complete. */
	public static boolean IsFileComplete(long handle) {
		return docs.containsKey(handle);
	}

	/** 1 when the page is there to draw (every page of an opened document), else 0. */
	public static int PreparePage(long handle, int page, boolean waitForCompleted) {
		return getPage(handle, page) != null ? 1 : 0;
	}

	/**
	 * Document info: 10 = file size and 11 = bytes at hand (both 4-byte little-endian ints, equal
	 * since documents are whole), 13 = the local file path (UTF-8). null for other codes or an
	 * unknown handle.
	 */
	public static byte[] GetDocInfoEx(long handle, int code) {
		Doc doc = docs.get(handle);
		if (doc == null)
			return null;
		switch (code) {
		case 10:
		case 11:
			return new byte[] { (byte) doc.size, (byte) (doc.size >> 8), (byte) (doc.size >> 16), (byte) (doc.size >> 24) };
		case 13:
			return doc.path.getBytes(Charset.forName("UTF-8"));
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- pages

	public static int GetPageCount(long handle) {
		Doc doc = docs.get(handle);
		return doc == null ? 0 : doc.pages.size();
	}

	/** {width, height} in page units, or null for an unknown handle or page. */
	public static int[] GetPageSize(long handle, int page) {
		return getPage(handle, page) == null ? null : new int[] { PAGE_WIDTH, PAGE_HEIGHT };
	}

	/** Draws a slice of a page; argument meaning at the top of this file. */
	public static PixmapObject DrawPageSlice1(long handle, int page, int sliceX, int sliceY, int zoomPercent, int unused6, int unused7,
			int width, int height, int unused10, int unused11, int dpi) {
		Page p = getPage(handle, page);
		if (p == null || width <= 0 || height <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		float scale = zoomPercent / 100f * dpi / 7200f;
		canvas.translate(-sliceX, -sliceY);
		canvas.scale(scale, scale);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTypeface(baseTypeface);
		for (Line line : p.lines) {
			paint.setTextSize(line.font);
			paint.setFakeBoldText(line.heading);
			float baseline = line.top + line.height * 0.75f;
			int n = line.text.length();
			for (int i = 0; i < n; i++) {
				char c = line.text.charAt(i);
				int end = (Character.isHighSurrogate(c) && i + 1 < n) ? i + 2 : i + 1;
				if (c != ' ')
					canvas.drawText(line.text, i, end, line.x[i], baseline, paint);
				i = end - 1;
			}
		}
		PixmapObject pixmap = new PixmapObject();
		pixmap.setBitmap(bitmap);
		return pixmap;
	}

	/** The stand-in has no auto-XML layouts (OpenXML gives 0), so this draws as DrawPageSlice1. */
	public static PixmapObject DrawPageSlice2(long handle, long xmlHandle, int page, int sliceX, int sliceY, int zoomPercent, int unused6,
			int unused7, int width, int height, int unused10, int unused11, int dpi) {
		return DrawPageSlice1(handle, page, sliceX, sliceY, zoomPercent, unused6, unused7, width, height, unused10, unused11, dpi);
	}

	/** Auto-XML layout files are not supported: always 0 (no handle). */
	public static long OpenXML(String xmlFile) {
		return 0;
	}

	public static void CloseXML(long xmlHandle) {
	}

	/** No auto-XML layout handle ever exists, so there is no page size: null. */
	public static int[] GetPageSize1(long xmlHandle, int page) {
		return null;
	}

	// ---------------------------------------------------------------- text

	/**
	 * The page's lines as a PageTextObject: one AddLine(charCount, height, top, null, width of the
	 * last character, null) per laid-out line, then AddLine with every character's left edge and
	 * the page's text. Rows and columns of SelectTextEx index these lines and their characters.
	 */
	public static PageTextObject GetTextInfo(long handle, int page) {
		Page p = getPage(handle, page);
		if (p == null)
			return null;
		PageTextObject textObject = new PageTextObject(page);
		StringBuilder all = new StringBuilder();
		for (Line line : p.lines) {
			textObject.AddLine(line.text.length(), line.height, line.top, null, line.adv[line.text.length() - 1], null);
			all.append(line.text);
		}
		int[] offsets = new int[all.length()];
		int k = 0;
		for (Line line : p.lines) {
			System.arraycopy(line.x, 0, offsets, k, line.x.length);
			k += line.x.length;
		}
		textObject.AddLine(0, 0, 0, offsets, 0, all.toString());
		return textObject;
	}

	/**
	 * The text from (row1, col1) to (row2, col2), both characters included, in either order;
	 * columns are clamped to their line. text has "\n" where a paragraph ends, index is the offset
	 * of the first character in the page's text (as GetTextInfo), rects holds one rect per line in
	 * page units. The colour is for native highlight drawing, which the stand-in does not do.
	 * null for an unknown page or a row outside the page.
	 */
	public static TextBlock SelectTextEx(long handle, int page, int row1, int col1, int row2, int col2, int color) {
		Page p = getPage(handle, page);
		if (p == null)
			return null;
		if (row1 > row2 || (row1 == row2 && col1 > col2)) {
			int t = row1; row1 = row2; row2 = t;
			t = col1; col1 = col2; col2 = t;
		}
		if (row1 < 0 || row2 >= p.lines.size())
			return null;
		TextBlock block = new TextBlock();
		block.rects = new ArrayList<Rect>();
		StringBuilder text = new StringBuilder();
		int index = 0;
		for (int r = 0; r < row1; r++)
			index += p.lines.get(r).text.length();
		for (int r = row1; r <= row2; r++) {
			Line line = p.lines.get(r);
			int last = line.text.length() - 1;
			int c0 = r == row1 ? Math.max(0, Math.min(col1, last)) : 0;
			int c1 = r == row2 ? Math.max(c0, Math.min(col2, last)) : last;
			if (r == row1)
				index += c0;
			text.append(line.text, c0, c1 + 1);
			if (r < row2 && line.endsParagraph)
				text.append('\n');
			block.rects.add(lineRect(line, c0, c1));
		}
		block.text = text.toString();
		block.index = index;
		return block;
	}

	/**
	 * Finds text (ignoring case) on every page, within each paragraph's part on the page. For each
	 * hit it calls listener.newResult(line, page) with the laid-out line(s) of the hit and the hit
	 * between <H> and </H>, and polls listener.stop() before each hit. Returns the hits reported
	 * (all of them unless stopped), in the same order, as UTF-8 XML:
	 * <results><result page="N"><rect l t r b/>...<text>line with &lt;H&gt;..</text></result>...</results>
	 * with rects in page units. null for an unknown handle.
	 */
	public static byte[] FindAll(long handle, String text, TextFindListener listener) {
		Doc doc = docs.get(handle);
		if (doc == null)
			return null;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><results>");
		int k = text == null ? 0 : text.length();
		search:
		for (int pi = 0; k > 0 && pi < doc.pages.size(); pi++) {
			List<Line> lines = doc.pages.get(pi).lines;
			for (int a = 0; a < lines.size();) {
				int b = a;
				while (b + 1 < lines.size() && lines.get(b + 1).paragraph == lines.get(a).paragraph)
					b++;
				// the paragraph's text on this page, with the line of each character
				StringBuilder sb = new StringBuilder();
				int[] lineStart = new int[b - a + 2];
				for (int j = a; j <= b; j++) {
					lineStart[j - a] = sb.length();
					sb.append(lines.get(j).text);
				}
				lineStart[b - a + 1] = sb.length();
				String para = sb.toString();
				for (int i = 0; i + k <= para.length();) {
					if (!para.regionMatches(true, i, text, 0, k)) {
						i++;
						continue;
					}
					if (listener != null && listener.stop())
						break search;
					int l0 = lineOf(lineStart, i), l1 = lineOf(lineStart, i + k - 1);
					String shown = para.substring(lineStart[l0], i) + "<H>" + para.substring(i, i + k) + "</H>"
							+ para.substring(i + k, lineStart[l1 + 1]);
					if (listener != null)
						listener.newResult(shown, pi + 1);
					xml.append("<result page=\"").append(pi + 1).append("\">");
					for (int l = l0; l <= l1; l++) {
						Line line = lines.get(a + l);
						int c0 = Math.max(i, lineStart[l]) - lineStart[l];
						int c1 = Math.min(i + k, lineStart[l + 1]) - 1 - lineStart[l];
						Rect r = lineRect(line, c0, c1);
						xml.append("<rect l=\"").append(r.left).append("\" t=\"").append(r.top)
								.append("\" r=\"").append(r.right).append("\" b=\"").append(r.bottom).append("\"/>");
					}
					xml.append("<text>").append(escape(shown)).append("</text></result>");
					i += k;
				}
				a = b + 1;
			}
		}
		xml.append("</results>");
		return xml.toString().getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * The catalog as UTF-8 XML: <items><item><name>heading</name><dest type="0" page="P" x="0"
	 * y="top of the heading"/></item>...</items>, in document order, one level; an empty
	 * <items></items> when the document has no heading. null for an unknown handle.
	 */
	public static byte[] GetCatalogXML(long handle) {
		Doc doc = docs.get(handle);
		if (doc == null)
			return null;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><items>");
		for (Heading h : doc.headings) {
			xml.append("<item><name>").append(escape(h.title)).append("</name><dest type=\"0\" page=\"").append(h.page)
					.append("\" x=\"0\" y=\"").append(h.top).append("\"/></item>");
		}
		xml.append("</items>");
		return xml.toString().getBytes(Charset.forName("UTF-8"));
	}

	// ---------------------------------------------------------------- helpers

	private static CAJObject failed(String path, int code) {
		long errorHandle = nextHandle.getAndIncrement();
		errors.put(errorHandle, code);
		log("OpenEx " + path + " failed, error " + code);
		return new CAJObject(path, 0, errorHandle);
	}

	private static Page getPage(long handle, int page) {
		Doc doc = docs.get(handle);
		if (doc == null || page < 1 || page > doc.pages.size())
			return null;
		return doc.pages.get(page - 1);
	}

	private static Rect lineRect(Line line, int c0, int c1) {
		return new Rect(line.x[c0], line.top, line.x[c1] + line.adv[c1], line.top + line.height);
	}

	/** The index j with lineStart[j] <= i < lineStart[j + 1]. */
	private static int lineOf(int[] lineStart, int i) {
		int j = 0;
		while (lineStart[j + 1] <= i)
			j++;
		return j;
	}

	private static boolean isWide(char c) {
		return (c >= 0x1100 && c <= 0x115F) || (c >= 0x2E80 && c <= 0xA4CF) || (c >= 0xAC00 && c <= 0xD7A3)
				|| (c >= 0xF900 && c <= 0xFAFF) || (c >= 0xFE30 && c <= 0xFE4F) || (c >= 0xFF00 && c <= 0xFF60)
				|| (c >= 0xFFE0 && c <= 0xFFE6);
	}

	/** Lays the text out on pages (form described at the top of this file). */
	private static Doc layout(String text) {
		Doc doc = new Doc();
		int bodyFont = baseFontSize * 100;
		int headingFont = bodyFont * 7 / 5;
		int paragraph = 0;
		String[] sections = text.split("\f");
		if (sections.length == 0)
			sections = new String[] { "" };
		for (String section : sections) {
			Page page = new Page();
			doc.pages.add(page);
			int y = MARGIN;
			for (String raw : section.split("\n")) {
				raw = raw.replace("\r", "").replace('\t', ' ');
				boolean heading = raw.startsWith("# ");
				String s = heading ? raw.substring(2) : raw;
				int font = heading ? headingFont : bodyFont;
				int height = font * 3 / 2;
				if (s.length() == 0) {
					if (!page.lines.isEmpty())
						y += height;
					continue;
				}
				paragraph++;
				int n = s.length();
				for (int i = 0; i < n;) {
					// take characters while they fit; break after the last space if a word would be cut
					int w = 0, j = i, lastSpace = -1;
					while (j < n) {
						int a = isWide(s.charAt(j)) ? font : font * 3 / 5;
						if (w + a > TEXT_WIDTH && j > i)
							break;
						if (s.charAt(j) == ' ')
							lastSpace = j;
						w += a;
						j++;
					}
					int end = j;
					if (j < n && s.charAt(j) == ' ')
						end = j + 1;
					else if (j < n && lastSpace > i)
						end = lastSpace + 1;

					if (y + height > PAGE_HEIGHT - MARGIN && !page.lines.isEmpty()) {
						page = new Page();
						doc.pages.add(page);
						y = MARGIN;
					}
					Line line = new Line();
					line.text = s.substring(i, end);
					line.x = new int[end - i];
					line.adv = new int[end - i];
					int x = MARGIN;
					for (int c = i; c < end; c++) {
						line.x[c - i] = x;
						line.adv[c - i] = isWide(s.charAt(c)) ? font : font * 3 / 5;
						x += line.adv[c - i];
					}
					line.top = y;
					line.height = height;
					line.font = font;
					line.heading = heading;
					line.paragraph = paragraph;
					line.endsParagraph = end == n;
					if (heading && i == 0) {
						Heading h = new Heading();
						h.title = s;
						h.page = doc.pages.size();
						h.top = y;
						doc.headings.add(h);
					}
					page.lines.add(line);
					y += height;
					i = end;
				}
			}
		}
		return doc;
	}

	/**
	 * Downloads url into the DocumentPath folder, under the last segment of the URL's path
	 * ("document" when it has none). Returns the file's path, or null on any failure.
	 */
	private static String download(String url) {
		String dir = sysMetrics.get("DocumentPath");
		if (dir == null) {
			log("download " + url + ": no DocumentPath");
			return null;
		}
		HttpURLConnection conn = null;
		try {
			URL u = new URL(url);
			String name = new File(URLDecoder.decode(u.getPath(), "UTF-8")).getName();
			if (name.length() == 0)
				name = "document";
			conn = (HttpURLConnection) u.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				log("download " + url + ": HTTP " + conn.getResponseCode());
				return null;
			}
			new File(dir).mkdirs();
			File target = new File(dir, name);
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			log("download " + url + " -> " + target);
			return target.getAbsolutePath();
		} catch (IOException e) {
			log("download " + url + ": " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static byte[] readFile(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void log(String message) {
		String path = logPath;
		if (path == null || logLevel <= 0)
			return;
		try {
			FileWriter writer = new FileWriter(path, true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + message + "\n");
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
