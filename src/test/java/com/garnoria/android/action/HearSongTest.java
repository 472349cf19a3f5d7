/*
 * Drives the screen that plays a song someone sang for me, and my collected-songs list, end to end
 * against the servers AppRun.servers() starts. songFromSinger builds the shared fixture: two fresh
 * accounts, an uploaded avatar and an optional voice file, my wish, my saved credentials so the
 * bound service logs me into chat, and a separate chat connection acting as the singer's phone,
 * which sends the song body. Each test then opens ZuoerHearSongAction through open() and checks
 * the views, local tables, server state and what singerInbox receives. The fields are filled by
 * songFromSinger, so it runs first in every test that reads them.
 */
package com.garnoria.android.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.custom.widget.FriendListView;
import com.garnoria.android.dal.CollectSongDal;
import com.garnoria.android.dal.NearDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.imagescale.ImageScaleActivity;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ModelFactory;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunUtils;
import com.welvelix.client.FormClient;
import com.welvelix.client.util.XmppTool;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Songs sung for me (ZuoerHearSongAction) and my collected songs (ZuoErCollectSongAction). */
@RunWith(RobolectricTestRunner.class)
public class HearSongTest {
	/**
	 * Bytes uploaded as the singer's voice when voiceStored is true; the listen test reads the
	 * downloaded local copy back and compares it byte for byte with this array.
	 */
	static final byte[] AMR = "#!AMR\n||||||||".getBytes();
	ZuoErApplication app;
	/**
	 * Account JSON from AppRun.newUser; tests read user_id, username, password and age from it,
	 * and login() copies the credentials into each request.
	 */
	JSONObject me, singer;
	String voice, songBody;
	/**
	 * The singer's own chat connection, kept apart from the app's XmppTool connection; tearDown
	 * disconnects it only when songFromSinger created it.
	 */
	XMPPConnection singerChat;
	/**
	 * Holds every Message packet delivered to the singer, for singerReceives; it is created before
	 * the song is sent, so a reply can't arrive before anything is listening.
	 */
	PacketCollector singerInbox;

	@Before
	public void setUp() {
		AppRun.servers();
		// Ensures no app chat connection carried over from the previous test is still open when
		// this test starts.
		XmppTool.closeConnection();
		app = (ZuoErApplication) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Closes both connections: the app's shared one and, if this test made it, the singer's.
		XmppTool.closeConnection();
		if (singerChat != null) {
			singerChat.disconnect();
		}
	}

	/**
	 * Writes the bytes to a temp file and uploads it under path with a policy that expires 600
	 * seconds from now, in epoch seconds; the signature is derived from the policy string.
	 */
	static void upload(String path, byte[] bytes) throws Exception {
		File f = File.createTempFile("upload", ".bin");
		Files.write(f.toPath(), bytes);
		String policy = UpYunUtils.makePolicy(path, System.currentTimeMillis() / 1000 + 600, "zuoer-file");
		Uploader.upload(policy, UpYunUtils.signature(policy + "&key"), "zuoer-file", f.getAbsolutePath());
	}

	/**
	 * Builds a new body holding only user_id and password. put returns the same object, so each
	 * request needs its own login() call, or fields from one request would leak into the next.
	 */
	static JSONObject login(JSONObject u) throws Exception {
		return new JSONObject().put("user_id", u.get("user_id")).put("password", u.get("password"));
	}

