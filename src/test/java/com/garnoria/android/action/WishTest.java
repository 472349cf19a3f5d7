/*
 * Robolectric tests of wishes, which a user publishes as a song title, some words and a picture,
 * and of singing recorded songs to other users. Helpers log in by writing credentials that
 * ZuoErLoginAction uses when it opens, and loginWithChat also binds the message service and waits
 * for XmppTool's static connection. That connection is closed before and after each test, and
 * again between singer and receiver, so each chat login begins with no connection. Screens are
 * reached by clicking views and then either following the started intent with AppRun.follow, or
 * building the next activity from the captured intent and feeding its result back with
 * receiveResult. Sent songs are checked by loading the stored message and downloading its file
 * from ZuoErThread.FILE_URL.
 */
package com.garnoria.android.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.addfriend.ZuoErAddFriendByNick;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.model.IwantHearBean;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ModelFactory;
import com.garnoria.android.util.TOOLS;
import com.welvelix.client.util.XmppTool;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** My wish, its words, singing for a wish and singing to someone without a wish. */
@RunWith(RobolectricTestRunner.class)
public class WishTest {
	/**
	 * These bytes are written as the recording, and receivedSong compares the downloaded file with
	 * them byte for byte.
	 */
	private static final byte[] SONG = "#!AMR\n||||||||||||||||||||||||||||||".getBytes();
	private ZuoErApplication app;

	@Before
	public void setUp() {
		AppRun.servers();
		app = (ZuoErApplication) RuntimeEnvironment.getApplication();
		// Without this, a connection left open by an earlier test would satisfy loginWithChat's
		// wait before this test's user had logged in.
		XmppTool.closeConnection();
	}

	@After
	public void tearDown() {
		XmppTool.closeConnection();
	}

