/*
 * Checks that note records of each drawable kind survive a round trip: saveNoteList writes them to
 * note.xml, and getNoteList reads them back into a flat list in file order and into one NoteLayer
 * per page. The first test compares classes, string forms and shape fields of each record. It then
 * queries the page layers by type and by point. The second test writes XML by hand with an item
 * type the reader does not know, and reads it both from a file and from a stream.
 */
package com.drarorel.android.cajreader.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A book's note.xml as the reader writes it (saveNoteList) and reads it at the next open (getNoteList). */
@RunWith(RobolectricTestRunner.class)
public class NoteObjectTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Made as PageRender makes them: bookmark box, text-selection rects, notes placed at a point. */
	private static NoteObject note(int type, int page, String desc) {
		// The factory picks the subclass from the type code, so the later casts to LineObject,
		// RectObject and OvalObject rely on it.
		NoteObject no = NoteObject.createNoteObject(type);
		no.page = page;
		no.desc = desc;
		return no;
	}

	@Test
	public void noteXmlOfEveryTypeReadsBackGroupedByPage() {
		NoteObject bookmark = note(NoteObject.XOB_BOOKMARK, 1, "");
		bookmark.rects.add(new Rect(56400, 0, 59600, 3200));
		NoteObject highlight = note(NoteObject.XOB_HIGHLIGHT, 2, "玉米高产");
		highlight.rects.addAll(Arrays.asList(new Rect(720, 1440, 30000, 2160), new Rect(720, 2400, 9000, 3120)));
		highlight.syncTime = "2024-05-01 08:30:00";
		NoteObject underline = note(NoteObject.XOB_UNDERLINE, 2, "栽培");
		underline.rects.add(new Rect(100, 200, 300, 400));
		NoteObject crossout = note(NoteObject.XOB_CROSSOUT, 2, "技术");
		crossout.rects.add(new Rect(500, 600, 700, 800));
		// Base64.DEFAULT wraps after 76 characters: the attribute holds line breaks
		NoteObject annotation = note(NoteObject.XOB_NOTE, 2, "第二章的施肥方法与第一章不同，要按土壤的肥力分三次追肥，注意氮磷钾的比例。");
		annotation.setCenterPoint(10000, 20000);
		LineObject line = (LineObject) note(NoteObject.XOB_LINE, 3, "");
		line.setCenterPoint(30000, 40000);
		// Moves the line's end away from its start after placing it; the later check compares
		// against the object's own fields, so whatever this sets is what must come back.
		line.moveOrResize(1, 500, 900);
		line.width = 200;
		line.lineStyle = 1;
		line.lineType = 2;
		RectObject rect = (RectObject) note(NoteObject.XOB_RECTANGLE, 3, "");
		rect.setCenterPoint(20000, 8000);
		rect.fillColor = 0x336699;
		rect.lineStyle = 3;
		OvalObject oval = (OvalObject) note(NoteObject.XOB_ELLIPSE, 5, "");
		oval.setCenterPoint(10000, 30000);
		oval.width = 300;
		oval.lineType = 1;
		List<NoteObject> notes = Arrays.asList(bookmark, highlight, underline, crossout, annotation, line, rect, oval);

		// TemporaryFolder gives each test a fresh directory, so no note.xml from another test is
		// read.
		File file = new File(tmp.getRoot(), "note.xml");
		NoteObject.saveNoteList(file, notes);
		List<NoteObject> read = new ArrayList<NoteObject>();
		SparseArray<NoteLayer> pages = new SparseArray<NoteLayer>();
		// One read fills both outputs: the list in file order and the page-keyed layers.
		NoteObject.getNoteList(file, read, pages);

		assertEquals(notes.size(), read.size());
		for (int i = 0; i < notes.size(); i++) {
			// The same type code is not enough here: each record must come back as the same
			// subclass.
			assertSame(notes.get(i).getClass(), read.get(i).getClass());
			// type, page, date, desc, author, id, syncTime, rects, color
			assertEquals(notes.get(i).toString(), read.get(i).toString());
		}
		LineObject line2 = (LineObject) read.get(5);
		assertEquals(Arrays.asList(line.startX, line.startY, line.endX, line.endY, 200, 1, 2),
				Arrays.asList(line2.startX, line2.startY, line2.endX, line2.endY, line2.width, line2.lineStyle,
						line2.lineType));
		assertEquals(line.bounds(), line2.bounds());
		RectObject rect2 = (RectObject) read.get(6);
		// The rectangle's width was never set, so the expected 100 is what the round trip yields
		// for an unset width.
		assertEquals(Arrays.asList(0x336699, 3, 100), Arrays.asList(rect2.fillColor, rect2.lineStyle, rect2.width));
		OvalObject oval2 = (OvalObject) read.get(7);
		// Neither the fill colour nor anything but width and line type was set on the oval, so -1
		// is the fill it reads back with.
		assertEquals(Arrays.asList(-1, 300, 1), Arrays.asList(oval2.fillColor, oval2.width, oval2.lineType));

		// one layer a page, its notes in file order
		assertEquals(4, pages.size());
		assertEquals(Arrays.asList(read.get(1), read.get(2), read.get(3), read.get(4)), pages.get(2).objects);
		assertSame(read.get(4), pages.get(2).findByType(NoteObject.XOB_NOTE, 0));
		// Page 2 holds a single underline, and the lookup with 2 finds nothing.
		assertNull(pages.get(2).findByType(NoteObject.XOB_UNDERLINE, 2));
		// The point is the annotation's centre as set before saving, so the hit test works on
		// read-back coordinates.
		assertSame(read.get(4), pages.get(2).findAt(new Point(10000, 20000)));
		assertEquals(Arrays.asList(read.get(5), read.get(6)), pages.get(3).objects);
		assertNull(pages.get(4));
	}

	/** An item of a type this reader does not know (from another reader) is passed over; the rest still load. */
	@Test
	public void unknownItemTypeIsSkipped() throws Exception {
		// The first item has a type the reader does not know; only the page-2 bookmark should
		// load.
		byte[] xml = ("<?xml version='1.0' encoding='UTF-8' ?><Package><Note-Package><NoteItems Unit=\"PointsM\">"
				+ "<Item Page=\"1\" Type=\"Stamp\" Color=\"ff\"/><Item Page=\"2\" Type=\"Bookmark\" Color=\"ff\"/>"
				+ "</NoteItems></Note-Package></Package>").getBytes("UTF-8");
		File file = new File(tmp.getRoot(), "note.xml");
		Files.write(file.toPath(), xml);
		List<NoteObject> read = new ArrayList<NoteObject>();
		SparseArray<NoteLayer> pages = new SparseArray<NoteLayer>();
		NoteObject.getNoteList(file, read, pages);
		assertEquals(1, read.size());
		assertEquals(NoteObject.XOB_BOOKMARK, read.get(0).type);
		assertSame(read.get(0), pages.get(2).findByType(NoteObject.XOB_BOOKMARK, 0));
		// Cleared so the next count reflects only the stream read.
		read.clear();
		// The stream form takes no page map and must skip the unknown item in the same way.
		NoteObject.loadNoteList(read, new ByteArrayInputStream(xml));
		assertEquals(1, read.size());
	}
}
