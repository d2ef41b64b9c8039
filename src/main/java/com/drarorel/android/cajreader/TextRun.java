/*
 * Holds one line of text as per-character x offsets sharing a top and height, and maps a point to
 * the character under it.
 */
package com.drarorel.android.cajreader;

import android.graphics.Rect;

public class TextRun {
	public int top;
	public int height;
	public int[] charOffsets; // all char offsets
	public String text;
	public int charCount;
	public int width;

	public TextRun(int charCount, int height, int top, int[] offsets, int width, String text) {
		this.charCount = charCount;
		this.height = height;
		this.top = top;
		if (offsets == null)
			charOffsets = new int[charCount];
		else
			charOffsets = offsets;
		this.width = width;
		this.text = text;
	}

	public Rect getBounds() {
		// The right edge is the last character's offset plus width, so width acts as the last
		// character's extent.
		Rect r = new Rect(charOffsets[0], top, charOffsets[charCount - 1] + width, top + height);
		return r;
	}

	public boolean containsPoint(int x, int y) {
		if(charCount > 0) {
			Rect r = new Rect(charOffsets[0], top, charOffsets[charCount - 1] + width, top + height);
			if (r.contains(x, y))
				return true;
			else
				return false;
		}
		else 
			return false;
	}

	public int getCharIndexAt(int x, int y) {
		if (containsPoint(x, y)) {
			// Starts from a linear guess: offsets 0,10,20,30 with width 10 span 40, so x = 25
			// gives 25 / 40 * 4 = 2.
			int i = (int) (((float) (x - charOffsets[0])) / ((float) (charOffsets[charCount - 1] + width - charOffsets[0])) * ((float) charCount));
			// Moves the guess left or right until offsets[i] <= x <= offsets[i + 1], clamping at
			// the last character.
			do {
				if (i >= charCount - 1) {
					if (i != charCount - 1) {
						i = charCount - 1;
						break;
					} else if (charOffsets[i] < x || i == 0) {
						i = charCount - 1;
						break;
					}
					i--;
				} else if (charOffsets[i] > x) {
					i--;
				} else {
					if (charOffsets[i + 1] >= x)
						break;
					i++;
				}
			} while (true);
			return i;
		}
		return -1;
	}
}
