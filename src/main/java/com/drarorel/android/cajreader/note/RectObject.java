/*
 * Models a rectangle note whose box is the first entry of rects, made either as a square around a
 * point or read from XML. draw strokes that box and passes it to drawSelection. load reads two
 * opposite corners into the edge fields and appends them as a Rect. save writes all four corners
 * clockwise, so the same two corners come back on load.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class RectObject extends NoteObject {

	public int fillColor = -1;
	public int lineStyle = 0;
	public int lineType = 0;
	public int width = 100;

	/**
	 * Scratch values filled by load and then copied into rects; draw and save read rects instead.
	 */
	int left, top, right, bottom;
	
	public RectObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	@Override
	public void setCenterPoint(int x, int y) {
		// Adds a square 12800 units wide centered on (x, y). Each call appends another rect, but
		// only the first is drawn and saved.
		rects.add(new Rect(x - 3200*2, y - 3200*2,
				x +3200*2, y + 3200*2)); 
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point offset, float zoom) {
		super.draw(canvas, paint, offset, zoom);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PointtoDP(width, zoom));
		
		// rects must hold at least one box. sort makes left ≤ right and top ≤ bottom, so a box
		// entered with reversed corners still draws.
		Rect rect = PointtoDP(rects.get(0), zoom);
		rect.offset(offset.x, offset.y);
		rect.sort();
		canvas.drawRect(rect, paint);
		drawSelection(canvas, paint, rect);
	}

	@Override
	public void load(Node node) {
		int count = 0;
		
		loadProperty(node);
		
		// Attributes that are absent keep the field defaults: fillColor -1, lineStyle and lineType
		// 0, width 100.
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
		
		// the first and third PT are opposite corners of the rectangle
		int nodecnt = children.getLength();
		for (int i = 0; i < nodecnt; i++) {
			Node child = children.item(i);
			if (child.getNodeName().equals("PT")) {
				switch (count) {
				case 0:
					attrs = child.getAttributes();
					left = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
					top = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
					break;
					
				case 2:
					attrs = child.getAttributes();
					right = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
					bottom = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
					break;
					
				default:
					break;
				}
				count++;
			}
		}
		
		// Built from whatever corners were read. With a single PT, right and bottom keep their
		// earlier values, which are 0 on a new object.
		Rect rect = new Rect(left, top, right, bottom);
		rects.add(rect);
	}

	@Override
	public void save(XmlSerializer serializer) {
		// saveProperty and the four attributes come before any PT tag, since XmlSerializer accepts
		// attributes only while the element's start tag is open.
		saveProperty(serializer);
		
		try {
			serializer.attribute("", "LineStyle", Integer.toString(lineStyle));
			serializer.attribute("", "Width", Integer.toString(width));
			serializer.attribute("", "LineType", Integer.toString(lineType));
			serializer.attribute("", "FillColor", Integer.toString(fillColor));

			Rect rect = rects.get(0);
			
            // Example: a box (3600, 3600, 16400, 16400) is written as (3600,3600), (16400,3600),
            // (16400,16400), (3600,16400), and load takes the first and third.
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
