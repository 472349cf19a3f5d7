/*
 * Robolectric tests that drive the personal page, the user card and the profile editor against the
 * servers AppRun.servers starts, then check both the screen and what the server now holds. Each
 * test first posts its data through post so the server has it before the screen loads. It then
 * sets app.user with login, builds the activity and either reads the views or acts on them.
 * Camera, album and crop apps are played by writing a JPEG where the started intent asks and
 * handing RESULT_OK back. Server state is read back afterwards through stored and shown, so a
 * result seen only on screen is not enough.
 */
package com.garnoria.android.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import android.view.*;
import android.widget.*;

import com.garnoria.android.*;
import com.garnoria.android.action.set.ZuoerSetUserInfo;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.*;
import com.garnoria.android.custom.widget.ZuoErTagBox;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.*;
import com.su.wheelview.WheelView;
import com.welvelix.client.FormClient;
import com.welvelix.client.util.XmppTool;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.*;
import javax.imageio.ImageIO;

import org.jivesoftware.smack.*;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** The personal page, the user card, and my name, sex, birthday and avatar. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {
	/**
	 * The running application, cast so tests can write its user and systemDefaultConfigBean fields
	 * directly; the screens then read those values as if a login had set them.
	 */
	private ZuoErApplication app;

	@Before
	public void setUp() {
		// Runs before any post, since every helper here goes over the network to those servers.
		AppRun.servers();
		app = (ZuoErApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Sends the user's own user_id and password plus kv, read as alternating key/value pairs, so
	 * post(104, me, "song_title", "x") adds one field; an odd kv length throws
	 * ArrayIndexOutOfBounds and a non-String key throws ClassCastException.
	 */
	private static JSONObject post(int action, JSONObject user, Object... kv) throws Exception {
		JSONObject d = new JSONObject().put("user_id", user.getString("user_id")).put("password", user.getString("password"));
		for (int i = 0; i < kv.length; i += 2) {
			d.put((String) kv[i], kv[i + 1]);
		}
		JSONObject r = ZuoErThread.post(action, d);
		// The server's msg becomes the failure text, so a refused request names its reason; the
		// returned data is null when the reply has none, because optJSONObject is used.
		assertEquals(r.optString("msg"), 1, r.getInt("status"));
		return r.optJSONObject("data");
	}

	/** What the server holds: the user (100) and their page (223). */
	private static JSONObject stored(JSONObject u) throws Exception {
		// Unlike post, the status is not asserted here: a refused login surfaces only as a
		// JSONException from getJSONObject.
		return ZuoErThread.post(100, new JSONObject().put("username", u.get("username")).put("password", u.get("password"))).getJSONObject("data");
	}

	/**
	 * Passes the user's own id as to_user_id, so the page comes back as the owner would see it;
	 * post asserts status 1.
	 */
	private static JSONObject shown(JSONObject u) throws Exception {
		return post(223, u, "to_user_id", u.get("user_id"));
	}

	/** Logged in as the login screen leaves it: application.user and the server's default picture. */
	private JSONObject login(JSONObject u) throws Exception {
		// The password is copied from the test's JSON rather than taken from the server's reply,
		// because later requests from the screens read app.user.password.
		app.user = ModelFactory.jSON2User(stored(u));
		app.user.password = u.getString("password");
		// A fresh bean replaces whatever an earlier test left, and only defaultPicture is filled.
		app.systemDefaultConfigBean = new SystemDefaultConfigBean();
		app.systemDefaultConfigBean.defaultPicture = "/image/system/default.jpg";
		return u;
	}

	private JSONObject me() throws Exception {
		// Gender "0" is rendered "男" on the page (see the first test), and "1" is rendered "女".
		return login(AppRun.newUser("小林", "0"));
	}

	/** Another user as the app gets them (request 204), in the Bundle "info" its screens take. */
	private Intent withInfo(Class<?> c, JSONObject me, JSONObject other) throws Exception {
		// Searches for the other user by username through request 204 and takes the first element
		// of data, so the search must return that user first.
		JSONObject d = new JSONObject().put("username", me.get("username")).put("password", me.get("password"))
				.put("search_username", other.get("username"));
		Bundle b = new Bundle();
		// The user is nested twice: the extra "info" is a Bundle whose Serializable "info" is the
		// ZuoerUser, and chatWith unwraps it the same way.
		b.putSerializable("info", ModelFactory.jSON2ZuoerUser(ZuoErThread.post(204, d).getJSONArray("data").getJSONObject(0)));
		return new Intent(app, c).putExtra("info", b);
	}

	private ZuoErPersonalPageAction page(Intent i) {
		// setup() runs create, start and resume. The await then holds until personal_page_info is
		// visible, the sign that the page's data has arrived, and idle(100) lets follow-up work
		// settle.
		ZuoErPersonalPageAction p = Robolectric.buildActivity(ZuoErPersonalPageAction.class, i).setup().get();
		AppRun.await("page", () -> visibility(p, R.id.personal_page_info) == View.VISIBLE);
		AppRun.idle(100);
		return p;
	}

	private ZuoErPersonalPageAction myPage() { // tab 4
		// An intent with no "info" extra opens the logged-in user's own page.
		return page(new Intent(app, ZuoErPersonalPageAction.class));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	private static void toast(String t) {
		// Waits until the latest toast equals t, then clears it so that a later call cannot match
		// this same toast.
		AppRun.await(t, () -> t.equals(AppRun.lastToast()));
		ShadowToast.reset();
	}

	private View popup() {
		// Takes the popup most recently shown anywhere in the app and fails if it has already
		// closed.
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		assertTrue(w.isShowing());
		return w.getContentView();
	}

	/**
	 * Depth-first over the whole tree, clicking every TextView whose text equals label. Two views
	 * with the same label would both be clicked, and so would a match nested inside a clicked one.
	 */
	private static void click(View root, String label) {
		if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) {
			root.performClick();
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			click(((ViewGroup) root).getChildAt(i), label);
		}
	}

	private static Intent started(Activity a, Class<?> c) {
		// Consumes the next started intent, so two calls in a row check two separate starts; with
		// none started, i is null and getComponent throws.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	private static String chatWith(Activity a) {
		return ((ZuoerUser) started(a, FormClient.class).getBundleExtra("info").getSerializable("info")).username;
	}

	/** The device's media scanner, which Android asks about a camera intent's file:// output. */
	private static void mediaScanner() {
		ProviderInfo media = new ProviderInfo();
		media.authority = MediaStore.AUTHORITY;
		Robolectric.buildContentProvider(RegistrationTest.MediaScanner.class).create(media);
	}

	/** Plays the camera, album or crop app: a 40x30 JPEG where the intent asks, then RESULT_OK. */
	private static void play(Activity a, String action) throws Exception {
		// Uses the plain started-activity list; the action check catches a popup choice that
		// started the wrong app.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(action, i.getAction());
		Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The image is 40 wide, which is why the avatar test waits for a bitmap of width 40; the
		// path comes from EXTRA_OUTPUT, so an intent without it throws here.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		// The result carries no data Intent, so the screen must read the picture from the output
		// file it named.
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
	}

	private static void confirm(String message) {
		// Checks the message of the newest alert dialog and presses its positive button, which
		// starts the delete.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Opens the tag popup from the edit button, types into its field and presses "确定"; popup() is
	 * called twice and both calls return the same latest window.
	 */
	private void tag(Activity p, String tag) {
		p.findViewById(R.id.personal_page_mark_edit_btn).performClick();
		((EditText) popup().findViewById(R.id.popup_edit_mark_edit)).setText(tag);
		click(popup(), "确定");
	}

	@Test
	public void myPageShowsProfileWishCountsTagsAndPhotosAndPullingDownReloads() throws Exception {
		JSONObject me = AppRun.newUser("小林", "0"), fan = AppRun.newUser("阿哲", "1");
		// All of this is posted before login and myPage, so the first load already sees the wish,
		// wish picture, photo, tag from the fan, and the voice and chat messages.
		post(104, me, "song_title", "晚风的信", "remark", "唱给我听");
		post(116, me, "path", "/image/system/want1.jpg");
		post(218, me, "photo_url", "/image/photo/a.jpg");
		post(221, fan, "to_user_id", me.get("user_id"), "tag", "温柔");
		post(224, me, "to_user_id", fan.get("user_id"), "voice_url", "/sound/a.amr", "runtime", "3");
		post(226, fan, "with_user_id", me.get("user_id"), "msg", "{\"sound\":{\"url\":\"/sound/a.amr\"}}");
		login(me);
		ZuoErPersonalPageAction p = myPage();
		int[] ids = { R.id.personal_page_user_name, R.id.personal_page_user_sex, R.id.personal_page_user_age, R.id.personal_page_user_location,
				R.id.personal_page_song_name, R.id.personal_page_song_content, R.id.personal_page_continuelogincount,
				R.id.personal_page_collect_becollectedcount, R.id.personal_page_mark_count, R.id.top_right_btn };
		// texts pairs index by index with ids. The age is app.user.age followed by "岁" and two
		// spaces, and "1/20" counts the fan's single tag.
		String[] texts = { "小林", "男", app.user.age + "岁  ", "北京 北京", "我想听：晚风的信", "唱给我听", "已连续唱歌1天", "已被收藏1首歌曲", "1/20", "编辑" };
		for (int i = 0; i < ids.length; i++) {
			assertEquals(texts[i], text(p, ids[i]));
		}
		// The tag box's first child is the fan's tag.
		assertEquals("温柔", ((TextView) ((ViewGroup) p.findViewById(R.id.personal_page_mark_box)).getChildAt(0)).getText());
		// The song button is hidden on the user's own page.
		assertEquals(View.GONE, visibility(p, R.id.personal_page_song_btn));
		// The avatar gets its click listener only once the picture has loaded, so this waits for
		// that.
		AppRun.await("avatar", () -> p.findViewById(R.id.personal_page_user_head_view).hasOnClickListeners());
		GridView grid = p.findViewById(R.id.personal_page_photo_grid);
		// Two cells: the one photo and the add cell, which comes last at index 1.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.personal_page_photo_grid_item_photo_add).getVisibility());

		// This photo is added after the page has loaded, so only a reload can make the grid show
		// it.
		post(218, me, "photo_url", "/image/photo/b.jpg");
		View scroll = p.findViewById(R.id.personal_page_scroll);
		long t = SystemClock.uptimeMillis();
		// Each pair is an action and a y: 0 DOWN, 2 MOVE, 1 UP, all at x 100. Here the finger goes
		// from y 100 to y 350, a 250 px pull.
		for (int[] e : new int[][] { { 0, 100 }, { 2, 120 }, { 2, 130 }, { 2, 350 }, { 1, 350 } }) {
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
		}
		// Three cells means both photos plus the add cell, so the pull really fetched the page
		// again.
		AppRun.await("reload", () -> grid.getAdapter().getCount() == 3);

		// a short pull springs back, and a tap after it leaves the header shut
		View header = p.findViewById(R.id.personal_page_top_header);
		// A pull from 100 to only 150 (50 px), then a separate tap at 200. onTouchEvent is called
		// directly, and the wait of 1000 after the first UP lets the spring-back end before the
		// tap.
		for (int[] e : new int[][] { { 0, 100 }, { 2, 120 }, { 2, 150 }, { 1, 150 }, { 0, 200 }, { 1, 200 } }) {
			scroll.onTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
			if (e[0] == 1 && e[1] == 150) {
				AppRun.idle(1000);
			}
		}
		// Tracks the header's tallest height over ten single main-looper tasks; any reopening
		// during the tap's handling would lift it above 0.
		int highest = header.getLayoutParams().height;
		for (int i = 0; i < 10; i++) { // the header's slide runs as one message a step
			shadowOf(Looper.getMainLooper()).runOneTask();
			highest = Math.max(highest, header.getLayoutParams().height);
		}
		assertEquals(0, highest);
	}

	@Test
	public void eightPhotosLeaveNoAddCell() throws Exception {
		JSONObject me = me();
		// Eight photos are posted before the page is built.
		for (int i = 0; i < 8; i++) {
			post(218, me, "photo_url", "/image/photo/" + i + ".jpg");
		}
		GridView grid = myPage().findViewById(R.id.personal_page_photo_grid);
		// With eight photos the adapter holds exactly eight, so no add cell is appended, and the
		// last photo's add view stays GONE.
		assertEquals(8, grid.getAdapter().getCount());
		assertEquals(View.GONE, grid.getChildAt(7).findViewById(R.id.personal_page_photo_grid_item_photo_add).getVisibility());
	}

	@Test
	public void someoneElsesPageOffersTheChatAndTheirSong() throws Exception {
		JSONObject me = me(), other = AppRun.newUser("阿哲", "1");
		// An empty remark, so only the title is checked on screen.
		post(104, other, "song_title", "纸月亮", "remark", "");
		ZuoErPersonalPageAction p = page(withInfo(ZuoErPersonalPageAction.class, me, other));
		assertEquals("阿哲", text(p, R.id.center_title));
		assertEquals("女", text(p, R.id.personal_page_user_sex));
		assertEquals("我想听：纸月亮", text(p, R.id.personal_page_song_name));
		// The other user has no photos: the no-photo text replaces the grid, and no add cell is
		// offered.
		assertEquals(View.VISIBLE, visibility(p, R.id.personal_page_no_photo_text));
		assertEquals(View.GONE, visibility(p, R.id.personal_page_photo_grid));
		p.findViewById(R.id.personal_page_song_btn).performClick();
		// With a wish, the song button opens ZuoErIWantSongAction. There the user is a direct
		// Serializable "info" extra, not one wrapped in a Bundle.
		assertEquals(other.get("username"), ((ZuoerUser) started(p, ZuoErIWantSongAction.class).getSerializableExtra("info")).username);
		assertEquals("对话", text(p, R.id.top_right_btn));
		p.findViewById(R.id.top_right_btn).performClick();
		assertEquals(other.get("username"), chatWith(p));

		// no wish: their songs; opened from the chat, "对话" goes back to it
		ZuoErPersonalPageAction q = page(withInfo(ZuoErPersonalPageAction.class, me, AppRun.newUser("安静", "1")).putExtra("from", "FormClient"));
		q.findViewById(R.id.personal_page_song_btn).performClick();
		started(q, ZuoErSongAction.class);
		q.findViewById(R.id.top_right_btn).performClick();
		assertTrue(q.isFinishing());
	}

	@Test
	public void addAPhotoFromTheCameraThenDeleteItByLongPress() throws Exception {
		JSONObject me = me();
		// The scanner must be registered before the camera intent's output is handled.
		mediaScanner();
		ZuoErPersonalPageAction p = myPage();
		GridView grid = p.findViewById(R.id.personal_page_photo_grid);
		// One cell only: the add cell of an empty grid.
		assertEquals(1, grid.getAdapter().getCount());
		grid.getChildAt(0).findViewById(R.id.personal_page_photo_grid_item_photo_add).performClick();
		click(popup(), "拍照");
		// The camera comes first and the crop second; each play consumes one started intent in
		// that order.
		play(p, MediaStore.ACTION_IMAGE_CAPTURE);
		play(p, "com.android.camera.action.CROP");
		toast("照片上传成功");
		assertEquals(2, grid.getAdapter().getCount());
		String url = shown(me).getJSONArray("photos").getJSONObject(0).getString("photo_url");
		assertTrue(url, url.startsWith("/image/photo/"));
		// The uploaded path is joined to SynGetImg.httpUrl and must answer HTTP 200.
		assertEquals(200, ((HttpURLConnection) new URL(SynGetImg.httpUrl + url).openConnection()).getResponseCode());

		// Lets the grid re-lay out its children after the upload, so index 0 is now the photo and
		// not the add cell.
		AppRun.idle(100);
		grid.getChildAt(0).findViewById(R.id.personal_page_photo_grid_item_photo).performLongClick();
		confirm("确定将该照片删除?");
		toast("删除成功");
		assertEquals(1, grid.getAdapter().getCount());
		// The delete reached the server: the page's photo list is empty again.
		assertEquals(0, shown(me).getJSONArray("photos").length());
	}

	@Test
	public void changeMyPageBackgroundFromTheAlbum() throws Exception {
		JSONObject me = me();
		ZuoErPersonalPageAction p = myPage();
		// Tapping the top area offers the background choices; from the album only one play is
		// needed, with no crop.
		p.findViewById(R.id.personal_page_user_top_one).performClick();
		click(popup(), "从相册选择");
		play(p, Intent.ACTION_GET_CONTENT);
		toast("背景上传成功");
		String bg = shown(me).getString("background");
		assertTrue(bg, bg.startsWith("/image/background/"));
		View back = p.findViewById(R.id.personal_page_background);
		// The view's tag is the stored path plus the "!480x480" size suffix the screen asks the
		// image host for.
		assertEquals(bg + "!480x480", back.getTag());
		// The background is replaced with a BitmapDrawable only once the download finishes, so
		// this waits.
		AppRun.await("background from the host", () -> back.getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void tagMyPageThenDeleteTheTagByLongPress() throws Exception {
		JSONObject me = me();
		ZuoErPersonalPageAction p = myPage();
		ZuoErTagBox box = p.findViewById(R.id.personal_page_mark_box);
		// Leading and trailing spaces are trimmed: " 爱唱歌 " is shown and stored as "爱唱歌".
		tag(p, " 爱唱歌 ");
		toast("保存成功");
		PopupWindow w = shadowOf(app).getLatestPopupWindow();
		float dp = app.getResources().getDisplayMetrics().density;
		// 280 by 200 dp converted with the device density and truncated; at a density of 1.5 the
		// expected string is "420x300".
		assertEquals((int) (280 * dp) + "x" + (int) (200 * dp), w.getWidth() + "x" + w.getHeight());
		assertEquals("1/20", text(p, R.id.personal_page_mark_count));
		assertEquals("爱唱歌", ((TextView) box.getChildAt(0)).getText());
		assertEquals("爱唱歌", shown(me).getJSONArray("tags").getJSONObject(0).get("tag"));

		box.getChildAt(0).performLongClick();
		confirm("确定将该标签删除?");
		toast("删除成功");
		assertEquals("0/20", text(p, R.id.personal_page_mark_count));
		// After the tag is deleted, one child still remains in the box.
		assertEquals(1, box.getChildCount());
		assertEquals(0, shown(me).getJSONArray("tags").length());
	}

	@Test
	public void anEmptyTagSendsNoRequest() throws Exception {
		me();
		// Only spaces: no request dialog opens and the popup is closed.
		tag(myPage(), "   ");
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
	}

	@Test
	public void tagSomeoneElsesPageAndTellThemInTheChat() throws Exception {
		JSONObject me = me(), other = AppRun.newUser("阿哲", "1");
		// The other user logs into the chat server directly, with SASL and TLS off, and collects
		// every Message packet so it can read the notice the app sends.
		ConnectionConfiguration cfg = new ConnectionConfiguration(XmppTool.ServerAddress, 5222);
		cfg.setSASLAuthenticationEnabled(false);
		cfg.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection them = new XMPPConnection(cfg);
		them.connect();
		them.login(other.getString("username"), other.getString("password"), "test");
		PacketCollector inbox = them.createPacketCollector(new PacketTypeFilter(Message.class));
		// The app's own connection is closed first, so the one made by the bound service is the
		// connection the page uses.
		XmppTool.closeConnection();
		AppRun.bindService(); // the service logs me into the chat
		AppRun.await("chat login", () -> XmppTool.isConnection());
		try {
			ZuoErPersonalPageAction p = page(withInfo(ZuoErPersonalPageAction.class, me, other));
			tag(p, "有趣");
			toast("保存成功");
			assertEquals("1/20", text(p, R.id.personal_page_mark_count));
			assertEquals(1, shown(other).getJSONArray("tags").length());
			// Waits up to 10000 ms for a message; with none, nextResult gives null and the
			// cast-and-getBody throws.
			JSONObject body = new JSONObject(((Message) inbox.nextResult(10000)).getBody());
			assertEquals("小林 对你的印象是 有趣", body.getString("text"));
			assertEquals(me.get("username"), body.getJSONObject("sender").getString("username"));
		} finally {
			them.disconnect();
			XmppTool.closeConnection();
		}
	}

	@Test
	public void favouritesOpenAndEditShowsTheChangedUser() throws Exception {
		me();
		ZuoErPersonalPageAction p = myPage();
		p.findViewById(R.id.personal_page_favourite_btn).performClick();
		// The favourites button only starts ZuoErCollectSongAction; that screen itself is not run.
		started(p, ZuoErCollectSongAction.class);
		p.findViewById(R.id.top_right_btn).performClick();
		Intent edit = started(p, ZuoerSetUserInfo.class);
		// The editor is built from the exact intent the page started, so its result can be routed
		// back to the page.
		ZuoerSetUserInfo s = Robolectric.buildActivity(ZuoerSetUserInfo.class, edit).setup().get();
		((EditText) s.findViewById(R.id.reg_edit_username)).setText("林林");
		s.findViewById(R.id.reg_radiobtn_female).performClick();
		s.findViewById(R.id.top_right_btn).performClick();
		toast("更新成功");
		s.onBackPressed();
		assertTrue(s.isFinishing());
		// Hands the editor's result code and intent back to the page, as Android would; the page
		// must then show the new name in both views and the new sex.
		shadowOf(p).receiveResult(edit, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertEquals("林林", text(p, R.id.personal_page_user_name));
		assertEquals("林林", text(p, R.id.center_title));
		assertEquals("女", text(p, R.id.personal_page_user_sex));
	}

	@Test
	public void userCardShowsWishPictureAvatarAndTimeAndLeavesAMessage() throws Exception {
		JSONObject me = me(), other = AppRun.newUser("阿哲", "1");
		post(116, other, "path", "/image/system/want1.jpg");
		// The wish posts its own picture in file_name; its create_time, formatted by
		// TOOLS.getTime, is what the card must show.
		JSONObject wish = post(104, other, "song_title", "海边的灯塔", "remark", "想听", "file_name", "/image/system/want2.jpg");
		ZuoErUserInfoAction c = Robolectric.buildActivity(ZuoErUserInfoAction.class, withInfo(ZuoErUserInfoAction.class, me, other)).setup().get();
		assertEquals("海边的灯塔", text(c, R.id.zuoer_userinfo_songname));
		assertEquals("想听", text(c, R.id.zuoer_userinfo_songcontent));
		assertEquals(TOOLS.getTime(wish.getString("create_time")), text(c, R.id.zuoer_userinfo_createtime));
		// The age comes from the server's copy, followed by "岁", two spaces and "女" for gender
		// "1".
		assertEquals(stored(other).get("age") + "岁  女", text(c, R.id.zuoer_userinfo_age_sex));
		assertEquals("在北京 北京", text(c, R.id.zuoer_userinfo_location));
		// The avatar's click listener and the hidden progress bar each show that a download has
		// finished, so the card is checked only after both.
		AppRun.await("avatar", () -> c.findViewById(R.id.zuoer_userinfo_userlogo).hasOnClickListeners());
		AppRun.await("wish picture", () -> visibility(c, R.id.zuoer_userinfo_progressbar) == View.GONE);
		assertTrue(c.findViewById(R.id.zuoer_userinfo_background).getBackground() instanceof BitmapDrawable);
		c.findViewById(R.id.zuoer_userinfo_leavemsg_btn).performClick();
		// Leaving a message opens FormClient on the other user.
		assertEquals(other.get("username"), chatWith(c));
	}

	@Test
	public void changeNameSexAndBirthdaySendsOnlyWhatChanged() throws Exception {
		JSONObject me = me();
		// The server's birthday is now 1985-05-05, so if the editor sent every field the stored
		// birthday would be overwritten.
		post(122, me, "birthday", "1985-05-05"); // changed elsewhere; the app still holds 1990-01-01
		ZuoerSetUserInfo s = Robolectric.buildActivity(ZuoerSetUserInfo.class).setup().get();
		EditText name = s.findViewById(R.id.reg_edit_username);
		View save = s.findViewById(R.id.top_right_btn);
		// Each pair is a name and the toast it must cause. The unchanged name gives "没有更改信息", and
		// the 13-character name is one over the 12 limit.
		String[][] cases = { { "小林", "没有更改信息" }, { " ", "请输入姓名" }, { "一二三四五六七八九十一二三", "姓名不能大于12个字符" },
				{ "小 林!", "姓名中只能包含中文、字母、数字、下划线" }, { "林林", "更新成功" } };
		for (String[] c : cases) {
			name.setText(c[0]);
			save.performClick();
			toast(c[1]);
		}
		assertEquals("林林", stored(me).get("name"));
		// The name change did not touch the birthday, so only changed fields were sent.
		assertEquals("1985-05-05", stored(me).get("birthday"));
		assertEquals("林林", app.user.name);

		s.findViewById(R.id.reg_radiobtn_female).performClick();
		s.findViewById(R.id.reg_textview_birthday).performClick();
		((WheelView) popup().findViewById(R.id.year)).setCurrentValue(1992);
		assertEquals("1992-01-01", text(s, R.id.reg_textview_birthday));
		save.performClick();
		toast("更新成功");
		assertEquals("1", stored(me).get("gender"));
		assertEquals("1992-01-01", stored(me).get("birthday"));
		assertEquals("1", app.user.gender);
		// The age here is simply the calendar year minus 1992, and the page is expected to show it
		// as such.
		int age = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 1992;
		assertEquals(age + "岁  ", text(myPage(), R.id.personal_page_user_age));
	}

	@Test
	public void avatarFromTheCameraOrTheAlbumIsUploadedThenShownFromTheImageHost() throws Exception {
		JSONObject me = me();
		mediaScanner();
		ZuoerSetUserInfo s = Robolectric.buildActivity(ZuoerSetUserInfo.class).setup().get();
		// Avatar from the camera (capture, then crop), then again from the album; each upload ends
		// in its own toast.
		s.findViewById(R.id.zuoer_set_userinfo_head).performClick();
		click(popup(), "拍照"); // the photo, then the crop
		play(s, MediaStore.ACTION_IMAGE_CAPTURE);
		play(s, "com.android.camera.action.CROP");
		toast("上传成功");
		s.findViewById(R.id.zuoer_set_userinfo_head).performClick();
		click(popup(), "从相册选择");
		play(s, Intent.ACTION_GET_CONTENT);
		toast("上传成功");
		String avatar = stored(me).getString("avatar");
		// Uploaded avatars are stored as /image/header/<user_id>- followed by a suffix.
		assertTrue(avatar, avatar.startsWith("/image/header/" + me.get("user_id") + "-"));
		assertEquals(avatar, app.user.avatar);

		// A new editor loads the avatar from the host; a width of 40 shows it is the played JPEG,
		// not a default.
		ImageView logo = Robolectric.buildActivity(ZuoerSetUserInfo.class).setup().get().findViewById(R.id.zuoer_set_userinfo_userimg);
		AppRun.await("avatar from the host", () -> ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 40);
		// The downloaded file is cached in app.imgPath under the MD5 of the path plus "!96x96".
		assertTrue(new File(app.imgPath, TOOLS.getMD5Str(avatar + "!96x96")).exists());
	}
}
