/*
 * Previews a local picture whose path comes in the "picPath" extra and lets the user send that
 * path back to the calling activity. init decodes the file through SynGetImg. On success it shows
 * the picture and gives the send button a listener that returns the path and finishes. On failure
 * it shows a retry message, and the button gets no listener.
 */
package com.garnoria.android.imagescale;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;

public class ZuoErScanPicture extends StatActivity{
	ZuoErScanPicture context = this;
	ZuoErApplication application;
	ImageView picImage;
	Button sendBtn;
	public void onCreate(Bundle savedInstanceState){
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		application = (ZuoErApplication)getApplication();
		setContentView(R.layout.formclient_scan_picture);
		init();
	}
	private void init(){
		sendBtn = (Button)findViewById(R.id.formclient_scan_picture_right_btn);
		picImage = (ImageView)findViewById(R.id.formclient_scan_picture_pic);
		final String picPath = getIntent().getStringExtra("picPath");
		// A missing path and an empty path both lead to the error message.
		if(picPath!=null&&!picPath.equals("")){
			SynGetImg synGetImg = new SynGetImg(application);
			Drawable drawable= synGetImg.decodeFile(new File(picPath));
			if(drawable!=null){
				picImage.setImageDrawable(drawable);
				sendBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("picPath", picPath);
						// The path comes back with the RESULT_CANCELED code, so the code alone
						// does not tell whether a picture was sent.
						context.setResult(RESULT_CANCELED, intent);
						context.finish();
					}
				});
			}else{
				TOOLS.showMsg(context, "加载图片失败，请重试");
			}
		}else{
			TOOLS.showMsg(context, "加载图片失败，请重试");
		}
		
	}
	/**
	 * The public void method(View) form lets a layout onClick attribute call it. Finishing here
	 * sets no result.
	 */
	public void onBack(View v){
		this.finish();
	}
}
