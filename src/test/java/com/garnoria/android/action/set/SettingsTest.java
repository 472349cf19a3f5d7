/*
 * Exercises the settings tab and the screens it opens under Robolectric, driving each through its
 * real views and following each started activity with AppRun.follow. setUp must run before
 * everything else: it starts AppRun's servers and creates the user whose email, password, username
 * and user_id the tests read. openSettings logs that user in through the login screen, then builds
 * a fresh ZuoErSettingAction into set and setCtl. Only openSettings(true) also fills main and
 * service. Results are checked in several places: toasts, shared preferences, application.user,
 * files in the application's cache paths, ZuoErThread.post action 100 replies, the mailbox
 * endpoint, and a direct XMPP login.
 */
package com.garnoria.android.action.set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErGuide;
import com.garnoria.android.action.ZuoErLoginAction;
import com.garnoria.android.action.ZuoErSettingAction;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.songtoweixin.ZuoErSongToWeixinLoading;
import com.garnoria.android.thread.ZuoErThread;
import com.welvelix.client.util.XmppTool;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.*;
import java.net.*;
import java.util.Arrays;
import java.util.Scanner;

/** The settings tab and its screens, and logging out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * The Robolectric application; application below is the same object cast to ZuoErApplication
	 * so its user, paths and flags can be read and set.
	 */
	private Application app;
	private ZuoErApplication application;
	private SharedPreferences prefs;
	private JSONObject user;
	/**
	 * Set only by openSettings(true), so tests that pass false must not touch it; the logout test
	 * checks that logging out finishes it.
	 */
	private ZuoerMain main;
	/**
	 * Set only by openSettings(true); the logout test asserts the service stopped itself.
	 */
	private ZuoErService service;
	/**
	 * Kept so tests can call pause().resume() to make the settings screen run its resume work
	 * again, such as refreshing badges, the event row and cache sizes.
	 */
	private ActivityController<ZuoErSettingAction> setCtl;
	private ZuoErSettingAction set;

	@Before
	public void setUp() throws Exception {
		// Must come first, because newUser below and every later request need the servers to be
		// running.
		AppRun.servers();
		app = RuntimeEnvironment.getApplication();
		application = (ZuoErApplication) app;
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Each test gets its own account, so a password changed in one test cannot break the login
		// in another.
		user = AppRun.newUser("设置", "0");
	}

	/** Logs in on the login screen, then opens tab 5 with the tab's intent (and, withMain, the tab host as its parent). */
	private void openSettings(boolean withMain) throws Exception {
		ZuoErLoginAction login = Robolectric.buildActivity(ZuoErLoginAction.class).setup().get();
		type(login, R.id.zuoer_login_email, user.getString("email"));
		type(login, R.id.zuoer_login_password, user.getString("password"));
		login.findViewById(R.id.zuoer_login_btn).performClick();
		// Login is asynchronous, so the test waits until the login screen has started its next
		// activity before it goes on.
		AppRun.await("ZuoerMain", () -> shadowOf(login).peekNextStartedActivity() != null);
		if (withMain) {
			service = AppRun.bindService();
			main = AppRun.follow(login, ZuoerMain.class);
		} else {
			shadowOf(login).getNextStartedActivity(); // ZuoerMain, not opened here
		}
		// Built with an explicit intent, the same way the tab host would launch it, then run
		// through setup() so onResume has already run.
		setCtl = Robolectric.buildActivity(ZuoErSettingAction.class, new Intent(app, ZuoErSettingAction.class)).setup();
		set = setCtl.get();
		if (withMain) {
			// Without this, getParent() on the settings screen would not lead to main, and the
			// logout test could not see main finish.
			shadowOf(set).setParent(main);
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills ZuoerSetPassword's form (field 0 is the old password or the code) and taps "保存". */
	private static void save(Activity pw, int first, String... fields) {
		// Only the first id changes between modes: the old-password field when changing, the code
		// field when resetting. fields needs at least three entries; any further entries, such as
		// the expected toast in the refused rows, are ignored.
		int[] ids = { first, R.id.zuoer_set_password_new, R.id.zuoer_set_password_again };
		for (int i = 0; i < 3; i++) {
			type(pw, ids[i], fields[i]);
		}
		// The save button is the top-right button of the title bar.
		pw.findViewById(R.id.top_right_btn).performClick();
	}

	/** Clicks the view showing this text (the XML onClick buttons have no id). */
	private static void click(View root, String text) {
		View v = find(root, text);
		assertNotNull(text, v);
		assertTrue(v.performClick());
	}

	/**
	 * Depth-first search that returns the first view in child order whose text equals the given
	 * text. It returns null when nothing matches, and click then fails on its assertNotNull.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/**
	 * which is one of the AlertDialog.BUTTON_* constants; it always acts on the most recently
	 * shown dialog.
	 */
	private static void dialogButton(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Intent nextStarted(Activity from) {
		return shadowOf(from).getNextStartedActivity();
	}

	/** The newest mail the stand-in sent to this address, read from its mailbox (GET /mailbox?to=), or null. */
	private static String mail(String to) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://www.app.example/mailbox?to=" + URLEncoder.encode(to, "UTF-8")).openConnection();
		// Any status other than 200 counts as "no mail yet". The reset test relies on this to tell
		// the cancelled send apart from the real one.
		if (c.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The \A delimiter makes the whole body one token. An empty 200 body would make next()
			// throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		}
	}

	private int login(String password) throws Exception {
		// Sends the login request straight to the server. The tests read status 1 as accepted and
		// 0 as refused, which shows which password the server currently holds.
		return ZuoErThread.post(100, new JSONObject().put("username", user.getString("email")).put("password", password)).getInt("status");
	}

	private static File file(String dir, String name, int size) throws Exception {
		File f = new File(dir, name);
		// Creates the cache directory when it is missing. The file is filled with size zero bytes,
		// so its length is exactly size, which the cache-size checks depend on.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(new byte[size]);
		}
		return f;
	}

	@Test
	public void changePasswordRefusesWrongOldOrUnequalNewThenChangesServerPrefsAndChat() throws Exception {
		openSettings(false);
		String old = user.getString("password");
		set.findViewById(R.id.zuoer_setting_password).performClick();
		// The password row opens a popup instead of a new screen, and the popup must close once an
		// option is chosen.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		click(popup.getContentView(), "修改密码");
		assertFalse(popup.isShowing());
		ZuoerSetPassword pw = AppRun.follow(set, ZuoerSetPassword.class);
		// In change mode the forgot-password link on the form is hidden.
		assertEquals(View.GONE, pw.findViewById(R.id.zuoer_forget_password).getVisibility());

		// Each row gives old or code, new, repeat, and the expected toast. The first row has a
		// wrong old password; the second has a right old password but two different new ones.
		String[][] refused = { { "bad", "n1", "n1", "密码错误" }, { old, "n1", "n2", "两次密码不一致" } };
		for (String[] r : refused) {
			save(pw, R.id.zuoer_set_password_old, r);
			assertEquals(r[3], AppRun.lastToast());
		}
		// Gives any request from the refused saves time to land, so that the login check that
		// follows proves the server password did not change.
		AppRun.idle(500);
		assertEquals(1, login(old)); // the refused tries changed nothing
		assertEquals(old, prefs.getString("password", null));

		save(pw, R.id.zuoer_set_password_old, old, "n1", "n1");
		AppRun.await("changed", () -> "修改成功".equals(AppRun.lastToast()));
		assertTrue(pw.isFinishing());
		assertEquals("n1", prefs.getString("password", null));
		assertEquals("n1", application.user.password);
		assertEquals(0, login(old));
		assertEquals(1, login("n1"));
		// Logs in to the chat server directly with the new password. XMPPConnection.login throws
		// on failure, which fails the test, so this shows the chat account was updated as well.
		ConnectionConfiguration cc = new ConnectionConfiguration("chat.example", 5222);
		cc.setSASLAuthenticationEnabled(false);
		XMPPConnection chat = new XMPPConnection(cc);
		chat.connect();
		chat.login(user.getString("username"), "n1", "test"); // the chat account follows
		chat.disconnect();
	}

	@Test
	public void resetMailFromSettingsSendsACodeToTheMailbox() throws Exception {
		openSettings(false);
		String email = user.getString("email");
		// Two rounds: first the positive button, which this dialog labels as cancel, and then the
		// negative one, which sends the mail.
		for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE }) {
			set.findViewById(R.id.zuoer_setting_password).performClick();
			click(shadowOf(app).getLatestPopupWindow().getContentView(), "忘记密码");
			// The confirmation dialog names the address the code will be sent to.
			assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(email));
			dialogButton(which); // "取消", then "发送"
			AppRun.idle(300);
			if (which == AlertDialog.BUTTON_NEGATIVE) {
				AppRun.await("sent", () -> "发送成功".equals(AppRun.lastToast()));
			}
			// After cancelling there must be no mail yet; after sending, one must exist.
			assertEquals(which == AlertDialog.BUTTON_POSITIVE, mail(email) == null);
		}
		// The mail body itself is passed as the assertion message, so a mismatch shows what
		// actually arrived.
		assertTrue(mail(email), mail(email).matches("您的验证码是\\d{6}"));
	}

	@Test
	public void myAccountResetsThePasswordWithTheMailedCodeOnce() throws Exception {
		ZuoErThread.post(103, new JSONObject().put("username", user.getString("username")).put("password", user.getString("password"))
				.put("type_id", 1).put("open_id", "qq-" + user.getString("username"))); // QQ bound
		openSettings(false);
		ZuoerSetMyAccount account = Robolectric.buildActivity(ZuoerSetMyAccount.class).setup().get();
		assertEquals("我的帐号", text(account, R.id.center_title));
		// Both labels are read at once: QQ bound by the action 103 request above, Weibo not bound.
		assertEquals("已绑定 未绑定", text(account, R.id.reg_bindertxt_qq) + " " + text(account, R.id.reg_bindertxt_weibo));
		account.forgotPassword(null); // its popup's "忘记密码" (XML onClick)
		dialogButton(AlertDialog.BUTTON_NEGATIVE); // "发送"
		AppRun.await("reset screen", () -> shadowOf(account).peekNextStartedActivity() != null);
		// The reset intent is kept so that a second reset screen can be built with it later, to
		// show the code cannot be reused.
		Intent reset = shadowOf(account).peekNextStartedActivity();
		ZuoerSetPassword pw = AppRun.follow(account, ZuoerSetPassword.class);
		// In reset mode it is the change-password link that is hidden, the mirror image of change
		// mode.
		assertEquals(View.GONE, pw.findViewById(R.id.zuoer_reset_password).getVisibility());
		// Removes every non-digit from the mail, leaving only the six-digit code.
		String code = mail(user.getString("email")).replaceAll("\\D", "");

		// Putting x in front of the real code makes it wrong while keeping its digits.
		save(pw, R.id.zuoer_set_password_rcode, "x" + code, "r1", "r1");
		assertEquals("验证码错误", AppRun.lastToast());
		save(pw, R.id.zuoer_set_password_rcode, code, "r1", "r2");
		assertEquals("两次密码不一致", AppRun.lastToast());
		save(pw, R.id.zuoer_set_password_rcode, code, "r1", "r1");
		AppRun.await("reset", () -> "密码已重置".equals(AppRun.lastToast()));
		assertTrue(pw.isFinishing());
		assertEquals("r1", application.user.password);
		assertEquals("r1", prefs.getString("password", null)); // the next start logs in with it
		assertEquals(1, login("r1"));

		// the mailed code works once
		ZuoerSetPassword again = Robolectric.buildActivity(ZuoerSetPassword.class, reset).setup().get();
		save(again, R.id.zuoer_set_password_rcode, code, "r2", "r2");
		// Waits for any toast other than the success message, and only then checks that it is the
		// code-error toast.
		AppRun.await("refused", () -> !"密码已重置".equals(AppRun.lastToast()));
		assertEquals("验证码错误", AppRun.lastToast());
		assertEquals(1, login("r1"));
	}

	@Test
	public void alertSwitchesAreSavedAndTheServiceFollowsThem() throws Exception {
		openSettings(false);
		set.findViewById(R.id.zuoer_setting_tongyong).performClick();
		ZuoerSetUtilSet util = AppRun.follow(set, ZuoerSetUtilSet.class);
		// The remind button is clicked twice, so it ends up off. Sound and vibration are each
		// clicked once, so they end up on.
		for (int id : new int[] { R.id.zuoer_set_remind_btn, R.id.zuoer_set_remind_btn, R.id.zuoer_set_voice_b1, R.id.zuoer_set_voice_b2 }) {
			util.findViewById(id).performClick(); // alerts on and off again, sound on, vibration on
		}
		assertFalse(prefs.getBoolean("remind", true));
		assertTrue(prefs.getBoolean("voice", false) && prefs.getBoolean("shake", false));
		// A new service is created after the switches change, so it reads the saved preferences
		// when it starts.
		ZuoErService s = Robolectric.buildService(ZuoErService.class).create().get();
		s.showNotification("新消息", null, null);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertNotNull(n.sound);
		// The vibration pattern used when shake is on: wait 0 ms, buzz 200, pause 100, buzz 200.
		assertTrue(Arrays.equals(new long[] { 0, 200, 100, 200 }, n.vibrate));
		assertFalse(shadowOf(s).isStoppedBySelf()); // alerts off only count when not logged in during this run

		// With tempLogin false, the service treats alerts off as a reason to stop itself when it
		// is created.
		application.tempLogin = false; // a start at boot
		ZuoErService boot = Robolectric.buildService(ZuoErService.class).create().get();
		assertTrue(shadowOf(boot).isStoppedBySelf());
	}

	@Test
	public void eventRowShowsForANewerEventAndHidesOnceOpened() throws Exception {
		openSettings(false);
		View row = set.findViewById(R.id.zuoer_setting_huodong);
		// The row is visible because the config from login carries a newer event than the one
		// stored.
		assertEquals(View.VISIBLE, row.getVisibility());
		row.performClick();
		Intent web = nextStarted(set);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		// The event page address is built from the user's user_id and event id 2 from the config.
		assertEquals("http://www.app.example/home/index/events?user_id=" + user.getString("user_id") + "&event_id=2", web.getDataString());
		// Reopening the event stored it under eventID, so the next resume hides the row.
		setCtl.pause().resume();
		assertEquals(View.GONE, row.getVisibility());
		application.systemDefaultConfigBean = null; // a login whose reply brought no config
		// The stored event id is also removed; the row must stay hidden because there is no config
		// to compare against.
		prefs.edit().remove("eventID").commit();
		setCtl.pause().resume();
		assertEquals(View.GONE, row.getVisibility());
	}

	@Test
	public void toWeixinCampaignShowsItsPictureAndClearsTheBadge() throws Exception {
		// Needs the tab host, since the red point is refreshed through the parent.
		openSettings(true);
		View point = set.findViewById(R.id.to_weixin_red_point);
		assertEquals(View.VISIBLE, point.getVisibility());
		set.findViewById(R.id.zuoer_setting_toWeiXin).performClick();
		ZuoErSongToWeixinLoading weixin = AppRun.follow(set, ZuoErSongToWeixinLoading.class);
		ImageView bg = (ImageView) weixin.findViewById(R.id.to_weixin_loading_bg);
		AppRun.await("campaign picture", () -> bg.getDrawable() != null);
		// Showing the campaign stores its id, 1, and from then on the badge counts it as seen.
		assertEquals(1, prefs.getInt("toWeixinId", 0));
		setCtl.pause().resume();
		assertEquals(View.GONE, point.getVisibility());
	}

	@Test
	public void feedbackIsCutTo140AndSentFromSettingsOrHelp() throws Exception {
		openSettings(false);
		ZuoerSetHelp help = Robolectric.buildActivity(ZuoerSetHelp.class).setup().get();
		help.findViewById(R.id.zuoer_top_right_btn).performClick();
		// The help screen's top-right button leads to the same feedback screen.
		assertEquals(ZuoerSetFeedBack.class.getName(), nextStarted(help).getComponent().getClassName());

		set.findViewById(R.id.zuoer_setting_help).performClick();
		ZuoerSetFeedBack fb = AppRun.follow(set, ZuoerSetFeedBack.class);
		fb.findViewById(R.id.top_right_btn).performClick();
		assertEquals("请填写内容", AppRun.lastToast());
		// Builds 150 copies of one character. The field keeps only 140 of them, and the counter
		// shows 140/140.
		type(fb, R.id.zuoer_feedback_content, new String(new char[150]).replace('\0', '好'));
		assertEquals(140, text(fb, R.id.zuoer_feedback_content).length());
		assertEquals("140/140", text(fb, R.id.zuoer_feedback_countbox));
		fb.findViewById(R.id.top_right_btn).performClick();
		AppRun.await("thanks", () -> "感谢您的反馈".equals(AppRun.lastToast()));
		assertTrue(fb.isFinishing());
	}

	@Test
	public void marketAndAppStoreRowsOpenTheirPages() throws Exception {
		openSettings(false);
		// When checkActivities is true, Robolectric throws ActivityNotFoundException for intents
		// nothing resolves, so the market row falls back to its error toast. Setting it back to
		// false lets the intent through.
		shadowOf(app).checkActivities(true);
		set.findViewById(R.id.zuoer_setting_evaluate).performClick();
		assertEquals("没有找到android市场软件", AppRun.lastToast());
		shadowOf(app).checkActivities(false);
		set.findViewById(R.id.zuoer_setting_evaluate).performClick();
		assertEquals(app.getString(R.string.app_market_url), nextStarted(set).getDataString());
		set.findViewById(R.id.zuoer_setting_yingyongbao).performClick();
		// The app-store row uses a fixed page address, unlike the market row, which takes its
		// address from a string resource.
		assertEquals("http://a.wap.myapp.com/and2/s?aid=detail&appid=YOUR_APP_ID", nextStarted(set).getDataString());
	}

	@Test
	public void aboutShowsTheVersionTheSiteAndTheGuidePages() throws Exception {
		openSettings(false);
		set.findViewById(R.id.zuoer_setting_about).performClick();
		ZuoerSetAbout about = AppRun.follow(set, ZuoerSetAbout.class);
		assertEquals("1.0", text(about, R.id.zuoer_version));
		// The site and guide buttons have no ids, so the test finds them by their text in the
		// decor view.
		View root = about.getWindow().getDecorView();
		click(root, "官方网站");
		assertEquals("http://www.official-site.example/", nextStarted(about).getDataString());
		click(root, "功能介绍");
		ZuoErGuide guide = AppRun.follow(about, ZuoErGuide.class);
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePages);
		// Each guide button moves the pager one page forward, from 0 to 1 to 2, and the third
		// button finishes the guide.
		guide.findViewById(R.id.zuoer_guide1_btn).performClick();
		assertEquals(1, pager.getCurrentItem());
		guide.findViewById(R.id.zuoer_guide2_btn).performClick();
		assertEquals(2, pager.getCurrentItem());
		guide.findViewById(R.id.zuoer_guide3_btn).performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void clearChatRecordsKeepsOnlyMyself() throws Exception {
		openSettings(false);
		String me = user.getString("username");
		// 3000 bytes shows as 2.93K, because 3000 / 1024 = 2.9297, rounded to two decimals.
		File voice = file(application.voicePath, "song.amr", 3000);
		MessageModel m = new MessageModel();
		// Builds one incoming message from stranger u1, so the unread-stranger count is 1 before
		// clearing.
		m.SetType(1);
		m.SetFromUsername("u1");
		m.SetToUsername(me);
		m.SetCreateTime("1");
		MessageBll messages = new MessageBll(app);
		messages.addMessages(Arrays.asList(m), me);
		ZuoerUser other = new ZuoerUser();
		other.username = "u1";
		other.user_id = "1";
		UserBll users = new UserBll(app);
		users.addUser(Arrays.asList(other), me);
		// Set to true so the test can show that clearing resets it, which makes the contacts
		// upload again.
		prefs.edit().putBoolean("isUploadContact", true).commit();
		assertEquals(1, messages.getUnreadStrangerMessagesCount(me));
		// Resuming recomputes the cache size on another thread, so the test waits for the label to
		// change.
		setCtl.pause().resume();
		AppRun.await("size", () -> "2.93K".equals(text(set, R.id.zuoer_setting_cache_voicesize_text)));

		set.findViewById(R.id.zuoer_setting_cache).performClick();
		// No keeps everything, so the voice file must still be there after the idle.
		dialogButton(AlertDialog.BUTTON_NEGATIVE); // "否"
		AppRun.idle(300);
		assertTrue(voice.exists());
		set.findViewById(R.id.zuoer_setting_cache).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE); // "是"
		AppRun.await("cleared", () -> "0.00B".equals(text(set, R.id.zuoer_setting_cache_voicesize_text)));
		assertEquals("清理完毕", AppRun.lastToast());
		assertFalse(voice.exists());
		// Clearing removes messages, every stored user except me, and the voice files.
		assertEquals(0, messages.getUnreadStrangerMessagesCount(me));
		assertNull(users.getUserByName("u1", me));
		assertEquals(me, users.getUserByName(me, me).username);
		assertFalse(prefs.getBoolean("isUploadContact", true));
		// Both helpers were opened by this test, so the test closes them.
		messages.close();
		users.close();
	}

	@Test
	public void cacheSizesShowAndTheImageAndLyricCacheClears() throws Exception {
		openSettings(false);
		file(application.voicePath, "a.amr", 2048);
		// One file in each of the image, temp and lyric paths: 100 + 200 + 300 = 600 bytes, shown
		// as 600.00B.
		File[] pics = { file(application.imgPath, "p", 100), file(application.tempPath, "t", 200), file(application.lrcPath, "l.lrc", 300) };
		setCtl.pause().resume();
		AppRun.await("sizes", () -> "600.00B".equals(text(set, R.id.zuoer_setting_delpic_picsize_text)));
		// 2048 / 1024 gives exactly 2.00K for the voice cache.
		assertEquals("2.00K", text(set, R.id.zuoer_setting_cache_voicesize_text));

		set.findViewById(R.id.zuoer_setting_delpic).performClick();
		dialogButton(AlertDialog.BUTTON_POSITIVE);
		AppRun.await("cleared", () -> "0.00B".equals(text(set, R.id.zuoer_setting_delpic_picsize_text)));
		for (File f : pics) {
			assertFalse(f.exists());
		}
		// Clearing pictures must leave the voice cache untouched.
		assertEquals("2.00K", text(set, R.id.zuoer_setting_cache_voicesize_text));
	}

	@Test
	public void logoutBlanksTheLoginClosesTheChatAndStopsTheService() throws Exception {
		// Needs main and the bound service, because logging out finishes the first and stops the
		// second.
		openSettings(true);
		// The chat connection is made after login, so the test waits for it before logging out, so
		// the disconnect can be seen.
		AppRun.await("chat login", XmppTool::isConnection);
		click(set.getWindow().getDecorView(), "退出登录");
		// Logging out blanks the saved login to empty strings and does not remove the keys, so
		// null would fail here.
		assertEquals("", prefs.getString("username", null));
		assertEquals("", prefs.getString("password", null));
		assertFalse(XmppTool.isConnection());
		assertEquals(ZuoErLoginAction.class.getName(), nextStarted(set).getComponent().getClassName());
		assertTrue(main.isFinishing());
		assertNull(application.user);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}
}