	/**
	 * I am logged in by the service from saved credentials; the singer (avatar uploaded) sings for my wish and sends the
	 * song over chat from his phone. Answers the song as the service stored it, with the singer looked up.
	 */
	MessageModel songFromSinger(boolean voiceStored) throws Exception {
		me = AppRun.newUser("听众", "1");
		singer = AppRun.newUser("歌手", "0");
		// theSingersAvatarFullSize expects exactly this path as image_path, so both places must
		// build it the same way.
		String sid = singer.getString("user_id"), avatar = "/image/header/" + sid + ".jpg";
		try (InputStream in = new URL("http://img.app.example/image/system/default.jpg").openStream()) {
			upload(avatar, in.readAllBytes());
		}
		// Posts the avatar path with the singer's credentials, so the song screen can later show
		// and enlarge this file.
		ZuoErThread.post(116, login(singer).put("path", avatar));
		// nanoTime makes the path unique, so the local copy named from it never matches a file
		// left by another test.
		voice = "/sound/" + sid + "-" + System.nanoTime() + ".amr";
		if (voiceStored) {
			upload(voice, AMR);
		}
		JSONObject want = ZuoErThread.post(104, login(me).put("song_title", "晚风的信").put("file_name", "/image/system/want1.jpg")).getJSONObject("data");

		// The bound service logs in with these saved credentials. commit() writes them
		// synchronously, so they are there before bindService runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", me.getString("username"))
				.putString("password", me.getString("password")).commit();
		AppRun.bindService();
		// The song is sent only after the app's chat login has finished.
		AppRun.await("my chat login", () -> ZuoErService.isLogin);

		// Plain connection with SASL and TLS turned off; the same host name also forms my JID when
		// the chat is created below.
		ConnectionConfiguration c = new ConnectionConfiguration("chat.example", 5222);
		c.setSASLAuthenticationEnabled(false);
		c.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		singerChat = new XMPPConnection(c);
		singerChat.connect();
		singerChat.login(singer.getString("username"), singer.getString("password"));
		singerInbox = singerChat.createPacketCollector(new PacketTypeFilter(Message.class));
		// A body in the shape the app parses as a song: type song, relation stranger, the sender,
		// a sound url with its runtime in milliseconds (4000 is shown as 00:04) and the wish it
		// answers. It is kept in songBody so the collected-songs test can post the same text to
		// the server.
		songBody = new JSONObject().put("type", "song").put("relation", "stranger")
				.put("sender", new JSONObject().put("user_id", sid).put("username", singer.get("username")))
				.put("sound", new JSONObject().put("url", voice).put("runtime", "4000"))
				.put("want", new JSONObject().put("want_id", want.get("want_id")).put("song_title", "晚风的信").put("img", want.get("img"))).toString();
		// Chats with my bare JID; the listener is null because replies are read through
		// singerInbox.
		singerChat.getChatManager().createChat(me.getString("username") + "@chat.example", null).sendMessage(songBody);
		final MessageModel[] song = new MessageModel[1];
		// Polls until the song row exists and its sender's profile has been joined in, so the
		// screen opens with the singer's name, age and place.
		AppRun.await("the song stored with its singer", () -> {
			// A new MessageBll for each poll, closed at once, so every check reads the current
			// table.
			MessageBll bll = new MessageBll(app);
			List<MessageModel> l = bll.getReceiveSongMessages(me.getString("username"), 0, 0);
			bll.close();
			// Assigns into an array element because a lambda can't assign to a local variable; the
			// latest first row is what gets returned.
			return l != null && (song[0] = l.get(0)).GetFromUserInfo() != null;
		});
		return song[0];
	}

	/** What the singer's phone receives next over chat. */
	JSONObject singerReceives() throws Exception {
		Message m;
		// Skips packets with no body. nextResult returns null after 10 seconds, so if no reply
		// comes, m.getBody() throws and the test fails.
		do {
			m = (Message) singerInbox.nextResult(10000);
		} while (m.getBody() == null);
		return new JSONObject(m.getBody());
	}

	/** Opens the song as its callers do (Bundle "info", optional "from"), parcelled as Android hands it over. */
	static ZuoerHearSongAction open(MessageModel song, String from) {
		Bundle b = new Bundle();
		// Callers nest the model in a Bundle stored under the extra "info"; the screen reads it
		// from there.
		b.putSerializable("info", song);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ZuoerHearSongAction.class).putExtra("info", b).putExtra("from", from);
		// Writing the intent to a Parcel and reading it back makes MessageModel go through
		// serialization, as in a real hand-off; setDataPosition(0) rewinds the parcel before it is
		// read.
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		p.setDataPosition(0);
		return Robolectric.buildActivity(ZuoerHearSongAction.class, Intent.CREATOR.createFromParcel(p)).setup().get();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static int drawn(View v) {
		// Tells the play and pause states apart by the resource the button's background was
		// created from.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	JSONArray serverCollects() throws Exception {
		// My collections as the server lists them; length() is the number of collected songs.
		return ZuoErThread.post(225, login(me)).getJSONArray("data");
	}

