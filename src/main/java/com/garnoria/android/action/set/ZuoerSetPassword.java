/*
 * Password change screen with two modes, chosen by the "rcode" intent extra. Without the extra,
 * the user must enter the current password; with it, the user must type that code. On save, the
 * inputs are checked locally. A JSON request is then posted to the handler as 108 (ALTER_PASSWORD)
 * or 114 (FORGET_PASSWORD), and the handler starts a ZuoErThread. On a reply with arg2 of 1, the
 * password in application.user and in default SharedPreferences is updated and the screen closes.
 */
package com.garnoria.android.action.set;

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

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoerSetPassword extends StatActivity {
	ZuoerSetPassword context=this;
	ZuoErApplication application;
	private LinearLayout back;
	private Button send;
	private TextView title;
	EditText rcodeEditText;
	String oldPassword=null,newPassword=null,againPassword=null;
	String rcode=null;
	View viewForget=null;
	View line=null;
	View viewReset=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_password);
		application=(ZuoErApplication)getApplication();
		// Null when opened from the account screen's alterPassword; set to the received code when
		// opened from its -113 reply.
		rcode=getIntent().getStringExtra("rcode");
		init();
	}
	
	void init(){
		viewReset=findViewById(R.id.zuoer_reset_password);
		viewForget=findViewById(R.id.zuoer_forget_password);
		line=findViewById(R.id.zuoer_forget_password_line);
		// Exactly one form is visible: the reset form without a code, or the code form and its
		// divider with one.
		if(rcode==null){
			viewForget.setVisibility(View.GONE);
			line.setVisibility(View.GONE);
			viewReset.setVisibility(View.VISIBLE);
		}else{
			viewReset.setVisibility(View.GONE);
			viewForget.setVisibility(View.VISIBLE);
			line.setVisibility(View.VISIBLE);
		}
		back=(LinearLayout)findViewById(R.id.top_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				context.finish();
			}
		});
		
		title=(TextView)findViewById(R.id.center_title);
		title.setText("修改密码");
		
		rcodeEditText=(EditText)findViewById(R.id.zuoer_set_password_rcode);
		
		send=(Button)findViewById(R.id.top_right_btn);
		send.setText("保存");
		send.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				EditText oldEdit=(EditText)findViewById(R.id.zuoer_set_password_old);
				EditText newEdit=(EditText)findViewById(R.id.zuoer_set_password_new);
				EditText againEdit=(EditText)findViewById(R.id.zuoer_set_password_again);
				// Inputs are trimmed, so surrounding spaces are ignored. The old field is read in
				// both modes but checked only when there is no code.
				oldPassword=(oldEdit.getText()+"").trim();
				newPassword=(newEdit.getText()+"").trim();
				againPassword=(againEdit.getText()+"").trim();
				if(rcode!=null){
					// The typed code is not trimmed and must match exactly, so a trailing space
					// fails.
					String emailRcode=rcodeEditText.getText()+"";
					if(!rcode.equals(emailRcode)){
						TOOLS.showMsg(context, "验证码错误");
						return;
					}
				}else{
					// Checked against the in-memory password, with no server round trip.
					if(!oldPassword.equals(application.user.password)){
						TOOLS.showMsg(context, "密码错误");
						return;
					}
				}
				// Only equality is checked, so two empty fields pass.
				if(!newPassword.equals(againPassword)){
					TOOLS.showMsg(context, "两次密码不一致");
					return;
				}
				// The message goes to this activity's handler. It sends the current password with
				// 108 or the code with 114, plus againPassword, which equals newPassword here, as
				// new_password.
				Message message=handler.obtainMessage();
				JSONObject data=new JSONObject();
				try {
					data.put("user_id", application.user.user_id);
					if(rcode==null){
						message.what=108;
						data.put("password", application.user.password);
					}else{
						data.put("rcode", rcode);
						message.what=114;
					}
					data.put("new_password", againPassword);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				message.obj=data;
				message.sendToTarget();
			}
		});
	}
	
	//逻辑处理
	private Handler handler=new Handler(){
		public void handleMessage(Message message){
			switch (message.what) {
			case 108:
				ZuoErThread thread=new ZuoErThread(handler);
				thread.action=OPT.ALTER_PASSWORD;
				thread.data=(JSONObject)message.obj;
				thread.start();
				break;
			// message.obj is always shown as text. On arg2 of 1, the in-memory and saved password
			// become againPassword, so later requests use the new value.
			case -108:
				TOOLS.showMsg(context, message.obj+"");
				if(message.arg2==1){
					application.user.password=againPassword;
					SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor pEdit=prefs.edit();
					pEdit.putString("password", application.user.password);
					pEdit.commit();
					context.finish();
				}
				
				break;
				
				
			case 114:
				ZuoErThread t=new ZuoErThread(handler);
				t.action=OPT.FORGET_PASSWORD;
				t.data=(JSONObject)message.obj;
				t.start();
				break;
			// On success, message.obj is a JSONObject whose msg is shown and whose password
			// replaces the stored one. A missing key throws JSONException and skips the save, but
			// finish still runs. Otherwise obj is shown as text and the screen stays open.
			case -114:
				if(message.arg2==1){
					JSONObject result=(JSONObject)message.obj;
					try {
						TOOLS.showMsg(context, result.getString("msg"));
						application.user.password=result.getString("password");
						PreferenceManager.getDefaultSharedPreferences(context).edit().putString("password", application.user.password).commit();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					finish();
				}else{
					TOOLS.showMsg(context, message.obj+"");
				}
				break;
			}
		}
	};
}
