/*
 * A bookmark note drawn as a shared icon bitmap in a square whose top-left corner is the stored
 * point. load reads that point from the first non-blank PT child and builds a 3200-unit square.
 * save writes the square's left and top back, so the point round-trips unchanged.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import com.drarorel.android.cajreader.NonBlankNodeList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class Bookmark extends NoteObject {
	public static Bitmap icon = null;

	public Bookmark(int type, int color) {
		super(type, color);
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point scroll, float scalefactor) {
		super.draw(canvas, paint, scroll, scalefactor);
		// With no rects nothing is drawn, as when no PT child was loaded.
		if (rects.size() > 0) {
			Rect r = PointtoDP(rects.get(0), scalefactor);
			r.offset(scroll.x, scroll.y);
			if (icon != null)
				canvas.drawBitmap(icon, null, r, paint);
		}
	}

	@Override
	public void load(Node nodeAnnot) {
		loadProperty(nodeAnnot);
		NonBlankNodeList nl = new NonBlankNodeList(nodeAnnot.getChildNodes());
		if (nl != null) {
			Node nodePT = nl.item(0);
			if (nodePT != null && nodePT.getNodeName().equals("PT")) {
				NamedNodeMap attrs = nodePT.getAttributes();
				int x = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
				int y = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
				// x=100, y=200 gives Rect(100, 200, 3300, 3400).
				Rect r = new Rect(x, y, x + 3200, y + 3200);
				rects.add(r);
			}
		}
	}

	@Override
	public void save(XmlSerializer serializer) {
		saveProperty(serializer);
		try {
			// An empty list writes only the base properties and no PT tag.
			if (rects.size() > 0) {
				serializer.startTag("", "PT");
				serializer.attribute("", "x", Integer.toString(rects.get(0).left));
				serializer.attribute("", "y", Integer.toString(rects.get(0).top));
				serializer.endTag("", "PT");
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
