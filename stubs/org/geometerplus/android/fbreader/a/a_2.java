// Stand-in for FBReader's helper org.geometerplus.android.fbreader.a.a_2, whose
// static a(Intent, String) puts the book to open into the intent that starts the FBReader
// activity. Here the book goes in as the intent's data, a file: URI of the path.
package org.geometerplus.android.fbreader.a;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class a_2 {
	public static void a(Intent intent, String path) {
		intent.setData(Uri.fromFile(new File(path)));
	}
}
