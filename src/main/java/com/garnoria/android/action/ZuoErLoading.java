/*
 * Splash screen that waits 1.5 seconds and then decides where the app starts: the register screen,
 * the login screen, or an automatic login with stored credentials. All the steps run through one
 * main-thread handler keyed on msg.what. Code 1 picks the route, 100 starts a login thread, -100
 * stores a successful login and opens the main screen, and 0 restores a session from the local
 * user database and preferences. The preference keys written by -100 are the ones read by 1 and 0
 * on later launches.
 */
package com.garnoria.android.action;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.action.register.ZuoErRegisterView;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ShareParam;
import com.garnoria.android.bean.SystemDefaultConfigBean;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.broadcastreceiver.BootBroadcastReceiver;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.ToUserBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErLoading extends StatActivity {

	private ZuoErLoading context = this;

	/**
	 * 临时保存密码
	 */
	private String temppassword;

	ZuoErApplication application;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {

			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Loads the local database row stored under the saved username and gives that user
				// the password held in temppassword. If any part of the in-memory config is
				// missing, the whole config is rebuilt from the saved preference keys.
				case 0:

					SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
					String uname = p.getString("username", "");
					UserBll u = new UserBll(context);
					application.user = ToUserBean.toUserBean(u.getUserByName(uname, uname));
					application.user.password = temppassword;
					u.close();
					if (application.systemDefaultConfigBean == null || application.systemDefaultConfigBean.shareParam == null
							|| application.systemDefaultConfigBean.defaultPicture == null) {
						SystemDefaultConfigBean systemDefaultConfigBean = new SystemDefaultConfigBean();
						systemDefaultConfigBean.defaultPicture = p.getString("defaultPicture", null);

						systemDefaultConfigBean.shareParam = new ShareParam();
						systemDefaultConfigBean.shareParam.title = p.getString("shareParam_title", null);
						systemDefaultConfigBean.shareParam.des = p.getString("shareParam_des", null);
						systemDefaultConfigBean.shareParam.link = p.getString("shareParam_link", null);

						application.systemDefaultConfigBean = systemDefaultConfigBean;
					}

					startActivity(new Intent().setClass(context, ZuoerMain.class));
					application.tempLogin = true;
					context.finish();

					break;
				case 1:
					Intent intent = new Intent();
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// This runs only on first launch: the remind, voice and shake switches are all
					// turned on once, depending on whether the remind key exists.
					if (!prefs.contains("remind")) {
						Editor pEdit = prefs.edit();
						pEdit.putBoolean("remind", true);
						pEdit.putBoolean("voice", true);
						pEdit.putBoolean("shake", true);
						pEdit.commit();
					}

					// The register screen is shown until a login succeeds, because only the -100
					// branch writes "false" here. With "false" and both stored values non-empty,
					// the app logs in silently; if either value is missing, it goes to the login
					// screen.
					String showRegisterView = prefs.getString("show_register_view", "true");
					if (showRegisterView.equals("false")) {
						String username = prefs.getString("username", "");
						temppassword = prefs.getString("password", "");
						if (!username.equals("") && !temppassword.equals("")) {

							userLocalLogin(username, temppassword);

						} else {
							intent.setClass(context, ZuoErLoginAction.class);
							startActivity(intent);
							finish();
						}
					} else {
						intent.setClass(context, ZuoErRegisterView.class);
						startActivity(intent);
						finish();
					}
					break;
				case 100:
					// The thread is given this handler, and the JSON built by userLocalLogin is
					// its request data.
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.LOGIN;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				case -100: // 登录事件处理

					// msg.obj is used both as a UserBean and as a ZuoerUser, so the object sent
					// must be both. It is saved to the local user table under its username.
					application.user = (UserBean) msg.obj;
					// 本地数据库存储信息
					UserBll uBll = new UserBll(context);
					List<ZuoerUser> list = new ArrayList<ZuoerUser>();
					list.add((ZuoerUser) msg.obj);
					uBll.addUser(list, application.user.username);
					uBll.close();
					application.user.password = temppassword;

					// The config arrives in the message bundle under SystemDefaultConfigBean and
					// must carry a shareParam, since its fields are saved below.
					Bundle configBundle = msg.getData();
					application.systemDefaultConfigBean = (SystemDefaultConfigBean) configBundle.get("SystemDefaultConfigBean");

					SharedPreferences prefs1 = PreferenceManager.getDefaultSharedPreferences(context);
					Editor pEdit = prefs1.edit();
					pEdit.putString("username", application.user.username);
					pEdit.putString("user_id", application.user.user_id);
					pEdit.putString("password", application.user.password);
					pEdit.putString("mobile", application.user.mobile);

					pEdit.putString("defaultPicture", application.systemDefaultConfigBean.defaultPicture);
					pEdit.putString("shareParam_title", application.systemDefaultConfigBean.shareParam.title);
					pEdit.putString("shareParam_des", application.systemDefaultConfigBean.shareParam.des);
					pEdit.putString("shareParam_link", application.systemDefaultConfigBean.shareParam.link);

					// Writing "false" makes the next launch skip the register screen and log in
					// with the values saved above.
					pEdit.putString("show_register_view", "false");
					pEdit.commit();
					startActivity(new Intent().setClass(context, ZuoerMain.class));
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
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_loading);
		application = (ZuoErApplication) getApplication();

		Intent temIntent = new Intent(BootBroadcastReceiver.ZUOERSTART_ACTION);
		sendBroadcast(temIntent);

		// Message 1 starts the routing after 1500 ms. The broadcast just before it uses the start
		// action defined by BootBroadcastReceiver.
		handler.sendEmptyMessageDelayed(1, 1500);
	}

	/**
	 * 发送登录请求
	 */
	private void userLocalLogin(String username, String password) {
		// Posts a 100 message to this same handler with the credentials as JSON under username and
		// password, so the login thread starts from the handler like every other step. A
		// JSONException is only printed and leaves the object partly filled.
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

	@Override
	public void onBackPressed() {
		finish();
	}
}
