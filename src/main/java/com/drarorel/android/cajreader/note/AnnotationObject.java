/*
 * A selectable note shown as a shared icon bitmap and stored as a square of half-size 2400 around
 * a point. load reads that point from the first non-blank PT child, setCenterPoint builds the same
 * square, and save writes its center back. A loaded point therefore survives a save unchanged.
 * draw, save and hit testing use only rects.get(0).
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import com.drarorel.android.cajreader.NonBlankNodeList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class AnnotationObject extends NoteObject {
	public static Bitmap icon = null;
	
	public AnnotationObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, Point scroll, float scalefactor) {
		super.draw(canvas, paint, scroll, scalefactor);
		// The icon is stretched to fill the scaled rect. When the note is selected, a dashed blue
		// outline is drawn 10 pixels outside it, and the path effect is cleared afterward.
		Rect r = PointtoDP(rects.get(0), scalefactor);
		r.offset(scroll.x, scroll.y);
		if (icon != null)
			canvas.drawBitmap(icon, null, r, paint);
		if (isSelected) {
			paint.setColor(Color.BLUE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setPathEffect(new DashPathEffect(new float[] { 10, 5, 8, 5 }, 0));
			paint.setStrokeWidth(1);
			r.inset(-10, -10);
			canvas.drawRect(r, paint);
			paint.setPathEffect(null);
		}
	}
	
	@Override
	public void load(Node nodeAnnot) {
		loadProperty(nodeAnnot);
		NonBlankNodeList nl = new NonBlankNodeList(nodeAnnot.getChildNodes());
		if (nl != null) {
			Node nodePT = nl.item(0);
			if (nodePT.getNodeName().equals("PT")) {
				NamedNodeMap attrs = nodePT.getAttributes();
				// x=5000, y=6000 becomes Rect(2600, 3600, 7400, 8400), whose center is again
				// (5000, 6000).
				int x = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
				int y = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
				int h = 2400;
				int w = 2400;
				rects.add(new Rect(x - w, y - h, x + w, y + h));
			}
		}
	}
	
	@Override
	public int resizeBoxHitTest(int hittestx, int hittesty, float scalefactor) {
		boolean hittested = false;
		Rect r = PointtoDP(rects.get(0), scalefactor);
		if (r.contains(hittestx, hittesty))
			hittested = true;
		// 8 is returned for any hit inside the icon; no resize corner is tested.
		return hittested ? 8 : -1;
	}
	
	@Override
	public void save(XmlSerializer serializer) {
		saveProperty(serializer);
		try {
			if (rects != null && rects.size() >= 1) {
				serializer.startTag("", "PT");
				serializer.attribute("", "x", Integer.toString(rects.get(0).centerX()));
				serializer.attribute("", "y", Integer.toString(rects.get(0).centerY()));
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
	
	@Override
	public void setCenterPoint(int x, int y) {
		int h = 2400;
		int w = 2400;
		// Appends rather than replaces, so a second call leaves rects.get(0) unchanged.
		rects.add(new Rect(x - w, y - h, x + w, y + h));		
	}

}
