package com.drarorel.android.data;

public class FilePathDirDataManager {
	public String[] mSelectedPaths = null;
	public String mLatestPath = null;
	public boolean mSelectFile = false;
	public boolean mSelectOne = false;

	// A method named like the class, not a constructor
	public void FilePathDirDataManager() {
	}
}
