/*
 * Account settings screen: it shows whether weibo, renren, qq and douban accounts are bound, and
 * offers a password change or reset. onCreate reads the user's email and builds the popup and
 * dialogs once. onResume reloads the bind icons from application.user each time the screen comes
 * to the front. A reset goes from the dialog's send button to message 113, which starts a
 * ZuoErThread with GET_RCODE; case -113 then opens ZuoerSetPassword with message.obj as the
 * "rcode" extra. Every worker thread is given this activity's handler.
 */
package com.garnoria.android.action.set;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoerSetMyAccount extends StatActivity {
	/*
	 * 修改密码部分
	 */
	ZuoerSetMyAccount context = this;
	/**
	 * The reset confirmation text embeds email, so email must be read before Init builds this
	 * dialog.
	 */
	CustomDialog customDialog = null;
	String email = "";
		
	private RelativeLayout pswSetBtn;
// Popupwindow
	PopupWindow popupWindow;
	LayoutInflater inflater;
	
	private ImageView weiboBtn;
	private ImageView renrenBtn;
	private ImageView qqBtn;
	private ImageView doubanBtn;

	private TextView weiboText;
	private TextView renrenText;
	private TextView qqText;
	private TextView doubanText;

	private Button rightBtn;
	private TextView title;
// 获取程序中的用户信息
	ZuoErApplication application;
	/**
	 * Shown by cases 103 and 113, and dismissed by -103, -113 and 0.
	 */
	ProgressDialog progressDialog;

	// 初始化分享按钮为已经绑定或者未绑定
	int qqBind = 1, xinlangBind = 1, renrenBind = 1, doubanBind = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_myaccount);
