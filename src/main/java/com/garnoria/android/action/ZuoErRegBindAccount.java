/*
 * Shows whether the signed-in user has bound sina weibo, renren, QQ and douban accounts, redrawing
 * the four icons and labels from application.user in initShare on every resume. The handler runs a
 * binding flow through ZuoErThread using numeric message codes. Code 103 sends a bind request
 * carrying the user's credentials, 200 starts the CALLBACK step, and -200 passes the response to
 * redirect. Codes -103 and -121 update the stored user and redraw. The top-right button reads 跳过.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ModelFactory;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErRegBindAccount extends BaseActivity {

	private TextView weiboText, renrenText, qqText, doubanText, title;
	private ImageView weiboBtn, renrenBtn, qqBtn, doubanBtn;
	private Button lastBtn, nextBtn;
	private ZuoErRegBindAccount context = this;
	ZuoErApplication application;
	private ProgressDialog dialog;
	private ZuoErThread thread;

	/**
	 * Bind flags, where 1 means bound; they start at 1 until initShare overwrites them from the
	 * user's string fields.
	 */
	int qqBind = 1, xinlangBind = 1, renrenBind = 1, doubanBind = 1;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_register_bind_account);
		application = (ZuoErApplication) getApplication();
		init();

	}

	@Override
	public void onResume() {
		initShare();
		super.onResume();
	}

	private void init() {
		weiboBtn = (ImageView) findViewById(R.id.reg_binderbtn_weibo);
		renrenBtn = (ImageView) findViewById(R.id.reg_binderbtn_renren);
		qqBtn = (ImageView) findViewById(R.id.reg_binderbtn_qq);
		doubanBtn = (ImageView) findViewById(R.id.reg_binderbtn_douban);

		lastBtn = (Button) findViewById(R.id.zuoer_top_left_btn);
		nextBtn = (Button) findViewById(R.id.zuoer_top_right_btn);
		title = (TextView) findViewById(R.id.zuoer_top_center_txt);
		title.setText("优化建议");
		lastBtn.setVisibility(View.GONE);
		nextBtn.setText("跳过");

		weiboText = (TextView) findViewById(R.id.reg_bindertxt_weibo);
		renrenText = (TextView) findViewById(R.id.reg_bindertxt_renren);
		qqText = (TextView) findViewById(R.id.reg_bindertxt_qq);
		doubanText = (TextView) findViewById(R.id.reg_bindertxt_douban);

		weiboBtn.setOnClickListener(listener);
		renrenBtn.setOnClickListener(listener);
		qqBtn.setOnClickListener(listener);
		doubanBtn.setOnClickListener(listener);
		nextBtn.setOnClickListener(listener);
		// One progress dialog shared by every handler step; the back key can cancel it.
		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等...");
		dialog.setCancelable(true);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		}
	};

	private void initShare() {
		UserBean bean = application.user;
		// Integer.parseInt needs each is_bind_* string to be numeric; null or other text throws
		// NumberFormatException, and any number other than 1 counts as unbound.
		qqBind = Integer.parseInt(bean.is_bind_qq);
		xinlangBind = Integer.parseInt(bean.is_bind_sina);
		renrenBind = Integer.parseInt(bean.is_bind_renren);
		doubanBind = Integer.parseInt(bean.is_bind_douban);
		if (xinlangBind == 1) {
			weiboBtn.setImageResource(R.drawable.weibo1);
			weiboText.setText("已绑定");
		} else {
			weiboBtn.setImageResource(R.drawable.weibo2);
			weiboText.setText("未绑定");
		}
		if (renrenBind == 1) {
			renrenBtn.setImageResource(R.drawable.renren1);
			renrenText.setText("已绑定");
		} else {
			renrenBtn.setImageResource(R.drawable.renren2);
			renrenText.setText("未绑定");
		}
		if (qqBind == 1) {
			qqBtn.setImageResource(R.drawable.qq1);
			qqText.setText("已绑定");
		} else {
			qqBtn.setImageResource(R.drawable.qq2);
			qqText.setText("未绑定");
		}
		if (doubanBind == 1) {
			doubanBtn.setImageResource(R.drawable.douban1);
			doubanText.setText("已绑定");
		} else {
			doubanBtn.setImageResource(R.drawable.douban2);
			doubanText.setText("未绑定");
		}
	}

	/**
	 * Codes arrive on the main thread's queue, so the dialog and views can be touched directly.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (!Thread.currentThread().isInterrupted())
				switch (msg.what) {
				case 103:
					/* 第三方账号登陆 */
					dialog.show();
					thread = new ZuoErThread(handler);
					thread.action = OPT.BINDER;
					thread.data = (JSONObject) msg.obj;
					try {
						// msg.obj must be a JSONObject; the user's id, password and name plus
						// exists=1 are added to it in place before the BINDER request starts.
						thread.data.put("user_id", application.user.user_id);
						thread.data.put("password", application.user.password);
						thread.data.put("username", application.user.username);
						thread.data.put("exists", 1);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					thread.start();
					break;

				case -200:
					dialog.dismiss();
					JSONObject data = (JSONObject) msg.obj;
					redirect(data);
					break;
				case 200:
					// Clears the 请稍等... text, so the dialog shows no message during the CALLBACK
					// step.
					dialog.setMessage("");
					dialog.show();
					thread = new ZuoErThread(handler);
					thread.action = OPT.CALLBACK;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				case -103:
					dialog.dismiss();
					// msg.obj must be a UserBean; it replaces the current user before initShare
					// reads its bind flags.
					application.user = (UserBean) msg.obj;
					TOOLS.showMsg(context, "绑定成功");
					initShare();
					break;
				case -121:
					dialog.dismiss();
					TOOLS.showMsg(context, "解除绑定成功");
					// Sets the QQ flag to "0" so initShare parses it as unbound.
					application.user.is_bind_qq = "0";
					initShare();
					break;
				default:
					break;
				}
		};
	};

	/**
	 * exists=false hands the data to binderZuoer. Otherwise the JSON becomes the current user,
	 * which requires ModelFactory to return a UserBean. Its username, user_id and password are
	 * then written to the default SharedPreferences with a synchronous commit.
	 */
	private void redirect(JSONObject data) {
		try {
			if (!data.getBoolean("exists")) {
				ZuoErRegBindAccount.this.binderZuoer(data);
			} else {
				ZuoerUser bean = ModelFactory.jSON2ZuoerUser(data);
				application.user = (UserBean) bean;
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor pEdit = prefs.edit();
				pEdit.putString("username", application.user.username);
				pEdit.putString("user_id", application.user.user_id);
				pEdit.putString("password", application.user.password);
				pEdit.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies location and the third-party token fields into a bundle with exists=0; a missing key
	 * throws JSONException and leaves the bundle partly filled.
	 */
	void binderZuoer(JSONObject data) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();

		try {

			bundle.putString("longitude", application.longitude);
			bundle.putString("latitude", application.latitude);
			bundle.putString("type_id", data.getString("type_id"));
			bundle.putString("open_id", data.getString("open_id"));
			bundle.putString("access_token", data.getString("access_token"));
			bundle.putString("refresh_token", data.getString("refresh_token"));
			bundle.putString("expires_in", data.getString("expires_in"));
			bundle.putString("name", data.getString("name"));
			bundle.putInt("exists", 0);
			bundle.putInt("isRegister", data.getInt("isRegister"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Starts a DELETE_BIND request for type_id with the user's credentials; if building the
	 * parameters throws JSONException, no thread starts.
	 */
	private void deleteBind(String type_id) {
		JSONObject param = new JSONObject();

		try {
			param.put("username", application.user.username);
			param.put("password", application.user.password);
			param.put("user_id", application.user.user_id);
			param.put("type_id", type_id);

			ZuoErThread thread = new ZuoErThread(handler);
			thread.action = OPT.DELETE_BIND;
			thread.data = param;
			thread.start();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
