/*
 * Tests the near tab inside ZuoerMain against the servers: users and wishes come from direct
 * requests 210 and 104, a real login opens the tab host, and rows are read through the
 * RefreshableListView's adapter. The static helpers user, wish and main serve MainTabsTest too.
 * Filter choices go through the real filter screen, built apart from ZuoerMain, whose result is
 * handed to the host by reflection while the host is paused and stopped, then restarted. Covered
 * are first load and local cache, paging and pulls with and without network, filters by sex and
 * city, the sing-later list and the jump-to-top button.
 */
package com.garnoria.android.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.RealTabs;
import com.garnoria.android.action.*;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.custom.widget.RefreshableListView;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.*;
import java.util.function.Consumer;

/** The near tab of ZuoerMain, its filter screen and the sing-later list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
public class NearTest {
	// Latitude and longitude strings as request 210 takes them; user reads index 0 as latitude and
	// index 1 as longitude.
	static final String[] SHANGHAI = { "31.23", "121.47" }, GUANGZHOU = { "23.13", "113.26" }, BEIJING = { "39.90", "116.40" };
	// Seed for unique passwords, emails and tags, taken from the clock so values from separate
	// runs are unlikely to repeat; it only ever grows through ++seq.
	private static int seq = (int) (System.nanoTime() % 100000);
	// Set by each test before near, list, title or filter are used, since they all read the host
	// through it.
	private ActivityController<ZuoerMain> mc;

	@Before
	public void setUp() {
		AppRun.servers();
		RealTabs.install();
	}

	/** A user registered (request 210) at a place. */
	static JSONObject user(String name, String gender, String[] at) throws Exception {
		// If seq is 4711, the password becomes "pw4712" and the email starts "near4712-", followed
		// by a second clock-based number.
		String pw = "pw" + (++seq);
		JSONObject d = new JSONObject().put("email", "near" + seq + "-" + System.nanoTime() % 100000 + "@mail.example").put("password", pw)
				.put("name", name).put("gender", gender).put("birthday", "1992-02-02").put("path", "").put("latitude", at[0]).put("longitude", at[1]);
		// The plain password is put into the returned data because wish and main read it from
		// there.
		return ZuoErThread.post(210, d).getJSONObject("data").put("password", pw);
	}

	/** The user publishes a wish (request 104). */
	static void wish(JSONObject u, String title, String... picture) throws Exception {
		// file_name is the first picture path if one is given, else empty; the remark is the title
		// with a prefix, which the first test reads back as the row's content.
		JSONObject d = new JSONObject().put("user_id", u.getString("user_id")).put("password", u.getString("password"))
				.put("song_title", title).put("remark", "想听" + title).put("file_name", picture.length > 0 ? picture[0] : "");
		// Any status other than 1 fails the calling test at once.
		assertEquals(1, ZuoErThread.post(104, d).getInt("status"));
	}

	/** Logs in on the login screen, which finishes and opens the main tabs (the near tab first). */
	static ActivityController<ZuoerMain> main(JSONObject u) throws Exception {
		// Built with setup so the login screen is resumed and its click handler can run.
		ActivityController<ZuoErLoginAction> lc = Robolectric.buildActivity(ZuoErLoginAction.class).setup();
		ZuoErLoginAction login = lc.get();
		((TextView) login.findViewById(R.id.zuoer_login_email)).setText(u.getString("email"));
		((TextView) login.findViewById(R.id.zuoer_login_password)).setText(u.getString("password"));
		login.findViewById(R.id.zuoer_login_btn).performClick();
		// Waits until login has started its next activity, the intent ZuoerMain is then built
		// from.
		AppRun.await("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertTrue(login.isFinishing());
		AppRun.bindService();
		// The login screen is paused before ZuoerMain is set up and stopped and destroyed only
		// afterwards, the order Android uses when one activity starts another.
		lc.pause();
		ActivityController<ZuoerMain> mc = Robolectric.buildActivity(ZuoerMain.class, shadowOf(login).getNextStartedActivity()).setup();
		lc.stop().destroy();
		return mc;
	}

	// The cast holds only while the near tab is current; with another tab selected it throws
	// ClassCastException.
	ZuoErNearAction near() {
		return (ZuoErNearAction) mc.get().getLocalActivityManager().getCurrentActivity();
	}

	RefreshableListView list() {
		return (RefreshableListView) near().findViewById(R.id.listview);
	}

	String title() {
		return text(near().getWindow().getDecorView(), R.id.zuoer_top_center_txt);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The rows of the list (without its header and footer). */
	List<View> rows() {
		List<View> rows = new ArrayList<View>();
		// Index 0 is the header and the last index the footer, so a count of 2 gives no rows;
		// views come fresh from getView, so rows scrolled off screen are included.
		for (int i = 1; i < list().getAdapter().getCount() - 1; i++) {
			rows.add(list().getAdapter().getView(i, null, list()));
		}
		return rows;
	}

	List<String> songs() {
		List<String> s = new ArrayList<String>();
		for (View r : rows()) {
			// Strips the prefix each row puts before the title, giving back the title as
			// published.
			s.add(text(r, R.id.zuoer_near_item_song).replace("我想听: ", ""));
		}
		return s;
	}

	static int res(View v, int id) {
		// The resource id the image's drawable was created from, which tells which icon is shown.
		return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Pulls the list down past its header and lets go. */
	static void pull(RefreshableListView lv) {
		// All events share one down time; after the down at y=20, ten moves run from y=50 to 320
		// in steps of 30, and the up comes at y=320, a 300-pixel drag.
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 50; y <= 320; y += 30) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 320, 0));
	}

	/** "筛选" opens the filter screen over the tabs; choose, submit, and the result comes back as Android 15 sends it. */
	void filter(Consumer<ZuoErFliterCustomAction> choose) {
		// The button starts the filter screen for a result from the near activity, so the request
		// is read from that activity's shadow.
		near().findViewById(R.id.zuoer_top_left_btn).performClick();
		IntentForResult req = shadowOf(near()).getNextStartedActivityForResult();
		// The host is paused and stopped as it would be behind the filter screen.
		mc.pause().stop();
		// Built from the captured intent, so the screen opens on the choice the near tab put in
		// it.
		ZuoErFliterCustomAction f = Robolectric.buildActivity(ZuoErFliterCustomAction.class, req.intent).setup().get();
		choose.accept(f);
		f.findViewById(R.id.zuoer_filter_custom_province_submit).performClick();
		assertTrue(f.isFinishing());
		// to the tab host, addressed to the tab's activity (its embedded id, the tab's tag)
		ReflectionHelpers.callInstanceMethod(mc.get(), "dispatchActivityResult", ClassParameter.from(String.class, "near"),
				ClassParameter.from(int.class, req.requestCode), ClassParameter.from(int.class, shadowOf(f).getResultCode()),
				ClassParameter.from(Intent.class, shadowOf(f).getResultIntent()), ClassParameter.from(ComponentCaller.class, null),
				ClassParameter.from(String.class, "ACTIVITY_RESULT"));
		// Restarted only after the result is delivered, so the near tab resumes with the new
		// filter in place.
		mc.restart().start().resume();
	}

	/** On the filter screen: "推荐" opens the hot cities of request 208; tap one. */
	static void hotCity(ZuoErFliterCustomAction f, String city) {
		f.findViewById(R.id.zuoer_filter_custom_location_radio_three).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		GridView grid = (GridView) popup.getContentView().findViewById(R.id.zuoer_filter_custom_province_grid);
		// Waits until all 8 cities are in; a reply of any other size times out here.
		AppRun.await("hot cities", () -> grid.getAdapter().getCount() == 8);
		// Each cell is built through getView and the one whose text matches is clicked, which
		// closes the popup; a city not among the 8 leaves the popup open and fails the next
		// assertion.
		for (int i = 0; i < 8; i++) {
			View cell = grid.getAdapter().getView(i, null, grid);
			if (city.equals(text(cell, R.id.fliter_text_tt))) {
				cell.findViewById(R.id.fliter_text_tt).performClick();
			}
		}
		assertFalse(popup.isShowing());
		assertEquals(city, text(f.getWindow().getDecorView(), R.id.zuoer_filter_custom_location_radio_three));
	}

	@Test
	public void nearListFromTheServerWithTheGuideThenFromTheLocalTable() throws Exception {
		// One wish with a picture from a user at the SHANGHAI coordinates, so the first row's
		// text, place and picture are known.
		wish(user("丁香", "1", SHANGHAI), "晚风的信", "/image/system/want1.jpg");
		mc = main(user("阿木", "0", BEIJING));
		AppRun.await("rows", () -> list().getAdapter().getCount() > 2);
		View row = list().getChildAt(1);
		assertEquals("丁香", text(row, R.id.zuoer_near_item_nickname));
		assertEquals("我想听: 晚风的信", text(row, R.id.zuoer_near_item_song));
		assertEquals("想听晚风的信", text(row, R.id.zuoer_near_item_content));
		assertEquals("在上海", text(row, R.id.zuoer_near_item_someinfo));
		assertEquals("刚刚", text(row, R.id.zuoer_near_item_createtime));
		assertEquals("(0)", text(row, R.id.zuoer_near_item_receive_song_count));
		assertEquals(R.drawable.female_ico, res(row, R.id.zuoer_near_item_gender));
		View pic = row.findViewById(R.id.zuoer_near_item_song_background); // !120x120 from the image host, middle half kept
		AppRun.await("picture", () -> pic.getBackground() instanceof BitmapDrawable);
		Bitmap b = ((BitmapDrawable) pic.getBackground()).getBitmap();
		// Width is twice the height, e.g. a 120-pixel-wide bitmap is 60 tall.
		assertEquals(b.getWidth() / 2, b.getHeight());
		assertEquals(View.GONE, near().findViewById(R.id.zuoer_near_no_song).getVisibility());
		assertEquals("全国", title());

		PopupWindow guide = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow(); // first run only
		assertTrue(guide.isShowing());
		// Closing the guide must hide it; the end of the test checks it is not shown again.
		guide.getContentView().findViewById(R.id.zuoer_near_guide_bottom_btn).performClick();
		assertFalse(guide.isShowing());

		// the next start lists the rows kept in the local near table, without asking the server (which knows newer)
		wish(user("路人", "0", BEIJING), "更新的歌");
		// Built without login and without waiting, yet the older wish still leads, so the newer
		// one published just before is not fetched on start.
		mc = Robolectric.buildActivity(ZuoerMain.class).setup();
		assertEquals("晚风的信", songs().get(0));
		assertEquals(guide, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	@Test
	public void pullForNewerLoadOlderNothingNewerAndNoNetwork() throws Exception {
		JSONObject singer = user("百灵", "1", GUANGZHOU);
		// A tag unique to this run marks this test's 25 wishes, so other users' rows can be
		// filtered out.
		String tag = "P" + (++seq) + "-";
		for (int i = 0; i < 25; i++) {
			wish(singer, tag + i);
		}
		mc = main(user("阿土", "0", BEIJING));
		AppRun.await("first page", () -> list().getAdapter().getCount() > 2);
		// The first page holds 20 rows, newest first, so the last wish published, number 24,
		// leads.
		assertEquals(20, songs().size());
		assertEquals(tag + "24", songs().get(0));

		// a tap on the footer loads the page older than the last row: each of the 25 once, in order
		RefreshableListView lv = list();
		// A click on the footer position, count - 1, starts loading the older page; isLoading
		// stays true until it arrives.
		lv.performItemClick(lv.getChildAt(lv.getChildCount() - 1), lv.getAdapter().getCount() - 1, 0);
		assertTrue(lv.isLoading());
		AppRun.await("older page", () -> songs().size() > 20);
		assertFalse(lv.isLoading());
		List<String> mine = new ArrayList<String>();
		for (String s : songs()) {
			if (s.startsWith(tag)) {
				mine.add(s);
			}
		}
		// Filtered to this test's tag, the titles must run from 24 down to 0 across the page
		// boundary, with no duplicate or gap.
		for (int i = 0; i < 25; i++) {
			assertEquals(tag + (24 - i), mine.get(i));
		}
		assertEquals(25, mine.size());
		int rows = songs().size();

		// With nothing newer, the pull must end its refresh and show the toast checked here.
		pull(lv);
		assertTrue(lv.isRefreshing());
		AppRun.await("nothing newer", () -> "没有更新的了".equals(AppRun.lastToast()));
		assertFalse(lv.isRefreshing());

		wish(singer, tag + "new");
		pull(lv);
		// After one new wish, a pull adds exactly one row, on top and ahead of the previous
		// newest.
		AppRun.await("newer row", () -> songs().size() == rows + 1);
		assertEquals(Arrays.asList(tag + "new", tag + "24"), songs().subList(0, 2));

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the next pull fails, and the rows stay as they were.
		shadowOf(cm).setActiveNetworkInfo(null);
		pull(lv);
		AppRun.await("failure toast", () -> "网络连接失败".equals(AppRun.lastToast()));
		assertFalse(lv.isRefreshing());
		assertEquals(rows + 1, songs().size());
		// a filter chosen without a network takes its progress box down again
		filter(f -> f.findViewById(R.id.zuoer_filter_custom_location_radio_two).performClick());
		AppRun.idle(10);
		// The progress box shown for the filter must be gone again after the failed load.
		assertEquals(View.GONE, near().findViewById(R.id.zuoer_progress_box).getVisibility());

		mc.pause().stop().destroy();
		// Destroying the host must unregister the near tab's receiver for this action.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent("com.zuoer.ZuoErNearAction")));
	}

	@Test
	public void filterBySexAndHotCityThenLocalThenNobody() throws Exception {
		String tag = "F" + (++seq) + "-";
		for (String[] u : new String[][] { { "沪女", "1" }, { "沪男", "0" }, { "穗女", "1" }, { "穗男", "0" } }) {
			// A woman and a man in each of two cities; gender "1" is the value that shows
			// female_ico in the rows.
			wish(user(u[0], u[1], u[0].startsWith("沪") ? SHANGHAI : GUANGZHOU), tag + u[0]);
		}
		mc = main(user("阿海", "0", SHANGHAI));
		AppRun.await("rows", () -> songs().containsAll(Arrays.asList(tag + "沪女", tag + "沪男", tag + "穗女", tag + "穗男")));

		filter(f -> {
			f.findViewById(R.id.button_two).performClick();
			hotCity(f, "广州");
		});
		// Every row must be from that city and female, so button_two keeps women only.
		AppRun.await("girls in Guangzhou", () -> songs().contains(tag + "穗女"));
		assertEquals("广州", title());
		for (View r : rows()) {
			assertEquals("在广东广州", text(r, R.id.zuoer_near_item_someinfo));
			assertEquals(R.drawable.female_ico, res(r, R.id.zuoer_near_item_gender));
		}

		// the screen opens on the current choice; "随缘" is the user's own city, all sexes
		filter(f -> {
			assertTrue(((RadioButton) f.findViewById(R.id.button_two)).isChecked());
			assertEquals("广州", text(f.getWindow().getDecorView(), R.id.zuoer_filter_custom_location_radio_three));
			f.findViewById(R.id.button_one).performClick();
			f.findViewById(R.id.zuoer_filter_custom_location_radio_two).performClick();
		});
		// radio_two is the user's own city, here the SHANGHAI coordinates given at login.
		AppRun.await("local", () -> songs().containsAll(Arrays.asList(tag + "沪女", tag + "沪男")));
		assertEquals("随缘", title());
		for (View r : rows()) {
			assertEquals("在上海", text(r, R.id.zuoer_near_item_someinfo));
		}

		filter(f -> { // nobody matches
			f.findViewById(R.id.button_three).performClick();
			hotCity(f, "西安");
		});
		// The empty view shows when no row matches the filter.
		AppRun.await("empty list", () -> near().findViewById(R.id.zuoer_near_no_song).getVisibility() == View.VISIBLE);
		assertEquals(Collections.emptyList(), songs());
		assertEquals("西安", title());

		// my new wish, put on top as publishing does, is the only row; a pull then asks without newtime
		UserBean me = ((ZuoErApplication) RuntimeEnvironment.getApplication()).user;
		JSONObject mine = ZuoErThread.post(104, new JSONObject().put("user_id", me.user_id).put("password", me.password).put("song_title", tag + "我的")
				.put("remark", "").put("file_name", "")).getJSONObject("data");
		// song_title and create_time come from the reply, so the row on top shows what the server
		// stored.
		me.song_title = mine.getString("song_title");
		me.create_time = mine.getString("create_time");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zuoer.ZuoErNearAction").putExtra("action", 1));
		AppRun.await("my wish alone", () -> songs().equals(Arrays.asList(tag + "我的")));
		pull(list());
		AppRun.await("refreshed", () -> !list().isRefreshing());
		// The pull replaces the list with the server's answer for the filter, which leaves out the
		// user's own wish.
		assertEquals(Collections.emptyList(), songs()); // nobody in Xi'an, me neither

		// twice my wish on top, then the filter reloads one row: a pull takes no row of it, nor past it
		wish(user("长安", "0", new String[] { "34.34", "108.94" }), tag + "长安");
		for (int i = 0; i < 2; i++) {
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.zuoer.ZuoErNearAction").putExtra("action", 1));
		}
		AppRun.await("my wishes on top", () -> songs().equals(Arrays.asList(tag + "我的", tag + "我的")));
		// An empty choice resubmits the current filter, which reloads the list with the one
		// matching row.
		filter(f -> { });
		AppRun.await("the one in Xi'an", () -> songs().equals(Arrays.asList(tag + "长安")));
		pull(list());
		AppRun.await("refreshed", () -> !list().isRefreshing());
		// The pull must neither repeat that row nor bring back my wishes.
		assertEquals(Arrays.asList(tag + "长安"), songs());
	}

	/** The option popup of the first row's bottom-right icon. */
	TextView option() {
		// The idle lets the list lay out before child 1, the first row after the header, is read.
		AppRun.idle(100);
		list().getChildAt(1).findViewById(R.id.zuoer_near_item_right_bottom_ico).performClick();
		// The popup is the application's latest; its defersong entry is the keep and remove
		// toggle.
		return (TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.near_popup_window_defersong);
	}

	@Test
	public void keepAWishToSingLaterSeeTheListAndRemoveIt() throws Exception {
		// The tag keeps the song unique, so the sing-later list can be compared exactly.
		String song = "K" + (++seq) + "-一会唱";
		wish(user("画眉", "1", SHANGHAI), song);
		mc = main(user("阿石", "0", BEIJING));
		AppRun.await("rows", () -> list().getAdapter().getCount() > 2);
		TextView keep = option();
		assertEquals(R.drawable.zuoer_near_item_right_bottom_bg, res(list().getChildAt(1), R.id.zuoer_near_item_right_bottom_ico));
		assertEquals("一会唱", keep.getText().toString());
		keep.performClick();
		assertEquals("已经帮您存好了，点击筛选可以查看", AppRun.lastToast());
		AppRun.idle(100);
		// The icon turns from the plain background to the red one once the wish is kept.
		assertEquals(R.drawable.zuoer_near_item_right_bottom_bg_red, res(list().getChildAt(1), R.id.zuoer_near_item_right_bottom_ico));

		filter(f -> f.findViewById(R.id.zuoer_filter_custom_personal_radio_two).performClick()); // "一会唱"
		assertEquals("一会唱", title());
		// With the sing-later choice, only the kept wish is listed.
		assertEquals(Collections.singletonList(song), songs());

		TextView remove = option();
		assertEquals("移除", remove.getText().toString());
		remove.performClick();
		assertEquals("删除成功", AppRun.lastToast());
		// Removal empties the list at once, with no wait needed.
		assertEquals(Collections.emptyList(), songs());
	}

	@Test
	public void jumpToTopButtonAfterScrolling() throws Exception {
		JSONObject singer = user("黄莺", "1", GUANGZHOU);
		for (int i = 0; i < 12; i++) {
			wish(singer, "J" + i);
		}
		mc = main(user("阿林", "0", BEIJING));
		// A count above 12 means at least 11 rows besides header and footer, enough to scroll.
		AppRun.await("rows", () -> list().getAdapter().getCount() > 12);
		RefreshableListView lv = list();
		View top = near().findViewById(R.id.zuoer_near_topindex);
		assertEquals(View.GONE, top.getVisibility());
		long t = SystemClock.uptimeMillis();
		// A fling upward: a down at y=300, moves from 290 to 0 in steps of 10, 10 ms apart, and an
		// up at y=0; the 2000 ms idle lets the scroll finish.
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int y = 290; y >= 0; y -= 10) {
			lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 100, 0, 0));
		AppRun.idle(2000);
		assertTrue(lv.getFirstVisiblePosition() > 0);
		// The button shows once the first visible position is past 0, and clicking it scrolls back
		// to position 0.
		assertEquals(View.VISIBLE, top.getVisibility());
		top.performClick();
		AppRun.idle(100);
		assertEquals(0, lv.getFirstVisiblePosition());
	}
}
