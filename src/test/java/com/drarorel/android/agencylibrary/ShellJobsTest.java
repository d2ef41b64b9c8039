package com.drarorel.android.agencylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarorel.android.agencylibrary.home.HomeFragment;
import com.drarorel.android.agencylibrary.kp.HomeWebFragment;
import com.drarorel.android.agencylibrary.my.ActivityLog;
import com.drarorel.android.agencylibrary.my.MyToggleButton;
import com.drarorel.android.cajcloud.AgencyLibraryApplication;
import com.drarorel.android.cajcloud.FragmentLoadActivity;
import com.drarorel.android.cajcloud.HelpActivity;
import com.drarorel.android.data.UserData;
import com.drarorel.android.data.server.MyCnkiAccount;
import com.drarorel.android.util.GeneralUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/** Main screen, web home and account tab (issue 5): one test a job, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellJobsTest {

	/** Tabs: each shows its own content (also after the web home) and its icon and text turn blue. */
	@Test
	public void tabsShowTheirContentAndBackGoesBackInWebHomeElseExits() {
		MainActivity main = App.start();
		View web = main.findViewById(R.id.homewebfragment);
		View content = main.findViewById(R.id.main);
		assertEquals(View.GONE, web.getVisibility());
		App.click(main, R.id.bot_home_layout);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals(View.GONE, content.getVisibility());
		assertSelected(main, R.id.bot_home_text, R.id.bot_home_image, R.mipmap.home_blue);
		int[][] tabs = { { R.id.bot_kb_layout, R.id.bot_kb_txt, R.id.bot_kb_img, R.mipmap.kb_blue, 0 },
				{ R.id.bot_library_layout, R.id.bot_library_text, R.id.bot_library_image, R.mipmap.library_blue, 1 },
				{ R.id.tab_me_layout, R.id.bot_me_text, R.id.bot_me_image, R.mipmap.me_blue, 2 } };
		for (int[] t : tabs) {
			App.click(main, R.id.bot_home_layout);
			App.click(main, t[0]);
			assertEquals(View.GONE, web.getVisibility());
			assertEquals(View.VISIBLE, content.getVisibility());
			assertSelected(main, t[1], t[2], t[3]);
			for (int i = 0; i < 3; i++) {
				assertEquals(i == t[4], MainActivity.mFragmntLists[i].isVisible());
			}
		}
		App.shot(main, "shell-me-tab");
		// Back: first a page back in the web home, then every activity finishes.
		App.click(main, R.id.bot_home_layout);
		shadowOf((WebView) web).pushEntryToHistory("http://cloud.vendor.example/mdlmngr/webhome.html");
		shadowOf((WebView) web).pushEntryToHistory("http://cloud.vendor.example/mdlmngr/webhome.html#more");
		main.onBackPressed();
		assertEquals(1, shadowOf((WebView) web).getGoBackInvocations());
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The main screen recreated (e.g. turned) holds its three tab fragments once, not a new set over the restored one. */
	@Test
	public void recreatedMainHoldsOneSetOfTabs() {
		MainActivity main = App.start();
		MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().recreate().get();
		assertEquals(3, ((ViewGroup) again.findViewById(R.id.content)).getChildCount());
	}

	/** The page's category link calls the bridge home.nav(i): the knowledge tab opens at section i. */
	@Test
	public void webHomeCategoryOpensKnowledgeSection() {
		MainActivity main = App.start();
		App.waitFor(() -> ((HomeFragment) MainActivity.mFragmntLists[0]).getDataLoaed());
		App.click(main, R.id.bot_home_layout);
		WebView web = (WebView) main.findViewById(R.id.homewebfragment);
		assertEquals("http://cloud.vendor.example/mdlmngr/webhome.html", shadowOf(web).getLastLoadedUrl());
		((HomeWebFragment.HomeBridge) shadowOf(web).getJavascriptInterface("home")).nav(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main).getVisibility());
		assertSelected(main, R.id.bot_kb_txt, R.id.bot_kb_img, R.mipmap.kb_blue);
		ViewGroup sections = (ViewGroup) ((ViewGroup) main.findViewById(R.id.scrolltab)).getChildAt(0);
		for (int i = 0; i < 5; i++) {
			assertEquals(i == 3, sections.getChildAt(i).isSelected());
		}
	}

	/** Log in: empty fields prompt, a wrong password gives the error, a right one logs in and syncs. */
	@Test
	public void loginPromptsFailsAndSucceeds() {
		MainActivity main = App.start();
		App.click(main, R.id.tab_me_layout);
		App.click(main, R.id.btn_unlog_in);
		Activity log = App.next(main);
		TextView name = (TextView) log.findViewById(R.id.user_name_text);
		TextView pwd = (TextView) log.findViewById(R.id.user_pwd_text);
		assertEyeKeepsTextField((EditText) pwd);
		App.click(log, R.id.me_log_in_btn_login);
		assertEquals("用户名不能为空", dialogMessage());
		name.setText("reader01");
		App.click(log, R.id.me_log_in_btn_login);
		assertEquals("密码不能为空", dialogMessage());
		pwd.setText("wrong01");
		App.click(log, R.id.me_log_in_btn_login);
		App.waitFor(() -> dialogMessage().startsWith("登录失败"));
		assertEquals("登录失败(账号验证未通过)", dialogMessage());
		assertFalse(AgencyLibraryApplication.GetMyCnkiAccount().isLogin());

		pwd.setText("pass0101");
		App.click(log, R.id.me_log_in_btn_login);
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		App.waitFor(account::isLogin);
		assertTrue(log.isFinishing());
		assertLoggedIn(main, "reader01");
		assertTrue(new File(UserData.getRootDir(), GeneralUtil.CalcMd5("reader01") + "/Documents").isDirectory());
		// auto-sync is on: the library is synced with the server (its update time comes from there)
		App.waitFor(() -> !UserData.mBookInfoLatestUpdateTime.isEmpty());
	}

	/** A saved login logs in again at the next start. */
	@Test
	public void savedLoginLogsInAtNextStart() {
		MainActivity main = App.start();
		assertSame(AgencyLibraryApplication.GetMyCnkiAccount(), UserData.mAccount);
		App.login(main, "reader02", "pass0202");
		main = restart(main);
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		App.waitFor(account::isLogin);
		assertLoggedIn(main, "reader02");
		// and syncs the library (with a second SyncUtility made by the new start, old thread still waiting)
		App.waitFor(() -> !UserData.mBookInfoLatestUpdateTime.isEmpty());
	}

	/** Register: name check on focus loss, password, e-mail and agreement checks, then login. */
	@Test
	public void registerChecksThenLogsIn() {
		MainActivity main = App.start();
		App.click(main, R.id.tab_me_layout);
		App.click(main, R.id.btn_unlog_in);
		Activity log = App.next(main);
		App.click(log, R.id.btn_log_on);
		EditText name = (EditText) log.findViewById(R.id.log_on_user_name);
		EditText pwd = (EditText) log.findViewById(R.id.log_on_pwd);
		EditText confirm = (EditText) log.findViewById(R.id.confirm_pwd);
		EditText email = (EditText) log.findViewById(R.id.log_on_email);
		name.setText("reader01");
		pwd.requestFocus();
		App.waitFor(() -> toast().startsWith("用户名已存在"));
		assertEyeKeepsTextField(pwd);
		assertEyeKeepsTextField(confirm);
		String user = "user_" + Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);
		name.setText(user);
		pwd.setText("secret1");
		confirm.setText("secret2");
		email.setText("new@example.com");
		App.click(log, R.id.user_log_on_btn);
		assertEquals("两次输入的密码不一致", toast());
		pwd.setText("secret1");
		confirm.setText("secret1");
		email.setText("not-an-address");
		App.click(log, R.id.user_log_on_btn);
		assertEquals("电子邮箱格式不正确", toast());
		email.setText("New@Example.com"); // capitals, as keyboards put them, are valid
		App.click(log, R.id.log_on_check_box);
		assertFalse(log.findViewById(R.id.user_log_on_btn).isEnabled());
		App.click(log, R.id.log_on_check_box);
		App.click(log, R.id.user_log_on_btn);
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		App.waitFor(account::isLogin);
		assertLoggedIn(main, user);
	}

	/**
	 * The login screen turned (made anew) shows one form; a reply that comes after the screen was left
	 * (Back while logging in) or turned (while registering) is still taken, and the registration logs in.
	 */
	@Test
	public void loginScreenTurnsAndTakesLateReplies() {
		MainActivity main = App.start();
		App.click(main, R.id.tab_me_layout);
		App.click(main, R.id.btn_unlog_in);
		ActivityController<ActivityLog> log = Robolectric.buildActivity(ActivityLog.class,
				shadowOf(main).getNextStartedActivity()).setup();
		log.recreate();
		assertEquals(1, ((ViewGroup) log.get().findViewById(R.id.me_contentview)).getChildCount());
		((TextView) log.get().findViewById(R.id.user_name_text)).setText("reader01");
		((TextView) log.get().findViewById(R.id.user_pwd_text)).setText("wrong01");
		View login = log.get().findViewById(R.id.me_log_in_btn_login);
		login.performClick(); // Back while the login is pending
		log.get().onBackPressed();
		log.pause().stop().destroy();
		App.waitFor(login::isEnabled);

		App.click(main, R.id.btn_unlog_in);
		log = Robolectric.buildActivity(ActivityLog.class, shadowOf(main).getNextStartedActivity()).setup();
		App.click(log.get(), R.id.btn_log_on);
		String user = "user_" + Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36);
		((TextView) log.get().findViewById(R.id.log_on_user_name)).setText(user);
		((TextView) log.get().findViewById(R.id.log_on_pwd)).setText("secret1");
		((TextView) log.get().findViewById(R.id.confirm_pwd)).setText("secret1");
		((TextView) log.get().findViewById(R.id.log_on_email)).setText("new@example.com");
		log.get().findViewById(R.id.user_log_on_btn).performClick(); // turned while registering
		log.recreate();
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		App.waitFor(account::isLogin);
		assertTrue(log.get().isFinishing());
		assertLoggedIn(main, user);
	}

	/**
	 * The toggle (with or without background colours) switches by a tap, its cursor can then be dragged
	 * where it is shown, and a status set in code moves it and sets its background.
	 */
	@Test
	public void toggleButtonTapsDragsAndShowsStatusSetInCode() {
		MainActivity main = App.start();
		int left = DimenUtils.dip2px(main, 2);
		int right = 60 + left - 32;
		for (boolean colours : new boolean[] { false, true }) {
			AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
					.addAttribute(R.attr.toggle_0_width, "60px").addAttribute(R.attr.toggle_1_height, "32px");
			if (colours) {
				attrs.addAttribute(R.attr.toggle_4_open_background, "@mipmap/togglebutton_open")
						.addAttribute(R.attr.toggle_5_closed_background, "@mipmap/togglebutton_close");
			}
			MyToggleButton toggle = new MyToggleButton(main, attrs.build());
			toggle.measure(0, 0);
			toggle.layout(0, 0, 60, 32);
			View cursor = toggle.getChildAt(0);
			assertEquals(right, cursor.getLeft());
			App.touch(toggle, MotionEvent.ACTION_DOWN, 5, 5);
			App.touch(toggle, MotionEvent.ACTION_UP, 5, 5);
			assertEquals(1, toggle.getStatus());
			assertEquals(left, cursor.getLeft());
			App.touch(toggle, MotionEvent.ACTION_DOWN, left + 2, left + 2);
			App.touch(toggle, MotionEvent.ACTION_MOVE, 20, left + 2);
			assertEquals(20, cursor.getLeft());
			App.touch(toggle, MotionEvent.ACTION_UP, 20, left + 2);
			assertEquals(left, cursor.getLeft());
			toggle.setStatus(0);
			assertEquals(right, cursor.getLeft());
			if (colours) {
				assertEquals(R.mipmap.togglebutton_open, shadowOf(toggle.getBackground()).getCreatedFromResId());
			}
		}
	}

	/** Log out: the account is cleared, the library saved and the logged-out layout shown. */
	@Test
	public void logoutClearsAccountAndSavesLibrary() {
		MainActivity main = App.start();
		App.login(main, "reader01", "pass0101");
		MyCnkiAccount account = AgencyLibraryApplication.GetMyCnkiAccount();
		File books = new File(account.getUserProfileDir(), "books.plist");
		App.waitFor(() -> !UserData.mBookInfoLatestUpdateTime.isEmpty());
		books.delete();
		App.click(main, R.id.layout_exit);
		assertFalse(account.isLogin());
		assertNull(account.getUserName());
		assertTrue(books.exists());
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_unlogged).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_logged_in).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_exit).getVisibility());
	}

	/** The auto-sync switch toggles and keeps its state at the next start. */
	@Test
	public void autoSyncSwitchPersists() {
		MainActivity main = App.start();
		App.click(main, R.id.tab_me_layout);
		assertTrue(AgencyLibraryApplication.GetSyncUtility().getAutoSyncStatus());
		assertBackground(main, R.id.sync_toggle, R.mipmap.togglebutton_open);
		App.click(main, R.id.sync_toggle);
		assertFalse(AgencyLibraryApplication.GetSyncUtility().getAutoSyncStatus());
		assertBackground(main, R.id.sync_toggle, R.mipmap.togglebutton_close);
		main = restart(main);
		assertFalse(AgencyLibraryApplication.GetSyncUtility().getAutoSyncStatus());
		assertBackground(main, R.id.sync_toggle, R.mipmap.togglebutton_close);
	}

	/**
	 * Update: the newer version on the server is offered, downloaded and the same file installed; once
	 * that version is installed, the next check says there is none.
	 */
	@Test
	public void checkUpdateDownloadsInstallsThenHasNone() throws Exception {
		MainActivity main = App.start();
		App.click(main, R.id.tab_me_layout);
		App.click(main, R.id.check_update);
		App.waitFor(() -> dialogMessage().contains("1.1"));
		File apk = new File(UserData.getRootDir(), "AgencyLibrary.apk");
		apk.delete();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor(() -> apk.length() > 0 && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		App.click(main, R.id.check_update);
		App.waitFor(() -> dialogMessage().equals("新版本已下载完成，是否现在安装？"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getAbsolutePath(), install.getData().getPath());
		assertTrue(new String(Files.readAllBytes(apk.toPath()), "UTF-8").contains("version 1.1"));

		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).versionCode = 2;
		main = restart(main);
		App.click(main, R.id.tab_me_layout);
		App.click(main, R.id.check_update);
		App.waitFor(() -> "已是最新版本".equals(toast()));
	}

	/** Help pages show on the first run only. */
	@Test
	public void helpShowsOnFirstRunOnly() {
		MainActivity main = App.start();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, App.started).setup().get();
		ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		App.shot(help, "shell-help-last");
		App.click(help, R.id.btn_start);
		assertTrue(help.isFinishing());
		restart(main);
		assertNull(App.started);
	}

	/** A wait dialog shows the prompt it is given (the library's manual sync: "syncing"). */
	@Test
	public void waitDialogShowsItsPrompt() {
		MainActivity main = App.start();
		App.click(main, R.id.bot_library_layout);
		App.click(main, R.id.manual_sync);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertNotNull(App.findText(dialog.getWindow().getDecorView(), "正在同步"));
	}

	/** The wait dialog a screen asks for shows on that screen, also after the help pages it opened have closed. */
	@Test
	public void waitDialogShowsOnTheScreenThatAsks() {
		MainActivity main = App.start();
		Robolectric.buildActivity(HelpActivity.class, App.started).setup().get().finish();
		main.ShowWaitDialogBase();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog != null && dialog.isShowing());
	}

	/** A fragment screen whose fragment has no back button of its own is left with Back; made anew it shows its fragment once. */
	@Test
	public void fragmentScreenShowsItsFragmentOnceAndLeavesWithBack() {
		FragmentLoadActivity.msFragment = new Fragment();
		ActivityController<FragmentLoadActivity> c = Robolectric.buildActivity(FragmentLoadActivity.class).setup().recreate();
		FragmentLoadActivity f = c.get();
		assertEquals(Arrays.asList(FragmentLoadActivity.msFragment), f.getSupportFragmentManager().getFragments());
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		f.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(f.isFinishing());
	}

	// ---------- helpers ----------

	/**
	 * Leaves the app with Back (every activity finishes and is destroyed, which saves the settings), then
	 * starts it again in a new "process": the Application makes its shared objects anew.
	 */
	private static MainActivity restart(MainActivity main) {
		main.onBackPressed();
		Instrumentation ins = new Instrumentation();
		for (Activity a : new ArrayList<>(AgencyLibraryApplication.mActivityList)) {
			ins.callActivityOnPause(a);
			ins.callActivityOnStop(a);
			ins.callActivityOnDestroy(a);
		}
		shadowOf(Looper.getMainLooper()).idle();
		RuntimeEnvironment.getApplication().onCreate();
		return App.start();
	}

	private static void assertSelected(Activity main, int text, int image, int blueIcon) {
		assertEquals(main.getResources().getColor(R.color.common_blue),
				((TextView) main.findViewById(text)).getCurrentTextColor());
		assertEquals(blueIcon, shadowOf(((ImageView) main.findViewById(image)).getDrawable()).getCreatedFromResId());
	}

	/** Taps the eye icon at the field's right end twice (show, hide): the keyboard is told a text field each time. */
	private static void assertEyeKeepsTextField(EditText field) {
		for (int i = 0; i < 2; i++) {
			App.touch(field, MotionEvent.ACTION_DOWN, field.getWidth() - 1, 1);
			App.touch(field, MotionEvent.ACTION_UP, field.getWidth() - 1, 1);
			assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
		}
	}

	private static void assertBackground(Activity main, int id, int res) {
		assertEquals(res, shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId());
	}

	private static void assertLoggedIn(MainActivity main, String user) {
		App.click(main, R.id.tab_me_layout);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layout_logged_in).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.layout_unlogged).getVisibility());
		assertEquals(user, ((TextView) main.findViewById(R.id.user_name)).getText().toString());
	}

	private static String dialogMessage() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
	}

	private static String toast() {
		String t = ShadowToast.getTextOfLatestToast();
		return t == null ? "" : t;
	}
}
