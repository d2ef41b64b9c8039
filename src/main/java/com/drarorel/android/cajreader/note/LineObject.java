/*
 * Models a straight line note as a start point and an end point that can be selected, dragged by
 * either end, or moved whole. resizeBoxHitTest maps a touch to handle 0 (start), 1 (end) or 8
 * (body), and moveOrResize applies a drag delta for the same code. bounds and hitTest pad lines
 * that are axis-aligned or thin so they have area. load and save use the first two PT children as
 * the endpoints.
 */
package com.drarorel.android.cajreader.note;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.drarorel.android.cajreader.AppConfig;

import java.io.IOException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xmlpull.v1.XmlSerializer;

public class LineObject extends NoteObject {
	public int lineStyle = 0;
	public int lineType = 0;
	public int width = 100;
	
	int startX, startY;
	int endX, endY;
	
	public LineObject(int type, int color) {
		super(type, color);
		canSelect = true;
	}

	@Override
	public void sort() {
	}

	@Override
	public Rect bounds() {
		// A vertical or horizontal line gets 1000 units on each side so the box is not zero-thick.
		// Example: start (500,0) and end (500,3000) give left -500, right 1500, top 0, bottom
		// 3000.
		Rect rect = new Rect();
		if (startX == endX) {
			rect.left = startX - 1000;
			rect.top = Math.min(startY, endY);
			rect.right = startX + 1000;
			rect.bottom = Math.max(startY, endY);
		} else if (startY == endY) {
			rect.top = startY - 1000;
			rect.left = Math.min(startX, endX);
			rect.bottom = startY + 1000;
			rect.right = Math.max(startX, endX);
		} else {
			rect.left = Math.min(startX, endX);
			rect.right = Math.max(startX, endX);
			rect.top = Math.min(startY, endY);
			rect.bottom = Math.max(startY, endY);
		}
		
		return rect;
	}	

	@Override
	public void moveOrResize(int handle, int dx, int dy) {
		// The codes match those from resizeBoxHitTest; any other code, including -1, changes
		// nothing.
		switch (handle) {
		case 0:
			this.startX += dx;
			this.startY += dy;
			break;
			
		case 1:
			this.endX += dx;
			this.endY += dy;
			break;
			
		case 8:
			this.startX += dx;
			this.endX += dx;
			this.startY += dy;
			this.endY += dy;
			break;
			
		default:
			break;
		}
	}
	
	@Override
	public void setCenterPoint(int x, int y) {
		this.startX = x - 3200*2;
		this.startY = y;
		this.endX = x + 3200*2;
		this.endY = y;
	}

	@Override
	public void draw(Canvas canvas, Paint paint, Point offset, float zoom) {
		super.draw(canvas, paint, offset, zoom);
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(PointtoDP(width, zoom));
		
		int x1 = PointtoDP(startX, zoom) + offset.x;
		int y1 = PointtoDP(startY, zoom) + offset.y;
		int x2 = PointtoDP(endX, zoom) + offset.x;
		int y2 = PointtoDP(endY, zoom) + offset.y;
		
		canvas.drawLine(x1, y1, x2, y2, paint);
		
		// The marks for both endpoints go into one Path, which is drawn once in blue at 1 pixel.
		if (isSelected) {
			paint.setColor(Color.BLUE);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(1);
			Path path = new Path();

			drawHandleMarks(path, x1, y1, 0);
			drawHandleMarks(path, x2, y2, 0);

			canvas.drawPath(path, paint);
		}
	}

