/*
 * Shared helpers the Robolectric tests use to reach the app server and to drive the app's screens.
 * servers must run first, so that newUser's ZuoErThread.post has something listening on port 80.
 * await is the polling loop the other helpers build on: it runs the main looper between checks so
 * the app's handlers and posted callbacks can make the awaited condition true. follow and
 * bindService do by hand what the Android runtime would do when an activity starts another or
 * binds a service, because Robolectric only records those requests.
 */
package com.garnoria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.thread.ZuoErThread;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

/** Test helper: the app server stand-in, waiting on the app's own threads, and following its screens. */
public final class AppRun {
	/**
	 * Counter for unique test emails and passwords. It is seeded from the clock's last five digits
	 * (0..99999) so reruns against a server that kept earlier users are unlikely to collide, and
	 * newUser increments it before each use.
	 */
	private static int seq = (int) (System.currentTimeMillis() % 100000);

	private AppRun() {
	}

	/** Starts the app server stand-in (stubs/server) in this JVM unless something already answers on port 80. */
	public static void servers() {
		// If a connection succeeds within 300 ms, something already listens on port 80 and nothing
		// is started; a refusal or timeout falls through to the reflective start.
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", 80), 300);
			return;
		} catch (Exception notRunning) {
			// start it below
		}
		try {
			// The class is looked up by name, so there is no compile-time dependency on it, and
			// start(80) is invoked as a static method with a null receiver. Any reflection
			// failure, including an exception thrown inside start, becomes an AssertionError that
			// fails the test.
			Class.forName("stub.server.AppServer").getMethod("start", int.class).invoke(null, 80);
		} catch (Exception e) {
			throw new AssertionError("app server stand-in did not start", e);
		}
	}

	/** Runs the main looper (and its delayed messages) until the condition holds, for up to 20 s. */
	public static void await(String what, Callable<Boolean> condition) {
		// Wall-clock deadline: each round idles the looper, checks, then sleeps 30 ms, so there
		// are at most about 660 rounds before the 20 s timeout, and fewer when idling takes time.
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Runs everything already queued on the main looper before each check, so results that
			// other threads post to the UI thread get handled; the condition itself runs on the
			// test thread.
			ShadowLooper.idleMainLooper();
			try {
				// Only a true Boolean ends the wait; null or false keeps it polling. An exception
				// from the condition, or an interrupted sleep, fails at once with the description
				// as the message instead of retrying.
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(30);
			} catch (Exception e) {
				throw new AssertionError(what, e);
			}
		}
		fail("timed out waiting for " + what);
	}

	/** Lets delayed messages of the main looper run. */
	public static void idle(long ms) {
		// Advances the shadow main looper's clock by ms and runs the messages due within it;
		// StartTour uses idle(1500) before expecting the splash to have started its next screen.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** The text of the newest toast, plain or with a custom view (ZuoerToast). */
	public static String lastToast() {
		Toast t = ShadowToast.getLatestToast();
		if (t == null) {
			return null;
		}
		// A toast made with plain text gives it here. A toast with a custom view gives null, so
		// the text is then read from that view's zuoer_toast_content TextView.
		String text = ShadowToast.getTextOfLatestToast();
		if (text != null) {
			return text;
		}
		View v = t.getView();
		TextView tv = v == null ? null : (TextView) v.findViewById(R.id.zuoer_toast_content);
		// Null when the toast has no view or the view has no such TextView.
		return tv == null ? null : tv.getText().toString();
	}

	/** Waits for the screen to start the given activity, then creates, starts and resumes it. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		final Intent[] next = new Intent[1];
		// The lambda stores the intent it sees in next[0], an array because captured locals must
		// be effectively final. The first non-null started intent is therefore both the stop
		// condition and the result, and each call consumes one intent from the shadow's queue.
		await(expected.getSimpleName() + " to be started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertNotNull(next[0].getComponent());
		// Fails when the screen started some other activity first; by then that intent has already
		// been consumed.
		assertEquals(expected.getName(), next[0].getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible, with the captured intent as
		// the activity's intent so its extras reach it.
		return Robolectric.buildActivity(expected, next[0]).setup().get();
	}

	/**
	 * Does what Android does for ZuoerMain's bindService(BIND_AUTO_CREATE): creates the real ZuoErService and hands
	 * its onBind binder to the connection.
	 */
	public static ZuoErService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		// The service is created directly and its binder registered for the component, so a later
		// bindService for ZuoErService connects to this instance. It must be called before the
		// binding activity starts, as StartTour does for ZuoerMain.
		ZuoErService service = Robolectric.buildService(ZuoErService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZuoErService.class),
				service.onBind(new Intent(app, ZuoErService.class)));
		return service;
	}

	/** Registers a new user at the app server (request 210) and answers its reply data (username, user_id, ...). */
	public static JSONObject newUser(String name, String gender) throws Exception {
		JSONObject data = new JSONObject();
		data.put("email", "t" + (++seq) + "-" + System.nanoTime() % 100000 + "@mail.example");
		data.put("password", "pw" + seq);
		data.put("name", name);
		data.put("gender", gender);
		data.put("birthday", "1990-01-01");
		data.put("path", "");
		data.put("longitude", "116.40");
		data.put("latitude", "39.90");
		JSONObject reply = ZuoErThread.post(210, data);
		// Status 1 is the only accepted reply; otherwise the server's msg becomes the failure
		// message.
		assertEquals(reply.optString("msg"), 1, reply.getInt("status"));
		JSONObject user = reply.getJSONObject("data");
		// The password is added to the returned data because online and client need username and
		// password together.
		user.put("password", data.getString("password"));
		return user;
	}
}
