/*
 * Robolectric tests for the one-screen registration pager, the older two-step flow, the first-wish
 * guide and the bindings page, all run against AppRun's servers. Helpers act on root, the decor
 * view of the activity last opened, so a test that moves to another screen must reset root.
 * Camera, album and crop apps are played by writing patterned JPEGs to the intent's EXTRA_OUTPUT
 * and returning RESULT_OK. Results are checked in the shared preferences, in app.user, on the
 * server, byte for byte on the image host and, once, on the chat server.
 */
package com.garnoria.android.action;

import static com.garnoria.android.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.location.*;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.widget.*;

import com.garnoria.android.*;
import com.garnoria.android.action.register.*;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.*;
import com.su.wheelview.WheelView;

import org.jivesoftware.smack.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.*;

import javax.imageio.ImageIO;

/** Registering (one screen, and the older three steps), the first wish, the bindings page. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private ZuoErApplication app;
	private SharedPreferences prefs;
	/**
	 * Set by open; click and text look views up here, so they act on whatever screen was opened
	 * last.
	 */
	private View root;

	@Before
	public void setUp() {
		AppRun.servers();
		app = (ZuoErApplication) RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The stub scanner is registered under authority "media" before every test, since any
		// camera intent's file output is scanned.
		ProviderInfo media = new ProviderInfo();
		media.authority = "media";
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
	}

	/** The device's media scanner: Android hands a camera intent's file:// output to MediaStore "scan_file". */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	private <T extends Activity> T open(Class<T> c) {
		// setup() runs create, start and resume, then root is pointed at the new window.
		T a = Robolectric.buildActivity(c).setup().get();
		root = a.getWindow().getDecorView();
		return a;
	}

	private void click(int id) {
		root.findViewById(id).performClick();
	}

	private void text(int id, String s) {
		((EditText) root.findViewById(id)).setText(s);
	}

	private String text(int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private void toast(int button, String expected) {
		click(button);
		// Reads the toast right after the click, with no wait, so it suits only checks made
		// without a network round trip.
		assertEquals(expected, AppRun.lastToast());
	}

	private void wheel(int id, int value) {
		((WheelView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id)).setCurrentValue(value);
	}

	/** Writes a real JPEG where the camera, album or crop app would, as told by the intent's output extra. */
	private static File jpeg(Intent i, int size, int rgb) throws Exception {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		// Each pixel is rgb plus its column, so the file is not uniform. At size 480 with
		// 0x993366, column 5 becomes 0x99336B, and larger columns carry into the green byte.
		for (int x = 0; x < size * size; x++) {
			img.setRGB(x % size, x / size, rgb + x % size);
		}
		File f = new File(((Uri) i.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		ImageIO.write(img, "jpg", f);
		return f;
	}

	/** The intent the screen started for a result (camera, album, crop). */
	private static Intent asked(Activity a, String action) {
		// Robolectric records a for-result start in both lists, so the plain entry is consumed
		// too; otherwise a later started() would see this intent.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).getNextStartedActivity();
		assertEquals(action, r.intent.getAction());
		return r.intent;
	}

	/** Taps a button of the open picture popup by its text. */
	private void popupButton(String title, String text) {
		// Checks the popup's title, then clicks only the direct-child Buttons whose text matches.
		ViewGroup box = (ViewGroup) shadowOf(app).getLatestPopupWindow().getContentView();
		assertEquals(title, ((TextView) box.findViewById(window_title)).getText().toString());
		for (int i = 0; i < box.getChildCount(); i++) {
			if (box.getChildAt(i) instanceof Button && text.contentEquals(((Button) box.getChildAt(i)).getText())) {
				box.getChildAt(i).performClick();
			}
		}
	}

	/** The camera was asked for: takes the photo, then plays the crop app. Answers the cropped file. */
	private File cameraAndCrop(Activity a) throws Exception {
		Intent camera = asked(a, MediaStore.ACTION_IMAGE_CAPTURE);
		// The photo is 900 px; the crop intent must then point at this same file before the 480 px
		// crop is written.
		File shot = jpeg(camera, 900, 0x336699);
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = asked(a, "com.android.camera.action.CROP");
		assertEquals(shot.getPath(), crop.getData().getPath());
		File cropped = jpeg(crop, 480, 0x993366);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		return cropped;
	}

	private static void sameOnImageHost(File local, String path) throws Exception {
		// Fetches the path with the "!96x96" suffix and requires the very bytes written locally,
		// so the uploaded file must come back unchanged.
		byte[] served = new URL(SynGetImg.httpUrl + path + "!96x96").openStream().readAllBytes();
		assertArrayEquals(Files.readAllBytes(local.toPath()), served);
	}

	/** Waits for the screen to start the next one (the started screen itself is not run). */
	private static void started(Activity a, Class<?> c) {
		// Waits for a start without consuming it, then consumes it and checks its class.
		AppRun.await(c.getSimpleName(), () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(c.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	private static String email() {
		// nanoTime keeps every registered email distinct across tests.
		return "reg" + System.nanoTime() + "@mail.example";
	}

	/** Up to the account page: avatar by camera, nickname, sex, birthday year. */
	private ZuoErRegisterView toAccountPage(String nick, int sex, int year) throws Exception {
		// sex is the view id of the male or female button. Only the year is set, so the birthday
		// becomes year-01-01.
		ZuoErRegisterView reg = open(ZuoErRegisterView.class);
		((ViewPager) root.findViewById(register_guidePages_contain)).setCurrentItem(1);
		click(register_nick_user_head);
		popupButton("上传头像", "拍照");
		cameraAndCrop(reg);
		text(register_nick_user_edit, nick);
		click(register_nick_right_arrow_btn);
		click(sex);
		click(register_sex_age_age_text);
		wheel(R.id.year, year);
		click(register_sex_age_right_arrow_btn);
		return reg;
	}

	@Test
	public void registerWithAvatarSexBirthdayAndAccountThenTheFirstWishPage() throws Exception {
		ZuoErRegisterView reg = open(ZuoErRegisterView.class);
		Location l = new Location(LocationManager.NETWORK_PROVIDER);
		l.setLatitude(31.20); // in Shanghai
		l.setLongitude(121.50);
		// The location is simulated before the form is filled, so registration can use it for the
		// city.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// first run: the guide page comes first, the form after it
		ViewPager outer = (ViewPager) root.findViewById(register_guidePages_contain);
		// Two pages, guide and form, on a first run; show_guide is already "false" right after
		// showing.
		assertEquals(2, outer.getAdapter().getCount());
		assertEquals("false", prefs.getString("show_guide", null));
		outer.setCurrentItem(1);
		ViewPager form = (ViewPager) root.findViewById(register_guidePages);

		// nickname and avatar (camera, crop, preview)
		toast(register_nick_right_arrow_btn, "请选择头像");
		click(register_nick_user_head);
		popupButton("上传头像", "拍照");
		File cropped = cameraAndCrop(reg);
		// The cropped file is app.imgPath under the MD5 of "temp".
		assertEquals(new File(app.imgPath, TOOLS.getMD5Str("temp")), cropped);
		assertNotNull(root.findViewById(register_nick_user_head_view).getBackground());
		toast(register_nick_right_arrow_btn, "请输入昵称");
		text(register_nick_user_edit, "一二三四五六七八九十一二三");
		toast(register_nick_right_arrow_btn, "姓名不能大于12个字符");
		text(register_nick_user_edit, "小 明!");
		toast(register_nick_right_arrow_btn, "昵称中只能包含中文、字母、数字、下划线");
		text(register_nick_user_edit, "小明_01");
		click(register_nick_right_arrow_btn);
		assertEquals(1, form.getCurrentItem());

		// sex and birthday on the date wheel
		assertNotNull(root.findViewById(register_sex_age_user_head_view).getBackground()); // the avatar on every page
		toast(register_sex_age_right_arrow_btn, "请选择性别");
		click(register_sex_age_male);
		toast(register_sex_age_right_arrow_btn, "请选择生日");
		click(register_sex_age_age_text);
		wheel(R.id.year, 1992);
		wheel(R.id.month, 2);
		wheel(R.id.day, 29);
		// 1992 is a leap year, so the wheel accepts February 29.
		assertEquals("1992-02-29", text(register_sex_age_age_text));
		click(register_sex_age_right_arrow_btn);
		assertEquals(2, form.getCurrentItem());

		// email and password, then the avatar upload and request 210
		assertNotNull(root.findViewById(register_account_user_head_view).getBackground());
		toast(register_account_right_arrow_btn, "请输入邮箱");
		text(register_account_email_edit, email());
		toast(register_account_right_arrow_btn, "请输入密码");
		text(register_account_password_edit, "密码123");
		// A Chinese character in the password is rejected.
		toast(register_account_right_arrow_btn, "密码只能由字母、数字和常见字符组成");
		text(register_account_password_edit, "secret1");
		text(register_account_password_edit2, "secret2");
		toast(register_account_right_arrow_btn, "两次输入密码不相同");
		text(register_account_password_edit2, "secret1");
		click(register_account_right_arrow_btn);
		AppRun.follow(reg, ZuoErGuideSongView.class); // a man ("0") is asked for his first wish
		assertTrue(reg.isFinishing());

		String username = prefs.getString("username", null);
		// Four preferences are checked in one string: user_id, the password, show_register_view
		// and shareParam_title.
		assertEquals(app.user.user_id + "|secret1|false|有人为你唱了一首歌", prefs.getString("user_id", null) + "|"
				+ prefs.getString("password", null) + "|" + prefs.getString("show_register_view", null) + "|" + prefs.getString("shareParam_title", null));
		assertEquals(app.systemDefaultConfigBean.defaultPicture, prefs.getString("defaultPicture", null));
		assertEquals("小明_01", new UserBll(app).getUserByName(username, username).name);
		assertEquals("1992-02-29", app.user.birthday);
		assertEquals("上海", app.user.city); // the server's city nearest to the fix
		assertTrue(app.user.avatar.startsWith("/image/header/"));
		// The avatar on the host matches the cropped file byte for byte.
		sameOnImageHost(cropped, app.user.avatar);

		// the chat account of the same name and password
		ConnectionConfiguration cc = new ConnectionConfiguration("chat.example", 5222);
		// The chat account is checked by logging in with the same username and password, with SASL
		// off.
		cc.setSASLAuthenticationEnabled(false);
		XMPPConnection xmpp = new XMPPConnection(cc);
		xmpp.connect();
		xmpp.login(username, "secret1", "test");
		assertTrue(xmpp.isAuthenticated());
		xmpp.disconnect();
	}

	@Test
	public void aSecondRegistrationWithTheSameEmailIsRefusedAWomanGoesToTheTabs() throws Exception {
		String taken = AppRun.newUser("先来", "1").getString("email");
		ZuoErRegisterView reg = toAccountPage("后到", register_sex_age_female, 1995);
		text(register_account_email_edit, taken);
		text(register_account_password_edit, "pw12345");
		text(register_account_password_edit2, "pw12345");
		click(register_account_right_arrow_btn);
		// The refusal arrives after a request, so this waits instead of reading the toast at once.
		AppRun.await("refusal", () -> "该邮箱已被注册".equals(AppRun.lastToast()));
		assertNull(shadowOf(reg).peekNextStartedActivity());
		// A refused email starts nothing and saves no username.
		assertNull(prefs.getString("username", null));

		// Only the email changes; the other fields are kept from the refused attempt.
		text(register_account_email_edit, email());
		click(register_account_right_arrow_btn);
		started(reg, ZuoerMain.class);
		// Only the year wheel was moved in toAccountPage, so the birthday is 1995-01-01.
		assertEquals("后到|1995-01-01", app.user.name + "|" + app.user.birthday);
	}

	@Test
	public void goToLoginFromBothRegisterScreens() {
		// With show_guide already "false", the outer pager holds only the form page.
		prefs.edit().putString("show_guide", "false").commit();
		ZuoErRegisterView reg = open(ZuoErRegisterView.class);
		assertEquals(1, ((ViewPager) root.findViewById(register_guidePages_contain)).getAdapter().getCount()); // no guide
		click(register_song_login_btn);
		started(reg, ZuoErLoginAction.class);
		assertTrue(reg.isFinishing());
		ZuoErRegFirstView first = open(ZuoErRegFirstView.class);
		click(zuoer_register_login_btn);
		started(first, ZuoErLoginAction.class);
	}

	@Test
	public void firstWishWithAnAlbumPictureIsPublishedAndSentToTheNearList() throws Exception {
		// app.user is built straight from newUser's JSON, gender "0".
		app.user = ModelFactory.jSON2User(AppRun.newUser("阿杰", "0")); // as registering leaves it
		ZuoErGuideSongView guide = open(ZuoErGuideSongView.class);
		click(register_song_right_arrow_btn);
		assertEquals(1, ((ViewPager) root.findViewById(guidePages)).getCurrentItem());
		toast(register_song_pic_start_btn, "请输入您想要听的歌曲");
		text(register_song_title_edit, "晚风的信");
		toast(register_song_pic_start_btn, "请输入您想要说的话");
		text(register_song_content_edit, "想听你唱");

		click(register_song_pic_img_box);
		popupButton("\u4e0a\u4f20\u914d\u56fe", "从相册选择");
		// The album intent has no crop step; the picture is used as the app returns it.
		Intent album = asked(guide, Intent.ACTION_GET_CONTENT);
		File pic = jpeg(album, 480, 0x55aa33);
		shadowOf(guide).receiveResult(album, Activity.RESULT_OK, null);
		assertNotNull(root.findViewById(register_song_pic_img).getBackground());

		click(register_song_pic_start_btn);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// While publishing, a notification is kept under id 20121222; it must be gone once the
		// success toast shows.
		assertEquals("\u6b63\u5728\u53d1\u5e03...", shadowOf(nm).getNotification(20121222).tickerText.toString());
		started(guide, ZuoerMain.class);
		assertTrue(guide.isFinishing());
		AppRun.await("published", () -> "\u53d1\u5e03\u4fe1\u606f\u6210\u529f".equals(AppRun.lastToast()));
		assertNull(shadowOf(nm).getNotification(20121222));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast sent must be the one for ZuoErNearAction, with "action" set to 1.
		Intent near = sent.get(sent.size() - 1);
		assertEquals("com.zuoer.ZuoErNearAction", near.getAction());
		assertEquals(1, near.getIntExtra("action", 0));
		assertEquals("想听你唱", new UserBll(app).getUserByName(app.user.username, app.user.username).remark);
		assertEquals("晚风的信", app.user.song_title);
		// Wish pictures are stored under /image/want/<user_id>- followed by a suffix.
		assertTrue(app.user.img.startsWith("/image/want/" + app.user.user_id + "-"));
		sameOnImageHost(pic, app.user.img);
	}

	@Test
	public void olderFlowStepOneRegistersEmailAndPassword() throws Exception {
		String taken = AppRun.newUser("早到", "1").getString("email");
		ZuoErRegFirstView first = open(ZuoErRegFirstView.class);
		toast(zuoer_register_btn, "邮箱或密码为空，请重新输入");
		text(zuoer_register_email, taken);
		text(zuoer_register_password, "abc123");
		text(zuoer_register_password2, "abc124");
		// Mismatched passwords are refused locally, before the taken email is ever sent.
		toast(zuoer_register_btn, "两次密码输入不一致");
		text(zuoer_register_password2, "abc123");
		click(zuoer_register_btn);
		AppRun.await("refusal", () -> "该邮箱已被注册".equals(AppRun.lastToast()));

		text(zuoer_register_email, email());
		click(zuoer_register_btn);
		// The second step's title shows "注册(1/2)"; the saved preferences must already hold the new
		// account.
		ZuoErRegSecondView second = AppRun.follow(first, ZuoErRegSecondView.class);
		assertEquals("注册(1/2)", ((TextView) second.findViewById(zuoer_top_center_txt)).getText().toString());
		assertEquals(app.user.username + "|abc123|false", prefs.getString("username", null) + "|"
				+ prefs.getString("password", null) + "|" + prefs.getString("show_register_view", null));
	}

	@Test
	public void olderFlowStepsTwoAndThreeProfileThenAvatarWithFacesNearby() throws Exception {
		JSONObject other = AppRun.newUser("邻居", "1");
		// The fields are put into other itself, so the neighbour's wish is sent with its own
		// credentials.
		assertEquals(1, ZuoErThread.post(104, other.put("song_title", "纸月亮").put("remark", "").put("file_name", "")).getInt("status"));
		String email = email();
		JSONObject account = new JSONObject().put("email", email).put("password", "pw2");
		// Registers through request 102 and keeps the reply as app.user; the preferences are
		// filled as the first step would fill them.
		app.user = ModelFactory.jSON2User(ZuoErThread.post(102, account).getJSONObject("data")); // as step one leaves it
		app.user.password = "pw2";
		prefs.edit().putString("username", app.user.username).putString("password", "pw2").commit();

		ZuoErRegSecondView second = open(ZuoErRegSecondView.class);
		toast(zuoer_top_right_btn, "请输入姓名");
		text(reg_edit_username, "小雨");
		click(reg_radiobtn_female);
		click(reg_textview_birthday);
		wheel(R.id.year, 1998);
		assertEquals("1998-01-01", text(reg_textview_birthday));
		click(zuoer_top_right_btn);
		ZuoErRegThirdView third = AppRun.follow(second, ZuoErRegThirdView.class);
		assertEquals("更新成功", AppRun.lastToast());
		// The age is stored as a string: the current year minus 1998.
		assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1998) + "", app.user.age);
		// Puts the email as username into account, then logs in through request 100 to read the
		// stored profile.
		JSONObject stored = ZuoErThread.post(100, account.put("username", email)).getJSONObject("data");
		assertEquals("小雨|1|1998-01-01", stored.getString("name") + "|" + stored.getString("gender") + "|" + stored.getString("birthday"));

		// The third screen came from follow, not open, so root must be repointed by hand.
		root = third.getWindow().getDecorView();
		assertEquals("注册(2/2)", text(zuoer_top_center_txt));
		// Nearby faces appear only after a request, so this waits.
		AppRun.await("faces nearby", () -> root.findViewById(reg_near_zuoer_box).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, root.findViewById(zuoer_binder_logo1).getVisibility());
		click(reg_takephoto_btn);
		byte[] cropped = Files.readAllBytes(cameraAndCrop(third).toPath());
		assertNotNull(((ImageView) root.findViewById(reg_imageview_user_logo)).getDrawable());
		AppRun.await("avatar uploaded", () -> "上传成功".equals(AppRun.lastToast()));
		assertTrue(app.user.avatar.startsWith("/image/header/" + app.user.user_id + "-"));
		// After upload the cropped file is renamed to the MD5 of the avatar path plus ".jpg".
		File renamed = new File(app.imgPath, TOOLS.getMD5Str(app.user.avatar) + ".jpg");
		assertArrayEquals(cropped, Files.readAllBytes(renamed.toPath()));
		sameOnImageHost(renamed, app.user.avatar);
		click(zuoer_top_right_btn); // "完成": log in with the saved account
		// "完成" goes through ZuoErLoginAction, which must then start ZuoerMain.
		started(AppRun.follow(third, ZuoErLoginAction.class), ZuoerMain.class);
	}

	@Test
	public void bindingsPageShowsBoundAndUnboundAccounts() throws Exception {
		JSONObject u = AppRun.newUser("绑定者", "0");
		// A copy of u is made through toString, so u itself is still a plain login for request
		// 100; open_id is made unique with nanoTime.
		assertEquals(1, ZuoErThread.post(103, new JSONObject(u.toString()).put("type_id", 1).put("open_id", "qq" + System.nanoTime())).getInt("status"));
		app.user = ModelFactory.jSON2User(ZuoErThread.post(100, u).getJSONObject("data"));
		open(ZuoErRegBindAccount.class);
		assertEquals("优化建议", text(zuoer_top_center_txt));
		// Only the type_id 1 binding shows as bound; the other three remain unbound.
		assertEquals("已绑定|未绑定|未绑定|未绑定", text(reg_bindertxt_qq) + "|" + text(reg_bindertxt_weibo) + "|"
				+ text(reg_bindertxt_renren) + "|" + text(reg_bindertxt_douban));
		// The bound entry must use the qq1 drawable resource.
		assertEquals(R.drawable.qq1, shadowOf(((ImageView) root.findViewById(reg_binderbtn_qq)).getDrawable()).getCreatedFromResId());
	}
}
