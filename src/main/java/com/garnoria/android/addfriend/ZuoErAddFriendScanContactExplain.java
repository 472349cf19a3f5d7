/*
 * Shows an explanation screen ahead of contact access, with the shared top bar titled for opening
 * the contact book and its right button hidden. The start button opens ZuoErAddFriendContactList
 * and finishes this screen, so backing out of the list skips past it.
 */
package com.garnoria.android.addfriend;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;

public class ZuoErAddFriendScanContactExplain extends StatActivity {
	
	private ZuoErAddFriendScanContactExplain context = this;
	
	ZuoErApplication application;

	TextView title;
	Button rightBtn;
	Button startBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
        setContentView(R.layout.zuoer_add_friend_scan_contact_explain);
		
		application = (ZuoErApplication) getApplication();
		init();
		
	}

	private void init() {
		title = (TextView)findViewById(R.id.center_title);
		rightBtn = (Button)findViewById(R.id.top_right_btn);
		startBtn = (Button)findViewById(R.id.zuoer_add_friend_scan_contact_explain_btn);
		
		title.setText("开启通讯录");
		rightBtn.setVisibility(Button.GONE);
		
		startBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.zuoer_add_friend_scan_contact_explain_btn:
					Intent intent = new Intent();
					intent.setClass(context, ZuoErAddFriendContactList.class);
					startActivity(intent);
					finish();
					break;
				}
			}
		});
	}
	
	/**
	 * Takes a View, the shape layout onClick attributes call, and simply closes the screen.
	 */
	public void onBack(View v) {
		this.finish();
	}
}
