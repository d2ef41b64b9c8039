/*
 * Notes on document pages are created, stored and edited here, and each note keeps one or more
 * rectangles on its page. When a note list is read, the XML is parsed, each Item's Type text is
 * mapped to a type code, the matching subclass is built, and load fills its attributes and then
 * its RC rectangles. Notes may also be grouped into a NoteLayer per page. Saving writes the same
 * layout back: the package tags, then each note's attributes through saveProperty and its RC
 * children through saveRect. For editing, resizeBoxHitTest returns a handle index that
 * moveOrResize applies to the first rectangle, and sort puts that rectangle's edges back in order.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.drarorel.android.cajreader.AppConfig;
import com.drarorel.android.cajreader.PageLayer;
import com.drarorel.android.cajreader.R;
import com.drarorel.android.cajreader.utils.GeneralUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class NoteObject {
	public static final int XOB_BOOKMARK = 0;
	public static final int XOB_HIGHLIGHT = 1;
	public static final int XOB_CROSSOUT = 2;
	public static final int XOB_UNDERLINE = 3;
	public static final int XOB_LINE = 4;
	public static final int XOB_NOTE = 5;
	public static final int XOB_RECTANGLE = 9;
	public static final int XOB_ELLIPSE = 10;

	/** 将DP单位转换为点单位 */
	public static int DPtoPoint(int x, float ratio) {
		// Converts from the unit used in XML to DP by passing 7200 before ratio to
		// PageLayer.proportion; the PointtoDP methods pass the two in the other order.
		return (int) (PageLayer.proportion(x, 7200.0F, ratio));
	}

	/** 将DP单位转换为点单位 */
	public static Point DPtoPoint(Point p, float ratio) {
		Point temp = new Point();
		// Each coordinate is converted on its own and cut to an int, and a new Point is returned,
		// so the argument is left unchanged.
		temp.x = (int) PageLayer.proportion(p.x, 7200.0F, ratio);
		temp.y = (int) PageLayer.proportion(p.y, 7200.0F, ratio);

		return temp;
	}

	/** 将点单位转换为DP单位 */
	public static int PointtoDP(int x, float ratio) {
		return (int) (PageLayer.proportion(x, ratio, 7200.0F));
	}

	/** 将点单位转换为DP单位 */
	public static Point PointtoDP(Point p, float ratio) {
		Point temp = new Point();
		temp.x = (int) PageLayer.proportion(p.x, ratio, 7200.0F);
		temp.y = (int) PageLayer.proportion(p.y, ratio, 7200.0F);

		return temp;
	}

	/** 将点单位转换为DP单位 */
	public static Rect PointtoDP(Rect rect, float ratio) {
		Rect temp = new Rect();
		// All four edges are converted the same way into a new Rect; resizeBoxHitTest uses this to
		// compare a stored rectangle with touch coordinates.
		temp.left = (int) PageLayer.proportion(rect.left, ratio,
				7200.0F);
		temp.top = (int) PageLayer.proportion(rect.top, ratio,
				7200.0F);
		temp.right = (int) PageLayer.proportion(rect.right, ratio,
				7200.0F);
		temp.bottom = (int) PageLayer.proportion(rect.bottom, ratio,
				7200.0F);

		return temp;
	}

	private static NoteLayer getOrCreatePageGroup(
			SparseArray<NoteLayer> pageArray, int page, boolean create) {
		// With create false an absent page gives null; with create true a new NoteLayer is stored
		// under that page number, so later notes for the page reuse it.
		NoteLayer group = pageArray.get(page);
		if (group == null && create) {
			group = new NoteLayer(page);
			pageArray.put(page, group);

		}

		return group;
	}

	/** 创建注释对象 */
	public static NoteObject createNoteObject(int type) {
		NoteObject no = null;
		// Each known type gets its own subclass and default colour; any other code, including 6, 7
		// and 8, leaves no as null, and callers skip the item.
		switch (type) {
		case XOB_BOOKMARK:
			no = new Bookmark(type, Color.BLUE);
			break;
		case XOB_HIGHLIGHT:
			no = new HighlightObject(type, Color.YELLOW);
			break;
		case XOB_UNDERLINE:
			no = new UnderlineObject(type, Color.RED);
			break;
		case XOB_CROSSOUT:
			no = new StrikeThroughObject(type, Color.BLUE);
			break;
		case XOB_NOTE:
			no = new AnnotationObject(type, Color.BLUE);
			break;
		case XOB_LINE:
			no = new LineObject(type, Color.RED);
			break;
		case XOB_RECTANGLE:
			no = new RectObject(type, Color.RED);
			break;
		case XOB_ELLIPSE:
			no = new OvalObject(type, Color.RED);
			break;
		default:
			break;
		}

		return no;
	}

	/** 获取注释列表 */
	public static void getNoteList(File file, List<NoteObject> quoteList,
			SparseArray<NoteLayer> pageArray) {
		NodeList nl;
		NoteObject no;
		int type;
		NoteLayer group;

		// If the file is missing, the absence is only logged, and both the list and the page array
		// stay as they were.
		if (file.exists()) {
			Log.d("NoteObject", file.getAbsolutePath() + " exists");

			try {
				DocumentBuilderFactory dbf = DocumentBuilderFactory
						.newInstance();
				// Coalescing joins CDATA into text nodes, so each attribute value and child reads
				// as a single node.
				dbf.setCoalescing(true);
				dbf.setIgnoringElementContentWhitespace(true);

				DocumentBuilder builder = dbf.newDocumentBuilder();
				Document doc = builder.parse(file);
				Element root = doc.getDocumentElement();
				// Only the first Note-Package element is used; the notes must sit in its first
				// child, which must be named NoteItems, or nothing is loaded.
				Node node = root.getElementsByTagName("Note-Package").item(0);

				nl = node.getChildNodes(); // 得到子节点列表
				if (nl != null) {
					node = nl.item(0);
					if (node.getNodeName().equals("NoteItems")) {
						// 得到各个属性
						nl = node.getChildNodes();
						for (int i = 0; i < nl.getLength(); i++) {
							node = nl.item(i);
							// An unknown Type string maps to -1, createNoteObject then returns
							// null, and that item is skipped without stopping the loop.
							type = getNoteType(node.getAttributes()
									.getNamedItem("Type").getNodeValue());
							no = createNoteObject(type);
							if (no == null) {
								continue;
							}
							no.load(node);
							// Each note that loads goes both into the flat list and into the layer
							// for its page, so the two collections hold the same objects.
							quoteList.add(no);

							group = getOrCreatePageGroup(pageArray, no.page,
									true);
							group.add(no);
						}
					}
				}
			} catch (ParserConfigurationException e) {
				// A parse or IO failure ends the load here; notes added before the failure stay in
				// both collections.
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Log.d("NoteObject", file.getAbsolutePath() + "not exists");
		}
	}

	public static int getNoteType(String typeString) {
		// Stays -1 for any text not matched below; the matches are exact and case-sensitive, and
		// they mirror getTypeString.
		int type = -1;

		if (typeString.equals("Highlight")) {
			type = NoteObject.XOB_HIGHLIGHT;

		} else if (typeString.equals("Underline")) {
			type = NoteObject.XOB_UNDERLINE;

		} else if (typeString.equals("Crossout")) {
			type = NoteObject.XOB_CROSSOUT;

		} else if (typeString.equals("Bookmark")) {
			type = NoteObject.XOB_BOOKMARK;

		} else if (typeString.equals("Note")) {
			type = NoteObject.XOB_NOTE;

		} else if (typeString.equals("Line")) {
			type = NoteObject.XOB_LINE;

		} else if (typeString.equals("Rectangle")) {
			type = NoteObject.XOB_RECTANGLE;

		} else if (typeString.equals("Ellipse")) {
			type = NoteObject.XOB_ELLIPSE;
		}

		return type;
	}

	public static NoteObject loadNote(InputStream ins) {
		NoteObject no = null;
		Element root;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(true);
			dbf.setIgnoringElementContentWhitespace(true);

			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(ins);
			root = doc.getDocumentElement();
			// The root element must itself be one note with a Type attribute, unlike the list
			// readers, which look under Note-Package.
			if (root != null) {
				int type = getNoteType(root.getAttributes()
						.getNamedItem("Type").getNodeValue());
				no = NoteObject.createNoteObject(type);
				if (no != null) {
					no.load(root);
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Returns null when the type is unknown or parsing fails; the stream is not closed here.
		return no;
	}

	/**
	 * Reads the same layout as getNoteList but from a stream, and only adds notes to the list,
	 * with no page grouping.
	 */
	public static void loadNoteList(List<NoteObject> quoteList,
			InputStream ins) {
		NoteObject no;
		NodeList nl;
		int type;

		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(true);
			dbf.setIgnoringElementContentWhitespace(true);

			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(ins);
			Element root = doc.getDocumentElement();
			Node node = root.getElementsByTagName("Note-Package").item(0);

			nl = node.getChildNodes(); // 得到子节点列表
			if (nl != null) {
				node = nl.item(0);
				if (node.getNodeName().equals("NoteItems")) {
					// 得到各个属性
					nl = node.getChildNodes();
					for (int i = 0; i < nl.getLength(); i++) {
						node = nl.item(i);
						type = getNoteType(node.getAttributes()
								.getNamedItem("Type").getNodeValue());
						no = createNoteObject(type);
						if (no == null) {
							continue;
						}
						no.load(node);
						quoteList.add(no);
					}
				}
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** 保存注释列表 */
	public static void saveNoteList(File file, List<NoteObject> objectList) {
		FileOutputStream outStream = null;
		OutputStreamWriter writer = null;

		try {
			// FileOutputStream replaces any content already in the file.
			outStream = new FileOutputStream(file);
			writer = new OutputStreamWriter(outStream);
			saveNoteList(objectList, writer);

			// The writer is closed first so that its buffered text reaches the file.
			writer.close();
			outStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Writes the whole package to the writer but does not close it, so the caller owns the writer.
	 */
	public static void saveNoteList(List<NoteObject> objectList, Writer writer) {
		XmlSerializer serializer;
		NoteObject no;

		try {
			serializer = Xml.newSerializer();
			serializer.setOutput(writer);

			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "Package");
			serializer.startTag("", "Note-Package");
			serializer.startTag("", "NoteItems");

			// These attributes belong to NoteItems, and they must be written right after its start
			// tag, before the first Item child opens.
			serializer.attribute("", "Unit", "PointsM");
			serializer.attribute("", "IsImport", "False");
			serializer.attribute("", "ReadOnly", "False");
			serializer.attribute("", "TextEncode1", "Unicode");
			serializer.attribute("", "Author", "Default");
			serializer.attribute("", "Version", "1.1");

			for (int i = 0; i < objectList.size(); i++) {

				serializer.startTag("", "Item");
				no = objectList.get(i);
				// Each note writes its attributes onto its Item tag and then its RC children
				// inside it, which is the layout load reads back.
				no.save(serializer);
				serializer.endTag("", "Item");
			}

			serializer.endTag("", "NoteItems");
			serializer.endTag("", "Note-Package");
			serializer.endTag("", "Package");
			serializer.endDocument();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Used as the attribute name for syncTime, both when loading and when saving.
	 */
	public final String SYNCTIME = "sycnTime";

	public String author;

	/**
	 * False unless set; canSelect() returns this value.
	 */
	public boolean canSelect = false;

	public int color;
	public String date;

	public String desc = "";
	/** 注释ID */
	public String id;

	public boolean isSelected = false;
	public int page;
	/**
	 * The note's rectangles; PointtoDP is applied to them before they are compared with screen
	 * coordinates. Editing and sort work on the first one only, so these calls need at least one
	 * rectangle.
	 */
	public List<Rect> rects = new ArrayList<Rect>();

	public String syncTime;
	/** 注释类型 */
	public int type;

	public NoteObject(int type, int color) {
		this.color = color;
		this.type = type;
		date = GeneralUtil.getTodayString();
		// The date and random id are defaults for a new note; loadProperty overwrites them when
		// the XML carries Date or id.
		id = GeneralUtil.randomString(16);
	}

	/**
	 * style: 0 = corner handle, 1 = left/right center handle,
	 * 2 = top/bottom center handle
	 */
	protected void drawHandleMarks(Path path, int x, int y, int style) {
		// Integer halves: resizeBoxWidth 20 gives hw 10 and sl 5, and 21 gives the same.
		int hw = AppConfig.resizeBoxWidth / 2;
		int sl = hw / 2;

		// Style 0 draws two ticks of length sl at each corner of a square of side 2*hw centred on
		// (x, y). At (100, 100) with hw 10, that square runs from 90 to 110.
		if (style == 0) {
			path.moveTo(x - hw, y - hw);
			path.lineTo(x - hw + sl, y - hw);
			path.moveTo(x - hw, y - hw);
			path.lineTo(x - hw, y - hw + sl);

			path.moveTo(x + hw, y - hw);
			path.lineTo(x + hw - sl, y - hw);
			path.moveTo(x + hw, y - hw);
			path.lineTo(x + hw, y - hw + sl);

			path.moveTo(x + hw, y + hw);
			path.lineTo(x + hw - sl, y + hw);
			path.moveTo(x + hw, y + hw);
			path.lineTo(x + hw, y + hw - sl);

			path.moveTo(x - hw, y + hw);
			path.lineTo(x - hw + sl, y + hw);
			path.moveTo(x - hw, y + hw);
			path.lineTo(x - hw, hw + y - sl);

		} else if (style == 1) {
			// Style 1 draws the full left and right sides, each with short caps toward the centre.
			path.moveTo(x - hw, y - hw);
			path.lineTo(x - hw + sl, y - hw);
			path.moveTo(x - hw, y - hw);
			path.lineTo(x - hw, y + hw);
			path.lineTo(x - hw + sl, y + hw);

			path.moveTo(x + hw, y - hw);
			path.lineTo(x + hw - sl, y - hw);
			path.moveTo(x + hw, y - hw);
			path.lineTo(x + hw, y + hw);
			path.lineTo(x + hw - sl, hw + y);

		} else if (style == 2) {
			// Style 2 draws the full top and bottom sides, plus short drops at each end.
			path.moveTo(x - hw, y - hw);
			path.lineTo(x + hw, y - hw);
			path.lineTo(x + hw, y - hw + sl);

			path.moveTo(x + hw, y + hw - sl);
			path.lineTo(x + hw, y + hw);
			path.lineTo(x - hw, y + hw);
			path.lineTo(x - hw, y + hw - sl);

			path.moveTo(x - hw, y - hw);
			path.lineTo(x - hw, y - hw + sl);

		}
	}

	public Rect bounds() {
		// Unites every rectangle into one; with no rectangles the result is an empty Rect at 0,0.
		Rect rect = new Rect();

		if (rects.size() > 0) {
			for (int i = 0; i < rects.size(); i++) {
				Rect rc = rects.get(i);
				if (i == 0) {
					rect.set(rc);

				} else {
					rect.union(rc);
				}
			}
		}

		return rect;
	}

	public boolean canSelect() {
		return this.canSelect;
	}

	public void draw(Canvas canvas, Paint paint, Point pt, float ratio) {
		/** 实现在子类中 */
	}

	/**
	 * Draws nothing unless the note is selected; the caller's paint is left with blue colour,
	 * stroke style and width 1.
	 */
	protected void drawSelection(Canvas canvas, Paint paint, Rect rect) {
		if (!this.isSelected) {
			return;

		}

		paint.setColor(Color.BLUE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);

		Path path = new Path();

		// Corner handles use style 0, the top and bottom centres use style 2, and the left and
		// right centres use style 1, all in a single path drawn once.
		drawHandleMarks(path, rect.left, rect.top, 0);
		drawHandleMarks(path, rect.left, rect.bottom, 0);
		drawHandleMarks(path, rect.right, rect.top, 0);
		drawHandleMarks(path, rect.right, rect.bottom, 0);

		drawHandleMarks(path, rect.centerX(), rect.top, 2);
		drawHandleMarks(path, rect.centerX(), rect.bottom, 2);
		drawHandleMarks(path, rect.left, rect.centerY(), 1);
		drawHandleMarks(path, rect.right, rect.centerY(), 1);

		canvas.drawPath(path, paint);
	}

	public String getTypeString() {
		// Unknown types give an empty string, which getNoteType would read back as -1.
		String typeString = "";

		switch (type) {
		case XOB_BOOKMARK:
			typeString = "Bookmark";
			break;
		case XOB_HIGHLIGHT:
			typeString = "Highlight";
			break;
		case XOB_UNDERLINE:
			typeString = "Underline";
			break;
		case XOB_CROSSOUT:
			typeString = "Crossout";
			break;
		case XOB_NOTE:
			typeString = "Note";
			break;
		case XOB_LINE:
			typeString = "Line";
			break;
		case XOB_RECTANGLE:
			typeString = "Rectangle";
			break;
		case XOB_ELLIPSE:
			typeString = "Ellipse";
			break;

		default:
			break;
		}

		return typeString;
	}

	public int getTypeStringResId() {
		// Returns string resource ids for display; an unknown type falls back to text_empty.
		int strId = 0;
		switch (type) {
		case XOB_BOOKMARK:
			strId = R.string.text_bookmark;
			break;
		case XOB_HIGHLIGHT:
			strId = R.string.text_highlight;
			break;
		case XOB_UNDERLINE:
			strId = R.string.text_underline;
			break;
		case XOB_CROSSOUT:
			strId = R.string.text_strikethrough;
			break;
		case XOB_NOTE:
			strId = R.string.text_note;
			break;
		case XOB_LINE:
			strId = R.string.text_line;
			break;
		case XOB_RECTANGLE:
			strId = R.string.text_rectangle;
			break;
		case XOB_ELLIPSE:
			strId = R.string.text_ellipse;
			break;

		default:
			strId = R.string.text_empty;
			break;
		}

		return strId;
	}

	public boolean hitTest(Point pt) {
		boolean hit = false;
		Rect rect = null;

		// The point is tested against the union of all rectangles, in the same units as rects, so
		// it can hit gaps between them. With no rectangles the result is false.
		if (rects.size() > 0) {
			for (int i = 0; i < rects.size(); i++) {
				Rect rc = rects.get(i);
				if (rect == null) {
					rect = new Rect(rc);
				} else {
					rect.union(rc);

				}
			}

			// Rect.contains includes the left and top edges but not the right and bottom ones.
			hit = rect.contains(pt.x, pt.y);
		}

		return hit;
	}

	public boolean isSelected() {
		return isSelected;
	}

	/**
	 * The properties are read before the rectangles; loadRect appends to rects, so loading twice
	 * doubles them.
	 */
	public void load(Node node) {
		loadProperty(node);
		loadRect(node);
	}

	public void loadProperty(Node node) {
		Node attr;
		NamedNodeMap attrs = node.getAttributes();

		attr = attrs.getNamedItem("Page");
		// Without a Page attribute nothing else is read, and the constructor's defaults stay.
		if (attr == null) {
			return;
		}

		page = Integer.parseInt(attr.getNodeValue());

		attr = attrs.getNamedItem("Author");
		if (attr != null) {
			author = attr.getNodeValue();
		}

		attr = attrs.getNamedItem("id");
		if (attr != null) {
			id = attr.getNodeValue();
		}

		attr = attrs.getNamedItem(SYNCTIME);
		if (attr != null) {
			syncTime = attr.getNodeValue();
		}

		attr = attrs.getNamedItem("Color");
		if (attr != null) {

			// The hex text is parsed as a long so that eight digits do not overflow, then cut to
			// 32 bits with alpha forced on. For example, "ff0000" becomes 0xffff0000 and
			// "80ff0000" becomes 0xffff0000 as well.
			color = (int) Long.parseLong(attr.getNodeValue(), 16) | 0xff000000;
		}

		attr = attrs.getNamedItem("DescText");
		if (attr != null) {
			byte[] data;

			// DescText is Base64 of UTF-16 bytes, the same encoding saveProperty writes.
			data = Base64.decode(attr.getNodeValue(), Base64.DEFAULT);
			try {
				desc = new String(data, "UTF-16");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		attr = attrs.getNamedItem("Date");
		if (attr != null) {
			date = attr.getNodeValue();
		}

	}

	public void loadRect(Node node) {
		int l, t, r, b;
		NodeList nl;
		Node temp;

		nl = node.getChildNodes();
		if (nl != null) {
			for (int i = 0; i < nl.getLength(); i++) {
				temp = nl.item(i);
				// Only RC children are read; every RC must carry integer l, t, r and b attributes.
				if (temp.getNodeName().equals("RC")) {
					NamedNodeMap attrs = temp.getAttributes();
					l = Integer.parseInt(attrs.getNamedItem("l").getNodeValue());
					t = Integer.parseInt(attrs.getNamedItem("t").getNodeValue());
					r = Integer.parseInt(attrs.getNamedItem("r").getNodeValue());
					b = Integer.parseInt(attrs.getNamedItem("b").getNodeValue());

					Rect rc = new Rect(l, t, r, b);
					rects.add(rc);
				}
			}
		}

	}

	/**
	 * handle: 0-7 are the resize handles clockwise from the upper-left
	 * corner, 8 moves the whole rectangle
	 */
	public void moveOrResize(int handle, int dx, int dy) {
		// Only the first rectangle moves. Handles 0 to 7 run clockwise from the top-left corner
		// and match the indices resizeBoxHitTest returns. Deltas are in the rectangle's own units
		// and are not converted.
		Rect rect = rects.get(0);

		switch (handle) {
		case 0:
			// Edges can cross. Left 10 and right 50 with handle 7 and dx 60 give left 70; sort()
			// swaps them back to 50 and 70.
			rect.left += dx;
			rect.top += dy;
			break;

		case 1:
			rect.top += dy;

			break;

		case 2:
			rect.top += dy;
			rect.right += dx;
			break;

		case 3:
			rect.right += dx;
			break;

		case 4:
			rect.right += dx;
			rect.bottom += dy;
			break;

		case 5:
			rect.bottom += dy;
			break;

		case 6:
			rect.left += dx;
			rect.bottom += dy;
			break;

		case 7:
			rect.left += dx;
			break;

		case 8:
			rect.offset(dx, dy);
			break;

		// Any other handle, including -1 from a missed hit test, leaves the rectangle unchanged.
		default:
			break;
		}
	}

	/** Returns the handle index used by moveOrResize, or -1 if nothing is hit */
	public int resizeBoxHitTest(int x, int y, float ratio) {
		// x and y are screen coordinates, so the stored rectangle is converted with PointtoDP
		// before the handle squares of half-width hr are built around it.
		int hr = AppConfig.resizeBoxWidth / 2;

		Rect bound = PointtoDP(rects.get(0), ratio);
		Rect rc = new Rect();

		// Handles are tested in index order before the interior, so a touch near a corner picks
		// the handle even if it is inside the rectangle. On a rectangle smaller than a handle
		// square, the lower index wins.
		rc.set(bound.left - hr, bound.top - hr, bound.left + hr, bound.top + hr);
		if (rc.contains(x, y)) {
			return 0;
		}

		rc.set(bound.centerX() - hr, bound.top - hr, bound.centerX() + hr,
				bound.top + hr);
		if (rc.contains(x, y)) {
			return 1;
		}

		rc.set(bound.right - hr, bound.top - hr, bound.right + hr, bound.top
				+ hr);
		if (rc.contains(x, y)) {
			return 2;
		}

		rc.set(bound.right - hr, bound.centerY() - hr, bound.right + hr,
				bound.centerY() + hr);

		if (rc.contains(x, y)) {
			return 3;

		}

		rc.set(bound.right - hr, bound.bottom - hr, bound.right + hr,
				bound.bottom + hr);
		if (rc.contains(x, y)) {
			return 4;
		}

		rc.set(bound.centerX() - hr, bound.bottom - hr, bound.centerX() + hr,
				bound.bottom + hr);

		if (rc.contains(x, y)) {
			return 5;
		}

		rc.set(bound.left - hr, bound.bottom - hr, bound.left + hr,
				bound.bottom + hr);
		if (rc.contains(x, y)) {
			return 6;
		}

		rc.set(bound.left - hr, bound.centerY() - hr, bound.left + hr,
				hr + bound.centerY());

		if (rc.contains(x, y)) {
			return 7;
		}

		// Inside the rectangle but outside every handle means a move, so the result is 8.
		if (bound.contains(x, y)) {
			return 8;
		}

		return -1;
	}

	public void save(XmlSerializer serializer) {
		saveProperty(serializer);
		saveRect(serializer);
	}

	public void saveProperty(XmlSerializer serializer) {
		try {
			// These are attributes of the enclosing Item tag, so they must all be written before
			// saveRect opens its RC children.
			serializer.attribute("", "ReadOnly", "0");

			if (author != null) {
				serializer.attribute("", "Author", author);
			}

			if (id != null) {
				serializer.attribute("", "id", id);
			}

			if (syncTime != null) {
				serializer.attribute("", SYNCTIME, syncTime);
			}

			// Null author, id and syncTime are left out, but date is always written, so it must
			// not be null here.
			serializer.attribute("", "acp", "936");
			serializer.attribute("", "Page", Integer.toString(page));
			serializer.attribute("", "Type", getTypeString());
			serializer.attribute("", "Date", date);

			serializer.attribute("", "Color",
					Integer.toHexString(color & 0xffffffff));

			serializer
					.attribute("", "DescText", Base64.encodeToString(
							desc.getBytes("UTF-16"), Base64.DEFAULT));

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveRect(XmlSerializer serializer) {
		Rect rc;
		try {
			// Each rectangle becomes one RC child with its raw integer edges, in list order.
			for (int i = 0; i < rects.size(); i++) {
				rc = rects.get(i);
				serializer.startTag("", "RC");
				serializer.attribute("", "l", Integer.toString(rc.left));
				serializer.attribute("", "t", Integer.toString(rc.top));
				serializer.attribute("", "r", Integer.toString(rc.right));
				serializer.attribute("", "b", Integer.toString(rc.bottom));
				serializer.endTag("", "RC");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void setCenterPoint(int x, int y) {

	}

	public void setSelected(boolean v) {
		isSelected = v;
	}

	public void sort() {
		// Orders the first rectangle's edges after a resize may have crossed them; Rect.sort swaps
		// left with right and top with bottom when they are reversed.
		Rect rect = rects.get(0);
		rect.sort();
	}

	@Override
	public String toString() {
		return "NoteObject [SYNCTIME=" + SYNCTIME + ", color=" + color
				+ ", type=" + type + ", page=" + page + ", date=" + date
				+ ", desc=" + desc + ", author=" + author + ", id=" + id
				+ ", syncTime=" + syncTime + ", rects=" + rects
				+ ", canSelect=" + canSelect + "]";
	}

	public void update() {
		// Stamps the note with the current time, which saveProperty then writes under the SYNCTIME
		// attribute name.
		syncTime = GeneralUtil.getTodayStringTimeMillis();
	}
}
