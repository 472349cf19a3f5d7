/*
 * Shows a user's profile from a ZuoerUser passed inside the "info" bundle of the launching intent.
 * onCreate reads that user and the optional "from" extra. Each onResume runs init, which fills the
 * text fields and offers an edit button on the user's own profile, or a leave-message button
 * otherwise. init also requests the avatar and header images through SynGetImg. imageCallBack
 * matches each returned id against the requested keys. A header image has its middle half cut and
 * its corners rounded, and the bundled default picture is used when a load fails. An edited user
 * returned to onActivityResult replaces info, and init shows it on the next resume.
 */
package com.garnoria.android.action;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.welvelix.client.FormClient;
import com.garnoria.android.R;
import com.garnoria.android.action.set.ZuoerSetUserInfo;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.imagescale.ImageScaleActivity;
import com.garnoria.android.model.IwantHearBean;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

/**
 * 
 * 类 名: ZuoErUserInfoAction.java
 * 
 * 简 述: 个人信息主页Action
 * 
 */
public class ZuoErUserInfoAction extends StatActivity implements SynGetImg.CallBack {
	public ArrayList<IwantHearBean> list;
	public LayoutInflater inflater;
	ZuoErUserInfoAction context = ZuoErUserInfoAction.this;
	//用户信息显示
	private TextView userNameTextView,userInfo,userLocation,songName,songContent,createTime,usernameView;
	//背景
	private ImageView headbackground,logo;
	//进度条
	private ProgressBar pb;
	//留言按钮
	private LinearLayout leaveMsgBtn,songInfo;
	private Button rightBtn;
	/**
	 * Holds the "from" extra. The value "FormClient" makes the leave-message button close this
	 * screen instead of opening a new one.
	 */
	String fromActivity = null;
	private ZuoErApplication application;
	private ZuoerUser info;
	int index = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		inflater = getLayoutInflater();
		setContentView(R.layout.zuoer_userinfo);
		application=(ZuoErApplication)getApplication();
		//初始化数据
		Intent data = getIntent();
		// The user is nested in a Bundle stored under "info", so callers must send it in that
		// shape.
		Bundle bundle = data.getBundleExtra("info");
		info = (ZuoerUser)bundle.getSerializable("info");
		this.fromActivity = getIntent().getStringExtra("from");
	}
	
	@Override
	public void onResume(){
		// Running init on every resume redraws with any info replaced in onActivityResult, which
		// Android delivers before onResume.
		super.onResume();
		init();
	}
	
	/**
	 * 初始化 
	 */
	public void init(){
		//读取进度条
		pb = (ProgressBar) findViewById(R.id.zuoer_userinfo_progressbar);
		//背景图片
		headbackground = (ImageView) findViewById(R.id.zuoer_userinfo_background);
		//歌曲信息
		songInfo = (LinearLayout)findViewById(R.id.zuoer_userinfo_songinfo);
		//头像logo
		logo = (ImageView) findViewById(R.id.zuoer_userinfo_userlogo);
		rightBtn = (Button)findViewById(R.id.top_right_btn);
		createTime = (TextView) findViewById(R.id.zuoer_userinfo_createtime);
		if (null == info) 
		{
			//上层异常处理
			finish();
		}
		else 
		{
			// The creation time is set only when it is present and non-empty.
			if(info.create_time!=null&&!info.create_time.equals("")){
				createTime.setText(TOOLS.getTime(info.create_time));
			}
			//歌曲名
			songName = (TextView) findViewById(R.id.zuoer_userinfo_songname);
			if(info.song_title!=null&&!info.song_title.equals("")){
				songName.setText(info.song_title);
			}else{
				songName.setText("没有发布听歌需求");
			}
			//歌曲描述
			songContent = (TextView) findViewById(R.id.zuoer_userinfo_songcontent);
			if(info.remark!=null){
				songContent.setText(info.remark);
			}
			//显示用户名
			userNameTextView = (TextView) findViewById(R.id.zuoer_userinfo_username);
			if(info.name!=null){
				userNameTextView.setText(info.name);
			}
			//用户信息显示 ，性别，年龄
			userInfo = (TextView) findViewById(R.id.zuoer_userinfo_age_sex);
			String sex;
			// A gender of "0" shows as male. Any other value shows as female.
			if(info.gender.equals("0")){
				sex="男";
			}else{
				sex="女";
			}
			// Example: age 23 with gender "0" shows "23岁  男".
			userInfo.setText(info.age+"岁  "+sex);
			//显示所在地
			userLocation = (TextView)findViewById(R.id.zuoer_userinfo_location);
			//留言按钮
			leaveMsgBtn = (LinearLayout) findViewById(R.id.zuoer_userinfo_leavemsg_btn);
			//如果info.username=user.username 则隐藏留言按钮，显示编辑按钮
			if(info.username.equals(application.user.username)){
				leaveMsgBtn.setVisibility(View.GONE);
				rightBtn.setVisibility(View.VISIBLE);
				rightBtn.setText("编辑");
				rightBtn.setOnClickListener(listener);
			}else{
				leaveMsgBtn.setOnClickListener(listener);
				rightBtn.setVisibility(View.GONE);
			}
			//所在地
			if(info.province.equals("")&&info.city.equals("")){
				userLocation.setText("未知");
			}else{
				userLocation.setText("在"+info.province+" "+info.city);
			}
			SynGetImg synGetImg = new SynGetImg(application);			
			// Each view's tag equals the key it requests, because imageCallBack compares returned
			// ids with those same strings. The avatar gets its click listener only once it has
			// loaded.
			if(!info.avatar.equals("")){
				logo.setTag(info.avatar + ImageSize.SMALL_IMG);
				synGetImg.getImagesync(info.avatar+ImageSize.SMALL_IMG, "", ImageSize.RECT_5, this);
			}
			if(!info.img.equals("")){
				headbackground.setTag(info.img + ImageSize.BIG_IMG);
				synGetImg.getImagesync(info.img+ImageSize.BIG_IMG, "", ImageSize.RECT_5, this);
			}else{
				// The header falls back first to the configured default picture and then to the
				// bundled resource. With no download pending, the progress bar is hidden at once.
				if(application.systemDefaultConfigBean.defaultPicture!=null&&!application.systemDefaultConfigBean.defaultPicture.equals("")){
					headbackground.setTag(application.systemDefaultConfigBean.defaultPicture+ImageSize.BIG_IMG);
					synGetImg.getImagesync(application.systemDefaultConfigBean.defaultPicture + ImageSize.BIG_IMG, "", ImageSize.RECT_5, this);
				}else{
					pb.setVisibility(View.GONE);
					headbackground.setBackgroundDrawable(new BitmapDrawable(defaultPicture()));
				}
			}
			//昵称
			usernameView = (TextView)findViewById(R.id.center_title);
			usernameView.setText(info.name);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			ViewGroup.LayoutParams params = headbackground.getLayoutParams();
			// The header height is half the screen width, so a screen 1080 px wide gives 540 px.
			params.height = (int)(dm.widthPixels*0.5);
			headbackground.setLayoutParams(params);
			// The song panel is clickable only when the user has a want_id.
			if(info.want_id!=null&&!info.want_id.equals("")){
				//歌曲详细页
				songInfo.setOnClickListener(listener);
			}
		}
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {   
		@Override
		public void onClick(View arg0) {
			switch (arg0.getId()) {
			case R.id.top_right_btn:
				Intent t = new Intent();
				t.setClass(context, ZuoerSetUserInfo.class);
				// Request code 0 is the one onActivityResult checks.
				startActivityForResult(t, 0);
				break;
			case R.id.zuoer_userinfo_userlogo:
				//显示大图片
				imageScale(info.avatar);
				break;
			case R.id.zuoer_userinfo_songinfo:
				Intent intent = new Intent();
				// Here info goes in directly as a serializable extra, unlike the nested bundle
				// sent to FormClient.
				intent.putExtra("info", info);
				intent.setClass(context, ZuoErIWantSongAction.class);
				startActivity(intent);
				break;
			case R.id.zuoer_userinfo_leavemsg_btn:
				//留言按钮点击事件   
				if(fromActivity != null  && fromActivity.equals("FormClient")){
					finish();
					return ;
				}
				Intent i = new Intent();
				i.setClass(context, FormClient.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", info);
				i.putExtra("info", bundle);
				startActivity(i);
				break;
			}
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 0 with result code 1 replaces info, and its data must carry the "info"
		// bundle.
		if(requestCode==0&&resultCode==1){
			Bundle bundle = data.getBundleExtra("info");
			info =(ZuoerUser) bundle.getSerializable("info");
		}
	}
	
	private void imageScale(String url) {
		Intent intent = new Intent();
		intent.putExtra("image_path", url);
		intent.setClass(this.context, ImageScaleActivity.class);
		this.context.startActivity(intent);
	}
	
	/**
	 * 留言按钮点击事件
	 */
	public void onSendMsg(View view) {
		Intent intent = new Intent();
		intent.setClass(context, FormClient.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		intent.putExtra("info", bundle);
		startActivity(intent);
	}

	
	/**
	 * 返回按钮处理
	 */
	public void onBack(View view){
		finish();
	}

	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		if(drawable!=null&&drawable.get()!=null){
			// Either header key counts as the header. If cropping yields null, the bundled default
			// picture is used instead.
			if(id.equals(info.img+ImageSize.BIG_IMG)||id.equals(application.systemDefaultConfigBean.defaultPicture+ImageSize.BIG_IMG)){
				Bitmap bitmap = ((BitmapDrawable)drawable.get()).getBitmap();
				bitmap = cutPicture(bitmap);
				if(null !=bitmap){
					this.headbackground.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}else{
					this.headbackground.setBackgroundDrawable(new BitmapDrawable(defaultPicture()));
				}
				pb.setVisibility(View.GONE);
			}if(id.equals(info.avatar+ImageSize.SMALL_IMG)){
				logo.setImageDrawable(drawable.get());
				logo.setOnClickListener(listener);
			}
		}else{
			// When a header load fails, the progress bar is hidden and the default picture is
			// shown.
			if(id.equals(info.img+ImageSize.BIG_IMG)||id.equals(application.systemDefaultConfigBean.defaultPicture+ImageSize.BIG_IMG)){
				pb.setVisibility(View.GONE);
				headbackground.setBackgroundDrawable(new BitmapDrawable(defaultPicture()));
			}
		}
	}
	
	/**
	 * 
	 * 方法名称	:  defaultPicture
	 * 描  述	：  读取默认图片
	 */
	public Bitmap defaultPicture(){
		Bitmap bitmap=null;
		try{
			// An out-of-memory error during decoding or cropping is caught, and null is returned.
			bitmap = cutPicture(BitmapFactory.decodeResource(getResources(),R.drawable.song_default_img));
		}catch(OutOfMemoryError e){
			e.printStackTrace();			
		}
		return bitmap;
	}
	
	
	/**
	 * 
	 * 方法名称	:  cutPicture
	 * 描  述	：  截取图片
	 */
	public Bitmap cutPicture(Bitmap bitmap){
		if(bitmap!=null){
			// Keeps the middle half: a height of 800 gives naviHeight 200, so rows 200 to 599 are
			// kept. If rounding then runs out of memory, the cropped bitmap is still returned.
			int naviHeight = bitmap.getHeight()/4;
			try{
				bitmap = Bitmap.createBitmap(bitmap, 0, naviHeight, bitmap.getWidth(), naviHeight*2);
				SynGetImg synGetImg = new SynGetImg(application);
				bitmap = synGetImg.toRoundCorner(bitmap, ImageSize.RECT_5);
			}catch(OutOfMemoryError e){
				e.printStackTrace();
			}
		}
		return bitmap;
	}
}
