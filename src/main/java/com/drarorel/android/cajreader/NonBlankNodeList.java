/*
 * Copies a DOM NodeList once at construction, dropping text nodes that hold only whitespace, so
 * callers can index or iterate just the remaining nodes.
 */
package com.drarorel.android.cajreader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NonBlankNodeList implements Iterable<Node>, NodeList
{

	private List<Node> nodes = new ArrayList<Node>();
	public NonBlankNodeList(NodeList list)
	{
		for (int i =0; i < list.getLength(); i++)
		{
			if ( !isWhitespace(list.item(i)))
			{
				nodes.add(list.item(i));
			}
		}
	}
	private static boolean isWhitespace(Node item)
	{
		return item.getNodeType() == Node.TEXT_NODE && item.getNodeValue().trim().length() == 0;
	}
	@Override
	public int getLength()
	{
		return nodes.size();
	}

	@Override
	public Node item(int index)
	{
		// Out-of-range indexes give null, as a NodeList does, rather than an exception.
		if (index >= 0 && index < nodes.size())
		{
			return nodes.get(index);
		}
		return null;
	}
	@Override
	public Iterator<Node> iterator()
	{
		return nodes.iterator();
	}

}
