/*
 * Lets the user type feedback of up to 140 characters and send it. A TextWatcher clips the text
 * and updates the counter. The send button trims the text into contentString and posts message
 * 115. The handler then builds a JSON body with the user's id, password and text, and starts a
 * ZuoErThread with action FEEDBACK. Case -115 shows msg.obj as a toast and finishes the screen
 * when arg2 is 1.
 */
package com.garnoria.android.action.set;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

public class ZuoerSetFeedBack extends StatActivity {
	ZuoerSetFeedBack context=this;
	ZuoErApplication application=null;
	private LinearLayout back;
	private Button rightBtn;
	private TextView title;
	private TextView wordCount;
	private EditText content;
	/**
	 * Written by the send button just before message 115 is posted, and read when the handler
	 * builds the request.
	 */
	String contentString=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_feedback);
		application=(ZuoErApplication)this.getApplication();
		init();
	}
	
	void init(){
		wordCount=(TextView)findViewById(R.id.zuoer_feedback_countbox);
		back=(LinearLayout)findViewById(R.id.top_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				context.finish();
			}
		});
		
		title=(TextView)findViewById(R.id.center_title);
		title.setText("意见反馈");	
		
		content=(EditText)findViewById(R.id.zuoer_feedback_content);
		content.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence text, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence text, int start, int count,
					int after) {

			}

			// Longer text is cut to its first 140 characters and written back. That setText fires
			// this watcher again, which then sees 140 characters and updates the counter: pasting
			// 150 characters leaves 140 and shows 140/140. The cursor is then moved to the end so
			// it does not jump back to the start.
			public void afterTextChanged(Editable editable) {
				String s = content.getText() + "".trim();
				if (!"".equals(s)) {
					if (s.length() > 140) {
						s = s.substring(0, 140);
						content.setText(s);
						content.setSelection(s.length());
					} else {
						wordCount.setText(String.valueOf(s.length())
								 + "/140");
					}
				} else {
					wordCount.setText("0/140");
				}
			}
		});
		
		rightBtn=(Button)findViewById(R.id.top_right_btn);
		rightBtn.setText("发送");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				contentString=(content.getText()+"").trim();
				// Whitespace-only input trims to empty, so it only shows a toast and nothing is
				// sent.
				if(contentString.length()>0){
					handler.sendEmptyMessage(115);
				}else{
					TOOLS.showMsg(context, "请填写内容");
				}
			}
		});
	}
	
	/**
	 * Created during construction on the UI thread, so handleMessage runs there and may touch
	 * views and finish the activity.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			//反馈信息返回
			case -115:
				TOOLS.showMsg(context, ""+msg.obj);
				if(msg.arg2==1){
					ZuoerSetFeedBack.this.finish();
				}
				break;
			//发送反馈信息
			case 115:
				ZuoErThread thread=new ZuoErThread(handler);
				thread.action=OPT.FEEDBACK;
				JSONObject dataJsonObject=new JSONObject();
				try {
					dataJsonObject.put("user_id", application.user.user_id);
					dataJsonObject.put("password", application.user.password);
					dataJsonObject.put("content", contentString);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// If a put failed, the thread still starts with whatever fields were added before
				// the failure.
				thread.data=dataJsonObject;
				thread.start();
				break;
			}
		}
	};
}
