// Stand-in for FBReader's font-path option org.geometerplus.fbreader.a_2.b: a(List)
// sets the list of folders in which the ePub reader looks for fonts.
package org.geometerplus.fbreader.a_2;

import java.util.ArrayList;
import java.util.List;

public class b {
	private static List<String> fontPaths = new ArrayList<String>();

	public static void a(List<String> paths) {
		fontPaths = new ArrayList<String>(paths);
	}
}
