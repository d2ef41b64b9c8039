/*
 * Holds a page's text as an ordered list of TextRun lines. AddLine with null text and offsets
 * appends a line; any other call splits the given text and offset arrays across the existing lines
 * in order, each taking charCount entries. hitTest returns the first line containing the point, or
 * null.
 */
package com.drarorel.android.cajreader;

import java.util.ArrayList;

public class PageTextObject {
	public int page;
	public ArrayList<TextRun> Lines;
	public PageTextObject(int page)
	{
		this.page=page;
		Lines=new ArrayList<TextRun>();
	}
	public void AddLine(int charCount,int height,int top, int[] chrOffs,int width,String text)
	{
		if ((chrOffs==null && text==null))
		{
			TextRun line= new TextRun(charCount,height,top,chrOffs,width,text);
			Lines.add(line);
		}
		else // 将文本和字符偏移分配到已有的行
		{
			char[] chrs=new char[text.length()];
			text.getChars(0, text.length(), chrs, 0);
			int p=0;
			for (int i=0;i<Lines.size();i++)
			{
				TextRun line=Lines.get(i);
				line.text = new String(chrs,p,line.charCount);
				// p moves past each line's characters, so the lines' charCount values together
				// must fit within the text and offset arrays.
				System.arraycopy(chrOffs, p, line.charOffsets, 0, line.charCount);
				p+=line.charCount;
			}
		}
	}
	// Hit test in page text
	public TextRun hitTest(int x, int y)	{
		for (int i=0;i<Lines.size();i++)
		{
			if (Lines.get(i).containsPoint(x, y)) {
				return Lines.get(i);
			}
		}
		return null;
	}	
}
