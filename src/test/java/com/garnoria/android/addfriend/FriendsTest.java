/*
 * Exercises the friends tab and the add-friend screens under Robolectric with the RealTabs
 * shadows, against the servers AppRun starts. Server state is seeded with ZuoErThread.post
 * numbered actions through post, which fails on any status but 1. The phone's SMS inbox and
 * contacts come from the Phone provider. Most tests sign in through me(), which sets
 * application.user directly. Only the first test logs in through the login screen, because it
 * needs ZuoerMain's tabs. The suffix t keeps names and numbers in one test instance apart from
 * data already on the server.
 */
package com.garnoria.android.addfriend;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.RealTabs;
import com.garnoria.android.action.*;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ModelFactory;

import java.io.InputStream;
import java.net.URL;
import java.util.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The friends tab, suggested users, nickname search, binding my mobile, phone contacts, SMS invite. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
public class FriendsTest {
	private ZuoErApplication app;
	private SharedPreferences prefs;
	// nanoTime modulo 100000 as a decimal string of up to five digits; for example, 1234567 gives
	// "34567".
	private final String t = "" + System.nanoTime() % 100000;

	/** The phone's SMS inbox (authority "sms": _id, body, date) and contacts (name, number), newest row first. */
	public static class Phone extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instances itself, so tests fill rows
		 * through the class. Both authorities share these lists.
		 */
		static final List<Object[]> sms = new ArrayList<Object[]>(), contacts = new ArrayList<Object[]>();
		/**
		 * Counts queries on contacts only. setUp never resets it, so tests compare its value
		 * before and after a step.
		 */
		static int contactReads;

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Any authority other than sms reads contacts. MatrixCursor.addRow throws
			// IllegalArgumentException if a row's length differs from the projection, so rows must
			// match the caller's columns exactly.
			List<Object[]> rows = uri.getAuthority().equals("sms") ? sms : contacts;
			contactReads += rows == contacts ? 1 : 0;
			MatrixCursor c = new MatrixCursor(projection);
			// Walks backwards so the most recently added row comes first, the order the provider
			// promises for newest rows.
			for (int i = rows.size() - 1; i >= 0; i--) {
				c.addRow(rows.get(i));
			}
			return c;
		}

		public boolean onCreate() { return true; }
		/**
		 * Writes are ignored; the screens only ever read from this provider.
		 */
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public String getType(Uri uri) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		AppRun.servers();
		app = (ZuoErApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Phone.sms.clear();
		Phone.contacts.clear();
		// The same class is registered under both authorities. Each gets its own instance, but
		// they share the static lists.
		Robolectric.setupContentProvider(Phone.class, "sms");
		Robolectric.setupContentProvider(Phone.class, ContactsContract.AUTHORITY);
	}

	private static JSONObject post(int action, JSONObject u, Object... kv) throws Exception {
		JSONObject d = new JSONObject().put("username", u.getString("username")).put("password", u.getString("password"));
		// kv alternates key and value. An odd length throws ArrayIndexOutOfBoundsException when
		// the last key has no value.
		for (int i = 0; i < kv.length; i += 2) {
			d.put((String) kv[i], kv[i + 1]);
		}
		JSONObject r = ZuoErThread.post(action, d);
		// The server's msg becomes the failure text when the status is not 1.
		assertEquals(r.optString("msg"), 1, r.getInt("status"));
		return r;
	}

	/** Logged in as the login screen leaves application.user. */
	private JSONObject me(String name) throws Exception {
		JSONObject u = AppRun.newUser(name, "0");
		// Builds application.user from the login reply's data. The password is then copied from
		// the registration record, so later requests from the app sign in with it.
		app.user = ModelFactory.jSON2User(post(100, u).getJSONObject("data"));
		app.user.password = u.getString("password");
		return u;
	}

	/** A user who bound this mobile at the server (212, then 122). */
	private static void withMobile(String name, String mobile) throws Exception {
		JSONObject u = AppRun.newUser(name, "1");
		post(212, u, "mobile", mobile);
		post(122, u, "mobile", mobile);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(ListView lv, int i) {
		// Positions are counted from after the list headers. A null convertView makes the adapter
		// build a fresh row each time.
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	private static void tap(ListView lv, int i) {
		int p = i + lv.getHeaderViewsCount();
		// performItemClick expects the position including headers, so i is shifted by the header
		// count here too.
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, lv.getAdapter().getItemId(p));
	}

	private static Intent started(Activity a, Class<?> c) {
		// Takes the next started intent off the queue, so each call checks a different start.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String infoName(Intent i) { // ZuoErSongAction's extra
		return ((ZuoerUser) i.getSerializableExtra("info")).name;
	}

	private ZuoErAddFriend addFriend() {
		return Robolectric.buildActivity(ZuoErAddFriend.class).setup().get();
	}

	/** The friend rows: letter header, name and marks (red name = new friend, new song, new place). */
	private List<String> friends(ListView lv) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount() - lv.getHeaderViewsCount(); i++) {
			View r = row(lv, i);
			TextView header = r.findViewById(R.id.zuoer_contact_index_bar), name = r.findViewById(R.id.zuoer_friend_item_nickname);
			// A row becomes, for example, "X 小王 新朋友": header letter only when the bar is visible,
			// then the name, then one word per mark. The new-friend mark is read from the red text
			// color.
			rows.add((header.getVisibility() == View.VISIBLE ? header.getText() + " " : "") + name.getText()
					+ (name.getCurrentTextColor() == app.getResources().getColor(R.color.friend_item_red) ? " 新朋友" : "")
					+ (r.findViewById(R.id.zuoer_friend_item_is_update_song).getVisibility() == View.VISIBLE ? " 新歌" : "")
					+ (r.findViewById(R.id.zuoer_friend_item_is_update_location).getVisibility() == View.VISIBLE ? " 新位置" : ""));
		}
		return rows;
	}

	@Test
	public void friendsTabListsFriendsByPinyinWithMarksClearedOnceSeenAndOpensPagesAndAddFriend() throws Exception {
		JSONObject me = AppRun.newUser("我" + t, "0");
		AppRun.newUser("李四" + t, "1"); // a stranger
		List<JSONObject> fs = new ArrayList<JSONObject>();
		for (String n : new String[] { "张三", "阿明", "赵六", "小王" }) {
			fs.add(AppRun.newUser(n, "1"));
			// Adds each of the four users as my friend with action 120. The stranger added above
			// is not added.
			post(120, me, "friend_username", fs.get(fs.size() - 1).getString("username"), "nick", "");
		}
		// an earlier sync (the message tab's 204 for a conversation with 阿明) left a new friend in the user table
		JSONObject seen = post(204, me, "search_username", fs.get(1).getString("username"));
		UserDal dal = new UserDal(app);
		dal.SynchronyData2DB(Arrays.asList(ModelFactory.jSON2ZuoerUser(seen.getJSONArray("data").getJSONObject(0))), me.getString("username"));
		dal.Close();
		// A song posted by 阿明 with action 104 gives his row the new-song mark and its song line.
		post(104, fs.get(1), "song_title", "晚风的信", "remark", "", "file_name", "");

		// Must run before the login screen starts ZuoerMain, so the tab host is real.
		RealTabs.install();
		ZuoErLoginAction login = Robolectric.buildActivity(ZuoErLoginAction.class).setup().get();
		((EditText) login.findViewById(R.id.zuoer_login_email)).setText(me.getString("email"));
		((EditText) login.findViewById(R.id.zuoer_login_password)).setText(me.getString("password"));
		login.findViewById(R.id.zuoer_login_btn).performClick();
		AppRun.await("login", () -> shadowOf(login).peekNextStartedActivity() != null);
		AppRun.bindService();
		ZuoerMain main = AppRun.follow(login, ZuoerMain.class);
		View badge = main.findViewById(R.id.zuoer_maintabs_second_ico);
		// The friends badge on the main tab shows once the service has synced the new friends.
		AppRun.await("friend badge", () -> badge.getVisibility() == View.VISIBLE);

		main.findViewById(R.id.radio_button2).performClick();
		ZuoErFriendAction tab = (ZuoErFriendAction) main.getLocalActivityManager().getCurrentActivity();
		shadowOf(tab).setParent(main); // Robolectric's getParent() ignores the parent that LocalActivityManager attached
		ListView lv = tab.findViewById(R.id.zuoer_friend_listview);
		// Five rows: the fixed stranger-songs row plus the four friends.
		AppRun.await("friends from 106", () -> lv.getAdapter().getCount() - lv.getHeaderViewsCount() == 5);
		assertEquals(View.GONE, badge.getVisibility());
		// Sorted by the pinyin initial of each name. 赵六 has no letter because it shares Z with 张三
		// just above.
		assertEquals(Arrays.asList("陌生人给我唱的歌", "A 阿明 新歌", "X 小王 新朋友", "Z 张三 新朋友", "赵六 新朋友"), friends(lv));
		// Row 1 is 阿明, and his song line uses the title from action 104.
		assertEquals("我想听：晚风的信", text(row(lv, 1), R.id.zuoer_friend_item_song));
		for (int id : new int[] { R.id.zuoer_friend_search_content, R.id.zuoer_friend_search_del_btn, R.id.zuoer_friend_sidebar, R.id.zuoer_friend_dialog_text }) {
			assertNull(tab.findViewById(id)); // no search field or A-Z bar that no code serves
		}
		// 阿明's new-friend mark was seen when the tab resumed, before 106; seen once, back on the tab the marks are gone
		main.findViewById(R.id.radio_button0).performClick();
		main.findViewById(R.id.radio_button2).performClick();
		assertEquals(Arrays.asList("陌生人给我唱的歌", "A 阿明", "X 小王", "Z 张三", "赵六"), friends(lv));

		// Row 3 is 张三: row 0 is the stranger row, row 1 阿明, row 2 小王.
		tap(lv, 3);
		Intent page = started(tab, ZuoErPersonalPageAction.class);
		assertEquals("张三", ((ZuoerUser) page.getBundleExtra("info").getSerializable("info")).name);
		// The stranger-songs row opens the stranger messages screen, not a personal page.
		tap(lv, 0);
		started(tab, ZuoErStrangerMsgAction.class);
	}

	/** The names on the four suggestion pages, swiping to each; page p's GridView goes to grids[p]. */
	private static List<String> suggested(ViewPager vp, GridView[] grids) {
		List<String> names = new ArrayList<String>();
		for (int p = 0; p < 4; p++) {
			// Jumps straight to page p without smooth scrolling. The idle then lets the pager lay
			// the page out.
			vp.setCurrentItem(p, false);
			AppRun.idle(50);
			for (int i = 0; i < vp.getChildCount(); i++) {
				// The page being shown is the child whose left edge equals the pager's scroll
				// position.
				if (vp.getChildAt(i).getLeft() == vp.getScrollX()) {
					grids[p] = vp.getChildAt(i).findViewById(R.id.zuoer_add_friend_user_box_grid);
				}
			}
			assertEquals(4, grids[p].getAdapter().getCount());
			for (int i = 0; i < 4; i++) {
				names.add(text(grids[p].getAdapter().getView(i, null, grids[p]), R.id.zuoer_add_friend_item_nickname));
			}
		}
		// 16 distinct names over the four pages, so no user is shown twice.
		assertEquals(16, names.stream().distinct().count());
		return names;
	}

	@Test
	public void suggestedUsersFillFourPagesWithoutMeOrMyFriendsAndChangeOnRequest() throws Exception {
		// Seventeen strangers, so at least 16 users besides me and my friend exist to fill the
		// four pages.
		for (int i = 0; i < 17; i++) {
			AppRun.newUser("路人" + t + "-" + i, "1");
		}
		JSONObject me = me("我" + t), friend = AppRun.newUser("老友" + t, "1");
		post(120, me, "friend_username", friend.getString("username"), "nick", "");
		ZuoErAddFriend add = addFriend();
		ViewPager vp = add.findViewById(R.id.zuoer_add_friend_user_box);
		AppRun.await("suggestions", () -> vp.getVisibility() == View.VISIBLE);
		GridView[] grids = new GridView[4];
		List<String> names = suggested(vp, grids);
		assertFalse(names.contains("我" + t) || names.contains("老友" + t));
		View cell = grids[2].getAdapter().getView(1, null, grids[2]);
		grids[2].performItemClick(cell, 1, 1);
		assertEquals(text(cell, R.id.zuoer_add_friend_item_nickname), infoName(started(add, ZuoErSongAction.class)));

		// Asking for another batch hides the pager and shows the progress bar until the new users
		// arrive.
		add.findViewById(R.id.zuoer_add_friend_change_user).performClick();
		assertEquals(View.GONE, vp.getVisibility());
		assertEquals(View.VISIBLE, add.findViewById(R.id.zuoer_add_friend_user_box_pb).getVisibility());
		AppRun.await("another batch", () -> vp.getVisibility() == View.VISIBLE);
		GridView before = grids[2];
		suggested(vp, grids);
		// The pages are rebuilt, so page 2's grid is a new object and not the one shown before.
		assertNotSame(before, grids[2]);

		// five users fill the first page and one cell of the second; the pages after them are empty
		List<ZuoerUser> five = Collections.nCopies(5, new ZuoerUser());
		int[] counts = new int[4];
		for (int p = 0; p < 4; p++) {
			counts[p] = add.new SuggestFriendsAdapter(add, five, p, 4).getCount();
		}
		assertArrayEquals(new int[] { 4, 1, 0, 0 }, counts);
	}

	@Test
	public void withoutFriendsTheTabSaysSoThenNicknameSearchPagesWithLoadMoreAndShowsNothingForNoMatch() throws Exception {
		// Twelve users whose names end in a to l share the search prefix.
		for (int i = 0; i < 12; i++) {
			AppRun.newUser("萤火" + t + "-" + (char) ('a' + i), "1");
		}
		me("我" + t);
		ZuoErFriendAction tab = Robolectric.buildActivity(ZuoErFriendAction.class).setup().get();
		AppRun.await("no friends", () -> tab.findViewById(R.id.zuoer_friend_no_friend).getVisibility() == View.VISIBLE);
		// Even with no friends, the list still holds the fixed stranger-songs row.
		assertEquals(Arrays.asList("陌生人给我唱的歌"), friends(tab.findViewById(R.id.zuoer_friend_listview)));
		tab.findViewById(R.id.top_addfriend_ico).performClick();
		ZuoErAddFriend add = AppRun.follow(tab, ZuoErAddFriend.class);
		add.findViewById(R.id.zuoer_add_friend_nick_btn).performClick();
		ZuoErAddFriendByNick nick = AppRun.follow(add, ZuoErAddFriendByNick.class);
		ListView lv = nick.findViewById(R.id.zuoer_add_friend_by_nick_list);
		EditText field = nick.findViewById(R.id.by_nick_search_edit);
		nick.findViewById(R.id.by_nick_search_btn).performClick();
		assertEquals("请输入要搜索的左耳昵称", AppRun.lastToast());

		// The leading and trailing spaces must not stop the search from matching.
		field.setText(" 萤火" + t + " ");
		nick.findViewById(R.id.by_nick_search_btn).performClick();
		// The test expects 11 rows: the first page of results plus the load-more row at index 10.
		AppRun.await("page 1", () -> lv.getAdapter().getCount() == 11);
		lv.getAdapter().getView(10, null, lv).findViewById(R.id.zuoer_add_friend_by_nick_next_btn).performClick(); // load more
		// All 12 users are now listed and the load-more row is gone. The twelfth user ends in 'a'
		// + 11 = 'l'.
		AppRun.await("page 2", () -> lv.getAdapter().getCount() == 12);
		assertEquals("萤火" + t + "-l", text(lv.getAdapter().getView(11, null, lv), R.id.zuoer_add_friend_by_nick_item_nickname));
		lv.performItemClick(null, 11, 0);
		assertEquals("萤火" + t + "-l", infoName(started(nick, ZuoErSongAction.class)));

		field.setText("无此人" + t);
		nick.findViewById(R.id.by_nick_search_btn).performClick();
		// A search with no match hides the list's container and leaves the adapter empty.
		AppRun.await("no match", () -> nick.findViewById(R.id.zuoer_add_friend_by_nick_list_container).getVisibility() == View.GONE);
		assertEquals(0, lv.getAdapter().getCount());
	}

	/** The operator delivers an SMS to the inbox. */
	private static void sms(String body) {
		// The _id is the list size plus one, and the date is 1000 plus the size, so each new SMS
		// is later than the last. The change is then signalled on the inbox URI and the main
		// looper is idled so the observer can react.
		Phone.sms.add(new Object[] { Phone.sms.size() + 1, body, 1000L + Phone.sms.size() });
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		AppRun.idle(10);
	}

	private boolean observing() {
		// True while the bind screen has an observer registered on the SMS content URI.
		return !shadowOf(app.getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty();
	}

	@Test
	public void bindMobileFailsAfter60sWithoutTheCodeThenBindsWithTheCodeFromTheSmsInbox() throws Exception {
		JSONObject me = me("我" + t);
		// 139 followed by eight zero-padded digits, giving an 11-digit mobile number.
		String mobile = "139" + String.format("%08d", System.nanoTime() % 100000000);
		ZuoErAddFriend add = addFriend();
		add.findViewById(R.id.zuoer_add_friend_contact_btn).performClick();
		ZuoErAddFriendByContact bind = AppRun.follow(add, ZuoErAddFriendByContact.class);
		((EditText) bind.findViewById(R.id.by_contact_phonenum_edit)).setText(mobile);
		bind.findViewById(R.id.by_contact_bind_btn).performClick();
		AppRun.await("sms observer", this::observing);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// An SMS without a code must be ignored while the screen waits.
		sms("您的快递已到，请及时领取");
		// Nothing happens at 59 s; at exactly 60 s the bind gives up with the failure toast.
		AppRun.idle(59000);
		assertNull(AppRun.lastToast());
		AppRun.idle(1000);
		assertEquals("绑定失败，请重试", AppRun.lastToast());
		// After the failure the dialog is closed and the observer removed, but the screen stays
		// open so the user can try again.
		assertFalse(ShadowDialog.getLatestDialog().isShowing() || observing() || bind.isFinishing());
		assertEquals("", prefs.getString("mobile", ""));

		bind.findViewById(R.id.by_contact_bind_btn).performClick();
		AppRun.await("sms observer", this::observing);
		// Reads the code message the server sent to this mobile and delivers it to the inbox,
		// where the observer picks it up and binds.
		try (InputStream in = new URL("http://www.app.example/mailbox?to=" + mobile).openStream()) {
			sms(new String(in.readAllBytes(), "UTF-8"));
		}
		assertEquals(mobile, prefs.getString("mobile", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(bind.isFinishing());
		started(bind, ZuoErAddFriendScanContactExplain.class);
		// The server-side bind through action 122 finishes later, so the test polls the login
		// reply until it shows the mobile.
		AppRun.await("mobile bound at the server (122)", () -> mobile.equals(post(100, me).getJSONObject("data").getString("mobile")));
	}

	@Test
	public void bindAgainAfterARefusedNumberHasItsOwnMinuteAndLeavingStopsWatchingTheInbox() throws Exception {
		me("我" + t);
		ActivityController<ZuoErAddFriendByContact> c = Robolectric.buildActivity(ZuoErAddFriendByContact.class).setup();
		ZuoErAddFriendByContact bind = c.get();
		EditText phone = bind.findViewById(R.id.by_contact_phonenum_edit);
		phone.setText("123");
		bind.findViewById(R.id.by_contact_bind_btn).performClick();
		AppRun.await("refused", () -> "请输入正确的手机号码".equals(AppRun.lastToast()));
		// Half a minute passes after the refused number. A watch started by that tap would end at
		// the next mark.
		AppRun.idle(30000);
		phone.setText("139" + String.format("%08d", System.nanoTime() % 100000000));
		bind.findViewById(R.id.by_contact_bind_btn).performClick();
		AppRun.await("sms observer", this::observing);
		AppRun.idle(30000); // a minute after the first tap, half a minute after this one
		// Still watching, and no failure toast: the minute counts from the second tap, not the
		// first.
		assertTrue(observing());
		assertEquals("请输入正确的手机号码", AppRun.lastToast());
		// Destroying the screen must remove its SMS observer.
		c.pause().stop().destroy();
		assertFalse(observing());
	}

	/** Opens the contact list as the add-friend screen does once a mobile is bound; waits for its rows. */
	private ListView contactList(int rows, Activity[] screen) {
		// A stored mobile makes the contact button open the contact list directly instead of the
		// bind screen.
		prefs.edit().putString("mobile", "13800000000").commit();
		ZuoErAddFriend add = addFriend();
		add.findViewById(R.id.zuoer_add_friend_contact_btn).performClick();
		screen[0] = AppRun.follow(add, ZuoErAddFriendContactList.class);
		ListView lv = screen[0].findViewById(R.id.zuoer_add_friend_contact_list);
		// The list shows a progress dialog while contacts upload, so the test waits for it to
		// close.
		AppRun.await("contacts", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(rows, lv.getAdapter().getCount() - lv.getHeaderViewsCount());
		return lv;
	}

	private static String[] contact(ListView lv, int i) {
		View r = row(lv, i);
		return new String[] { text(r, R.id.zuoer_add_friend_contact_item_name), text(r, R.id.zuoer_add_friend_contact_item_add) };
	}

	@Test
	public void contactsUploadOnceADayRegisteredFirstAndOpenTheirSongPage() throws Exception {
		// For example, t = "42" gives n = "1391100042". Adding one more digit makes an 11-digit
		// mobile.
		String n = "13911" + String.format("%05d", Integer.parseInt(t));
		withMobile("李雷" + t, n + "1");
		withMobile("韩梅梅" + t, n + "2");
		me("我" + t);
		// 李雷 and 韩梅梅 are written with a space and a dash, and must still match the numbers bound
		// above. 王五's +86 number belongs to no user.
		Phone.contacts.addAll(Arrays.asList(new Object[] { "赵六", n + "4" }, new Object[] { "李雷", "139 11" + n.substring(5) + "1" },
				new Object[] { "王五", "+86" + n + "3" }, new Object[] { "韩梅梅", "139-11" + n.substring(5) + "2" }));
		Activity[] screen = new Activity[1];
		ListView lv = contactList(4, screen);
		// Registered contacts, marked add, come first, then the unregistered ones marked invite,
		// in the order this array fixes.
		String[][] want = { { "韩梅梅", "添加" }, { "李雷", "添加" }, { "王五", "邀请" }, { "赵六", "邀请" } };
		for (int i = 0; i < 4; i++) {
			assertArrayEquals(want[i], contact(lv, i));
		}
		tap(lv, 1);
		assertEquals("李雷" + t, infoName(started(screen[0], ZuoErSongAction.class)));
		// The upload sets this flag, which the clear-chat-records test in the settings screen
		// resets.
		assertTrue(prefs.getBoolean("isUploadContact", false));

		// the same day: a new contact who has just registered is neither read nor uploaded
		withMobile("孙七" + t, n + "5");
		Phone.contacts.add(new Object[] { "孙七", n + "5" });
		// Within the same day the list is rebuilt without reading contacts again, so 孙七 is missing
		// and there are still 4 rows.
		int reads = Phone.contactReads;
		contactList(4, screen);
		assertEquals(reads, Phone.contactReads);

		// a day later the contacts are uploaded again
		prefs.edit().putLong("uploadContactTime", System.currentTimeMillis() - 86401000L).commit();
		lv = contactList(5, screen);
		// 孙七 is now registered, so he joins the add rows and sits at index 2.
		assertArrayEquals(new String[] { "孙七", "添加" }, contact(lv, 2));
	}

	@Test
	public void inviteAnUnregisteredContactBySms() throws Exception {
		me("我" + t);
		Phone.contacts.add(new Object[] { "王五", "13600000009" });
		Activity[] screen = new Activity[1];
		tap(contactList(1, screen), 0);
		// Tapping an unregistered contact starts an SMS to that number, with the invite text as
		// its body.
		Intent sms = shadowOf(screen[0]).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13600000009", sms.getDataString());
		assertEquals(app.getString(R.string.invite_content), sms.getStringExtra("sms_body"));
	}
}
