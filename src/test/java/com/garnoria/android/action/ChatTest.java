/*
 * Drives FormClient end to end against a real server. Each test registers two fresh users, puts
 * the first online through the app's service and the second on its own Smack client, then opens
 * the chat as the first user with the second as partner. Outgoing messages are checked three ways:
 * the row the list shows, the JSON body the partner's client receives, and the MessageModel stored
 * by MessageDal. Incoming messages are sent from the partner's client and awaited as new rows,
 * while media, sensors and telephony are Robolectric shadows fed by hand.
 */
package com.garnoria.android.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import com.garnoria.android.AppRun;
import com.garnoria.android.ChatRun;
import com.garnoria.android.R;
import com.garnoria.android.adapter.ZuoErChatAdapter;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.dal.MessageDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.imagescale.ImageScaleActivity;
import com.garnoria.android.imagescale.ZuoErImageView;
import com.garnoria.android.imagescale.ZuoErScanPicture;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ModelFactory;
import com.garnoria.android.util.TOOLS;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.welvelix.client.FormClient;
import com.welvelix.client.util.XmppTool;

import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The chat screen FormClient, its earpiece switch and reloading: two users on the local prosody. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Context app;
	/**
	 * Registration data from AppRun.newUser plus the password: me is online in the app, other is
	 * the chat partner.
	 */
	private JSONObject me, other;
	private XMPPConnection client;
	/**
	 * Bodies the partner's client receives, in arrival order. received() takes them one at a time,
	 * so each test consumes them in the order the app sent them.
	 */
	private final BlockingQueue<String> inbox = new LinkedBlockingQueue<String>();
	private FormClient chat;
	/**
	 * The chat list; its adapter wraps ZuoErChatAdapter with a header, which rows() subtracts.
	 */
	private ListView lv;

	@Before
	public void setUp() throws Exception {
		AppRun.servers();
		app = RuntimeEnvironment.getApplication();
		me = AppRun.newUser("阿青", "1");
		other = AppRun.newUser("小北", "0");
		ChatRun.online(me);
		client = ChatRun.client(other, inbox);
		// Every media source reports a 2000 ms duration and no preparation delay, so playback can
		// start once prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		// Robolectric's sensor manager has no proximity sensor unless one is added, and the voice
		// test sends its events through this one.
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
		// as its callers open it: the partner in the Bundle "info"
		Bundle b = new Bundle();
		// The partner's registration JSON is converted to a ZuoerUser and put in a Bundle, which
		// is itself the intent extra info.
		b.putSerializable("info", ModelFactory.jSON2ZuoerUser(other));
		chat = Robolectric.buildActivity(FormClient.class, new Intent(app, FormClient.class).putExtra("info", b)).setup().get();
		lv = (ListView) chat.findViewById(R.id.formclient_listview);
	}

	@After
	public void tearDown() {
		client.disconnect();
		XmppTool.closeConnection();
	}

	private int rows() {
		// Minus one for the list header, so an empty chat gives 0.
		return lv.getAdapter().getCount() - 1;
	}

	private View row(int i) {
		return ChatRun.row(lv, i);
	}

	private ZuoErChatAdapter adapter() {
		// The list's adapter is a HeaderViewListAdapter; unwrapping it reaches the adapter that
		// owns the player mp.
		return (ZuoErChatAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private void incoming(JSONObject body) throws Exception {
		// Rows are counted before sending, so the wait ends on exactly one new row rather than on
		// rows already there.
		int before = rows();
		ChatRun.send(client, other, me, body);
		AppRun.await("the row of the incoming message", () -> rows() == before + 1);
	}

	/** The next body at the other user's client (ZuoErService reads it there), running the app's main looper meanwhile. */
	private JSONObject received() throws Exception {
		AppRun.await("a message at the other user", () -> !inbox.isEmpty());
		// take() does not block here, because the await above already saw a body; bodies are JSON
		// text, as send and the app build them.
		return new JSONObject(inbox.take());
	}

	private MessageModel last() {
		MessageDal dal = new MessageDal(app);
		// The stored messages of this user; get(0) is taken as the newest, which depends on the
		// order GetMessageListByWhere returns, and it throws when none is stored.
		MessageModel m = dal.GetMessageListByWhere(null, "my_username=?", new String[] { me.optString("username") }, null).get(0);
		dal.Close();
		return m;
	}

	private static void touch(View v, int action, float x) {
		// A single-pointer event at y = 400, with down time and event time both 0.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 400, 0));
	}

	@Test
	public void textWithSmileysShowsReachesTheOtherUserAndTheReplyShows() throws Exception {
		EditText edit = (EditText) chat.findViewById(R.id.zuoer_client_text_edit);
		edit.setText("你好");
		// Puts the cursor after the two characters, so the face is inserted at the end of the
		// text.
		edit.setSelection(2);
		chat.findViewById(R.id.zuoer_client_text_face_btn).performClick();
		assertEquals(View.VISIBLE, chat.findViewById(R.id.formclient_bottom_popupwindow).getVisibility());
		ViewPager pager = (ViewPager) chat.findViewById(R.id.formclient_viewpage_facebox);
		assertEquals(2, pager.getAdapter().getCount());
		View root = chat.getWindow().getDecorView();
		// Lays out the whole window at 480x800 so the face pager and its GridView have child views
		// to click.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		GridView grid = (GridView) pager.getChildAt(0).findViewById(R.id.formclient_bottom_face_grid);
		// Item 0 of the first face page; the assertion below shows it inserts the text [微笑] at the
		// cursor.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		assertEquals("你好[微笑]", edit.getText().toString());

		chat.findViewById(R.id.zuoer_client_text_send_btn).performClick();
		TextView out = (TextView) row(0).findViewById(R.id.zuoer_form_out_text);
		assertEquals("你好[微笑]", out.getText().toString());
		// The face text is shown with exactly one ImageSpan while the text itself stays unchanged.
		assertEquals(1, ((Spanned) out.getText()).getSpans(0, out.length(), ImageSpan.class).length);
		JSONObject body = received();
		assertEquals("text", body.getString("type"));
		assertEquals("你好[微笑]", body.getString("text"));
		assertEquals("stranger", body.getString("relation"));
		assertEquals(me.getString("username"), body.getJSONObject("sender").getString("username"));
		// An outgoing text is stored with the duration string "0".
		assertEquals("0", last().GetDuration());

		// the reply: the service stores it and its broadcast reloads the chat, read at once
		incoming(new JSONObject().put("type", "text").put("text", "好呀[色]"));
		assertEquals("好呀[色]", ChatRun.text(row(1), R.id.zuoer_form_in_text));
		// The reply is stored as read because the chat is open when it arrives.
		assertTrue(last().GetIsRead());
	}

	@Test
	public void voiceIsRecordedSentOrMarkedAndResentAndAnIncomingVoicePlaysByEarpieceOrSpeaker() throws Exception {
		chat.findViewById(R.id.zuoer_client_text_voice_btn).performClick();
		View mic = chat.findViewById(R.id.zuoer_client_record_btn);
		// A press released at once is too short: the toast below appears and no row is added.
		touch(mic, MotionEvent.ACTION_DOWN, 10);
		touch(mic, MotionEvent.ACTION_UP, 10);
		assertEquals("录音时间太短", AppRun.lastToast());
		assertEquals(0, rows());

		// offline: stored, the send fails and is marked
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network for the second recording, its send is expected to fail and the
		// row to show the failure button.
		shadowOf(cm).setActiveNetworkInfo(null);
		touch(mic, MotionEvent.ACTION_DOWN, 10);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.formclient_recordbox).getVisibility());
		// While recording, the volume image is created from the amp1 drawable.
		assertEquals(R.drawable.amp1, shadowOf(((ImageView) chat.findViewById(R.id.formclient_recordbox_volume)).getDrawable()).getCreatedFromResId());
		// Fixed bytes, so the upload and the later download can be compared byte for byte.
		byte[] amr = "#!AMR\n||||||||||||".getBytes("US-ASCII");
		// recordPath is a private FormClient field read by reflection; the file is written before
		// release, so the upload sends these bytes.
		Files.write(new File((String) ReflectionHelpers.getField(chat, "recordPath")).toPath(), amr); // what the recorder writes
		// More than a second of real time passes between press and release, so this recording is
		// long enough, unlike the first.
		Thread.sleep(1100);
		touch(mic, MotionEvent.ACTION_UP, 10);
		AppRun.await("failed mark", () -> row(0).findViewById(R.id.formclient_out_fail_btn).getVisibility() == View.VISIBLE);
		// The stored duration string ends in false after a failed send and no longer does once the
		// message has been resent.
		assertTrue(last().GetDuration().endsWith("false"));

		// online again: the retry icon (400) uploads and sends it
		shadowOf(cm).setActiveNetworkInfo(online);
		row(0).findViewById(R.id.formclient_out_fail_btn).performClick();
		JSONObject body = received();
		assertEquals("message", body.getString("type"));
		String url = body.getJSONObject("sound").getString("url");
		// The reply's url is relative to ZuoErThread.FILE_URL, and the file there must hold the
		// recorded bytes.
		try (InputStream in = new URL(ZuoErThread.FILE_URL + url).openStream()) {
			assertArrayEquals(amr, in.readAllBytes());
		}
		AppRun.await("sent", () -> row(0).findViewById(R.id.formclient_out_fail_btn).getVisibility() == View.GONE);
		assertFalse(last().GetDuration().endsWith("false"));

		// an incoming voice: a tap fetches it (205) from the voice file host and plays it
		incoming(new JSONObject().put("type", "message").put("sound", new JSONObject().put("url", url).put("runtime", "2000")));
		row(1).findViewById(R.id.zuoer_form_in_layout).performClick();
		ZuoErChatAdapter adapter = adapter();
		// adapter.mp is the adapter's player, and the wait covers the fetch that happens before
		// playback.
		AppRun.await("playing", () -> adapter.mp != null && adapter.mp.isPlaying());
		// Fetched voices are cached under external storage /zuoer/voice/<user_id>/, with
		// TOOLS.getMD5Str of the url as the file name.
		File fetched = new File(Environment.getExternalStorageDirectory() + "/zuoer/voice/" + me.getString("user_id"), TOOLS.getMD5Str(url));
		assertArrayEquals(amr, Files.readAllBytes(fetched.toPath()));
		// The player's source is the cached file path, not the remote url.
		assertEquals(DataSource.toDataSource(fetched.getAbsolutePath()), shadowOf(adapter.mp).getDataSource());

		// proximity: near switches to the earpiece (801), the label hides (803); far back to the speaker
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		TextView label = (TextView) chat.findViewById(R.id.formclient_switch_text);
		// A distance of 0 is treated as near, and 5 below as far.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build());
		AppRun.idle(100);
		assertEquals(AudioManager.MODE_IN_CALL, am.getMode());
		assertEquals("已切换为听筒模式", ChatRun.text(label, R.id.formclient_switch_text));
		// After 1600 ms more, the label has been hidden by a delayed message.
		AppRun.idle(1600);
		assertEquals(View.GONE, label.getVisibility());
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 5f }).build());
		AppRun.idle(100);
		assertEquals(AudioManager.MODE_NORMAL, am.getMode());
		assertEquals("已切换为扬声器模式", ChatRun.text(label, R.id.formclient_switch_text));

		// a call rings: PhoneStateReceiver's garnoria.phonestate stops it
		assertTrue(adapter.mp.isPlaying());
		// The ringing broadcast reaches PhoneStateReceiver, whose garnoria.phonestate broadcast
		// stops playback; the idle lets both deliveries run.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		AppRun.idle(100);
		assertFalse(adapter.mp.isPlaying());
	}

	@Test
	public void pictureIsPickedPreviewedUploadedSentAndOpensToZoomAndDrag() throws Exception {
		File picked = new File(app.getCacheDir(), "picked.jpg");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		chat.findViewById(R.id.zuoer_client_text_more_btn).performClick();
		// The more button shows a popup window, and its picture button starts a pick activity for
		// result.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.formclient_more_popup_pic_btn).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		// Answers the pick with a file URI, after which the chat starts ZuoErScanPicture for
		// result.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent preview = shadowOf(chat).getNextStartedActivityForResult().intent;
		ZuoErScanPicture scan = Robolectric.buildActivity(ZuoErScanPicture.class, preview).setup().get();
		assertNotNull(((ImageView) scan.findViewById(R.id.formclient_scan_picture_pic)).getDrawable());
		scan.findViewById(R.id.formclient_scan_picture_right_btn).performClick();
		// The preview's result code and intent, set by its right button, are fed back to the chat,
		// which then uploads and sends the picture.
		shadowOf(chat).receiveResult(preview, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());

		JSONObject body = received();
		assertEquals("pic", body.getString("type"));
		// The body's pic path is fetched from the image host and must equal the picked JPEG's
		// bytes unchanged.
		try (InputStream in = new URL("http://images.cdn.example" + body.getString("pic")).openStream()) {
			assertArrayEquals(Files.readAllBytes(picked.toPath()), in.readAllBytes());
		}
		AppRun.await("picture row", () -> rows() == 1 && row(0).findViewById(R.id.zuoer_form_out_img).getVisibility() == View.VISIBLE);

		// a tap opens it full size: pinch zoom, then drag
		row(0).findViewById(R.id.zuoer_form_out_layout).performClick();
		ImageScaleActivity big = AppRun.follow(chat, ImageScaleActivity.class);
		// The first child of ImageScaleActivity's content view is the zoomable image.
		ZuoErImageView image = (ZuoErImageView) ((ViewGroup) big.findViewById(android.R.id.content)).getChildAt(0);
		AppRun.await("picture loaded", () -> image.getDrawable() != null);
		// Horizontal scale after the initial fit; the pinch below must double it.
		float fit = matrix(image, Matrix.MSCALE_X);
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
		// Fingers 200 apart, then 400 apart: the distance doubles, so the expected scale is fit *
		// 2.
		big.dispatchTouchEvent(pinch(MotionEvent.ACTION_POINTER_2_DOWN, 100));
		big.dispatchTouchEvent(pinch(MotionEvent.ACTION_MOVE, 200));
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 400, 0));
		// Checked to 0.01 because the scale is a float product.
		assertEquals(fit * 2, matrix(image, Matrix.MSCALE_X), 0.01);
		float x = matrix(image, Matrix.MTRANS_X);
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 400, 0));
		// A 60 px drag to the right must move the translation by exactly 60.
		big.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 260, 400, 0));
		assertEquals(x + 60, matrix(image, Matrix.MTRANS_X), 0.01);
	}

	/** Two fingers 2*half apart around (200, 400). */
	private static MotionEvent pinch(int action, float half) {
		MotionEvent.PointerProperties[] p = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		// The second pointer needs a distinct id; the first keeps id 0.
		p[1].id = 1;
		MotionEvent.PointerCoords[] c = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		c[0].x = 200 - half;
		c[1].x = 200 + half;
		c[0].y = c[1].y = 400;
		// pointerCount 2, xPrecision and yPrecision 1, and every other field 0.
		return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private static float matrix(ZuoErImageView v, int i) {
		float[] m = new float[9];
		v.getImageMatrix().getValues(m);
		return m[i];
	}

	@Test
	public void songRowPlaysOpensSharesCollectsAddsTheStrangerAndTheAvatarOpensTheProfile() throws Exception {
		// This url is the same one the add-friend step later sends as the new friend's voice.
		JSONObject sound = new JSONObject().put("url", "/sound/system/add_friends.amr").put("runtime", "5000");
		incoming(new JSONObject().put("type", "song").put("sound", sound).put("want", new JSONObject().put("want_id", "").put("song_title", "晚风的信").put("img", "")));
		assertEquals("晚风的信", ChatRun.text(row(0), R.id.zuoer_form_in_song_title));
		row(0).findViewById(R.id.zuoer_form_in_song_play_btn).performClick();
		AppRun.await("playing", () -> adapter().mp != null && adapter().mp.isPlaying());
		// The play button's tag reads play while its song is playing.
		assertEquals("play", row(0).findViewById(R.id.zuoer_form_in_song_play_btn).getTag());

		row(0).findViewById(R.id.zuoer_form_in_song_layout).performClick();
		Intent next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ZuoerHearSongAction.class.getName(), next.getComponent().getClassName());
		assertEquals("FormClient", next.getStringExtra("from"));
		assertEquals("晚风的信", ((MessageModel) next.getBundleExtra("info").getSerializable("info")).GetTitle());
		row(0).findViewById(R.id.zuoer_form_in_logo).performClick();
		next = shadowOf(chat).getNextStartedActivity();
		assertEquals(ZuoErPersonalPageAction.class.getName(), next.getComponent().getClassName());
		assertEquals("FormClient", next.getStringExtra("from"));
		assertEquals(other.getString("username"), ((ZuoerUser) next.getBundleExtra("info").getSerializable("info")).username);

		// share (500) to WeChat
		WXAPIFactory.lastSentReq = null;
		row(0).findViewById(R.id.formclient_in_row_share_btn).performClick();
		AppRun.idle(10);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
		// Called directly with a null view, as the popup button's handler would be.
		chat.shareToWeixin(null); // the popup button's onClick
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastSentReq;
		// The shared music URL is the file host followed by the sound url.
		assertEquals("http://file.example/sound/system/add_friends.amr", ((WXMusicObject) req.message.mediaObject).musicUrl);

		// collect (700: request 226) tells the singer; again uncollects (227)
		row(0).findViewById(R.id.formclient_in_row_collect_btn).performClick();
		AppRun.await("collected", () -> "收藏成功，请到\"我\"的页面查看".equals(AppRun.lastToast()));
		assertEquals("阿青 收藏了你为TA唱的 晚风的信", received().getString("text"));
		JSONObject mine = new JSONObject().put("user_id", me.getString("user_id")).put("password", me.getString("password"));
		// The server's reply to 225 for this user holds one entry after collecting and none after
		// uncollecting.
		assertEquals(1, ZuoErThread.post(225, mine).getJSONArray("data").length());
		row(0).findViewById(R.id.formclient_in_row_collect_btn).performClick();
		AppRun.await("uncollected", () -> "已取消收藏".equals(AppRun.lastToast()));
		assertEquals(0, ZuoErThread.post(225, mine).getJSONArray("data").length());

		// add the stranger (120): friends both ways, the new friend gets the default voice
		row(0).findViewById(R.id.formclient_in_row_addfriend_btn).performClick();
		AppRun.await("added", () -> "添加好友成功".equals(AppRun.lastToast()));
		UserDal uDal = new UserDal(app);
		assertTrue(uDal.isFriend(other.getString("username"), me.getString("username")));
		uDal.Close();
		// The app sends this voice to the new friend, so it is the next body in the partner's
		// inbox.
		JSONObject voice = received();
		assertEquals("/sound/system/add_friends.amr", voice.getJSONObject("sound").getString("url"));
		assertEquals("friend", voice.getString("relation"));
		JSONObject theirs = new JSONObject().put("username", other.getString("username")).put("password", other.getString("password"));
		// Asked as the other user, 106's first entry is now this user, so the friendship is stored
		// on the server as well.
		assertEquals(me.getString("username"), ZuoErThread.post(106, theirs).getJSONArray("data").getJSONObject(0).getString("username"));
		// Once they are friends, the add-friend button is hidden on the row.
		assertEquals(View.GONE, row(0).findViewById(R.id.formclient_in_row_addfriend_btn).getVisibility());
	}
}
