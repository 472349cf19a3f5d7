/*
 * Settings screen that shows the user's avatar and cache sizes. It sends each settings row to
 * another screen, an external link or a confirmation dialog, and handles logout and the
 * password-reset flow. Worker threads measure or delete the voice, image, temp and lyric
 * directories and report back through the shared Handler with small integer codes: 1 for sizes, 2
 * and 3 for finished cleanups. That keeps every view update on the main thread. init() must run
 * from onCreate before any listener or onResume fires, since they all use the views, dialogs and
 * popup it builds.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.client.util.XmppTool;
import com.garnoria.android.R;
import com.garnoria.android.action.set.ZuoerSetAbout;
import com.garnoria.android.action.set.ZuoerSetFeedBack;
import com.garnoria.android.action.set.ZuoerSetPassword;
import com.garnoria.android.action.set.ZuoerSetUserInfo;
import com.garnoria.android.action.set.ZuoerSetUtilSet;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.dal.ContactDal;
import com.garnoria.android.songtoweixin.ZuoErSongToWeixinLoading;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.GetFileSize;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：个人设置页面
 **/
public class ZuoErSettingAction extends BaseActivity implements SynGetImg.CallBack{

	//界面属性
	private Button leftBtn,rightBtn;
	private TextView title,voiceSizeText,picSizeText;
	private ImageView userLogo,toWeixinRedPoint;
	private RelativeLayout userInfoBtn,setPswBtn,tongYongBtn,guanFangHuoDongBtn,toWeiXinBtn,helpBtn,evaluateBtn,aboutZuoerBtn,yingyongbaoBtn,delCacheBtn,delPicBtn;
	private ImageView huoDongLine;
	ZuoErApplication application;
    PopupWindow popupWindow;
    LayoutInflater inflater;
    ProgressDialog progressDialog;
    CustomDialog delVoiceDialog,delPicDialog;
    /**
     * Alias for the activity so the anonymous listeners, handler and threads can pass it where a
     * Context or the activity itself is needed.
     */
    ZuoErSettingAction context = ZuoErSettingAction.this;
    String TAG = "ZuoerSettingAction";
    
	/*
	 * 初始化
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The application object holds the logged-in user, the cache directory paths and the
		// server config that nearly every method here reads.
		application = (ZuoErApplication) this.getApplication();
		setContentView(R.layout.zuoer_setting);

		// The inflater must be set before init(), which uses it to build the password popup's
		// content.
		inflater=getLayoutInflater();
		init();
	}

	/*
	 * 自定义对话框
	 */
	CustomDialog customDialog = null;
	
