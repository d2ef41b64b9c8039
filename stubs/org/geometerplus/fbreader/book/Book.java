// Stand-in for FBReader's Book (org.geometerplus.fbreader.book.Book), an ePub opened by
// FBReader.openBook: its path, its rights error code and whether it can be read.
package org.geometerplus.fbreader.book;

import java.io.IOException;
import java.util.zip.ZipFile;

public class Book {
	private final String path;

	public Book(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	/** The stand-in reads no DRM, so there is never a rights error: 0. */
	public int getRightsErrorCode() {
		return 0;
	}

	/** True when the file can be read as a zip archive, as every ePub is. */
	public boolean bookIsOk() {
		try {
			new ZipFile(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