	/**
	 * Depth-first walk that clicks every TextView whose text equals label, not only the first one,
	 * and keeps descending into child views after a click.
	 */
	static void tap(View v, String label) {
		if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
			v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			tap(((ViewGroup) v).getChildAt(i), label);
		}
	}

	/** A finger pulls the list down from its top and lets go. */
	static void pull(View list) {
		// Down at y=10, then moves at y=40,100,…,400 (seven steps of 60), then up at 400 after 500
		// ms; event times grow with y, so the drag has a steady speed.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 40; y <= 400; y += 60) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
	}

	@Test
	public void listenFetchesTheVoiceThenPlaysPausesAndSwitchesToTheEarpiece() throws Exception {
		MessageModel song = songFromSinger(true);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// The proximity sensor is added before open(), so it already exists when the screen
		// starts.
		shadowOf(sm).addSensor(proximity);
		ZuoerHearSongAction hear = open(song, null);
		assertEquals("歌手", text(hear, R.id.zuoer_hearsong_nickname));
		assertEquals(singer.getString("age"), text(hear, R.id.zuoer_hearsong_user_age_sex));
		assertEquals(R.drawable.roundrect_male_bg, drawn(hear.findViewById(R.id.zuoer_hearsong_user_age_sex)));
		assertEquals("在北京", text(hear, R.id.zuoer_hearsong_location));
		assertEquals("为你唱的歌:晚风的信", text(hear, R.id.zuoer_hearsong_content));
		// The 4000 ms runtime from the song body is shown as 00:04 before anything plays.
		assertEquals("00:00/00:04", text(hear, R.id.zuoer_play_song_time));

		// The screen stores the fetched voice under external storage /zuoer/voice/<my user_id>,
		// named by getMD5Str of the remote path; the test predicts that file so it can register it
		// with the shadow player.
		File local = new File(Environment.getExternalStorageDirectory() + "/zuoer/voice/" + me.getString("user_id"), TOOLS.getMD5Str(voice));
		// MediaInfo(4000, 0) gives that path a 4-second duration and no preparation delay; without
		// an entry the shadow player wouldn't know the source.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(4000, 0));
		View play = hear.findViewById(R.id.zuoer_play_song_play_btn);
		play.performClick();
		// The click starts the download; the button switches to pause only after the file has
		// arrived and playback has begun, hence the wait.
		AppRun.await("the fetched voice playing", () -> drawn(play) == R.drawable.pause_white_btn);
		assertTrue(Arrays.equals(AMR, Files.readAllBytes(local.toPath())));
		// 1500 ms of idle time shows as 00:01, so the clock drops partial seconds.
		AppRun.idle(1500);
		assertEquals("00:01/00:04", text(hear, R.id.zuoer_play_song_time));

		// the phone comes to the ear: earpiece; away again: speaker
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// A proximity value of 0 counts as near, so the screen routes audio to the earpiece; 5
		// counts as far and restores the speaker.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 0f }).build());
		AppRun.idle(10);
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		assertEquals("已切换为听筒模式", text(hear, R.id.formclient_switch_text));
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] { 5f }).build());
		AppRun.idle(10);
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertEquals("已切换为扬声器模式", text(hear, R.id.formclient_switch_text));
		// The switch hint hides itself within 1.5 seconds of the last change.
		AppRun.idle(1500);
		assertEquals(View.GONE, hear.findViewById(R.id.formclient_switch_text).getVisibility());

		// a call rings: the song pauses; play goes on from the local copy, a tap pauses
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		AppRun.await("paused by the call", () -> drawn(play) == R.drawable.play_white_btn);
		// While paused by the call, the time must stay the same through a second of idle time.
		String at = text(hear, R.id.zuoer_play_song_time);
		AppRun.idle(1000);
		assertEquals(at, text(hear, R.id.zuoer_play_song_time));
		// The second play uses the local copy already on disk, so the button changes at once, with
		// no wait.
		play.performClick();
		assertEquals(R.drawable.pause_white_btn, drawn(play));
		play.performClick();
		assertEquals(R.drawable.play_white_btn, drawn(play));
	}

	@Test
	public void aMissingVoiceFileShowsDownloadFailedAndAnUnreadableOnePlaysNothing() throws Exception {
		MessageModel song = songFromSinger(false);
		ZuoerHearSongAction hear = open(song, null);
		// No voice file was uploaded, so the fetch fails: the progress bar is visible while
		// fetching, then the 下载失败 toast appears and the bar hides.
		hear.findViewById(R.id.zuoer_play_song_play_btn).performClick();
		assertEquals(View.VISIBLE, hear.findViewById(R.id.zuoer_play_song_progressbar).getVisibility());
		AppRun.await("下载失败", () -> "下载失败".equals(AppRun.lastToast()));
		assertEquals(View.GONE, hear.findViewById(R.id.zuoer_play_song_progressbar).getVisibility());

		// a song kept as a local file the player can't read (a device's player throws when started unprepared)
		File local = new File(app.getFilesDir(), "song.amr");
		Files.write(local.toPath(), "not a song".getBytes());
		// The registered IOException makes the file unreadable to the player. ASSERT makes the
		// shadow player fail on any call made in the wrong state, such as start() after a failed
		// prepare, so the test breaks if the screen still tries to play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(local.getPath()), new IOException("unreadable"));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		// A local path as the voice url means the screen plays that file rather than downloading
		// it.
		song.SetVoiceUrl(local.getPath());
		View play = open(song, null).findViewById(R.id.zuoer_play_song_play_btn);
		play.performClick();
		assertEquals(R.drawable.play_white_btn, drawn(play));
	}

	@Test
	public void replyOpensTheChatWithTheSingerOrGoesBackToIt() throws Exception {
		MessageModel song = songFromSinger(true);
		ZuoerHearSongAction hear = open(song, null);
		// Opened without "from", the screen hides collect. Reply starts FormClient with the singer
		// as a ZuoerUser inside the Bundle "info".
		assertEquals(View.GONE, hear.findViewById(R.id.zuoer_hearsong_collect_btn).getVisibility());
		hear.findViewById(R.id.zuoer_hearsong_reply_btn).performClick();
		Intent chat = shadowOf(hear).getNextStartedActivity();
		assertEquals(FormClient.class.getName(), chat.getComponent().getClassName());
		assertEquals(singer.getString("username"), ((ZuoerUser) chat.getBundleExtra("info").getSerializable("info")).username);

		// "FormClient" means the screen was reached from that chat: reply is hidden, and replyUser
		// only finishes this screen, starting nothing.
		ZuoerHearSongAction fromChat = open(song, "FormClient");
		assertEquals(View.GONE, fromChat.findViewById(R.id.zuoer_hearsong_reply_btn).getVisibility());
		fromChat.replyUser(null);
		assertTrue(fromChat.isFinishing());
		assertNull(shadowOf(fromChat).getNextStartedActivity());
	}

	@Test
	public void addTheSingerAsAFriend() throws Exception {
		MessageModel song = songFromSinger(true);
		String mine = me.getString("username"), his = singer.getString("username");
		// the singer's own wish is in my nearby list
		ZuoErThread.post(104, login(singer).put("song_title", "纸月亮"));
		JSONObject row = ZuoErThread.post(105, new JSONObject().put("username", mine).put("password", me.get("password"))).getJSONArray("data").getJSONObject(0);
		NearDal nDal = new NearDal(app);
		nDal.SynchronyNearData2DB(Collections.singletonList(ModelFactory.jSON2ZuoerUser(row)), mine);

		ZuoerHearSongAction hear = open(song, null);
		hear.findViewById(R.id.zuoer_hearsong_addfriend_btn).performClick();
		AppRun.await("friends", () -> "添加好友成功".equals(AppRun.lastToast()));
		// Adding a friend updates three local places: the user table, the song message's friend
		// flag and the nearby row, whose is_friend reads "1".
		assertTrue(new UserDal(app).isFriend(his, mine));
		assertTrue(new MessageBll(app).getMessagesById(song.GetId(), mine).GetIsFriend());
		assertEquals("1", nDal.getNear(mine, null, "30").get(0).is_friend);
		// The singer is sent a friend-relation voice message with the system add-friends sound,
		// with me as the sender.
		JSONObject hello = singerReceives();
		assertEquals("message", hello.getString("type"));
		assertEquals("friend", hello.getString("relation"));
		assertEquals("/sound/system/add_friends.amr", hello.getJSONObject("sound").getString("url"));
		assertEquals(mine, hello.getJSONObject("sender").getString("username"));
		assertEquals(mine, ZuoErThread.post(106, login(singer)).getJSONArray("data").getJSONObject(0).getString("username"));

		// A second tap only shows a toast; a newly opened screen reads the stored flag and labels
		// the button 已加为好友.
		hear.findViewById(R.id.zuoer_hearsong_addfriend_btn).performClick();
		assertEquals("已经是好友了", AppRun.lastToast());
		assertEquals("已加为好友", text(open(song, null), R.id.zuoer_hearsong_addfriend_text));
	}

	@Test
	public void collectFromTheChatTellsTheSingerThenUncollect() throws Exception {
		MessageModel song = songFromSinger(true);
		// Collect is offered only on a screen opened from the chat.
		ZuoerHearSongAction hear = open(song, "FormClient");
		hear.findViewById(R.id.zuoer_hearsong_collect_btn).performClick();
		AppRun.await("collected", () -> "收藏成功，请到\"我\"的页面查看".equals(AppRun.lastToast()));
		assertEquals("已收藏", text(hear, R.id.zuoer_hearsong_collect_text));
		// The singer hears about it through a chat text made from my name and the song title.
		assertEquals("听众 收藏了你为TA唱的 晚风的信", singerReceives().getString("text"));
		JSONArray server = serverCollects();
		assertEquals(1, server.length());
		// The server keeps the whole song body as msg, so its sound url is the voice path.
		assertEquals(voice, new JSONObject(server.getJSONObject(0).getString("msg")).getJSONObject("sound").getString("url"));
		ActivityController<ZuoErCollectSongAction> mine = Robolectric.buildActivity(ZuoErCollectSongAction.class).setup();
		ListView list = (ListView) mine.get().findViewById(R.id.zuoer_collect_song_list);
		assertEquals(1 + 1, list.getCount()); // the header and the song

		ZuoerHearSongAction again = open(song, "FormClient");
		assertEquals("已收藏", text(again, R.id.zuoer_hearsong_collect_text));
		again.findViewById(R.id.zuoer_hearsong_collect_btn).performClick();
		AppRun.await("uncollected", () -> "已取消收藏".equals(AppRun.lastToast()));
		assertEquals("收藏", text(again, R.id.zuoer_hearsong_collect_text));
		assertEquals(0, serverCollects().length());
		// Pausing and resuming the collected-songs screen reloads it, so the uncollected song is
		// gone and only the header is left.
		mine.pause().resume(); // back on my collected songs
		assertEquals(1, list.getCount());
	}

	@Test
	public void collectingTwiceKeepsOneCollection() throws Exception {
		MessageModel song = songFromSinger(true);
		// Both screens are opened before either one collects, so each starts out showing 收藏; the
		// test then checks that two collect taps still leave one collection.
		ZuoerHearSongAction first = open(song, "FormClient"), second = open(song, "FormClient");
		first.findViewById(R.id.zuoer_hearsong_collect_btn).performClick();
		AppRun.await("first collected", () -> "已收藏".equals(text(first, R.id.zuoer_hearsong_collect_text)));
		second.findViewById(R.id.zuoer_hearsong_collect_btn).performClick();
		AppRun.await("second collected", () -> "已收藏".equals(text(second, R.id.zuoer_hearsong_collect_text)));
		assertEquals(1, serverCollects().length());
		ZuoErCollectSongAction list = Robolectric.buildActivity(ZuoErCollectSongAction.class).setup().get();
		assertEquals(1 + 1, ((ListView) list.findViewById(R.id.zuoer_collect_song_list)).getCount()); // the header and one song
	}

	@Test
	public void shareToWeChatFriendsOrMoments() throws Exception {
		// Cleared so that a request left from an earlier test can't satisfy the checks below.
		WXAPIFactory.lastSentReq = null;
		ZuoerHearSongAction hear = open(songFromSinger(true), null);
		// The shared message carries the song picture as its thumbnail, so the test waits until
		// the picture has loaded.
		AppRun.await("the song picture", () -> hear.findViewById(R.id.zuoer_play_song_loading).getVisibility() == View.GONE);
		hear.findViewById(R.id.zuoer_hearsong_share_btn).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// Choosing 微信好友 dismisses the popup and sends a session-scene request.
		tap(popup.getContentView(), "微信好友");
		assertFalse(popup.isShowing());
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastSentReq;
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		// The music link is the file host followed by the voice path.
		assertEquals("http://file.example" + voice, ((WXMusicObject) req.message.mediaObject).musicUrl);
		assertEquals("有人为你唱了一首歌", req.message.title);
		assertEquals("来听听TA为你唱的歌吧", req.message.description);
		assertTrue(req.message.thumbData.length > 0);
		assertTrue(req.transaction.startsWith("music"));

		// The same popup is shown again, and the 微信朋友圈 entry sends a request with the timeline
		// scene.
		hear.findViewById(R.id.zuoer_hearsong_share_btn).performClick();
		tap(popup.getContentView(), "微信朋友圈");
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastSentReq).scene);
	}

	@Test
	public void theSingersAvatarFullSize() throws Exception {
		ZuoerHearSongAction hear = open(songFromSinger(true), null);
		hear.findViewById(R.id.zuoer_hearsong_head).performClick();
		// AppRun.follow starts the activity that the head tap launched.
		ImageScaleActivity big = AppRun.follow(hear, ImageScaleActivity.class);
		String avatar = "/image/header/" + singer.getString("user_id") + ".jpg";
		assertEquals(avatar, big.getIntent().getStringExtra("image_path"));
		ImageView image = (ImageView) ((ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0);
		AppRun.await("the avatar", () -> image.getDrawable() != null);
		// The full-size avatar is cached under app.imgPath, named by getMD5Str of its path.
		assertTrue(new File(app.imgPath, TOOLS.getMD5Str(avatar)).exists());

		// a download cut off midway leaves no file to be taken for the image
		File cut = new File(app.imgPath, TOOLS.getMD5Str(avatar + "!cut"));
		// A stream that returns 5000 zero bytes and then throws, written to a path nothing else
		// uses; download must delete the partial file, or a later load would take the truncated
		// bytes as the image.
		SynGetImg.download(new InputStream() {
			int n;

			public int read() throws IOException {
				if (++n > 5000) {
					throw new IOException("connection reset");
				}
				return 0;
			}
		}, cut);
		assertFalse(cut.exists());
	}

	@Test
	public void myCollectedSongsRefreshFromTheServerOpenAndUncollect() throws Exception {
		songFromSinger(true);
		ZuoErCollectSongAction screen = Robolectric.buildActivity(ZuoErCollectSongAction.class).setup().get();
		FriendListView list = (FriendListView) screen.findViewById(R.id.zuoer_collect_song_list);
		// Lets the screen settle before the first pull.
		AppRun.idle(100);
		pull(list);
		AppRun.await("none yet", () -> "您还没有收藏歌曲".equals(AppRun.lastToast()));
		// With nothing collected, the pull ends with the 您还没有收藏歌曲 toast and the list stops
		// refreshing.
		assertFalse(list.isRefreshing());

		// collected on my other phone: only the server has it until a pull
		ZuoErThread.post(226, login(me).put("with_user_id", singer.get("user_id")).put("msg", songBody));
		pull(list);
		// A count of 2 means the header plus the fetched song.
		AppRun.await("the collected song", () -> list.getCount() == 2);
		AppRun.idle(100);
		// Child 1 is the first song row; child 0 is the header.
		View row = list.getChildAt(1);
		assertEquals("歌手", ((TextView) row.findViewById(R.id.zuoer_collect_song_item_name)).getText().toString());
		assertEquals("晚风的信", ((TextView) row.findViewById(R.id.zuoer_collect_song_item_song_title_in)).getText().toString());
		assertEquals(1, collected());

		// Position 1 because the header takes position 0.
		list.performItemClick(row, 1, 0);
		assertEquals("为你唱的歌:晚风的信", text(AppRun.follow(screen, ZuoerHearSongAction.class), R.id.zuoer_hearsong_content));

		// A long press asks for confirmation; the positive button removes the song from the
		// server, from the local table and from the list.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.await("uncollected", () -> "删除成功".equals(AppRun.lastToast()));
		assertEquals(1, list.getCount());
		assertEquals(0, serverCollects().length());
		assertEquals(0, collected());
	}

	/** My collected songs as the local table counts them. */
	int collected() throws Exception {
		// A new CollectSongDal for each call, closed right after the count, so each call reads the
		// current table.
		CollectSongDal dal = new CollectSongDal(app);
		int n = dal.getAllSongCount(me.getString("username"));
		dal.Close();
		return n;
	}
}