	@Override
	public boolean hitTest(Point pt) {
		// The touch area is wider than bounds: 2000 units on each side of a vertical or horizontal
		// line.
		Rect rect = new Rect();
		if (startX == endX) {
			rect.left = startX - 2000;
			rect.top = Math.min(startY, endY);
			rect.right = startX + 2000;
			rect.bottom = Math.max(startY, endY);
		} else if (startY == endY) {
			rect.top = startY - 2000;
			rect.left = Math.min(startX, endX);
			rect.bottom = startY + 2000;
			rect.right = Math.max(startX, endX);
		} else {
			rect.left = Math.min(startX, endX);
			rect.right = Math.max(startX, endX);
			rect.top = Math.min(startY, endY);
			rect.bottom = Math.max(startY, endY);
			
			// A diagonal box narrower or shorter than 4000 grows evenly to exactly 4000. Example:
			// x from 0 to 1000 gives val 1500, so the box spans -1500 to 2500.
			if (rect.width() < 4000) {
				int val = 2000 - rect.width()/2;
				rect.left -= val;
				rect.right += val;
			}
			
			if (rect.height() < 4000) {
				int val = 2000 - rect.height()/2;
				rect.top -= val;
				rect.bottom += val;
			}
		}

		return rect.contains(pt.x, pt.y);
	}
	
	@Override
	public void load(Node node) {
		int count = 0;
		
		loadProperty(node);
		
		NamedNodeMap attrs = node.getAttributes();
		Node attr = attrs.getNamedItem("LineStyle");
		if (attr != null) {
			this.lineStyle = Integer.parseInt(attr.getNodeValue());
		}
		attr = attrs.getNamedItem("Width");
		if (attr != null) {
			this.width = Integer.parseInt(attr.getNodeValue());
		}
		attr = attrs.getNamedItem("LineType");
		if (attr != null) {
			this.lineType = Integer.parseInt(attr.getNodeValue());
		}
		
		NodeList children = node.getChildNodes();
		if (children == null)
			return;
		
		int nodecnt = children.getLength();
		for (int i = 0; i < nodecnt; i++) {
			Node child = children.item(i);
			// The first PT sets the start and the second sets the end; later ones are ignored. A
			// missing PT leaves that endpoint unchanged. Each PT needs both x and y, or
			// getNamedItem returns null.
			if (child.getNodeName().equals("PT")) {
				switch (count) {
				case 0:
					attrs = child.getAttributes();
					startX = Integer.parseInt(attrs.getNamedItem("x").getNodeValue());
					startY = Integer.parseInt(attrs.getNamedItem("y").getNodeValue());
					break;
					
				case 1:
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
	}

	@Override
	public int resizeBoxHitTest(int x, int y, float zoom) {
		// Endpoints are converted without the view offset, so x and y must be offset-free too. The
		// start is tested first, so if both handle boxes hold the touch, 0 wins.
		int hitRadius = AppConfig.resizeBoxWidth/2;
		int lx = PointtoDP(startX, zoom);
		int ly = PointtoDP(startY, zoom);
		
		Rect bounds = new Rect();
		bounds.set(lx - hitRadius, ly - hitRadius, lx + hitRadius, ly + hitRadius);
		if (bounds.contains(x, y)) {
			return 0;
		}

		lx = PointtoDP(endX, zoom);
		ly = PointtoDP(endY, zoom);
		
		bounds.set(lx - hitRadius, ly - hitRadius, lx + hitRadius, ly + hitRadius);
		if (bounds.contains(x, y)) {
			return 1;
		}

		// Off the handles, the touch is converted back with DPtoPoint and tested against the
		// padded line area.
		if (hitTest(new Point(DPtoPoint(x, zoom), DPtoPoint(y, zoom)))) {
			return 8;
		}
		
		return -1;
	}

	@Override
	public void save(XmlSerializer serializer) {
		// All attributes must be written before the PT tags, because XmlSerializer accepts
		// attributes only while the enclosing start tag is open.
		saveProperty(serializer);
		
		try {
			serializer.attribute("", "LineStyle", Integer.toString(lineStyle));
			serializer.attribute("", "Width", Integer.toString(width));
			serializer.attribute("", "LineType", Integer.toString(lineType));
			
            serializer.startTag("", "PT");
           	serializer.attribute("", "x", Integer.toString(startX));
           	serializer.attribute("", "y", Integer.toString(startY));
        	serializer.endTag("", "PT");
        	serializer.startTag("", "PT");
           	serializer.attribute("", "x", Integer.toString(endX));
           	serializer.attribute("", "y", Integer.toString(endY));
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
