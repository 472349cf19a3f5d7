/*
 * Walks through the app's first screens as a user would and saves a picture of each one. The first
 * launch waits out the splash and captures the next screen. A second launch with
 * show_register_view set to false leads to login, where a freshly registered user's email and
 * password are typed and submitted. The main tab screen and each of its other tabs are then
 * captured. next() waits for the started intent and builds that activity, binding the service
 * first for ZuoerMain, while png() draws the window into a bitmap and numbers the files in order.
 */
package com.garnoria.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.garnoria.android.action.ZuoErLoading;
import com.garnoria.android.action.ZuoErLoginAction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): launches the real ZuoErLoading against the stand-ins, follows the app to each screen it opens
 * and writes a PNG of each to target/screens. Run by start.sh, not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = { RealTabs.Activity.class, RealTabs.Host.class, RealTabs.Spec.class, RealTabs.Sandbox.class })
public class StartTour {
	// Running count of saved screens; it prefixes file names 01, 02, ... so they sort in the order
	// taken.
	private int shot;

	@Test
	public void tour() throws Exception {
		AppRun.servers();
		// Called before the first activity, so tab launches find a system context.
		RealTabs.install();
		// a first start: the splash, then registration
		Activity loading = Robolectric.buildActivity(ZuoErLoading.class).setup().get();
		png(loading);
		// Lets the splash's messages due within 1.5 s run, so its next activity has been started
		// when next() looks.
		AppRun.idle(1500);
		png(next(loading));

		// a returning user: the login screen, then the main tabs
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("show_register_view", "false").commit();
		// Registered before the second launch, so its email and password can be typed into the
		// login screen.
		JSONObject user = AppRun.newUser("游客", "1");
		loading = Robolectric.buildActivity(ZuoErLoading.class).setup().get();
		AppRun.idle(1500);
		Activity login = next(loading);
		((EditText) login.findViewById(R.id.zuoer_login_email)).setText(user.getString("email"));
		((EditText) login.findViewById(R.id.zuoer_login_password)).setText(user.getString("password"));
		png(login);
		// The click starts the login; next() then waits up to 20 s for the following screen to be
		// started.
		login.findViewById(R.id.zuoer_login_btn).performClick();
		Activity main = next(login);
		png(main);
		// the other four tabs
		for (int id : new int[] { R.id.radio_button1, R.id.radio_button2, R.id.radio_button3, R.id.radio_button4 }) {
			// Each radio button switches the real TabHost's tab; the 500 ms idle lets the tab's
			// delayed messages run before the shot.
			main.findViewById(id).performClick();
			AppRun.idle(500);
			png(main);
		}
	}

	private Activity next(Activity from) throws Exception {
		final Intent[] intent = new Intent[1];
		// Consumes the next started intent in the same polling way as AppRun.follow, but without a
		// class check, so whatever the screen starts gets built.
		AppRun.await("the next screen", () -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent[0].getComponent().getClassName());
		if (cls == com.garnoria.android.main.ZuoerMain.class) {
			// Robolectric only connects a binding whose service was registered beforehand, so this
			// happens before ZuoerMain is built and asks to bind.
			AppRun.bindService();
		}
		Activity a = Robolectric.buildActivity(cls, intent[0]).setup().get();
		AppRun.idle(500);
		return a;
	}

	private void png(Activity a) throws Exception {
		View root = a.getWindow().getDecorView();
		// A window that was never laid out measures 0x0, and createBitmap rejects zero sizes,
		// hence at least 1x1.
		Bitmap b = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		File dir = new File("target/screens");
		dir.mkdirs();
		String name = a.getClass().getSimpleName();
		if (a instanceof android.app.TabActivity) {
			// Tab screens add the current tab's tag, so the five tab shots get distinct names.
			name += "-" + ((android.app.TabActivity) a).getTabHost().getCurrentTabTag();
		}
		// %02d pads the counter: the third screen, of class X, is written as 03-X.png.
		File f = new File(dir, String.format("%02d-%s.png", ++shot, name));
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + f);
	}
}
