/*
 * Login screen that signs in with typed or stored credentials, offers a popup to request a code by
 * email, and keeps the application's longitude and latitude current while it is visible. init
 * binds the views, builds the dialog and the popup, and starts an automatic login when a username
 * and password are saved. Clicks and the popup post messages to one handler: 100 logs in on a
 * ZuoErThread and 113 requests a code, while the -100, -113 and 0 replies close the dialog and act
 * on the result. The map manager is created once on the application; this screen adds its listener
 * in onResume and removes it in onPause.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.garnoria.android.R;
import com.garnoria.android.action.register.ZuoErRegisterView;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.SystemDefaultConfigBean;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErLoginAction extends BaseActivity {

	View view;

	private PopupWindow window;

	private ZuoErLoginAction context = this;

	/**
	 * 登陆按钮
	 */
	private Button loginBtn;

	private ImageButton backBtn;

	private TextView regBtn;

	private TextView findPswBtn;

	/**
	 * 用户名输入框
	 */
	private EditText emailText;

	private FrameLayout emailBox;

	private LinearLayout passwordBox;

	EditText emailEdit;

	/**
	 * 密码输入框
	 */
	private EditText pswText;

	/**
	 * 临时保存密码
	 */
	private String temppassword;

	public static String TAG = "ZuoErLoginAction";

	private ProgressDialog dialog;

	private ZuoErThread thread;

	ZuoErApplication application;

	/**
	 * Set in onCreate, then added to the map manager's location updates in onResume and removed
	 * from them in onPause.
	 */
	LocationListener mLocationListener = null;

	OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()) {
			case R.id.zuoer_login_email:
				if (v.isFocused()) {
					emailBox.setBackgroundColor(getResources().getColor(R.color.touming_gray));
					emailText.setHint("");
				} else {
					emailBox.setBackgroundColor(getResources().getColor(R.color.zuoer_listview_cache));
					emailText.setHint((String) emailText.getTag());
				}
				break;
			case R.id.zuoer_login_password:
				if (v.isFocused()) {
					passwordBox.setBackgroundColor(getResources().getColor(R.color.touming_gray));
					pswText.setHint("");
				} else {
					passwordBox.setBackgroundColor(getResources().getColor(R.color.zuoer_listview_cache));
					pswText.setHint((String) pswText.getTag());
				}
				break;
			default:
			}

		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Shows msg.obj as text, after closing the dialog if one exists.
				case 0:
					if (dialog != null) {
						dialog.dismiss();
					}
					TOOLS.showMsg(context, msg.obj + "");
					break;
				case 100:
					// The dialog is shown only while the activity is not finishing, but the login
					// thread starts either way.
					if (!isFinishing()) {
						dialog.setMessage("正在登录...");
						dialog.show();
					}
					thread = new ZuoErThread(handler);
					thread.action = OPT.LOGIN;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				// Requests a code: msg.obj is the email from findPsw, sent under the username key.
				// This branch uses a local thread variable, so the thread field still refers to
				// the last login thread.
				case 113:

					dialog.setMessage("正在发送...");
					dialog.show();
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.GET_RCODE;
					JSONObject data = new JSONObject();
					try {
						data.put("username", (String) msg.obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					thread.data = data;
					thread.start();
					break;
				case -113:
					dialog.dismiss();
					TOOLS.showMsg(context, "发送成功");

					break;
				// Handles success the same way as the splash screen. msg.obj must be both a
				// UserBean and a ZuoerUser, the config comes from the message bundle, and the
				// stored keys plus show_register_view "false" let the next launch log in without
				// this screen.
				case -100: // 登录事件处理
					dialog.dismiss();
					application.user = (UserBean) msg.obj;
					// 本地数据库存储信息
					UserBll uBll = new UserBll(context);
					List<ZuoerUser> list = new ArrayList<ZuoerUser>();
					list.add((ZuoerUser) msg.obj);
					uBll.addUser(list, application.user.username);
					uBll.close();
					// The password sent with the login, kept in temppassword, is put on the user
					// before it is saved to preferences.
					application.user.password = temppassword;
					Bundle configBundle = msg.getData();
					application.systemDefaultConfigBean = (SystemDefaultConfigBean) configBundle.get("SystemDefaultConfigBean");

					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					Editor pEdit = prefs.edit();
					pEdit.putString("username", application.user.username);
					pEdit.putString("user_id", application.user.user_id);
					pEdit.putString("password", application.user.password);
					pEdit.putString("mobile", application.user.mobile);

					pEdit.putString("defaultPicture", application.systemDefaultConfigBean.defaultPicture);
					pEdit.putString("shareParam_title", application.systemDefaultConfigBean.shareParam.title);
					pEdit.putString("shareParam_des", application.systemDefaultConfigBean.shareParam.des);
					pEdit.putString("shareParam_link", application.systemDefaultConfigBean.shareParam.link);
					pEdit.putString("show_register_view", "false");
					Intent intent = new Intent();
					intent.setClass(context, ZuoerMain.class);
					// commit writes the preferences synchronously, before the main screen is
					// started.
					pEdit.commit();
					startActivity(intent);
					application.tempLogin = true;
					context.finish();
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.zuoer_login);
		init();

		// init has already set application, so this assignment gives the same object. The map
		// manager is created only when the application has none and is reused after that.
		application = (ZuoErApplication) getApplication();
		if (application.mBMapMan == null) {
			application.mBMapMan = new BMapManager(getApplication());
			application.mBMapMan.init(application.mStrKey, new ZuoErApplication.MyGeneralListener());

		}
		application.mBMapMan.start();
		// Stores each non-null fix on the application as decimal strings and ignores null fixes.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					application.longitude = location.getLongitude() + "";
					application.latitude = location.getLatitude() + "";
					Log.e(TAG, "您当前的位置:纬度:" + application.longitude + "经度:" + application.latitude);
				}
			}
		};

	}

	@Override
	public void onResume() {
		ZuoErApplication app = (ZuoErApplication) getApplication();
		// Pairs with onPause: updates are requested and the manager is started each time the
		// screen comes to the foreground.
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.start();

		super.onResume();
	}

	void init() {
		application = (ZuoErApplication) getApplication();
		loginBtn = (Button) findViewById(R.id.zuoer_login_btn);
		regBtn = (TextView) findViewById(R.id.zuoer_login_register_btn);
		findPswBtn = (TextView) findViewById(R.id.zuoer_login_findpsw_btn);
		emailText = (EditText) findViewById(R.id.zuoer_login_email);
		pswText = (EditText) findViewById(R.id.zuoer_login_password);
		emailBox = (FrameLayout) findViewById(R.id.zuoer_login_email_box);
		passwordBox = (LinearLayout) findViewById(R.id.zuoer_login_password_box);
		loginBtn.setOnClickListener(listener);
		regBtn.setOnClickListener(listener);
		findPswBtn.setOnClickListener(listener);

		// The dialog must exist before the automatic login below, because the 100 branch calls
		// setMessage and show on it.
		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等...");

		// popup
		view = getLayoutInflater().inflate(R.layout.find_password_alert, null);
		emailEdit = (EditText) view.findViewById(R.id.zuoer_find_password_alert_email);

		// The popup is focusable so its email field can take input. It does not close when the
		// user touches outside it, and it resizes with the soft keyboard. It is shown only from
		// the forgot-password click.
		window = new PopupWindow(view, getResources().getDimensionPixelOffset(R.dimen.alter_password_item_w),
				getResources().getDimensionPixelOffset(R.dimen.alter_password_h), true);
		window.setAnimationStyle(R.style.AnimBottom);
		window.setOutsideTouchable(false);
		window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		view.setFocusableInTouchMode(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String username = prefs.getString("username", "");
		temppassword = prefs.getString("password", "");
		// Both stored values must be non-empty. The 100 message is handled only after onCreate
		// returns and the main loop runs.
		if (!username.equals("") && !temppassword.equals("")) {

			userLocalLogin(username, temppassword);

		}

	}

	private void userLocalLogin(String username, String password) {
		Message message = handler.obtainMessage();
		message.what = 100;
		JSONObject data = new JSONObject();
		try {
			data.put("username", username);
			data.put("password", password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		message.obj = data;
		message.sendToTarget();
	}

	private OnClickListener listener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.zuoer_login_btn:
				// Fields are trimmed but not otherwise checked here. The typed password is kept in
				// temppassword so the -100 branch can store it.
				String username = (((EditText) findViewById(R.id.zuoer_login_email)).getText() + "").trim();
				temppassword = (((EditText) findViewById(R.id.zuoer_login_password)).getText() + "").trim();

				userLocalLogin(username, temppassword);

				break;
			case R.id.zuoer_login_register_btn:
				goRegister();
				break;
			case R.id.zuoer_login_findpsw_btn:

				window.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * An empty address shows a prompt and leaves the popup open. Otherwise the address is posted
	 * as a 113 message and the popup closes.
	 */
	public void findPsw(View v) {
		String email = emailEdit.getText().toString().trim();
		if (email == null || email.length() < 1) {
			TOOLS.showMsg(context, "请输入邮箱");
		} else {
			Message msg = handler.obtainMessage();
			msg.what = 113;
			msg.obj = email;
			msg.sendToTarget();
			window.dismiss();
		}
	}

	public void cancel(View v) {
		window.dismiss();
	}

	/**
	 * Finishes so that going back from registration does not return to this screen.
	 */
	protected void goRegister() {
		Intent intent = new Intent();
		intent.setClass(context, ZuoErRegisterView.class);
		startActivity(intent);
		finish();

	}

	@Override
	public void onPause() {
		ZuoErApplication app = (ZuoErApplication) getApplication();
		// Stops location updates and the shared map manager whenever the screen leaves the
		// foreground.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		app.mBMapMan.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.e(TAG, "onDestory");
		// Dismisses the dialog before destruction so it does not outlive the activity's window.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

}
