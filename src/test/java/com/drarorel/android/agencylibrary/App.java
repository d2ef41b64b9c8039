package com.drarorel.android.agencylibrary;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.base.mybook.MyBook;
import com.drarorel.android.agencylibrary.home.activity.SplashActivity;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajreader.PageRender;
import com.drarorel.android.data.UserData;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts the app as its host does (Application, launcher splash, main screen) and the helpers tests share. */
public final class App {
	private App() {
	}

	/** What the main screen started at its start (the help pages on a first run), or null. */
	public static Intent started;

	/**
	 * The launcher activity, then, after its 2 s delay, the activity it starts. What that one starts at once is
	 * taken off the started list into {@link #started}, so that later starts can be followed alone.
	 */
	public static MainActivity start() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shot(splash, "1-splash");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		started = shadowOf(main).getNextStartedActivity();
		return main;
	}

	/** Builds (create, start, resume) the activity that from started last, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		try {
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(cls, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks the view with the id in the activity, then lets the main looper run. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from the me tab as a user would; returns when the account is logged in. */
	public static void login(MainActivity main, String user, String password) {
		click(main, R.id.tab_me_layout);
		click(main, R.id.btn_unlog_in);
		Activity log = next(main);
		((TextView) log.findViewById(R.id.user_name_text)).setText(user);
		((TextView) log.findViewById(R.id.user_pwd_text)).setText(password);
		click(log, R.id.me_log_in_btn_login);
		waitFor(() -> AgencyLibraryApplication.GetMyCnkiAccount().isLogin());
	}

	/** Runs the main looper until cond holds (background threads reach it by posting), at most 20 s. */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** The first TextView under root whose text contains text, or null. */
	public static TextView findText(View root, String text) {
		if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) root;
			for (int i = 0; i < g.getChildCount(); i++) {
				TextView t = findText(g.getChildAt(i), text);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** The scheme of the journal QR codes, read from HomeFragment's own source (isLegalUrl): no test writes it. */
	public static String qrScheme() {
		return fromSource("agencylibrary/home/HomeFragment.java", "url\\.startsWith\\(\"([a-z]+)://\"\\)");
	}

	/** The first group of regex in an app source file under com/drarorel/android/. */
	public static String fromSource(String file, String regex) {
		try {
			Matcher m = Pattern.compile(regex).matcher(new String(Files.readAllBytes(
					Paths.get("src/main/java/com/drarorel/android/" + file)), StandardCharsets.UTF_8));
			assertTrue(m.find());
			return m.group(1);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/** Writes a picture of the activity's window to target/screens/name.png. */
	public static void shot(Activity activity, String name) {
		View v = activity.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Lets the main looper run what is posted to it. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A document file in the app's storage (folder docs). */
	public static File write(String name, byte[] bytes) throws Exception {
		File f = new File(UserData.getRootDir(), "docs/" + name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	public static File write(String name, String text) throws Exception {
		return write(name, text.getBytes("UTF-8"));
	}

	/** The app's start with the library tab shown. */
	public static MainActivity shelf() {
		MainActivity main = start();
		click(main, R.id.bot_library_layout);
		return main;
	}

	/** Puts the file on the shelf as the import does. */
	public static Map<String, Object> add(File file) {
		Map<String, Object> rec = MyBook.GetBooksManager().addBookToList(file.getPath(), true);
		MyBook.RefreshView();
		idle();
		return rec;
	}

	/** Taps the record's shelf row. */
	public static void tap(MainActivity main, Map<String, Object> rec) {
		ListView list = main.findViewById(R.id.mybook_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == rec) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("not on the shelf: " + rec.get("Name"));
	}

	/** Taps the row and follows the reader it starts, laid out at its page. */
	public static PageRender open(MainActivity main, Map<String, Object> rec) {
		tap(main, rec);
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		PageRender pr = next(main);
		waitFor(() -> pr.mLastPage > 0);
		return pr;
	}

	/** A touch event of one finger or more at the points (x, y pairs) dispatched to v. */
	public static void touch(View v, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger from p moved by (dx, dy) in three steps. */
	public static void drag(View v, int[] p, int dx, int dy) {
		touch(v, MotionEvent.ACTION_DOWN, p[0], p[1]);
		for (int i = 1; i <= 3; i++) {
			touch(v, MotionEvent.ACTION_MOVE, p[0] + dx * i / 3, p[1] + dy * i / 3);
		}
		touch(v, MotionEvent.ACTION_UP, p[0] + dx, p[1] + dy);
		idle();
	}
}
