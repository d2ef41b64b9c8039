package com.drarorel.android.cajreader;

/**
 * FindAll reports each hit as its line with the hit between <H> and </H>, and polls stop().
 */
public interface TextFindListener {
	void newResult(String line, int pageIndex);
	boolean stop();
}
