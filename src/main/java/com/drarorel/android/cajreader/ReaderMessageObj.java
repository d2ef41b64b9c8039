package com.drarorel.android.cajreader;

/**
 * Holds the listener through which ReaderExLib reports its notifications (type 8 = download
 * complete). Registered with ReaderExLib.SetNotifyMessageCallback.
 */
public class ReaderMessageObj {
	public interface ReaderMessageListener {
		void onReaderMessage(int type, long fileHandle, int value);
		void onReaderMessage(int type, String value);
	}

	private ReaderMessageListener listener;

	public ReaderMessageObj(ReaderMessageListener listener) {
		this.listener = listener;
	}

	public ReaderMessageListener getListener() {
		return listener;
	}
}
