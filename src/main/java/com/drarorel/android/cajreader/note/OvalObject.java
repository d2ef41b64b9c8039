/*
 * Models an oval note whose bounding box is the first entry of rects, either made as a square
 * around a point or loaded from XML. draw strokes the whole oval inside that box and adds a
 * selection frame when selected. load reads two opposite corners from PT children and save writes
 * all four corners, so a saved note loads back to the same box.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class OvalObject extends NoteObject {

	public int fillColor = -1;
	public int lineStyle = 0;
	public int lineType = 0;
	public int width = 100;
	
	int startX, startY;
	int endX, endY;
	
	public OvalObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	@Override
	public void setCenterPoint(int x, int y) {
		// Adds a square 12800 units wide centered on (x, y); (10000, 10000) gives left and top
		// 3600 and right and bottom 16400.
		rects.add(new Rect(x - 3200*2, y - 3200*2,
				x + 3200*2, y + 3200*2));
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point offset, float zoom) {
		super.draw(canvas, paint, offset, zoom);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PointtoDP(width, zoom));
		
		// Only rects.get(0) is used, and it must exist or get throws IndexOutOfBoundsException.
		// sort swaps reversed edges, so a box with right < left still draws.
		RectF rect = new RectF(PointtoDP(rects.get(0), zoom));
		rect.offset(offset.x, offset.y);
		rect.sort();
		// A full 360 degree sweep draws the whole ellipse inscribed in the box.
		canvas.drawArc(rect, 0, 360, true, paint);
		
		if (isSelected) {
			Rect bounds = new Rect();
			// The float box is rounded to whole pixels for drawSelection.
			rect.round(bounds);
			drawSelection(canvas, paint, bounds);
		}
	}

	@Override
	public void load(Node node) {
		int count = 0;
		
		loadProperty(node);
		
		// Attributes that are absent keep their defaults; a value that is not a number makes
		// parseInt throw NumberFormatException.
		NamedNodeMap attrs = node.getAttributes();
		Node attr = attrs.getNamedItem("LineStyle");
		if (attr != null) {
			this.lineStyle = Integer.parseInt(attr.getNodeValue());
		}
		attr = attrs.getNamedItem("Width");
		if (attr != null) {
			this.width = Integer.parseInt(attr.getNodeValue());
		}
		attr = attrs.getNamedItem("FillColor");
		if (attr != null) {
			this.fillColor = Integer.parseInt(attr.getNodeValue());
		}
		attr = attrs.getNamedItem("LineType");
		if (attr != null) {
			this.lineType = Integer.parseInt(attr.getNodeValue());
		}
		
		NodeList children = node.getChildNodes();
		if (children == null)
			return;
		
		// the first and third PT are opposite corners of the bounding box
		int nodecnt = children.getLength();
		for (int i = 0; i < nodecnt; i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("PT")) {
				switch (count) {
				case 0:
					attrs = child.getAttributes();
					startX = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
					startY = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
					break;
					
				case 2:
					attrs = child.getAttributes();
					endX = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
					endY = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
					break;
					
				default:
					break;
				}
				count++;
			}
		}
		
		// The rect is added even when fewer than three PT children were read, with the missing
		// corner left at its earlier value. If getChildNodes returned null, no rect is added and
		// draw would fail.
		Rect circle = new Rect(startX, startY, endX, endY);
		rects.add(circle);
	}

	@Override
	public void save(XmlSerializer serializer) {
		saveProperty(serializer);
		
		try {
			serializer.attribute("", "LineStyle", Integer.toString(lineStyle));
			serializer.attribute("", "Width", Integer.toString(width));
			serializer.attribute("", "LineType", Integer.toString(lineType));
			serializer.attribute("", "FillColor", Integer.toString(fillColor));

			// Corners are written clockwise from the top-left, so the first and third PT are
			// (left, top) and (right, bottom), the pair that load reads back.
			Rect rect = rects.get(0);
			
            serializer.startTag("", "PT");
           	serializer.attribute("", "x", Integer.toString(rect.left));
           	serializer.attribute("", "y", Integer.toString(rect.top));
        	serializer.endTag("", "PT");
        	serializer.startTag("", "PT");
           	serializer.attribute("", "x", Integer.toString(rect.right));
           	serializer.attribute("", "y", Integer.toString(rect.top));
        	serializer.endTag("", "PT");
        	serializer.startTag("", "PT");
           	serializer.attribute("", "x", Integer.toString(rect.right));
           	serializer.attribute("", "y", Integer.toString(rect.bottom));
        	serializer.endTag("", "PT");
        	serializer.startTag("", "PT");
           	serializer.attribute("", "x", Integer.toString(rect.left));
           	serializer.attribute("", "y", Integer.toString(rect.bottom));
        	serializer.endTag("", "PT");
    	} catch (IllegalArgumentException e) {
    		e.printStackTrace();
    	} catch (IllegalStateException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}

	}

}