// 获取程序中的用户信息
		application = (ZuoErApplication) this.getApplication();
		inflater = this.getLayoutInflater();
		// Read once; later changes to application.user.email do not reach the dialog text already
		// built in Init.
		email=application.user.email;
		Init();
	}
	@Override
	public void onResume() {
		// Runs on every resume, so bind states refresh both on first show and after returning from
		// another screen; it relies on the views found in Init during onCreate.
		initShare();
		super.onResume();
	}
	public void Init() {
		pswSetBtn=(RelativeLayout)findViewById(R.id.zuoer_set_myaccount_psw_bar);
		
		title=(TextView)findViewById(R.id.center_title);
		rightBtn=(Button)findViewById(R.id.top_right_btn);
		
		title.setText("我的帐号");	
		rightBtn.setText("保存");	
		
		weiboBtn=(ImageView)findViewById(R.id.reg_binderbtn_weibo);
		renrenBtn=(ImageView)findViewById(R.id.reg_binderbtn_renren);
		qqBtn=(ImageView)findViewById(R.id.reg_binderbtn_qq);
		doubanBtn=(ImageView)findViewById(R.id.reg_binderbtn_douban);
		
		weiboText=(TextView)findViewById(R.id.reg_bindertxt_weibo);
		renrenText=(TextView)findViewById(R.id.reg_bindertxt_renren);
		qqText=(TextView)findViewById(R.id.reg_bindertxt_qq);
		doubanText=(TextView)findViewById(R.id.reg_bindertxt_douban);
		
		// 监听事件
		weiboBtn.setOnClickListener(listener);
		renrenBtn.setOnClickListener(listener);
		qqBtn.setOnClickListener(listener);
		
		doubanBtn.setOnClickListener(listener);

		rightBtn.setOnClickListener(listener);
		
		pswSetBtn.setOnClickListener(listener);
		//修改密码PopupWindow
		View view=inflater.inflate(R.layout.zuoer_alter_password, null);
		// The password popup spans the full display width, with a fixed height from resources.
		// alterPassword, forgotPassword, onCancle and onBackPressed all dismiss it.
		popupWindow=new PopupWindow(this);
		DisplayMetrics dm=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		popupWindow.setAnimationStyle(R.style.AnimBottom);
		popupWindow.setWidth(dm.widthPixels);
		popupWindow.setHeight(this.getResources().getDimensionPixelOffset(R.dimen.alter_password_h));
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(true);
		/*
		 * 忘记密码
		 */
		customDialog = new CustomDialog(context);
		customDialog.setBtn1("取消", onClickListener);
		customDialog.setBtn2("发送", onClickListener);
		String messageString="确认邮箱："+email+"密码重置邮件即将发出，如果未能收取邮件，请检查 垃圾邮件";
		customDialog.setMessage(messageString);
		
		/*
		 * 忘记密码
		 */
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在获取验证码...");
	}

	private void initShare() {
		UserBean user = application.user;
		// Each is_bind_* string must parse as an int: 1 means bound, anything else unbound. A null
		// or non-numeric value makes parseInt throw NumberFormatException, which is not caught
		// here.
		qqBind = Integer.parseInt(user.is_bind_qq);
		xinlangBind = Integer.parseInt(user.is_bind_sina);
		renrenBind = Integer.parseInt(user.is_bind_renren);
		doubanBind = Integer.parseInt(user.is_bind_douban);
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
	/*
	 * 取消绑定事件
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

	//监听事件
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View view) {
			
		}
	};

	// 逻辑处理
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message message) {
			switch (message.what) {
			// message.obj must already be a JSONObject with the binding data. The user's
			// credentials and exists=1 are added to that same object before the thread gets it.
			case 103:
				progressDialog.show();
				ZuoErThread thread = new ZuoErThread(handler);
				thread.action = OPT.BINDER;
				thread.data = (JSONObject) message.obj;
				try {
					thread.data.put("user_id", application.user.user_id);
					thread.data.put("password", application.user.password);
					thread.data.put("username", application.user.username);
					thread.data.put("exists", 1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				thread.start();
				break;
			// 绑定返回
			case -103:
				progressDialog.dismiss();
				application.user = (UserBean) message.obj;
				TOOLS.showMsg(context, "绑定成功");
				break;
			// 发送密码邮件
			case 113:
				progressDialog.show();
				ZuoErThread t = new ZuoErThread(handler);
				t.action = OPT.GET_RCODE;
				JSONObject data = new JSONObject();
				try {
					data.put("username", application.user.username);
					data.put("password", application.user.password);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				t.data = data;
				t.start();
				break;
			// 密码邮件
			case -113:
				progressDialog.dismiss();
				Intent intent=new Intent();
				intent.putExtra("rcode", message.obj+"");
				intent.setClass(context, ZuoerSetPassword.class);
				startActivity(intent);
				break;
			// Generic reply: text is shown only when present, and the progress dialog is dismissed
			// either way.
			case 0:
				if (message.obj != null) {
					TOOLS.showMsg(context, message.obj + "");
				}
				progressDialog.dismiss();

				break;
			}

		};
	};
	/*
	 * 修改密码实现部分
	 */
	public void onBack(View view){
		this.finish();
	}
	/**
	 * Starts ZuoerSetPassword without "rcode", so that screen asks for the current password.
	 */
	public void alterPassword(View view){
		Intent intent=new Intent();
		intent.setClass(context, ZuoerSetPassword.class);
		startActivity(intent);
		popupWindow.dismiss();
	}
	public void forgotPassword(View view){
		customDialog.show();
		popupWindow.dismiss();
	}
	public void onCancle(View view){
		popupWindow.dismiss();
	}
	DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// BUTTON1 equals BUTTON_POSITIVE (-1), and that button only logs. Any other button
			// value posts 113 to start the reset, and the dialog is dismissed in both cases.
			if (which == DialogInterface.BUTTON1) {
				Log.e("tag", -1 + "");
			} else {
				handler.sendEmptyMessage(113);
			}
			dialog.dismiss();
		}

	};
	
	/**
	 * Back first closes an open password popup and only leaves the screen when none is showing.
	 */
	public void onBackPressed(){
		if(popupWindow!=null&&popupWindow.isShowing()){
			popupWindow.dismiss();
		}else{
			super.onBackPressed();
		}
	}
}
