/*
 * Robolectric tests that drive the launch screen ZuoErLoading and the login screen
 * ZuoErLoginAction against the servers prepared by AppRun.servers() before each test. The default
 * SharedPreferences choose the screen the launch opens: registration on a first run, login when no
 * credentials are saved, and ZuoerMain when they are saved, falling back to an offline login when
 * the server refuses them. Every test creates its own user with AppRun.newUser, so no test depends
 * on another's account. Network results such as toasts and started activities are polled with
 * AppRun.await instead of being asserted at once.
 */
package com.garnoria.android.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.garnoria.android.AppRun;
import com.garnoria.android.R;
import com.garnoria.android.action.register.ZuoErRegisterView;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.service.ZuoErService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, logging in and the password-reset mail. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {
	private Application app;
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		AppRun.servers();
		app = RuntimeEnvironment.getApplication();
		// These are the same preferences the activities read, so values written here steer which
		// screen the launch opens.
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	private void saveLogin(String username, String password) {
		// commit() writes synchronously, so a launch screen built right after already sees the
		// values; "show_register_view" is set to "false" so that this test does not take the
		// first-run registration path.
		prefs.edit().putString("show_register_view", "false").putString("username", username).putString("password", password).commit();
	}

	@Test
	public void firstRunOpensRegistrationAndStartsTheService() {
		// No preferences were written, so this start counts as a first run.
		ZuoErLoading loading = Robolectric.buildActivity(ZuoErLoading.class).setup().get();
		// Gives the launch screen's pending work time to run before the started service and
		// activity are checked.
		AppRun.idle(1500);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(ZuoErService.class.getName(), service.getComponent().getClassName());
		AppRun.follow(loading, ZuoErRegisterView.class);
		assertTrue(loading.isFinishing());
		assertTrue(prefs.getBoolean("remind", false));
	}

	@Test
	public void savedCredentialsLogInThenOfflineFromTheLocalUser() throws Exception {
		JSONObject user = AppRun.newUser("小明", "0");
		saveLogin(user.getString("username"), user.getString("password"));
		ZuoErLoading loading = Robolectric.buildActivity(ZuoErLoading.class).setup().get();
		AppRun.idle(1500);
		// The login with the saved credentials goes over the network, so the test polls until
		// ZuoerMain has been started.
		AppRun.await("ZuoerMain", () -> shadowOf(loading).peekNextStartedActivity() != null);
		assertEquals(ZuoerMain.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user.getString("user_id"), prefs.getString("user_id", null));
		ZuoErApplication application = (ZuoErApplication) app;
		assertEquals("小明", application.user.name);

		// the server refuses now (wrong password): the start logs in offline from the local user table
		application.user = null;
		// application.user was cleared just above, so the user seen after this start must have
		// been rebuilt by the offline path from the local table, not left over from the first
		// start.
		saveLogin(user.getString("username"), "wrong");
		ZuoErLoading offline = Robolectric.buildActivity(ZuoErLoading.class).setup().get();
		AppRun.idle(1500);
		AppRun.await("offline start", () -> shadowOf(offline).peekNextStartedActivity() != null);
		assertEquals(ZuoerMain.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user.getString("username"), application.user.username);
		assertEquals("小明", application.user.name);
		// tempLogin is set only by the offline path, which tells it apart from the server login
		// checked above.
		assertTrue(application.tempLogin);
	}

	@Test
	public void noSavedCredentialsOpenLogin() {
		// Only the registration flag is written and no credentials, so the launch has to fall
		// through to the login screen.
		prefs.edit().putString("show_register_view", "false").commit();
		ZuoErLoading loading = Robolectric.buildActivity(ZuoErLoading.class).setup().get();
		AppRun.idle(1500);
		AppRun.follow(loading, ZuoErLoginAction.class);
	}

	@Test
	public void loginWithEmailAndPasswordOrShowTheServersRefusal() throws Exception {
		JSONObject user = AppRun.newUser("小红", "1");
		ZuoErLoginAction login = Robolectric.buildActivity(ZuoErLoginAction.class).setup().get();
		((EditText) login.findViewById(R.id.zuoer_login_email)).setText(user.getString("email"));
		((EditText) login.findViewById(R.id.zuoer_login_password)).setText("wrong");
		// With the wrong password the server's refusal shows as a toast and no activity is
		// started.
		login.findViewById(R.id.zuoer_login_btn).performClick();
		AppRun.await("refusal toast", () -> AppRun.lastToast() != null);
		assertEquals("用户名或密码错误", AppRun.lastToast());
		assertEquals(null, shadowOf(login).peekNextStartedActivity());

		((EditText) login.findViewById(R.id.zuoer_login_password)).setText(user.getString("password"));
		login.findViewById(R.id.zuoer_login_btn).performClick();
		AppRun.await("ZuoerMain", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(ZuoerMain.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// A successful login stores the credentials under the same keys that saveLogin writes for
		// the launch screen.
		assertEquals(user.getString("username"), prefs.getString("username", null));
		assertEquals(user.getString("password"), prefs.getString("password", null));
	}

	@Test
	public void findPasswordNeedsAnEmailThenSendsTheMail() throws Exception {
		JSONObject user = AppRun.newUser("阿飞", "0");
		ZuoErLoginAction login = Robolectric.buildActivity(ZuoErLoginAction.class).setup().get();
		login.findViewById(R.id.zuoer_login_findpsw_btn).performClick();
		// findPsw is called directly, as the popup's send action would be, while the email field
		// is still empty.
		login.findPsw(null);
		assertEquals("请输入邮箱", AppRun.lastToast());
		android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		float dp = app.getResources().getDisplayMetrics().density; // 280dp wide, 220dp high
		// The popup size in pixels is the dp size times the density, truncated; at a density of
		// 1.5 this gives 420x330.
		assertEquals((int) (280 * dp) + "x" + (int) (220 * dp), popup.getWidth() + "x" + popup.getHeight());
		((EditText) popup.getContentView().findViewById(R.id.zuoer_find_password_alert_email)).setText(user.getString("email"));
		// The second call has the user's email typed into the popup's field, so the mail is sent
		// and the success toast follows.
		login.findPsw(null);
		AppRun.await("sent toast", () -> "发送成功".equals(AppRun.lastToast()));
	}
}
