package com.drarorel.android.agencylibrary;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.home.activity.SplashActivity;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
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
}
