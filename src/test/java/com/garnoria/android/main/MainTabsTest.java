/*
 * Drives ZuoerMain under Robolectric after a real login through NearTest.main, with the RealTabs
 * shadows registered and installed before each test. Each test makes a fresh user and checks one
 * behaviour of the tab host: radio buttons swapping the embedded activity, location fixes reaching
 * the application only while resumed, the per-user voice folder and the three badges, the update
 * dialog built from request 207's reply, and the quit prompt behind MENU. Work that runs on
 * handlers or threads is waited for with AppRun.idle or AppRun.await, never assumed finished.
 */
package com.garnoria.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.*;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.RealTabs;
import com.garnoria.android.action.*;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.thread.ZuoErThread;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** ZuoerMain (tabs, location, voice folder, badges, version check) and quitting from MENU. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
public class MainTabsTest {
	// Cast to ZuoErApplication so tests can read the fields ZuoerMain writes: latitude, longitude,
	// voicePath and systemDefaultConfigBean.
	private ZuoErApplication app;

	@Before
	public void setUp() {
		// Both calls come before any request or activity, since every test logs in through the
		// servers at once.
		AppRun.servers();
		RealTabs.install();
		app = (ZuoErApplication) RuntimeEnvironment.getApplication();
	}

	// The embedded activity of the selected tab, as the host's LocalActivityManager reports it;
	// the host itself is never returned.
	private static Activity tab(ZuoerMain m) {
		return m.getLocalActivityManager().getCurrentActivity();
	}

