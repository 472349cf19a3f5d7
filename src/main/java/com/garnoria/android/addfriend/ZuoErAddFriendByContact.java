/*
 * Binds a phone number by matching a server-sent code against incoming SMS. bindPhone starts a
 * one-minute timeout and posts message 212, which checks the network, shows a progress dialog and
 * starts the BIND_MOBILE thread. A -212 reply with arg1 1 stores the code and registers
 * SmsReceiver on the SMS provider. A match marks the phone bound, saves "mobile", sends
 * UPDATE_USER_INFO and moves on to ZuoErAddFriendScanContactExplain. The timeout message (what 0)
 * ends the attempt if no match arrived. isRegister tracks the observer so each exit path
 * unregisters it at most once.
 */
package com.garnoria.android.addfriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.SmsContent;
import com.garnoria.android.bean.SmsInfo;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 绑定手机页
 */
public class ZuoErAddFriendByContact extends StatActivity {

	
	private ZuoErAddFriendByContact context = this;
	private Button rightBtn;
	private TextView title;
	//手机号码
	private EditText phoneNumEdit;
	//开始绑定
	private Button bindBtn;
	
	private ContentObserver smsObserver;
	private ProgressDialog progressDialog;
	private ZuoErThread thread;
	private String phoneNum;
	/**
	 * Set from a successful bind reply before the observer is registered, so SmsReceiver always
	 * has a code to look for.
	 */
	private String code = null;
	/**
	 * Set only when an SMS contains the code, and read by the timeout to decide whether to report
	 * failure.
	 */
	private boolean isBind = false;
	private boolean isRegister = false;
	
	ZuoErApplication application;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_add_friend_by_contact);
		
		application = (ZuoErApplication)getApplication();
		
		init();
	}
	
	private void init() {
		title = (TextView)findViewById(R.id.center_title);
		rightBtn = (Button)findViewById(R.id.top_right_btn);
		bindBtn = (Button)findViewById(R.id.by_contact_bind_btn);
		phoneNumEdit = (EditText)findViewById(R.id.by_contact_phonenum_edit);
		
		title.setText("绑定手机");
		rightBtn.setVisibility(View.GONE);
		bindBtn.setOnClickListener(listener);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("正在验证");
		progressDialog.setMessage("验证可能需要花费一些时间，请耐心等待...");
	}
	
	View.OnClickListener listener = new View.OnClickListener(){
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.by_contact_bind_btn:{
				//绑定手机
				bindPhone();
				break;
			}
			}
		}
	};
	
	public void onBack(View v){
		finish();
	}
	
	@Override
	public void onDestroy(){
		// Drops a pending timeout so it cannot show a toast after the activity is gone.
		handler.removeMessages(0);
		//注销短信内容变化监听
		if (isRegister) {
			getContentResolver().unregisterContentObserver(smsObserver); 
		}
		isRegister = false;
		super.onDestroy(); 
	}
	
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0: {
					//超时仍未绑定
					if (!isBind) {
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						if (isRegister) {
							isRegister = false;
							//注销短信内容变化监听
							context.getContentResolver().unregisterContentObserver(smsObserver); 
						}
						TOOLS.showMsg(context, "绑定失败，请重试");
					}
					break;
				}
				case -212: {
					if (msg.arg1 == 1) {
						code = (String)msg.obj;
						// A repeated reply only refreshes code and does not register a second
						// observer.
						if (!isRegister) {
							// This Handler is created on the main thread, so onChange runs there
							// and can dismiss the dialog and start activities.
							smsObserver = new SmsReceiver(new Handler(), context);
							isRegister = true;
							//注册短信内容更变
							context.getContentResolver().
								registerContentObserver(Uri.parse("content://sms/"), true, smsObserver);
						}
					} else {
						if(progressDialog != null && progressDialog.isShowing()){
							progressDialog.dismiss();
						}
						TOOLS.showMsg(context, (String)msg.obj);
					}
					break;
				}
				case 212: {
					JSONObject data = (JSONObject)msg.obj;
					// The timeout is already running here, so an offline attempt still ends with
					// the failure toast after a minute.
					if (! TOOLS.isNetworkAvailable(context)) {
						TOOLS.showMsg(context, "网络连接失败");
						break;
					}
					//发送短信查询
					progressDialog.show();
					thread = new ZuoErThread(handler);
					thread.action = OPT.BIND_MOBILE;
					thread.data = data;
					thread.start();
					break;
				}
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * 绑定手机
	 */
	protected void bindPhone() {
		// Trimming makes input of only spaces count as empty.
		phoneNum = phoneNumEdit.getText().toString().trim();
		if (phoneNum == null || phoneNum.equals("")) {
			TOOLS.showMsg(context, "请输入手机号码");
		} else {
			//超时计时
			timeStart();
			
			JSONObject js = new JSONObject();
			try {
				js.put("mobile", phoneNum);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			Message msg = handler.obtainMessage();
			msg.what = 212;
			msg.obj = js;
			msg.sendToTarget();
		}
	}
	
	private void timeStart() {
		// an earlier attempt's timeout would end this one early
		handler.removeMessages(0);
		// 1000 * 60 = 60,000 ms, one minute.
		handler.sendEmptyMessageDelayed(0, 1000 * 60);
	}
	
	/**
	 * 更新电话号码
	 */
	public void updateMobile() {
		JSONObject js = new JSONObject();
		try {
			// Sends the logged-in user's id and password with the just-verified number, and the
			// reply comes back to this same handler.
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			js.put("mobile", phoneNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.UPDATE_USER_INFO;
		thread.data = js;
		thread.start();
	}
	
	public class SmsReceiver extends ContentObserver{ 
	    public static final String SMS_URI_INBOX = "content://sms/inbox"; 
	    private Activity context = null;
	    
	    private List<SmsInfo> infos;
	    
	    public SmsReceiver(Handler handler , Activity context) { 
	        super(handler); 
	        this.context = context;
	    } 
	    
	    @Override 
	    public void onChange(boolean selfChange) { 
	        //读取收件箱中的短信
	    	Uri uri = Uri.parse("content://sms/inbox");
	    	SmsContent smscontent = new SmsContent(context, uri);
	    	infos = smscontent.getSmsInfo();
	        // Only the first entry returned by SmsContent is checked. An empty list gives null,
	        // and nothing changes.
	        String smsString = infos.isEmpty() ? null : infos.get(0).getSmsbody();
	        if (smsString != null && smsString.contains(code)) {
	        	// Setting these flags first makes the later timeout stay silent and keeps
	        	// onDestroy from unregistering again.
	        	isBind = true;
	        	isRegister = false;
	        	//注销短信内容变化监听
	        	context.getContentResolver().unregisterContentObserver(smsObserver); 
	        	//取消提示框
	        	if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
	        	//设置绑定过手机号码
	        	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	        	SharedPreferences.Editor editor = settings.edit();
				editor.putString("mobile", phoneNum);
				// ZuoErAddFriend reads this key and goes straight to the contact list on later
				// visits.
				editor.commit();
				
	        	//执行后续事件
				updateMobile();
				Intent i = new Intent();
				i.setClass(context, ZuoErAddFriendScanContactExplain.class);
				startActivity(i);
				// Closing this screen means going back from the next one skips the binding form.
				finish();
	        }       
	        super.onChange(selfChange); 
	    } 
	    
	} 
}