	/**
	 * Binds views and attaches the one shared click listener to every row. Also builds the two
	 * cleanup confirmation dialogs, the bottom password popup and the reset-mail confirmation
	 * dialog, so later code can show them without null checks.
	 */
	private void init() {

		leftBtn = (Button) findViewById(R.id.zuoer_top_left_btn);
		rightBtn = (Button) findViewById(R.id.zuoer_top_right_btn);
		title = (TextView) findViewById(R.id.zuoer_top_center_txt);
		  
		title.setText("设置");
		leftBtn.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		
		userLogo = (ImageView)findViewById(R.id.zuoer_setting_userinfo_head);
		toWeixinRedPoint = (ImageView)findViewById(R.id.to_weixin_red_point);
		
		SynGetImg synImg = new SynGetImg(application);
		 //调用远程线程获取网络图片
 		if(!application.user.avatar.equals("")){
 			// The avatar is requested only when the user has one. The drawable arrives later
 			// through imageCallBack, which sets it on userLogo.
 			synImg.getImagesync(application.user.avatar+ImageSize.SMALL_IMG, "", ImageSize.RECT_5, this);
 		}
		
		userInfoBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_userinfo);
		setPswBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_password);
		tongYongBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_tongyong);
		guanFangHuoDongBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_huodong);
		toWeiXinBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_toWeiXin);
		huoDongLine = (ImageView)findViewById(R.id.huodong_line);
		helpBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_help);
		evaluateBtn= (RelativeLayout)findViewById(R.id.zuoer_setting_evaluate);
		aboutZuoerBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_about);
		yingyongbaoBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_yingyongbao);
		delCacheBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_cache);
		delPicBtn = (RelativeLayout)findViewById(R.id.zuoer_setting_delpic);
		
		voiceSizeText = (TextView)findViewById(R.id.zuoer_setting_cache_voicesize_text);
		picSizeText = (TextView)findViewById(R.id.zuoer_setting_delpic_picsize_text);
		
		userInfoBtn.setOnClickListener(listener);
		setPswBtn.setOnClickListener(listener);
		tongYongBtn.setOnClickListener(listener);
		guanFangHuoDongBtn.setOnClickListener(listener);
		toWeiXinBtn.setOnClickListener(listener);
		helpBtn.setOnClickListener(listener);
		evaluateBtn.setOnClickListener(listener);
		aboutZuoerBtn.setOnClickListener(listener);
		yingyongbaoBtn.setOnClickListener(listener);
		delCacheBtn.setOnClickListener(listener);
		delPicBtn.setOnClickListener(listener);
		
		//清除语音缓存
		delVoiceDialog = new CustomDialog(this);
		delVoiceDialog.setData(true);
		delVoiceDialog.setMessage("清空手机上所有聊天记录和收到的歌曲？");
		delVoiceDialog.setTitle("提示");
		// Both buttons share one listener, which tells them apart by the which argument it
		// receives.
		delVoiceDialog.setBtn1("是",onClearVoiceClickListener);
		delVoiceDialog.setBtn2("否",onClearVoiceClickListener);
		
		//清除歌词、图片缓存
		delPicDialog = new CustomDialog(this);
		delPicDialog.setData(true);
		delPicDialog.setMessage("清空手机上所有歌词和图片缓存？");
		delPicDialog.setTitle("提示");
		delPicDialog.setBtn1("是",onClearPicClickListener);
		delPicDialog.setBtn2("否",onClearPicClickListener);
		
		
		View view=inflater.inflate(R.layout.zuoer_alter_password, null);
        // The popup spans the full screen width, takes a fixed height from a dimension resource,
        // and closes on an outside touch.
        popupWindow=new PopupWindow(context);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.setWidth(dm.widthPixels);
        popupWindow.setHeight(getResources().getDimensionPixelOffset(R.dimen.alter_password_h));
        popupWindow.setContentView(view);
        //点击外部让它消失 这个是true 。
        popupWindow.setOutsideTouchable(true);
		
		customDialog = new CustomDialog(context);
		customDialog.setBtn1("取消", onSendClickListener);
		customDialog.setBtn2("发送", onSendClickListener);
		
		// The email is baked into the message here, so it reflects the user's email at the time
		// the screen was created.
		String messageString = "密码重置邮件将发送到"+application.user.email+"，如果未能收取邮件，请检查 垃圾邮件";
		
		customDialog.setMessage(messageString);
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在发送...");
		
	}
	
    /**
     * Dispatches on the tapped view's id. A fresh Intent is made per click and filled only by rows
     * that open a screen inside the app. Ids not listed here fall through and do nothing.
     */
    View.OnClickListener listener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			//个人信息
			case R.id.zuoer_setting_userinfo:
				intent.setClass(context,ZuoerSetUserInfo.class);
				ZuoErSettingAction.this.startActivity(intent);
			    break;
			//修改密码
			case R.id.zuoer_setting_password:
		        // Anchored to the decor view so the popup slides up from the bottom of the whole
		        // window.
		        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				break;
			//通用设置
			case R.id.zuoer_setting_tongyong:
				intent.setClass(context,ZuoerSetUtilSet.class);
				ZuoErSettingAction.this.startActivity(intent);
				break;
				
			//官方活动
			case R.id.zuoer_setting_huodong:
				// Opens the event page in a viewer with the user id and event id. It then stores
				// that event id under "eventID", so onResume hides this row from then on. onResume
				// makes the row visible only when the config exists, which this code relies on.
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse("http://www.app.example/home/index/events?user_id="+application.user.user_id+"&event_id="+application.systemDefaultConfigBean.eventId);
				intent.setData(content_url);
				ZuoErSettingAction.this.startActivity(intent);
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor pEdit = prefs.edit();
				pEdit.putInt("eventID", application.systemDefaultConfigBean.eventId);
				pEdit.commit();
				break;
			//TowWeiXin
			case R.id.zuoer_setting_toWeiXin:
				Intent i = new Intent();
				i.setClass(context, ZuoErSongToWeixinLoading.class);
				ZuoErSettingAction.this.startActivity(i);
				break;
			//意见反馈
			case R.id.zuoer_setting_help:
				intent.setClass(context,ZuoerSetFeedBack.class);
				ZuoErSettingAction.this.startActivity(intent);
				break;
			//支持坐耳
			case R.id.zuoer_setting_evaluate:
				// Rating is routed through GotoMarket, which catches the case where no app can
				// open the store link.
				GotoMarket();
				break;
			//关于坐耳
			case R.id.zuoer_setting_about:
				intent.setClass(context,ZuoerSetAbout.class);
				ZuoErSettingAction.this.startActivity(intent);
				break;
			//应用宝
			case R.id.zuoer_setting_yingyongbao:
				Uri uri = Uri.parse("http://a.wap.myapp.com/and2/s?aid=detail&appid=YOUR_APP_ID");   
				Intent it = new Intent(Intent.ACTION_VIEW, uri);   
				startActivity(it);
				break;
			//清除语音缓存
			case R.id.zuoer_setting_cache:
				delVoiceDialog.show();
				break;
			//清除图片缓存
			case R.id.zuoer_setting_delpic:
				delPicDialog.show();
				break;
			}
		}
	};
	
	private DialogInterface.OnClickListener onClearVoiceClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button starts a cleanup. The size text changes at once and stays
			// until handler message 2 replaces it.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				voiceSizeText.setText("正在清理...");
				clearVoice();
			}
			dialog.dismiss();
		}
	};
	
	private DialogInterface.OnClickListener onClearPicClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Same pattern as the voice dialog; handler message 3 ends the "cleaning" state.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				picSizeText.setText("正在清理...");
				clearPic();
			}
			dialog.dismiss();
		}
	};
	
	
	private DialogInterface.OnClickListener onSendClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which != DialogInterface.BUTTON_POSITIVE) {
				// Code 113 makes the handler build the reset request and start a worker thread for
				// it.
				handler.sendEmptyMessage(113);
			}
			dialog.dismiss();
		}
	};
	
	@Override
	public void imageCallBack(String url, SoftReference<Drawable> imageDrawable) {
		// Both checks are needed: the reference may be null, or the soft reference may already
		// have been cleared by the garbage collector.
		if (imageDrawable != null && imageDrawable.get()!=null) {
			userLogo.setImageDrawable(imageDrawable.get());
		}
	}
	
	/**
	 * Blanks the saved username and password, closes the XMPP connection and starts the login
	 * screen. It finishes the hosting parent activity as well as this one, so back navigation
	 * cannot return to the logged-in screens, and clears the user and stops the local service.
	 */
	public void onLogout(View view) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor dEditor = prefs.edit();
		dEditor.putString("username", "");
		dEditor.putString("password", "");
		dEditor.commit();
		XmppTool.closeConnection();
		Intent intent = new Intent();
		intent.setClass(context, ZuoErLoginAction.class);
		  context.startActivity(intent);
		    
             context.getParent().finish();
           
		    application.user = null;
		    application.localService.stopSelf();
		    context.finish();
	}
	
	private void GotoMarket() {
		try {
			Uri blogUri = Uri.parse(context.getString(R.string.app_market_url));
			Intent it = new Intent(Intent.ACTION_VIEW, blogUri);
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			TOOLS.showMsg(context, "没有找到android市场软件");
		}
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs there. The worker
	 * threads post only codes to it, never touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 发送密码重置邮件请求
			case 113:
					// The thread receives this handler and the action code 113 along with a JSON
					// body holding the user's email as "username".
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = msg.what;
					
					JSONObject data = new JSONObject();
					try {
						data.put("username", application.user.email);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					thread.data = data;
					thread.start();
				break;
			case -113:
				TOOLS.showMsg(context, "发送成功");
				break;
			case 0:
				if(msg.obj!=null){
					TOOLS.showMsg(context, ""+msg.obj);
				}
				break;
			case 1:
				// Text is updated only for sizes that were computed. If the voice directory is
				// missing, voiceSize stays null and the old text remains.
				if (voiceSize != null && !voiceSize.equals("")) {
					voiceSizeText.setText(voiceSize);
				}
				if (picSize != null  && !picSize.equals("")) {
					picSizeText.setText(picSize);
				}
				break;
			case 2:
				// Clearing the flag lets the next onResume measure the directories again.
				isVoiceCleaning = false;
				TOOLS.showMsg(context, "清理完毕");
				voiceSizeText.setText("0.00B");
				break;
			case 3:
				isPicCleaning = false;
				TOOLS.showMsg(context, "清理完毕");
				picSizeText.setText("0.00B");
				break;
			}
		}
	};
	
	/**
	 * Written by the measuring thread and read on the main thread once message 1 arrives.
	 */
	private String voiceSize = null;
	private String picSize = null;
	/**
	 * The voice size comes from the voice directory alone. The picture size is the sum of the
	 * image, temp and lyric directories, and a missing directory or a failed read adds 0. Example:
	 * images 2,097,152 bytes, temp missing, lyrics 524,288 bytes gives 2,621,440 bytes passed to
	 * FormatFileSize.
	 */
	private void getFileSize() {
		new Thread() {
			@Override
			public void run() {
				File file = new File(application.voicePath);
				if (file.exists() && file.isDirectory()) {
					try {
						voiceSize = GetFileSize.FormatFileSize(GetFileSize.getFileSizes(file));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				long size = 0;
				file = new File(application.imgPath);
				if (file.exists() && file.isDirectory()) {
					try {
						size = GetFileSize.getFileSizes(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				file = new File(application.tempPath);
				if (file.exists() && file.isDirectory()) {
					try {
						size += GetFileSize.getFileSizes(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				file = new File(application.lrcPath);
				if (file.exists() && file.isDirectory()) {
					try {
						size += GetFileSize.getFileSizes(file);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				picSize = GetFileSize.FormatFileSize(size);
				handler.sendEmptyMessage(1);
			}
		}.start();
	}
	
	/**
	 * While either flag is true, onResume skips measuring so a partial size cannot overwrite the
	 * "cleaning" text.
	 */
	private boolean isVoiceCleaning = false, isPicCleaning = false;
	/**
	 * Deletes the top-level entries of the voice directory and clears the current user's message
	 * and user data plus all contacts. It sets "isUploadContact" to false and then re-adds the
	 * current user's record, so the logged-in user's own data is present after the wipe. Ends by
	 * posting 2.
	 */
	private void clearVoice() {
		
		new Thread() {
			@Override
			public void run() {
				isVoiceCleaning = true;
				File file = new File(application.voicePath);
				File tempFile = null;
				String[] tempList = null;
				if (file.exists() && file.isDirectory()) {
					tempList = file.list();
					for (String fileName : tempList) {
						// File.delete removes files and empty directories only, so a non-empty
						// subdirectory is left in place.
						tempFile = new File(application.voicePath+"/"+fileName);
						if (file.exists()) {
							tempFile.delete();
						}
					}
				}
				
				MessageBll.ClearMyMessageData(context, application.user.username) ;
				UserBll.ClearMyUserData(context, application.user.username);
				  
				ContactDal.ClearContactData(context);
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor pEdit = pref.edit();
				pEdit.putBoolean("isUploadContact", false);
				pEdit.commit();
				
				// Re-inserted after ClearMyUserData wiped it, keyed by the same username.
				UserBll uBll = new UserBll(context);
				List<ZuoerUser> list = new ArrayList<ZuoerUser>();
				list.add(application.user);
				uBll.addUser(list, application.user.username);
				uBll.close();
				handler.sendEmptyMessage(2);
			}
		}.start();
	}
	
	/**
	 * Applies the same top-level deletion to the image, temp and lyric directories in turn, then
	 * posts 3 so the handler resets the flag and the text.
	 */
	private void clearPic() {
		new Thread() {
			@Override
			public void run() {
				isPicCleaning = true;
				File file = new File(application.imgPath);
				File tempFile = null;
				String[] tempList = null;
				if (file.exists() && file.isDirectory()) {
					tempList = file.list();
					for (String fileName : tempList) {
						tempFile = new File(application.imgPath+"/"+fileName);
						if (file.exists()) {
							tempFile.delete();
						}
					}
				}
				file = new File(application.tempPath);
				if (file.exists() && file.isDirectory()) {
					tempList = file.list();
					for (String fileName : tempList) {
						tempFile = new File(application.tempPath+"/"+fileName);
						if (file.exists()) {
							tempFile.delete();
						}
					}
				}
				file = new File(application.lrcPath);
				if (file.exists() && file.isDirectory()) {
					tempList = file.list();
					for (String fileName : tempList) {
						tempFile = new File(application.lrcPath+"/"+fileName);
						if (file.exists()) {
							tempFile.delete();
						}
					}
				}
				handler.sendEmptyMessage(3);
			}
		}.start();
	}
	
	
	// 提交忘记密码请求
		public void forgotPassword(View view) {
			// Shows the reset-mail confirmation and closes the password popup so the two are not
			// on screen together.
			customDialog.show();
			popupWindow.dismiss();
		}

		
		@Override
		public void onResume() {
			super.onResume();
			// Sizes are re-measured on every resume, which also refreshes them after returning
			// from other screens.
			if (!isVoiceCleaning && !isPicCleaning) {
				getFileSize();
			}
			//官方活动显示判断
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// A missing key reads as 1. An event is shown only when the stored id is below the
			// configured one, e.g. stored 1 and config 3 shows it, config 1 hides it. Opening the
			// event stores the current id, so the entry hides on the next resume. Without a
			// config it hides.
			int eventId = prefs.getInt("eventID", 1);
			
			// A missing config always hides the event row, whatever is stored.
			if(application.systemDefaultConfigBean!=null&&eventId<application.systemDefaultConfigBean.eventId){
                     guanFangHuoDongBtn.setVisibility(View.VISIBLE);
                     huoDongLine.setVisibility(View.VISIBLE);
			}else{
				 guanFangHuoDongBtn.setVisibility(View.GONE);
				 huoDongLine.setVisibility(View.GONE);
			}
			
		    if(application.systemDefaultConfigBean!=null){
		    	if(application.systemDefaultConfigBean.toWeixinList!=null&&application.systemDefaultConfigBean.toWeixinList.size()>0){
					   //红点显示
					   for(int i=0;i<application.systemDefaultConfigBean.toWeixinList.size();i++){
						   // Times are compared in seconds since the epoch, and both bounds are
						   // exclusive. For each entry active now, the dot shows when the stored
						   // "toWeixinId" (default 0) differs from the entry's id. A later active
						   // entry overrides an earlier one, and with none active the visibility
						   // is left unchanged. Example: start 100, end 200, now 150, stored 0, id
						   // 5 makes the dot visible.
						   if(Long.valueOf(application.systemDefaultConfigBean.toWeixinList.get(i).startTime)<System.currentTimeMillis()/1000
								   &&Long.valueOf(application.systemDefaultConfigBean.toWeixinList.get(i).endTime)>System.currentTimeMillis()/1000){  
							   int id = prefs.getInt("toWeixinId", 0);
							
							   if(id!=application.systemDefaultConfigBean.toWeixinList.get(i).toWeixinId){
								   toWeixinRedPoint.setVisibility(View.VISIBLE);
							   }else{
								   toWeixinRedPoint.setVisibility(View.GONE);
							   }
						   }
					   }
				   }
		    	
		    }
		    
		}
		
		
		@Override
		public void onPause() {
			super.onPause();
			// The popup is closed on pause so it is not left showing over the window after the
			// activity leaves the foreground.
			if(popupWindow.isShowing()){
				popupWindow.dismiss();
			}
		}
      
		//修改密码
		public void alterPassword(View view){
			// Opens the password-change screen, then dismisses the popup that offered it.
			Intent intent = new Intent();
			intent.setClass(context,ZuoerSetPassword.class);
			ZuoErSettingAction.this.startActivity(intent);
			popupWindow.dismiss();
			
		}
		
		//取消修改密码
		public void onCancle(View view){
		    // Cancel only closes the popup; nothing else in the password flow is touched.
		    popupWindow.dismiss();
		}
}
