/*
 * Help screen: the header's back button closes it, and the right button starts ZuoerSetFeedBack.
 */
package com.garnoria.android.action.set;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;

public class ZuoerSetHelp extends StatActivity {
	ZuoerSetHelp context=this;
	private Button back;
	private TextView title;
	private Button rightBtn;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_help);
		init();
		
	}
	
	void init(){
		// This layout must declare top_back_btn as a Button, or the cast throws
		// ClassCastException.
		back=(Button)findViewById(R.id.top_back_btn);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				context.finish();
			}
		});
		
		// The header here uses the zuoer_top_* ids rather than the center_title and top_right_btn
		// ids used by the other settings screens.
		title=(TextView)findViewById(R.id.zuoer_top_center_txt);
		title.setText("用户帮助");	
		
		rightBtn=(Button)findViewById(R.id.zuoer_top_right_btn);
		rightBtn.setText("意见反馈");
		rightBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(context, ZuoerSetFeedBack.class);
				startActivity(intent);
			}
		});
	}
}
