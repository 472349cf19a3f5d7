/*
 * First registration step: collects an email and a password typed twice, checks them, and sends
 * them to a ZuoErThread through this screen's own Handler. goRegister validates the input and
 * posts message 102 to the handler. handleMessage then shows the progress dialog and starts the
 * thread, handing it the same handler. A -102 message carries the registered UserBean, which is
 * stored on the shared ZuoErApplication and in the default SharedPreferences before moving on to
 * ZuoErRegSecondView. A 0 message carries text to show the user, and onCreate also makes sure the
 * application's BMapManager exists and is started.
 */
package com.garnoria.android.action;

import android.annotation.SuppressLint;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErRegFirstView extends BaseActivity{

	private ZuoErThread thread;
	ZuoErApplication application;
	/**
	 * Kept between goRegister and the -102 result, because the returned UserBean gets its password
	 * from here rather than from the response.
	 */
	private String temppassword;
	private ZuoErRegFirstView context = this;
	private EditText rEmail;
	private EditText rPassword;
	private EditText rPassword2;
	private LinearLayout emailBox;
	private LinearLayout passwordBoxOne;
	private LinearLayout passwordBoxTwo;
	private Button regBtn;
	private ProgressDialog dialog;
	private TextView loginBtn;
	
	/**
	 * Shared by all three fields. A focused field gets the highlighted background on its box and
	 * an empty hint. On losing focus, the box returns to its normal color and the hint is restored
	 * from the field's tag, which must therefore hold a String or the cast fails.
	 */
	View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener(){

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			switch (v.getId()){
			case R.id.zuoer_register_email:
				if(v.isFocused()){
					emailBox.setBackgroundColor(getResources().getColor(R.color.touming_gray));
					rEmail.setHint("");
				}else{
					emailBox.setBackgroundColor(getResources().getColor(R.color.zuoer_listview_cache));
					rEmail.setHint((String)rEmail.getTag());
				}
				break;
			case R.id.zuoer_register_password:
				if(v.isFocused()){
					passwordBoxOne.setBackgroundColor(getResources().getColor(R.color.touming_gray));
					rPassword.setHint("");
				}else{
					passwordBoxOne.setBackgroundColor(getResources().getColor(R.color.zuoer_listview_cache));
					rPassword.setHint((String)rPassword.getTag());
				}
				break;
			case R.id.zuoer_register_password2:
				if(v.isFocused()){
					passwordBoxTwo.setBackgroundColor(getResources().getColor(R.color.touming_gray));
					rPassword2.setHint("");
				}else{
					passwordBoxTwo.setBackgroundColor(getResources().getColor(R.color.zuoer_listview_cache));
					rPassword2.setHint((String)rPassword2.getTag());
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features have to be requested before any content is set, so this call comes
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.zuoer_register_first_step);
		init();
		/**
		 * 使用地图sdk前需先初始化BMapManager.
		 */
		application = (ZuoErApplication)this.getApplication();
		// The BMapManager lives on the application object, so it is built and initialised only
		// once and then reused, while start() still runs on every creation of this screen.
		if (application.mBMapMan == null) {
			application.mBMapMan = new BMapManager(getApplication());
			application.mBMapMan.init(application.mStrKey, new ZuoErApplication.MyGeneralListener());
		}
        application.mBMapMan.start();
	}
	
	protected void init(){
		rEmail = (EditText)findViewById(R.id.zuoer_register_email);
		rPassword = (EditText)findViewById(R.id.zuoer_register_password);
		rPassword2 = (EditText)findViewById(R.id.zuoer_register_password2);
		
		emailBox = (LinearLayout)findViewById(R.id.zuoer_register_email_box);
		passwordBoxOne = (LinearLayout)findViewById(R.id.zuoer_register_password_box);
		passwordBoxTwo = (LinearLayout)findViewById(R.id.zuoer_register_password2_box);
		
		rEmail.setOnFocusChangeListener(focusChangeListener);
		rPassword.setOnFocusChangeListener(focusChangeListener);
		rPassword2.setOnFocusChangeListener(focusChangeListener);
		 
		
		regBtn = (Button) findViewById(R.id.zuoer_register_btn);
		loginBtn = (TextView) findViewById(R.id.zuoer_register_login_btn);
		
		loginBtn.setOnClickListener(listener);
		regBtn.setOnClickListener(listener);
		
		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等...");
		dialog.setCancelable(true);
		
	}
	
	/**
	 * 到登录界面
	 */
	protected void goLogin(){
		Intent intent = new Intent();
		intent.setClass(context, ZuoErLoginAction.class);
		startActivity(intent);
		finish();
	}
	
	
	
	@SuppressLint("NewApi")
	protected void goRegister(){
		// All three values are trimmed, so surrounding spaces never count and a password made only
		// of spaces is treated as empty.
		temppassword = (rPassword.getText()+"").trim();
		String password2 = (rPassword2.getText()+"").trim();
		String email = (rEmail.getText()+"").trim();
		// The empty checks run first and only then are the two passwords compared, so a filled
		// first password with an empty second one is reported as a mismatch.
		if(email.equals("")||temppassword.equals("")){
			TOOLS.showMsg(context, "邮箱或密码为空，请重新输入");
			return;
		}else if(!temppassword.equals(password2)){
			TOOLS.showMsg(context, "两次密码输入不一致");
			return;
		}else{
			JSONObject param = new JSONObject();
			try {
				param.put("email", email);
				param.put("password", temppassword);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The message goes to this screen's own handler instead of starting the thread here,
			// so showing the dialog and starting the thread happen in handleMessage next to the
			// result cases.
			Message message =  handler.obtainMessage();
			message.what=102;
			message.obj = param;
			message.sendToTarget();
		}
	}
	
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!Thread.currentThread().isInterrupted()) {
				switch (msg.what){
				// Failure path: obj is shown as text, but only when the dialog exists.
				case 0:
					if(dialog!=null){
						dialog.dismiss();
						TOOLS.showMsg(context, ""+msg.obj);
					}
					break;
				case 102:
					dialog.setMessage("正在注册...");
					dialog.show();
					// The thread receives this same handler, so anything it posts back is routed
					// through this switch.
					thread = new ZuoErThread(handler);
					thread.action = OPT.REGISTER;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				// Success path: obj must be a UserBean. The password typed earlier is copied onto
				// it, then username, user_id and password are written to the default preferences
				// and show_register_view is set to "false". commit writes synchronously, so the
				// values are stored before this screen finishes and the second step starts.
				case -102:
					if(dialog!=null){
						dialog.dismiss();
					}
					application.user = (UserBean) msg.obj;
					application.user.password = temppassword;
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor pEdit = prefs.edit();
					pEdit.putString("username", application.user.username);
					pEdit.putString("user_id", application.user.user_id);
					pEdit.putString("password", application.user.password);
					pEdit.putString("show_register_view", "false");
					pEdit.commit();
					Intent intent = new Intent();
					intent.setClass(context, ZuoErRegSecondView.class);
					startActivity(intent);
					finish();
					break;
				}
			}
		}
	};
	
	/**
	 * The register button runs validation, and the login link calls goLogin, which opens the login
	 * screen and finishes this one.
	 */
	private View.OnClickListener listener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zuoer_register_btn:
				goRegister();
				break;
			case R.id.zuoer_register_login_btn:
				goLogin();
				break;
			}
		}
	};
}
