// Stand-in for FBReader's reading activity (org.geometerplus.android.fbreader.FBReader), the
// ePub reader. It does not lay out books: it shows the book it was handed (file name, the extras
// Name and NotePath) and, for a readable ePub zip, the text of its first XHTML file with the tags
// stripped, or the list of its entries when it has none. Views are built in code. Its static
// members are the ones the reader library calls: openBook, initFBReader, createEpubThumbnail.
package org.geometerplus.android.fbreader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

import org.geometerplus.fbreader.book.Book;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FBReader extends Activity {

	/** A Book for an existing file whose name ends in .epub (any case), else null. */
	public static Book openBook(String path) {
		File file = new File(path);
		if (file.isFile() && path.toLowerCase().endsWith(".epub"))
			return new Book(path);
		return null;
	}

	/** The stand-in keeps no library state, so there is nothing to set up. */
	public static void initFBReader(Context context) {
	}

	/**
	 * Writes a width x height PNG to thumbFile: the ePub's cover image (the first image entry whose
	 * name contains "cover", else the first image entry) scaled to that size, or a white page with
	 * the file name when the book has no image. False when the book or the PNG cannot be read or
	 * written.
	 */
	public static boolean createEpubThumbnail(String epubFile, int width, int height, String thumbFile) {
		try {
			ZipFile zip = new ZipFile(epubFile);
			Bitmap thumb = null;
			try {
				ZipEntry cover = null;
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					String name = entry.getName().toLowerCase();
					if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
						if (cover == null || (name.contains("cover") && !cover.getName().toLowerCase().contains("cover")))
							cover = entry;
					}
				}
				if (cover != null) {
					InputStream in = zip.getInputStream(cover);
					Bitmap image = BitmapFactory.decodeStream(in);
					in.close();
					if (image != null)
						thumb = Bitmap.createScaledBitmap(image, width, height, true);
				}
			} finally {
				zip.close();
			}
			if (thumb == null) {
				thumb = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(thumb);
				canvas.drawColor(Color.WHITE);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setColor(Color.BLACK);
				paint.setTextSize(Math.max(8, width / 10));
				canvas.drawText(new File(epubFile).getName(), 4, height / 2, paint);
			}
			FileOutputStream out = new FileOutputStream(thumbFile);
			try {
				thumb.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri data = getIntent().getData();
		String path = data == null ? null : data.getPath();
		String name = getIntent().getStringExtra("Name");
		if (name != null)
			setTitle(name);

		StringBuilder text = new StringBuilder();
		text.append("文件：").append(path == null ? "" : new File(path).getName()).append('\n');
		text.append("Name：").append(name).append('\n');
		text.append("NotePath：").append(getIntent().getStringExtra("NotePath")).append("\n\n");
		if (path != null)
			text.append(bookContent(path));

		TextView view = new TextView(this);
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		view.setPadding(pad, pad, pad, pad);
		view.setText(text);
		ScrollView scroll = new ScrollView(this);
		scroll.addView(view);
		setContentView(scroll);
	}

	/** The text of the first XHTML/HTML entry without tags, else the entry list. */
	private static String bookContent(String path) {
		try {
			ZipFile zip = new ZipFile(path);
			try {
				StringBuilder entries = new StringBuilder();
				for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
					ZipEntry entry = e.nextElement();
					String name = entry.getName().toLowerCase();
					if (name.endsWith(".xhtml") || name.endsWith(".html") || name.endsWith(".htm")) {
						InputStream in = zip.getInputStream(entry);
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						byte[] buf = new byte[8192];
						int n;
						while ((n = in.read(buf)) > 0)
							bytes.write(buf, 0, n);
						in.close();
						String html = new String(bytes.toByteArray(), "UTF-8");
						// the head (title, styles) is not part of the page text
						html = html.replaceAll("(?is)<head.*?</head>", "");
						return Html.fromHtml(html).toString().trim();
					}
					entries.append(entry.getName()).append('\n');
				}
				return entries.toString();
			} finally {
				zip.close();
			}
		} catch (IOException e) {
			return "无法读取：" + e.getMessage();
		}
	}
}