	/** Logs in with saved credentials, as the login screen does when it opens. */
	private void login(JSONObject u) throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", u.getString("username"))
				.putString("password", u.getString("password")).commit();
		Activity login = Robolectric.buildActivity(ZuoErLoginAction.class).setup().get();
		// The login screen finishes once the login has gone through.
		AppRun.await("login", () -> login.isFinishing());
		// Drops the intents the login started, so that a later screen's started activity is not
		// mixed up with ZuoerMain.
		shadowOf(login).clearNextStartedActivities();
	}

	/** Logs in and starts the message service, which logs in to the chat server. */
	private void loginWithChat(JSONObject u) throws Exception {
		login(u);
		AppRun.bindService();
		// The chat login runs inside the service, so the test polls until XmppTool reports a
		// connection.
		AppRun.await("chat login", () -> XmppTool.isConnection());
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The "我想听: ..." texts of the near list's rows. */
	private static List<String> nearSongs(ZuoErNearAction near) {
		ListView lv = (ListView) near.findViewById(R.id.listview);
		// The ListView has a header, so its adapter is a HeaderViewListAdapter; the wrapped
		// adapter counts rows from 0, while clicks on the ListView count the header, so its first
		// data row is position 1.
		ListAdapter a = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		List<String> songs = new ArrayList<String>();
		for (int i = 0; i < a.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row for each position.
			songs.add(text(a.getView(i, null, lv), R.id.zuoer_near_item_song));
		}
		return songs;
	}

	private static ZuoErNearAction near() {
		ZuoErNearAction near = Robolectric.buildActivity(ZuoErNearAction.class).setup().get();
		// The list is ready either when the empty hint shows or when at least one row has arrived.
		AppRun.await("near list", () -> near.findViewById(R.id.zuoer_near_no_song).getVisibility() == View.VISIBLE
				|| !nearSongs(near).isEmpty());
		return near;
	}

	/** Opens the editor as the wish screen does. */
	private static ZuoErIWantHearEditAction editor(ZuoErIWantHearAction hear) {
		hear.findViewById(R.id.zuoer_iwanthear_top_one).performClick();
		// peek leaves the started intent in place, so done() can still take it when it returns the
		// result.
		return Robolectric.buildActivity(ZuoErIWantHearEditAction.class, shadowOf(hear).peekNextStartedActivityForResult().intent)
				.setup().get();
	}

	/** "完成", and what it returns handed back to the wish screen. */
	private static void done(ZuoErIWantHearAction hear, ZuoErIWantHearEditAction edit) {
		edit.findViewById(R.id.top_right_btn).performClick();
		assertTrue(edit.isFinishing());
		// Hands the editor's result code and intent to the wish screen's onActivityResult as
		// Android would, paired with the request that started the editor.
		shadowOf(hear).receiveResult(shadowOf(hear).getNextStartedActivityForResult().intent, shadowOf(edit).getResultCode(),
				shadowOf(edit).getResultIntent());
	}

	private static void edit(ZuoErIWantHearAction hear, String title, String words) {
		ZuoErIWantHearEditAction edit = editor(hear);
		((EditText) edit.findViewById(R.id.zuoer_iwanthear_edit_music_name)).setText(title);
		((EditText) edit.findViewById(R.id.zuoer_iwanthear_edit_music_content)).setText(words);
		done(hear, edit);
	}

	private static JSONObject wish(JSONObject u, String title, String words) throws Exception {
		// Creates the wish on the server directly instead of through the screens, with no picture
		// file; the returned "data" object carries the want_id that later tests compare.
		return ZuoErThread.post(104, new JSONObject().put("user_id", u.get("user_id")).put("password", u.get("password"))
				.put("song_title", title).put("remark", words).put("file_name", "")).getJSONObject("data");
	}

	/** Clicks the button of the picture popup with that text. */
	private static void popupButton(String label) {
		ArrayList<View> views = new ArrayList<View>();
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewsWithText(views, label, View.FIND_VIEWS_WITH_TEXT);
		// get(0) throws when no view carries the label, which fails the test.
		views.get(0).performClick();
	}

	private static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			// try-with-resources closes the stream after all of the body has been read.
			return in.readAllBytes();
		}
	}

	@Test
	public void wishFromTheNearListWithEditedWordsAndADefaultPicture() throws Exception {
		login(AppRun.newUser("听歌的人", "1"));
		ZuoErNearAction near = near();
		near.findViewById(R.id.zuoer_top_right_btn).performClick();
		ZuoErIWantHearAction hear = AppRun.follow(near, ZuoErIWantHearAction.class);
		assertEquals("还没有发布想听", text(hear, R.id.zuoer_iwanthear_three_bottom_two));
		hear.findViewById(R.id.zuoer_iwanthear_publish_btn).performClick();
		// Publishing without a song title is refused with a prompt toast.
		assertEquals("请输入您想要听的歌曲", AppRun.lastToast());

		edit(hear, "晚风的信", "想听你唱");
		assertEquals("晚风的信", text(hear, R.id.zuoer_iwanthear_song_name));
		assertEquals("想听你唱", text(hear, R.id.zuoer_iwanthear_three_bottom_three));

		hear.findViewById(R.id.zuoer_iwanthear_background_ico).performClick();
		popupButton("选择默认图片");
		AppRun.await("default pictures", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.zuoer_select_default_pic_grid);
		assertEquals(3, grid.getAdapter().getCount());
		// Of the three default pictures, position 1 is picked; it becomes the user's image path
		// "/image/system/want2.jpg" checked below.
		grid.performItemClick(null, 1, 1);

		hear.findViewById(R.id.zuoer_iwanthear_publish_btn).performClick();
		// Polls until the last toast equals the expected text after publishing.
		AppRun.await("published", () -> "\u53d1\u5e03\u4fe1\u606f\u6210\u529f".equals(AppRun.lastToast()));
		assertTrue(hear.isFinishing());
		assertEquals("/image/system/want2.jpg", app.user.img);
		// Gives the near list, still open behind the wish screen, time to take in the new wish
		// before its first row is read.
		AppRun.idle(100);
		assertEquals("我想听: 晚风的信", nearSongs(near).get(0));

		// my own row on top: nobody sings to themselves
		((ListView) near.findViewById(R.id.listview)).performItemClick(null, 1, 0);
		ZuoErIWantSongAction own = AppRun.follow(near, ZuoErIWantSongAction.class);
		assertEquals("我想听: 晚风的信", text(own, R.id.zuoer_iwantsong_music_name));
		assertEquals("不能唱给自己听哦", text(own, R.id.zuoer_iwantsong_txt_tip));
		assertEquals(View.GONE, own.findViewById(R.id.zuoer_iwantsong_btn_cgtt).getVisibility());
	}

	@Test
	public void ownPhotoIsUploadedAndDeletingAWishTakesItOffTheNearList() throws Exception {
		ProviderInfo media = new ProviderInfo();
		media.authority = "media";
		// Registered before the wish screen is built, so the photo flow finds a provider under
		// this authority.
		Robolectric.buildContentProvider(RegistrationTest.MediaScanner.class).create(media); // the device's media scanner
		JSONObject me = AppRun.newUser("点歌的人", "0");
		// The wish is created before logging in, so the wish screen opens showing it.
		wish(me, "雨后的城市", "下雨天听");
		login(me);
		ZuoErIWantHearAction hear = Robolectric.buildActivity(ZuoErIWantHearAction.class).setup().get();
		assertEquals("雨后的城市", text(hear, R.id.zuoer_iwanthear_song_name));
		edit(hear, "海边的灯塔", "等你唱");
		hear.findViewById(R.id.zuoer_iwanthear_middle_box).performClick();
		popupButton("拍照");
		// the camera's and the cropper's part: the cropped photo in the file they were given
		Intent camera = shadowOf(hear).getNextStartedActivityForResult().intent;
		// The camera result arrives with no data intent; the screen then starts the crop step.
		shadowOf(hear).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(hear).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// A 48x48 JPEG stands for the cropped photo; its bytes are kept to compare with the
		// uploaded copy.
		Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		// The crop step writes into app.imgPath under the MD5 of "temp", the file the screen reads
		// when the crop result comes back.
		try (FileOutputStream out = new FileOutputStream(app.imgPath + "/" + TOOLS.getMD5Str("temp"))) {
			out.write(jpg.toByteArray());
		}
		shadowOf(hear).receiveResult(crop, Activity.RESULT_OK, null);
		hear.findViewById(R.id.zuoer_iwanthear_publish_btn).performClick();
		AppRun.await("published", () -> "\u53d1\u5e03\u4fe1\u606f\u6210\u529f".equals(AppRun.lastToast()));
		// The uploaded picture is stored under "/image/want/" and the user's id followed by a
		// dash.
		assertTrue(app.user.img.startsWith("/image/want/" + me.getString("user_id") + "-"));
		assertArrayEquals(jpg.toByteArray(), get("http://img.photo-host.example" + app.user.img));

		// my wishes, newest first; deleting the current one
		ZuoErIWantHearAction again = Robolectric.buildActivity(ZuoErIWantHearAction.class).setup().get();
		ListView wishes = (ListView) again.findViewById(R.id.Lyric);
		AppRun.await("my wishes", () -> wishes.getAdapter().getCount() == 2);
		assertEquals(View.VISIBLE, again.findViewById(R.id.Lyric_container).getVisibility());
		// Row 0 is the newest wish, the one just published.
		assertTrue(text(wishes.getAdapter().getView(0, null, wishes), R.id.lrc_name_item).startsWith("海边的灯塔"));
		// a wish of 117 whose creation time is a short date is read whole
		IwantHearBean dated = ModelFactory.jSON2IwantHearBean(new JSONObject().put("want_id", "9").put("create_time", "2026-1-5")
				.put("img", "").put("remark", "").put("song_title", "雨后的城市"));
		assertEquals("2026-1-5 雨后的城市", dated.create_time + " " + dated.song_title);
		// A long press on row 0 asks for confirmation, and the positive button deletes that wish.
		wishes.getOnItemLongClickListener().onItemLongClick(wishes, null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.await("deleted", () -> "删除成功".equals(AppRun.lastToast()));
		assertEquals(1, wishes.getAdapter().getCount());
		assertEquals("还没有发布想听", text(again, R.id.zuoer_iwanthear_three_bottom_two));
		// Deleting the current wish clears the user's song_title and puts the empty hint back on
		// the screen.
		assertEquals("", app.user.song_title);

		login(AppRun.newUser("路人", "1"));
		// Another user's near list still shows the older wish and no longer shows the deleted one.
		List<String> songs = nearSongs(near());
		assertTrue(songs.contains("我想听: 雨后的城市"));
		assertFalse(songs.contains("我想听: 海边的灯塔"));
	}

	@Test
	public void editorCutsTheWordsAt68AndDropsNewlines() throws Exception {
		login(AppRun.newUser("想听的人", "1"));
		ZuoErIWantHearAction hear = Robolectric.buildActivity(ZuoErIWantHearAction.class).setup().get();
		ZuoErIWantHearEditAction edit = editor(hear);
		EditText words = (EditText) edit.findViewById(R.id.zuoer_iwanthear_edit_music_content);
		words.setText("第一行\n第二行");
		// The newline is dropped, leaving 6 characters, which the counter shows as "6/68".
		assertEquals("第一行第二行", words.getText().toString());
		assertEquals("6/68", text(edit, R.id.zuoer_iwanthear_edit_countbox));
		StringBuilder longWords = new StringBuilder();
		// Each chunk is 5 characters, so 16 chunks are appended for a length of exactly 80.
		while (longWords.length() < 80) {
			longWords.append("唱一首歌\n");
		}
		words.setText(longWords);
		// The first 68 characters hold 13 whole chunks (65) and 3 more; removing their 13 newlines
		// leaves 55, so the counter must read "55/68".
		String cut = longWords.substring(0, 68).replace("\n", "");
		assertEquals(cut, words.getText().toString());
		assertEquals(cut.length() + "/68", text(edit, R.id.zuoer_iwanthear_edit_countbox));
		edit.findViewById(R.id.top_right_btn).performClick();
		assertEquals("请输入您想要听的歌曲", AppRun.lastToast());
		// Without a title the editor refuses to finish and keeps what was typed.
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.zuoer_iwanthear_edit_music_name)).setText("纸月亮");
		done(hear, edit);
		assertEquals(cut, text(hear, R.id.zuoer_iwanthear_three_bottom_three));
		hear.findViewById(R.id.zuoer_iwanthear_publish_btn).performClick();
		AppRun.await("published", () -> "\u53d1\u5e03\u4fe1\u606f\u6210\u529f".equals(AppRun.lastToast()));
		// The words cut to 68 and stripped of newlines are the words stored on the published wish.
		assertEquals(cut, app.user.remark);
	}

	/** Records (the test writes what the microphone heard into the recorder's file) and sends. */
	private static void singAndSend(ZuoErSongAction song, int record, int done, int send) throws Exception {
		song.findViewById(record).performClick();
		// The test reads the screen's private recorder by reflection to find the file the
		// recording goes to.
		MediaRecorder recorder = ReflectionHelpers.getField(song, "recorder");
		// The recorder itself writes nothing here, so SONG is placed in its output file.
		try (FileOutputStream out = new FileOutputStream(shadowOf(recorder).getOutputPath())) {
			out.write(SONG);
		}
		// Sleeping a little over a second makes the recorded duration at least 1000, which
		// receivedSong asserts.
		Thread.sleep(1100);
		song.findViewById(done).performClick();
		// The send button shows only after recording is done.
		assertEquals(View.VISIBLE, song.findViewById(send).getVisibility());
		song.findViewById(send).performClick();
	}

	/** Logs the singer out of the chat and the receiver in: its service stores the song that waited for it. */
	private MessageModel receivedSong(JSONObject receiver) throws Exception {
		// The singer's connection is closed first, so that the receiver's login opens its own
		// connection and the song waiting for it is delivered.
		XmppTool.closeConnection();
		loginWithChat(receiver);
		MessageBll bll = new MessageBll(app);
		// The service stores the song after it arrives, so the test polls until the query finds
		// stored songs.
		AppRun.await("song stored", () -> bll.getReceiveSongMessages(receiver.getString("username"), 0, 0) != null);
		List<MessageModel> songs = bll.getReceiveSongMessages(receiver.getString("username"), 0, 0);
		// The helper is closed once the list is read; only the returned models are used after
		// this.
		bll.close();
		assertEquals(1, songs.size());
		assertEquals(ZuoErService.SONG, songs.get(0).GetType());
		assertTrue(Long.parseLong(songs.get(0).GetDuration()) >= 1000);
		assertArrayEquals(SONG, get(ZuoErThread.FILE_URL + songs.get(0).GetVoiceUrl()));
		return songs.get(0);
	}

	@Test
	public void singForAWishFromTheNearList() throws Exception {
		JSONObject wisher = AppRun.newUser("许愿的人", "1");
		JSONObject want = wish(wisher, "纸月亮", "唱给我听吧");
		JSONObject singer = AppRun.newUser("唱歌的人", "0");
		loginWithChat(singer);
		ZuoErNearAction near = near();
		((ListView) near.findViewById(R.id.listview)).performItemClick(null, 1 + nearSongs(near).indexOf("我想听: 纸月亮"), 0);
		ZuoErIWantSongAction song = AppRun.follow(near, ZuoErIWantSongAction.class);
		assertEquals("我想听: 纸月亮", text(song, R.id.zuoer_iwantsong_music_name));
		assertEquals("唱给我听吧", text(song, R.id.zuoer_iwantsong_content));
		assertEquals("许愿的人", text(song, R.id.zuoer_iwantsong_username));

		// the lyrics: the songs found by the wish's name, then the chosen one's lines
		song.findViewById(R.id.Lyric_search_btn).performClick();
		ListView lyric = (ListView) song.findViewById(R.id.Lyric);
		// Searching by the wish's title finds a single song, whose singer is shown in row 0.
		AppRun.await("songs found", () -> lyric.getAdapter().getCount() == 1);
		assertEquals("灯笼乐队", text(lyric.getAdapter().getView(0, null, lyric), R.id.lrc_songer_item));
		lyric.performItemClick(null, 0, 0);
		// Picking the song replaces the results with its lyric lines, three of them, with row 1
		// checked.
		AppRun.await("lyric lines", () -> lyric.getAdapter().getCount() == 3);
		assertEquals("剪一个月亮贴在墙上", text(lyric.getAdapter().getView(1, null, lyric), R.id.lrc_item));

		singAndSend(song, R.id.zuoer_iwantsong_btn_cgtt, R.id.zuoer_iwantsong_btn_done, R.id.zuoer_iwantsong_btn_send);
		AppRun.await("sent", () -> "发送成功".equals(AppRun.lastToast()));
		assertTrue(song.isFinishing());

		MessageModel got = receivedSong(wisher);
		assertEquals(singer.getString("username"), got.GetFromUsername());
		assertEquals("纸月亮", got.GetTitle());
		// A song sung for a wish carries that wish's want_id.
		assertEquals(want.getString("want_id"), got.GetWantId());
	}

	@Test
	public void singToSomeoneFoundByNickWithoutAWish() throws Exception {
		// The nanosecond clock modulo 1000000 appends up to six digits, so the nick search finds
		// only this test's user.
		String nick = "歌迷" + System.nanoTime() % 1000000;
		JSONObject listener = AppRun.newUser(nick, "1");
		loginWithChat(AppRun.newUser("歌手", "0"));
		ZuoErAddFriendByNick byNick = Robolectric.buildActivity(ZuoErAddFriendByNick.class).setup().get();
		((EditText) byNick.findViewById(R.id.by_nick_search_edit)).setText(nick);
		byNick.findViewById(R.id.by_nick_search_btn).performClick();
		ListView found = (ListView) byNick.findViewById(R.id.zuoer_add_friend_by_nick_list);
		// The search shows a dialog while it runs, and the results are read once it is no longer
		// showing.
		AppRun.await("search done", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(nick, text(found.getAdapter().getView(0, null, found), R.id.zuoer_add_friend_by_nick_item_nickname));
		found.performItemClick(null, 0, 0);
		ZuoErSongAction song = AppRun.follow(byNick, ZuoErSongAction.class);
		assertEquals("唱给" + nick + "听", text(song, R.id.center_title));

		singAndSend(song, R.id.zuoer_song_btn_cgtt, R.id.zuoer_song_btn_done, R.id.zuoer_song_btn_send);
		// This screen has no wish to take a title from, so sending is refused until a song name is
		// typed.
		assertEquals("请先输入歌名", AppRun.lastToast());
		((EditText) song.findViewById(R.id.zuoer_song_Lyric_edit)).setText("海边的灯塔");
		song.findViewById(R.id.zuoer_song_btn_send).performClick();
		AppRun.await("sent", () -> "发送成功".equals(AppRun.lastToast()));

		MessageModel got = receivedSong(listener);
		assertEquals("海边的灯塔", got.GetTitle());
		// A song sent without a wish carries an empty want_id.
		assertEquals("", got.GetWantId());
	}
}
