package com.drarorel.android.cajreader;

/**
 * Callbacks of CAJReaderManager.open. They arrive on the open worker, the UI or the library's
 * thread; onOpenFailed may get null when nothing could be created.
 */
public interface OpenListener {
	void onBeforeOpen(String fileName);
	void onOpenSuccess(CAJObject file);
	void onOpenFailed(CAJObject file);
	void onDownload(CAJObject file, int fileSize, int curSize);
	void onDownloadComplete(CAJObject file);
}
