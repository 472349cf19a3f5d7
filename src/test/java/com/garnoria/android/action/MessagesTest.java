/*
 * Tests ZuoErService, the conversation list, the stranger-song list and the phone-state receiver
 * against live chat and app servers. ChatRun.online(me) logs me in through the service and
 * ChatRun.client(other) opens the other account's connection. send() delivers a JSON body from
 * other to me; the service stores it in the message table, counts it in one notification and
 * announces it with a com.zuoer.android broadcast that open screens reload on. stored() and
 * notice() read the table and that notification back. setUp makes fresh accounts each time, and
 * tearDown closes both connections.
 */
package com.garnoria.android.action;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoria.android.AppRun;
import com.garnoria.android.ChatRun;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.browser.ZuoErWebAction;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.dal.MessageDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.util.TOOLS;
import com.welvelix.client.FormClient;
import com.welvelix.client.util.XmppTool;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** The message service, conversations, stranger songs and the phone-state broadcast. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
	private Application app;
	/**
	 * The same object as app, cast so the tests can reach its user, localService, tempLogin and
	 * voicePath fields.
	 */
	private ZuoErApplication application;
	private JSONObject me, other;
	private XMPPConnection client;

	@Before
	public void setUp() throws Exception {
		AppRun.servers();
		app = RuntimeEnvironment.getApplication();
		application = (ZuoErApplication) app;
		me = AppRun.newUser("阿青", "1");
		other = AppRun.newUser("小北", "0");
	}

	@After
	public void tearDown() {
		if (client != null) {
			client.disconnect();
		}
		XmppTool.closeConnection();
	}

	private String notice() {
		// The service uses the single id NOTFIYNUM; null means nothing has been notified yet,
		// which is why callers poll on it.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ZuoErService.NOTFIYNUM);
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private List<MessageModel> stored() {
		MessageDal dal = new MessageDal(app);
		// Every stored row whose my_username is me, whatever its sender or type.
		List<MessageModel> rows = dal.GetMessageListByWhere(null, "my_username=?", new String[] { me.optString("username") }, null);
		dal.Close();
		return rows;
	}

	private void send(JSONObject body) throws Exception {
		ChatRun.send(client, other, me, body);
	}

	private static void confirm() {
		// Runs the main looper after the click, so work the dialog posts there finishes before the
		// assertions.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void serviceGoesOnlineStoresEachBodyTypeAsksForAnUnknownSenderAndNotifies() throws Exception {
		// With voice and shake on, the notification carries a sound and a vibration pattern, both
		// checked below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("voice", true).putBoolean("shake", true).commit();
		ZuoErService service = ChatRun.online(me);
		assertEquals("阿青", application.user.name);
		// ZuoerMain binds it and shows badge 1 on its broadcast
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZuoErService.class), service.onBind(new Intent()));
		ZuoerMain main = Robolectric.buildActivity(ZuoerMain.class).setup().get();
		assertSame(service, application.localService);
		assertEquals(View.GONE, main.findViewById(R.id.zuoer_maintabs_first_ico).getVisibility());

		client = ChatRun.client(other);
		send(new JSONObject().put("type", "text").put("text", "你好"));
		AppRun.await("notification", () -> notice() != null);
		UserDal uDal = new UserDal(app);
		// The sender was unknown to me, so the service stored his profile before notifying.
		assertEquals("小北", uDal.getUserByUsername(other.getString("username"), me.getString("username")).name); // 204 came first
		uDal.Close();
		assertEquals("你有1条新消息", notice());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(ZuoErService.NOTFIYNUM);
		assertTrue(n.sound.getPath().endsWith("/alarm.mp3"));
		assertNotNull(n.vibrate);
		Intent refresh = shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.zuoer.android".equals(i.getAction())).findFirst().get();
		// type and action are both expected to be 1, checked as a product: 1×1 = 1, while a
		// missing extra defaults to 0 and makes the product 0.
		assertEquals(1, refresh.getIntExtra("type", 0) * refresh.getIntExtra("action", 0));
		assertEquals(View.VISIBLE, main.findViewById(R.id.zuoer_maintabs_first_ico).getVisibility());
		MessageModel m = stored().get(0);
		// A text body is stored as type 3, with the text as its content.
		assertEquals(3, m.GetType());
		assertEquals("你好", m.GetContent());
		assertEquals(other.getString("username"), m.GetFromUsername());
		assertFalse(m.GetIsRead());

		// the other body types; one of no known type is dropped
		JSONObject sound = new JSONObject().put("url", "/sound/chat/v1.amr").put("runtime", "3000");
		send(new JSONObject().put("type", "message").put("sound", sound));
		send(new JSONObject().put("type", "pic").put("pic", "/image/chat/p1.jpg"));
		send(new JSONObject().put("type", "song").put("sound", sound).put("want", new JSONObject().put("want_id", "7").put("song_title", "晚风的信").put("img", "")));
		send(new JSONObject().put("type", "video"));
		send(new JSONObject().put("type", "plugin").put("link", new JSONObject().put("text", "活动").put("url", "http://www.app.example/e")));
		// Five messages are counted: the text plus four of the typed bodies. The video body has no
		// known type, so it is neither stored nor counted.
		AppRun.await("notice of 5", () -> "你有5条新消息".equals(notice()));
		// Each row is reduced to its type plus the fields that type fills: 1 gives title, want_id
		// and url; 2 gives duration and url; 4 gives the image; 5 gives the link text and url; the
		// rest give content. The TreeSet sorts them, so arrival order doesn't matter; for example
		// the song becomes 1晚风的信7/sound/chat/v1.amr.
		Set<String> rows = new TreeSet<String>();
		for (MessageModel r : stored()) {
			rows.add(r.GetType() + (r.GetType() == 1 ? r.GetTitle() + r.GetWantId() + r.GetVoiceUrl() : r.GetType() == 2 ? r.GetDuration() + r.GetVoiceUrl()
					: r.GetType() == 4 ? r.GetImgUrl() : r.GetType() == 5 ? r.GetContent() + r.GetImgUrl() : r.GetContent()));
		}
		assertEquals("[1晚风的信7/sound/chat/v1.amr, 23000/sound/chat/v1.amr, 3你好, 4/image/chat/p1.jpg, 5活动http://www.app.example/e]", rows.toString());
		// This holds only if MessageModel's equals and hashCode follow the row's values, because
		// each call to stored() builds new objects.
		assertTrue(new HashSet<MessageModel>(stored()).containsAll(stored())); // the same rows read again are equal
	}

	@Test
	public void droppedConnectionLogsInAgainAndKeepsReceiving() throws Exception {
		ChatRun.online(me);
		// the same account logs in elsewhere with the app's resource: prosody drops the app (conflict)
		ConnectionConfiguration c = new ConnectionConfiguration(XmppTool.ServerAddress, 5222);
		c.setSASLAuthenticationEnabled(false);
		// Reconnection is off, so this connection stays down once the server drops it.
		c.setReconnectionAllowed(false);
		XMPPConnection elsewhere = new XMPPConnection(c);
		elsewhere.connect();
		elsewhere.login(me.getString("username"), me.getString("password"), "Smack");
		// its handler (500) logs the app in again, which drops the other login in turn
		AppRun.await("the other login dropped", () -> !elsewhere.isConnected());
		AppRun.await("online again", () -> XmppTool.isConnection());
		client = ChatRun.client(other);
		send(new JSONObject().put("type", "text").put("text", "还在吗"));
		AppRun.await("stored", () -> stored().size() == 1);
		assertEquals("还在吗", stored().get(0).GetContent());

		// the server ends the stream (Smack then disconnects), then the network comes back
		XmppTool.getConnection().disconnect();
		AppRun.await("logged out", () -> !ZuoErService.isLogin);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRun.await("online after the close", () -> XmppTool.isConnection());
		send(new JSONObject().put("type", "text").put("text", "又来了"));
		AppRun.await("stored after the close", () -> stored().size() == 2);
	}

	@Test
	public void aChatLoginTheServerRefusesIsNotTriedAgainAtOnce() throws Exception {
		// Counts connections Smack creates while the listener is registered; one array cell lets
		// the lambda change the count.
		int[] connections = { 0 };
		ConnectionCreationListener counter = c -> connections[0]++;
		Connection.addConnectionCreationListener(counter);
		XmppTool.closeConnection();
		application.user = new UserBean();
		application.user.username = me.getString("username");
		// A wrong password is set directly on the user, so the chat server refuses the login.
		application.user.password = "not-" + me.getString("password"); // the chat account's password was changed
		Robolectric.buildService(ZuoErService.class).create();
		// Two seconds leave room for a retry to appear in the count; exactly one connection means
		// no retry was made.
		Thread.sleep(2000);
		Connection.removeConnectionCreationListener(counter);
		assertEquals(1, connections[0]);
		assertFalse(ZuoErService.isLogin);
	}

	@Test
	public void remindOffStopsTheServiceUnlessJustLoggedIn() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("remind", false).putString("username", me.getString("username"))
				.putString("password", me.getString("password")).commit();
		// With remind off, the service stops itself on create and never logs in, so user is still
		// null after a second. Setting tempLogin keeps it running; it logs in and returns a
		// binder.
		ZuoErService service = Robolectric.buildService(ZuoErService.class).create().get();
		assertTrue(shadowOf(service).isStoppedBySelf());
		AppRun.idle(1000);
		assertNull(application.user);
		application.tempLogin = true;
		service = Robolectric.buildService(ZuoErService.class).create().get();
		assertFalse(shadowOf(service).isStoppedBySelf());
		AppRun.await("login 100", () -> application.user != null);
		assertNotNull(service.onBind(new Intent()));
	}

	@Test
	public void ringingOrOffhookCallStateSendsPhonestate() {
		// IDLE, RINGING and OFFHOOK are sent in turn, with the looper run after each to deliver
		// it. Only the two non-idle states are rebroadcast as garnoria.phonestate, so the count is
		// 2.
		for (String state : new String[] { TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK }) {
			app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
			ShadowLooper.idleMainLooper();
		}
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "garnoria.phonestate".equals(i.getAction())).count());
	}

	@Test
	public void conversationsShowSenderNewestContentAndUnreadNewestFirstReloadOnBroadcastAndDeleteWithVoiceFiles() throws Exception {
		ChatRun.online(me);
		client = ChatRun.client(other);
		send(new JSONObject().put("type", "text").put("text", "你好"));
		AppRun.await("notice", () -> notice() != null);
		Intent reload = new Intent("com.zuoer.android").putExtra("type", 1).putExtra("action", 1);
		// Receivers registered before the screen exists; the count is compared after destroy, to
		// show the screen unregisters everything it added.
		int receivers = shadowOf(app).getReceiversForIntent(reload).size();
		ActivityController<ZuoErMessageAction> sc = Robolectric.buildActivity(ZuoErMessageAction.class).setup();
		ZuoErMessageAction screen = sc.get();
		ListView lv = (ListView) screen.findViewById(R.id.zuoer_friend_msg_listview);
		View r = ChatRun.row(lv, 0);
		assertEquals("小北", ChatRun.text(r, R.id.zuoer_friend_msg_name));
		assertEquals("你好", ChatRun.text(r, R.id.zuoer_friend_msg_content));
		assertEquals("1", ChatRun.text(r, R.id.zuoer_friend_msgcount));
		assertEquals("北京", ChatRun.text(r, R.id.zuoer_friend_msg_location));
		assertEquals(View.GONE, screen.findViewById(R.id.zuoer_msg_no_message).getVisibility());

		// a voice arrives while the list shows: the service's broadcast reloads it
		String url = "/sound/chat/v2.amr";
		send(new JSONObject().put("type", "message").put("sound", new JSONObject().put("url", url).put("runtime", "2000")));
		// The voice from the same sender joins the existing conversation, so unread rises to 2;
		// the adapter count of 2 is the header plus that one row.
		AppRun.await("2 unread", () -> "2".equals(ChatRun.text(ChatRun.row(lv, 0), R.id.zuoer_friend_msgcount)));
		assertEquals(2, lv.getAdapter().getCount());
		// each row shows its newest message, and the newest conversation comes first
		send(new JSONObject().put("type", "text").put("text", "还在吗"));
		AppRun.await("3 unread", () -> "3".equals(ChatRun.text(ChatRun.row(lv, 0), R.id.zuoer_friend_msgcount)));
		assertEquals("还在吗", ChatRun.text(ChatRun.row(lv, 0), R.id.zuoer_friend_msg_content));
		JSONObject third = AppRun.newUser("阿南", "0");
		XMPPConnection thirdClient = ChatRun.client(third);
		ChatRun.send(thirdClient, third, me, new JSONObject().put("type", "text").put("text", "我是阿南"));
		// Three is the header plus two conversations, and 阿南's newest message puts his first.
		AppRun.await("second conversation", () -> lv.getAdapter().getCount() == 3);
		thirdClient.disconnect();
		assertEquals("我是阿南", ChatRun.text(ChatRun.row(lv, 0), R.id.zuoer_friend_msg_content));
		assertEquals("还在吗", ChatRun.text(ChatRun.row(lv, 1), R.id.zuoer_friend_msg_content));
		MessageBll paged = new MessageBll(app); // page 2 of one row: the whole conversation's unread count
		// With 阿南's conversation first, page 2 of size 1 is 小北's, which holds three unread
		// messages.
		assertEquals(3, paged.getReceiveVoiceMessages(me.getString("username"), 2, 1).get(0).GetMsgCount());
		paged.close();

		// long press deletes the conversation and the voice file fetched for it (205 keeps it under voicePath, see ZuoerMain)
		application.voicePath = Environment.getExternalStorageDirectory() + "/zuoer/voice/" + me.getString("user_id");
		File voice = new File(application.voicePath, TOOLS.getMD5Str(url));
		voice.getParentFile().mkdirs();
		assertTrue(voice.createNewFile());
		// Adapter position 2 is row 1 past the header: 小北's conversation.
		lv.getOnItemLongClickListener().onItemLongClick(lv, ChatRun.row(lv, 1), 2, 0);
		confirm();
		// The deleting message shows while the work runs in the background, so removal of the row
		// is awaited.
		assertEquals("正在删除...", ((TextView) screen.findViewById(R.id.zuoer_progress_box_text)).getText().toString());
		AppRun.await("row removed", () -> lv.getAdapter().getCount() == 2);
		assertFalse(voice.exists());
		MessageBll bll = new MessageBll(app);
		assertEquals(third.getString("username"), bll.getReceiveVoiceMessages(me.getString("username"), 0, 0).get(0).GetFromUsername());

		// the rest deleted elsewhere: the broadcast reloads an empty list
		for (MessageModel m : stored()) {
			bll.deleteMessage(m.GetId());
		}
		app.sendBroadcast(reload);
		AppRun.idle(10);
		assertEquals(1, lv.getCount()); // the header alone
		// a message from someone not stored yet is listed once 204 has stored them
		MessageModel m = new MessageModel();
		m.SetGroupId("9");
		m.SetFromUsername(AppRun.newUser("阿西", "0").getString("username"));
		m.SetToUsername(me.getString("username"));
		m.SetContent("在吗");
		m.SetCreateTime("1");
		bll.addMessages(Collections.singletonList(m), me.getString("username"));
		bll.close();
		app.sendBroadcast(reload);
		AppRun.await("the new sender", () -> lv.getCount() == 2);
		assertEquals("阿西", ChatRun.text(ChatRun.row(lv, 0), R.id.zuoer_friend_msg_name));
		// Destroying the screen must leave the receiver count as it was before the screen was
		// created.
		sc.pause().stop().destroy();
		assertEquals(receivers, shadowOf(app).getReceiversForIntent(reload).size());
	}

	@Test
	public void tapOpensTheChatWithThePersonOrTheLinkPageOfAPluginMessage() throws Exception {
		ChatRun.online(me);
		client = ChatRun.client(other);
		send(new JSONObject().put("type", "text").put("text", "你好"));
		send(new JSONObject().put("type", "plugin").put("link", new JSONObject().put("text", "周末活动").put("url", "http://www.app.example/events")));
		AppRun.await("both noticed (the sender stored by 204)", () -> "你有2条新消息".equals(notice()));
		ZuoErMessageAction screen = Robolectric.buildActivity(ZuoErMessageAction.class).setup().get();
		ListView lv = (ListView) screen.findViewById(R.id.zuoer_friend_msg_listview);
		assertEquals(3, lv.getAdapter().getCount());
		// The order of the two conversations isn't fixed, so the test finds which row holds the
		// plugin message; an adapter position is the row index plus 1 for the header.
		int plugin = "周末活动".equals(ChatRun.text(ChatRun.row(lv, 0), R.id.zuoer_friend_msg_content)) ? 0 : 1;
		lv.performItemClick(ChatRun.row(lv, plugin), plugin + 1, 0);
		ZuoErWebAction web = AppRun.follow(screen, ZuoErWebAction.class);
		assertEquals("周末活动", ((TextView) web.findViewById(R.id.center_title)).getText().toString());
		assertEquals("http://www.app.example/events", shadowOf((WebView) web.findViewById(R.id.zuoer_web_browser)).getLastLoadedUrl());

		// The other row is 1 − plugin, at adapter position 2 − plugin.
		lv.performItemClick(ChatRun.row(lv, 1 - plugin), 2 - plugin, 0);
		FormClient chat = AppRun.follow(screen, FormClient.class);
		assertEquals("小北", ((TextView) chat.findViewById(R.id.center_title)).getText().toString());
		// Opening the chat marks every stored message as read.
		for (MessageModel m : stored()) {
			assertTrue(m.GetIsRead());
		}
	}

	@Test
	public void strangerSongsListedUnreadOpenedAndDeleted() throws Exception {
		ChatRun.online(me);
		client = ChatRun.client(other);
		send(new JSONObject().put("type", "text").put("text", "听听这首"));
		// An empty want_id: a song that answers no wish.
		send(new JSONObject().put("type", "song").put("sound", new JSONObject().put("url", "/sound/chat/s1.amr").put("runtime", "3000"))
				.put("want", new JSONObject().put("want_id", "").put("song_title", "晚风的信").put("img", "")));
		AppRun.await("both noticed (the sender stored by 204)", () -> "你有2条新消息".equals(notice()));
		// an older song from a sender not stored yet: the screen asks 204 and lists it after the answer
		MessageModel song = new MessageModel();
		song.SetType(1);
		song.SetGroupId("1");
		song.SetFromUsername(AppRun.newUser("阿南", "0").getString("username"));
		song.SetToUsername(me.getString("username"));
		song.SetTitle("海边的灯塔");
		song.SetDuration("4000");
		song.SetCreateTime("1");
		MessageBll bll = new MessageBll(app);
		bll.addMessages(Collections.singletonList(song), me.getString("username"));
		bll.close();

		ZuoErStrangerMsgAction screen = Robolectric.buildActivity(ZuoErStrangerMsgAction.class).setup().get();
		ListView lv = (ListView) screen.findViewById(R.id.zuoer_friend_msg_listview);
		// Three is the header plus 小北's and 阿南's rows; the wait lasts until 阿南's profile has
		// arrived.
		AppRun.await("the third sender's song", () -> lv.getAdapter().getCount() == 3);
		View r = ChatRun.row(lv, 0);
		assertEquals("小北", ChatRun.text(r, R.id.zuoer_friend_msg_name));
		// This list prefixes the title with 给你唱的歌:, while the song screen uses 为你唱的歌:.
		assertEquals("给你唱的歌:晚风的信", ChatRun.text(r, R.id.zuoer_friend_msg_content));
		// Unread is 1 because only 小北's song is counted here, not his text message.
		assertEquals("1", ChatRun.text(r, R.id.zuoer_friend_msgcount));
		assertEquals("阿南", ChatRun.text(ChatRun.row(lv, 1), R.id.zuoer_friend_msg_name));

		lv.performItemClick(r, 1, 0);
		Intent hear = shadowOf(screen).getNextStartedActivity();
		assertEquals(ZuoerHearSongAction.class.getName(), hear.getComponent().getClassName());
		// The clicked row's model reaches ZuoerHearSongAction inside the Bundle "info", as open()
		// in HearSongTest builds it.
		assertEquals("晚风的信", ((MessageModel) hear.getBundleExtra("info").getSerializable("info")).GetTitle());

		// long press on the second row deletes that song only
		lv.getOnItemLongClickListener().onItemLongClick(lv, ChatRun.row(lv, 1), 2, 0);
		confirm();
		assertEquals(2, lv.getAdapter().getCount());
		bll = new MessageBll(app);
		List<MessageModel> left = bll.getReceiveSongMessages(me.getString("username"), 0, 0);
		bll.close();
		assertEquals("晚风的信", left.get(0).GetTitle());
		assertTrue(left.get(0).GetIsRead());
		assertEquals(1, left.size());

		// the last song deleted elsewhere; a sender reply (204) then reloads an empty list
		bll = new MessageBll(app);
		bll.deleteMessage(left.get(0).GetId());
		bll.close();
		// Calls the handler with what -204 and an empty list; the screen reloads from the table,
		// now empty, so only the header is left.
		screen.handler.dispatchMessage(screen.handler.obtainMessage(-204, Collections.emptyList()));
		assertEquals(1, lv.getCount()); // the header alone
	}
}