	// Polls until any alert dialog exists and returns the latest; both callers use it right after
	// login, where the update dialog is the first to appear.
	private static AlertDialog updateDialog() {
		AppRun.await("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void radioButtonsSwitchTheFiveTabs() throws Exception {
		ZuoerMain m = NearTest.main(NearTest.user("阿青", "1", NearTest.BEIJING)).get();
		Activity near = tab(m);
		assertTrue(near instanceof ZuoErNearAction);
		// The two arrays pair by index: radio_button1 to radio_button4 select the message, friend,
		// personal page and setting tabs in that order.
		int[] radios = { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 };
		Class<?>[] tabs = { ZuoErMessageAction.class, ZuoErFriendAction.class, ZuoErPersonalPageAction.class, ZuoErSettingAction.class };
		for (int i = 0; i < radios.length; i++) {
			m.findViewById(radios[i]).performClick();
			// The idle lets the tab switch settle before the current activity is read.
			AppRun.idle(100);
			assertEquals(tabs[i], tab(m).getClass());
		}
		m.findViewById(R.id.radio_button0).performClick();
		// assertSame rather than a class check: going back to radio_button0 must reuse the near
		// activity created at login, not build a new one.
		assertSame(near, tab(m));
	}

	@Test
	public void locationFixesReachTheApplicationWhileResumed() throws Exception {
		// Granted before NearTest.main, because ZuoerMain is created and resumed inside that call.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		ActivityController<ZuoerMain> mc = NearTest.main(NearTest.user("阿蓝", "0", NearTest.BEIJING));
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// A fix while resumed is copied into the application as strings, e.g. 31.23 becomes
		// "31.23".
		fix(lm, 31.23, 121.47);
		assertEquals("31.23", app.latitude);
		assertEquals("121.47", app.longitude);
		mc.pause();
		// While paused this fix leaves the stored coordinates at 31.23; only the resume below
		// brings in 23.13.
		fix(lm, 23.13, 113.26);
		assertEquals("31.23", app.latitude);
		mc.resume(); // the last known fix
		assertEquals("23.13", app.latitude);
		assertEquals("113.26", app.longitude);
	}

	// Feeds one GPS location, stamped with the current time, through the shadow LocationManager,
	// then idles so the posted callbacks run before the caller asserts.
	private static void fix(LocationManager lm, double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(l);
		AppRun.idle(100);
	}

	@Test
	public void voiceFolderAndTheBadgesOverTabs235() throws Exception {
		JSONObject friend = NearTest.user("阿紫", "1", NearTest.SHANGHAI), me = NearTest.user("阿红", "0", NearTest.BEIJING);
		ActivityController<ZuoerMain> mc = NearTest.main(me);
		ZuoerMain m = mc.get();
		// The folder is zuoer/voice/<user_id> under external storage, and it must already exist as
		// a directory once ZuoerMain is up.
		File voice = new File(Environment.getExternalStorageDirectory(), "zuoer/voice/" + me.getString("user_id"));
		assertTrue(voice.isDirectory());
		assertEquals(voice.getPath(), app.voicePath);

		// first_ico sits over messages, second_ico over friends and thrid_ico over settings, the
		// tabs 2, 3 and 5 of the test name.
		View msgBadge = m.findViewById(R.id.zuoer_maintabs_first_ico), friendBadge = m.findViewById(R.id.zuoer_maintabs_second_ico),
				setBadge = m.findViewById(R.id.zuoer_maintabs_thrid_ico);
		assertEquals(View.GONE, msgBadge.getVisibility());
		assertEquals(View.GONE, friendBadge.getVisibility());
		assertEquals(View.VISIBLE, setBadge.getVisibility()); // the config's WeChat campaign runs

		app.sendBroadcast(new Intent("com.zuoer.android").putExtra("type", 1).putExtra("action", 1)); // the service: new message
		// Lets the receiver run before the message badge is read.
		AppRun.idle(100);
		assertEquals(View.VISIBLE, msgBadge.getVisibility());

		// a new friend in the friend list (request 106, answered to the tab host)
		JSONObject login = new JSONObject().put("username", me.getString("username")).put("password", me.getString("password"));
		// Request 120 adds the friend; the login object is copied first, so login itself stays
		// without friend_username when it is sent as request 106.
		assertEquals(1, ZuoErThread.post(120, new JSONObject(login.toString()).put("friend_username", friend.getString("username"))).getInt("status"));
		// The thread is bound to ZuoerMain's own handler, so the reply to 106 lands where the host
		// can raise the friend badge.
		ZuoErThread thread = new ZuoErThread(m.mHandler);
		thread.action = 106;
		thread.data = login;
		thread.start();
		AppRun.await("friend badge", () -> friendBadge.getVisibility() == View.VISIBLE);

		// campaign seen, a newer event: the settings badge stays; nothing unread in the tables: the message badge goes
		int event = app.systemDefaultConfigBean.eventId;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// toWeixinId set to the first campaign entry marks it seen, while eventID one below the
		// config's event keeps the settings badge up; the pause/resume cycle is what makes the
		// change show.
		prefs.edit().putInt("toWeixinId", app.systemDefaultConfigBean.toWeixinList.get(0).toWeixinId).putInt("eventID", event - 1).commit();
		mc.pause().resume();
		AppRun.idle(100);
		assertEquals(View.GONE, msgBadge.getVisibility());
		assertEquals(View.VISIBLE, friendBadge.getVisibility());
		assertEquals(View.VISIBLE, setBadge.getVisibility());
		// With eventID equal to the config's event both conditions are met, so the settings badge
		// hides after the next resume.
		prefs.edit().putInt("eventID", event).commit();
		mc.pause().resume();
		AppRun.idle(100);
		assertEquals(View.GONE, setBadge.getVisibility());
	}

	@Test
	public void newerVersionDialogOpensTheDownloadElseNoDialog() throws Exception {
		NearTest.main(NearTest.user("阿金", "0", NearTest.BEIJING));
		AlertDialog d = updateDialog();
		assertEquals("版本更新:1.1", shadowOf(d).getTitle().toString());
		assertEquals("1. 新增歌词搜索\n2. 修复了若干问题", shadowOf(d).getMessage().toString());
		assertEquals("忽略本次", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Here the negative button carries the update; clicking it closes the dialog and starts an
		// ACTION_VIEW on the download address.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "立即更新"
		AppRun.idle(100);
		assertFalse(d.isShowing());
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://www.official-site.example/download/zuoer-1.1.apk", open.getDataString());

		// versionCode is static, so it is saved here and restored in finally; without that, later
		// tests would see no update dialog.
		int code = ZuoErApplication.versionCode;
		ZuoErApplication.versionCode = 2; // the newest: no dialog
		try {
			ZuoerMain newest = Robolectric.buildActivity(ZuoerMain.class).setup().get();
			// With no dialog there is nothing to wait for, so the test waits a fixed 1500 ms for
			// request 207's reply, then checks the latest dialog is still the earlier one.
			long until = System.currentTimeMillis() + 1500;
			AppRun.await("the reply to 207", () -> System.currentTimeMillis() > until);
			assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
			// a newer version whose reply lacks its message: no dialog either
			JSONObject partial = new JSONObject().put("url", "http://www.official-site.example/download/zuoer-1.2.apk").put("version", "1.2")
					.put("date", "2013-07-01");
			// Dispatched directly, so the handler runs synchronously and the check right after
			// needs no wait.
			newest.mHandler.dispatchMessage(newest.mHandler.obtainMessage(-207, 1, 1, partial));
			assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
		} finally {
			ZuoErApplication.versionCode = code;
		}
	}

	@Test
	public void menuExitAsksWhetherToQuit() throws Exception {
		ZuoerMain m = NearTest.main(NearTest.user("阿黑", "1", NearTest.BEIJING)).get();
		// The update dialog is dismissed first, so the latest dialog read later is the quit
		// prompt.
		updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.idle(100);
		Activity near = tab(m);
		// The key goes to the near tab's activity; the menu it opens is found through the
		// application's shadow as its latest popup.
		near.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow menu = shadowOf(app).getLatestPopupWindow();
		assertTrue(menu.isShowing());
		menu.getContentView().findViewById(R.id.exit_btn).performClick();
		assertFalse(menu.isShowing());
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("是否退出左耳?", shadowOf(ask).getMessage().toString());
		assertEquals("是", ask.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString()); // System.exit(0): not run here
		// Choosing no must close the prompt and leave the near activity running.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.idle(100);
		assertFalse(ask.isShowing());
		assertFalse(near.isFinishing());
	}
}
