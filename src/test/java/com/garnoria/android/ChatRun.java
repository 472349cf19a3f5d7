/*
 * Brings two users onto the XMPP server for the chat tests. online drives the app's own path, from
 * the saved preferences through the boot broadcast to a created ZuoErService, and then waits for
 * its login. client opens a separate Smack connection for the partner and queues the bodies it
 * receives. send builds messages in the JSON shape the app reads, and row and text read what the
 * chat list shows after forcing a layout. online clears XmppTool's connection and the
 * application's user before logging in.
 */
package com.garnoria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.broadcastreceiver.BootBroadcastReceiver;
import com.garnoria.android.service.ZuoErService;
import com.welvelix.client.util.XmppTool;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Test helper for the chat tests: the app's user online through ZuoErService, a second user on its own XMPP client. */
public final class ChatRun {
	private ChatRun() {
	}

	/**
	 * Saves the user's login and lets BootBroadcastReceiver start ZuoErService, which logs in (request 100) and goes
	 * online on the local prosody. XmppTool's one static connection is closed first (as logout does).
	 */
	public static ZuoErService online(JSONObject user) throws Exception {
		XmppTool.closeConnection();
		Application app = RuntimeEnvironment.getApplication();
		((ZuoErApplication) app).user = null;
		// Saved under username and password before the broadcast; commit() is synchronous, so they
		// are stored before anything reacts to it.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username", user.getString("username"))
				.putString("password", user.getString("password")).commit();
		// Robolectric delivers the broadcast to receivers only when the main looper runs, hence
		// the idle that follows; the receiver's startService is then only recorded, not run.
		app.sendBroadcast(new Intent(BootBroadcastReceiver.ZUOERSTART_ACTION));
		ShadowLooper.idleMainLooper();
		// Takes the intent BootBroadcastReceiver asked to start and creates the service from it by
		// hand, because Robolectric never runs started services itself.
		ZuoErService service = Robolectric.buildService(ZuoErService.class, shadowOf(app).getNextStartedService()).create().get();
		// Waits until both ZuoErService's static isLogin and XmppTool's connection report true,
		// running the main looper meanwhile.
		AppRun.await("XMPP login", () -> ZuoErService.isLogin && XmppTool.isConnection());
		return service;
	}

	/** A second user's own smack client (not XmppTool); the bodies it receives go to inbox. */
	public static XMPPConnection client(JSONObject user, final BlockingQueue<String> inbox) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(XmppTool.ServerAddress, 5222);
		// The partner connects on port 5222 with SASL and TLS off and without auto-reconnect, so a
		// dropped connection stays dropped.
		config.setSASLAuthenticationEnabled(false);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		config.setReconnectionAllowed(false);
		XMPPConnection con = new XMPPConnection(config);
		con.connect();
		// Only Message packets pass the filter, and their bodies are queued as raw JSON strings.
		// The listener is added before login so messages delivered right after login are kept.
		con.addPacketListener(p -> inbox.add(((Message) p).getBody()), new PacketTypeFilter(Message.class));
		// Logs in with the resource test, using the username and password that AppRun.newUser
		// returns.
		con.login(user.getString("username"), user.getString("password"), "test");
		return con;
	}

	/**
	 * For a partner whose incoming messages the test does not read: they go to a queue nobody
	 * keeps.
	 */
	public static XMPPConnection client(JSONObject user) throws Exception {
		return client(user, new LinkedBlockingQueue<String>());
	}

	/** Sends a chat body, with "relation" and "sender" as the app puts them, from the client's user to another. */
	public static void send(XMPPConnection from, JSONObject sender, JSONObject to, JSONObject body) throws Exception {
		// Keeps a relation the caller already set and otherwise uses stranger. The caller's body
		// object is changed in place, so it afterwards holds relation and sender.
		body.put("relation", body.optString("relation", "stranger"));
		// sender carries only user_id and username, taken from the sending user's registration
		// data.
		body.put("sender", new JSONObject().put("user_id", sender.getString("user_id")).put("username", sender.getString("username")));
		// Addressed to the bare JID username@ServerAddress with type chat.
		Message m = new Message(to.getString("username") + "@" + XmppTool.ServerAddress, Message.Type.chat);
		m.setBody(body.toString());
		from.sendPacket(m);
	}

	/** The i-th data row of a ChatListView (its header is child 0), laid out. */
	public static View row(ListView lv, int i) {
		ShadowLooper.idleMainLooper();
		// Forces an exact 480x3000 layout so the list creates child views for its rows, since a
		// ListView that was never laid out has no children.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 3000);
		// Row i is child i+1 because the header is position 0, shifted by the first visible
		// position; e.g. first visible 0 and i=1 give child 2.
		return lv.getChildAt(i + 1 - lv.getFirstVisiblePosition());
	}

	/** The text of a visible TextView of a row, null when it is hidden. */
	public static String text(View row, int id) {
		TextView t = (TextView) row.findViewById(id);
		// Returns null for INVISIBLE and GONE alike. The id must be present in the row, because
		// getVisibility is called on the result of findViewById.
		return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
	}
}
