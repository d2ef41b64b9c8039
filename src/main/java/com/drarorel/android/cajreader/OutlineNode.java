/*
 * Builds a tree of outline entries from XML bytes with a SAX parser, each node linked to its first
 * child, next sibling and parent. The handler keeps a cursor node, starting at the root: an
 * "items" start tag descends into a new child, an "item" start tag moves on to a new sibling, and
 * an "items" end tag climbs back to the parent. A "name" end tag and the attributes of a "dest"
 * start tag fill in fields of whichever node the cursor is on. parse returns the root even when
 * parsing fails.
 */
package com.drarorel.android.cajreader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OutlineNode
{
	public static class OutlineHandler extends DefaultHandler
	{
		/**
		 * Holds only the character data seen since the most recent start tag, because every start
		 * tag empties it.
		 */
		private StringBuffer textBuffer = new StringBuffer();
		private OutlineNode current = null;
		
		public OutlineHandler(OutlineNode root)
		{
			current = root;
		}
		@Override
		public void characters(char[] ch, int start, int length)
		{
			textBuffer.append(ch, start, length);
		}
		@Override
		public void endElement(String uri, String localName, String name)
		{
			if (name.equals("name"))
			{
				current.name = textBuffer.toString().trim();
			}else if (name.equals("items"))
			{
				// Siblings share their parent, so one closing tag climbs exactly one level,
				// however many siblings were added on that level.
				current = current.parent;
			}
		}
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes)
		{
			// Clearing here keeps text from earlier or enclosing elements out of the next "name"
			// value.
			textBuffer.delete(0, textBuffer.length());			
			if (name.equals("dest"))
			{
				String value = attributes.getValue("type");
				if (value != null && value.length() > 0)
				{
					current.destType = Integer.parseInt(value);
				}else
				{
					current.destType = 0;
				}
				
				value = attributes.getValue("page");				
				// The page attribute is parsed with no fallback, unlike type, x and y, which fall
				// back to 0 when missing or empty.
				current.page = Integer.parseInt(value);
				
				value = attributes.getValue("x");
				if (value != null && value.length() > 0)
				{
					current.x = Integer.parseInt(value);
				}else
				{
					current.x = 0;
				}
				
				value = attributes.getValue("y");
				if (value != null && value.length() > 0)
				{
					current.y = Integer.parseInt(value);
				}else
				{
					current.y = 0;
				}
			}else if (name.equals("items"))
			{
				// descend: the new node becomes the first child of the current one
				OutlineNode item = new OutlineNode();
				item.parent = current;
				current.child = item;
				current = item;
			}else if (name.equals("item"))
			{
				// next sibling on the same level
				OutlineNode item = new OutlineNode();
				current.next = item;
				// The sibling inherits the parent so that the later "items" end tag still leads
				// back to the right level.
				item.parent = current.parent;
				current = item;
			}
		}
	}
	
	public OutlineNode child = null;
	public OutlineNode next = null;
	public OutlineNode parent = null;
	public String name;
	public int page;
	public int x;
	public int y;
	public int destType;
	/**
	 * Parser errors are printed and swallowed, so a caller gets the root, with whatever was filled
	 * in before the failure, and no error signal.
	 */
	public static OutlineNode parse(byte[] bytes)
	{
		ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		SAXParserFactory factory = SAXParserFactory.newInstance();
		OutlineNode root = new OutlineNode();
		DefaultHandler handler = new OutlineHandler(root);
		try {
			SAXParser parser = factory.newSAXParser();
			parser.parse(bais, handler);			
		} catch (ParserConfigurationException e) {			
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		
		return root;
	}
}
