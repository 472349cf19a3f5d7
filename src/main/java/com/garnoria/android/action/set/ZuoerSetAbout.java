/*
 * Shows a static about screen: the header title is set, the version label shows
 * ZuoErApplication.versionName, and the top-right button is removed. The three public methods that
 * take a View are click handlers: one opens the official site with a VIEW intent, one starts
 * ZuoErGuide, and one closes the screen.
 */
package com.garnoria.android.action.set;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErGuide;
import com.garnoria.android.application.ZuoErApplication;

public class ZuoerSetAbout extends StatActivity {
	ZuoErApplication application=null;
	private TextView title;
	private Button rightBtn;
	private TextView zuoerVersion;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before any content view is set, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_about);
		application=(ZuoErApplication)this.getApplication();
		init();
	}
	
	void init(){
		title=(TextView)findViewById(R.id.center_title);
		title.setText("关于左耳");	
		
		zuoerVersion=(TextView)findViewById(R.id.zuoer_version);
		zuoerVersion.setText(ZuoErApplication.versionName);
		
		rightBtn=(Button)findViewById(R.id.top_right_btn);
		// GONE rather than INVISIBLE, so the unused header button takes no space.
		rightBtn.setVisibility(View.GONE);
	}
	public void toOffcialWebsite(View view){
		// Any exception, such as no app able to handle the URL, is swallowed and the tap does
		// nothing.
		try {
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse("http://www.official-site.example/");
			intent.setData(content_url);
			startActivity(intent);
		} catch (Exception e) {
			
		}
	}
	
	public void toguide(View view) {
		try {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), ZuoErGuide.class);
			startActivity(intent);
		} catch (Exception e) {

		}
	}
	
	public void onBack(View view){
		this.finish();
	}

}
