/*
 * Main tab screen that hosts five tab activities, switched by five radio buttons, with three badge
 * icons over the tab bar. onCreate places the badges, registers a broadcast receiver, starts a
 * version check whose reply goes to mHandler, builds the tabs, binds ZuoErService and starts the
 * map manager. Its location listener stores coordinates on the application. onResume registers
 * location updates and posts mRunnable, which works out each badge's visibility from local
 * databases and preferences. onPause undoes the location setup, and onDestroy unregisters the
 * receiver and unbinds the service.
 */
package com.garnoria.android.main;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErFriendAction;
import com.garnoria.android.action.ZuoErMessageAction;
import com.garnoria.android.action.ZuoErNearAction;
import com.garnoria.android.action.ZuoErPersonalPageAction;
import com.garnoria.android.action.ZuoErSettingAction;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ZuoerMain extends TabActivity implements
		CompoundButton.OnCheckedChangeListener {
	private ZuoErApplication application;
	private ZuoerMain context;
	private ImageView firstIco,secondIco,thridIco;
	private TabHost mHost;
	private boolean resumed = true;
 	private ZuoErThread thread;
	ZuoErService localService;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which follows.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		application = (ZuoErApplication) getApplication();
		context = this;
		setContentView(R.layout.maintabs);
		firstIco=(ImageView) findViewById(R.id.zuoer_maintabs_first_ico);
		secondIco=(ImageView) findViewById(R.id.zuoer_maintabs_second_ico);
		thridIco=(ImageView) findViewById(R.id.zuoer_maintabs_thrid_ico);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The screen is split into fifths, and each badge sits a third of a fifth left of the
		// right edge of its tab. With a 720 px width, oneDur is 144, so the paddings are 240, 384
		// and 672 for the second, third and fifth tabs.
		int oneDur=dm.widthPixels/5; 
		firstIco.setPadding(oneDur*2-oneDur/3, 0, 0, 0);
		secondIco.setPadding(oneDur*3-oneDur/3, 0, 0, 0);
		thridIco.setPadding(oneDur*5-oneDur/3, 0, 0, 0);
		IntentFilter myIntentFilter = new IntentFilter();
		// Broadcasts with this action reach mBroadcastReceiver, where type 1 with action 1 shows
		// the first badge.
		myIntentFilter.addAction("com.zuoer.android");
		registerReceiver(mBroadcastReceiver, myIntentFilter); 
		getVersion();
		initTabs();
		initRadios();
		setupIntent();
		
		Intent bindIntent = new Intent(this,ZuoErService.class);
		bindService(bindIntent, mConnection,Context.BIND_AUTO_CREATE);
		application = (ZuoErApplication) getApplication();
		// One map manager is kept on the application and reused when this activity is created
		// again.
		if (application.mBMapMan == null) {
			application.mBMapMan = new BMapManager(getApplication());
			application.mBMapMan.init(application.mStrKey, new ZuoErApplication.MyGeneralListener());
		}
		application.mBMapMan.start();
		// Only created here. onResume registers it and onPause removes it.
		mLocationListener = new LocationListener() {
			
			@Override
			public void onLocationChanged(Location location) {			
				if(location != null){
					String temp1 = location.getLongitude() + "";
					String temp2 = location.getLatitude() + "";
					// Compares the string forms, so the application's coordinates change only when
					// either value differs.
					if(!temp1.equals(application.longitude)||!temp2.equals(application.latitude)){
						application.longitude =  location.getLongitude() + "";
						application.latitude = location.getLatitude() + "";	
						Log.e("main", "您当前的位置:经度:"+application.longitude+"纬度:"+application.latitude);
						if(!application.longitude.equals("")){
						}
					}
				}
			}
		};
	}
	
	/**
	 * For each entry it requests the image, whose callback discards it. If the current Unix second
	 * lies strictly between the entry's startTime and endTime, and the stored "toWeixinId" differs
	 * from the entry's id, it shows the third badge. It never hides that badge, so it can only add
	 * to what mRunnable just set.
	 */
	private void getToWeixinImg(){
		SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(context);
		if(application.systemDefaultConfigBean!=null&&application.systemDefaultConfigBean.toWeixinList!=null){
			if(application.systemDefaultConfigBean.toWeixinList.size()>0){
				for(int i=0;i<application.systemDefaultConfigBean.toWeixinList.size();i++){
					new SynGetImg(application).getImagesync(application.systemDefaultConfigBean.toWeixinList.get(i).toWeixinImg+ImageSize.SELF_IMG, "", 0, new ImgCallback());
					if(Long.valueOf(application.systemDefaultConfigBean.toWeixinList.get(i).startTime)<System.currentTimeMillis()/1000
							&&Long.valueOf(application.systemDefaultConfigBean.toWeixinList.get(i).endTime)>System.currentTimeMillis()/1000){
						int id=p.getInt("toWeixinId", 0);
						if(id!=application.systemDefaultConfigBean.toWeixinList.get(i).toWeixinId){
							thridIco.setVisibility(View.VISIBLE);
						}
					}
				}
			}
			}
	}
	
	/**
	 * Builds a voice folder for each user on external storage. mkdirs also creates missing parent
	 * folders. Needs application.user to be set.
	 */
	private void initVoicePath() {
		application.voicePath = Environment.getExternalStorageDirectory()
				+ "/zuoer/voice/" + application.user.user_id;

		File file = new File(application.voicePath);
		if(!file.exists()) {
			file.mkdirs();
		}
	}
		
	
	/**
	 * If put fails, the error is only logged and the thread still starts with the empty object.
	 * The thread is given mHandler to report through.
	 */
	private void getVersion(){
		JSONObject js=new JSONObject();
		try {
			js.put("version_code", ZuoErApplication.versionCode);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread=new ZuoErThread(mHandler);
		thread.action=OPT.GET_VERSION;
		thread.data=js;
		thread.start();
	}
	
	private String updateUrl=null;
	private String updateVersion=null;
	private String updateTime=null;
	private String updateMessage=null;
	private CustomDialog updateDialog=null;
	private void showUpdateDialog(String title,String msg){
		Pattern p = Pattern.compile("<br/>");
		String s ="";
		// The message text marks line breaks with "<br/>", which the dialog needs as newlines.
		s=p.matcher(msg).replaceAll("\n");
		updateDialog=new CustomDialog(context);
		updateDialog.setTitle(title);
		// Both buttons share onClickListener, which tells them apart by the which argument.
		updateDialog.setBtn1("忽略本次", onClickListener);
		updateDialog.setBtn2("立即更新",onClickListener);
		updateDialog.setMessage(s);
		updateDialog.show();
	
		
	}
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {   
			int type=intent.getIntExtra("type", 0);
			switch(type){
			case 1:
				int action=intent.getIntExtra("action", 0);
				if(action==1){
					firstIco.setVisibility(View.VISIBLE);
				}
				break;
			}			
		}
	};
	
	@Override
	protected void onResume() {		
		initVoicePath();
		ZuoErApplication app = (ZuoErApplication)getApplication();
		app.mBMapMan.getLocationManager().requestLocationUpdates(mLocationListener);
		app.mBMapMan.start();
		
		// mHandler is created on the main thread, so mRunnable runs there and may change views
		// directly.
		mHandler.post(mRunnable);
		resumed = true;
		super.onResume();
	}	
	
	
	private void initTabs() {
		mHost = getTabHost();
	}

	private void initRadios() {
		RadioButton r1 = (RadioButton) findViewById(R.id.radio_button0);
		r1.setOnCheckedChangeListener(this);
		r1.setChecked(true);

		RadioButton r2 = (RadioButton) findViewById(R.id.radio_button1);
		r2.setOnCheckedChangeListener(this);
		
		RadioButton r3 = (RadioButton) findViewById(R.id.radio_button2);
		r3.setOnCheckedChangeListener(this);
		
		RadioButton r4 = (RadioButton) findViewById(R.id.radio_button3);
		r4.setOnCheckedChangeListener(this);
		
		RadioButton r5 = (RadioButton) findViewById(R.id.radio_button4);
		r5.setOnCheckedChangeListener(this);
	}

	/**
	 * Tags must match the ones onCheckedChanged passes to setCurrentTabByTag.
	 */
	private void setupIntent() {
		this.mHost.addTab(buildTabSpec("near", "aaaa", new Intent(this,
				ZuoErNearAction.class)));
		this.mHost.addTab(buildTabSpec("message", "bbbbbb", new Intent(this,
				ZuoErMessageAction.class)));
		this.mHost.addTab(buildTabSpec("friend", "bbbbbb", new Intent(this,
				ZuoErFriendAction.class)));
		this.mHost.addTab(buildTabSpec("userinfo", "bbbbbb", new Intent(this,
				ZuoErPersonalPageAction.class)));
		this.mHost.addTab(buildTabSpec("set", "bbbbbb", new Intent(this,
				ZuoErSettingAction.class)));
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Buttons that become unchecked also fire this listener, so they are filtered out here.
		if (isChecked) {
			switch (buttonView.getId()) {
			case R.id.radio_button0:
				this.mHost.setCurrentTabByTag("near");
				break;
			case R.id.radio_button1:
				this.mHost.setCurrentTabByTag("message");
				break;
			case R.id.radio_button2:
				this.mHost.setCurrentTabByTag("friend");
				break;
			case R.id.radio_button3:
				this.mHost.setCurrentTabByTag("userinfo");
				break;
			case R.id.radio_button4:
				this.mHost.setCurrentTabByTag("set");
				break;
			}
		}
	}

	private TabHost.TabSpec buildTabSpec(String tag, String resLabel,
			final Intent content) {
		return this.mHost.newTabSpec(tag).setIndicator(resLabel).setContent(
				content);
	}
	
	
	
	private ServiceConnection mConnection=new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {

			 // The binder is cast to ZuoErService.LocalBinder, and the service is also put on the
			 // application for other code.
			 localService=((ZuoErService.LocalBinder) localBinder).getService();
			 application.localService = localService;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {

			// Only the activity's field is cleared. application.localService keeps what
			// onServiceConnected stored.
			localService=null;
		}
		
	};
	

	DialogInterface.OnClickListener onClickListener=new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
			// BUTTON_POSITIVE only logs. Any other button opens updateUrl with ACTION_VIEW, and
			// any exception from parsing or starting it is dropped.
			if(which==DialogInterface.BUTTON_POSITIVE){
				Log.e("tag", "-1");
			}else{
				try{
					Intent it = new Intent();
				    it.setAction(Intent.ACTION_VIEW);
				    Uri content_url = Uri.parse(updateUrl);
				    it.setData(content_url);
				    startActivity(it);
				}catch(Exception ex){
					
				}
			}
			// The dialog is closed on both branches.
			dialog.dismiss();
		}
	};
	
	 Handler mHandler = new Handler(){

			public void handleMessage(Message msg) {
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				switch (msg.what) {
				case 1:
					
					// Sent by mRunnable when there are unread messages.
					firstIco.setVisibility(View.VISIBLE);
					break;
					// Handled only when arg1 is 1. All four keys are read before the dialog is
					// shown.
					case -207:
						if(msg.arg1==1){
							JSONObject js=(JSONObject) msg.obj;
							// The dialog shows only when every key is there. If one is missing,
							// the fields read before it keep their new values and no dialog shows.
							try {
								updateUrl=js.getString("url");
								updateVersion=js.getString("version");
								updateTime=js.getString("date");
								updateMessage=js.getString("message");
								showUpdateDialog("版本更新:"+updateVersion,updateMessage);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						break;
						case -106:
							UserDal uDal=new UserDal(context);
							// The list is written to the user database for the current user. The
							// second badge then follows hasUpdate, and the DAL is closed
							// afterwards.
							uDal.SynchronyData2DB((ArrayList)msg.obj, application.user.username);
							if(uDal.hasUpdate(application.user.username) ){
								secondIco.setVisibility(View.VISIBLE);
							}else{
								secondIco.setVisibility(View.GONE);
							};
							uDal.Close();
							break;
				}
			}
		};
		
		Runnable mRunnable=new Runnable() {

			@Override
			public void run() {
				// The first badge is shown through a message back to mHandler's case 1 but hidden
				// directly, and the second is set directly from UserDal.
				MessageBll mBll=new MessageBll(context);
				if(mBll.getUnreadStrangerMessagesCount(application.user.username)>0|| mBll.getUnreadFriendMessagesCount(application.user.username)>0){
					Message msg = mHandler.obtainMessage();
					msg.what = 1;
					msg.sendToTarget();
				}else{
					firstIco.setVisibility(View.GONE);
				}
				mBll.close();
				UserDal uDal=new UserDal(context);
				if(uDal.hasUpdate(application.user.username)){
					secondIco.setVisibility(View.VISIBLE);
				}else{
					secondIco.setVisibility(View.GONE);
				}
				uDal.Close();
				SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(context);
				// With no stored value the default is 1. The third badge shows when the stored id
				// is below the config's eventId: stored 3 with config 5 shows it, stored 5 with
				// config 5 hides it. Unlike getToWeixinImg, this reads systemDefaultConfigBean
				// without a null check.
				int id=p.getInt("eventID", 1);
				if(id<application.systemDefaultConfigBean.eventId){
					thridIco.setVisibility(View.VISIBLE);
				}else{
					thridIco.setVisibility(View.GONE);
				}
				getToWeixinImg();
			}
		};
		
		@Override
		protected void onPause() {
			ZuoErApplication app = (ZuoErApplication)getApplication();
			// Reverses onResume's registration so no location updates arrive while paused.
			app.mBMapMan.getLocationManager().removeUpdates(mLocationListener); 
			app.mBMapMan.stop();	
			resumed = false;
			super.onPause();
		}
		
		@Override
		protected void onDestroy() {
			// Pairs with the registerReceiver and bindService calls in onCreate.
			unregisterReceiver(mBroadcastReceiver);
			unbindService(mConnection);
			super.onDestroy();
		}
		
		/**
		 * Empty callback: getToWeixinImg requests images through it and nothing is done with the
		 * result.
		 */
		public class ImgCallback implements SynGetImg.CallBack {
			
			@Override
			public void imageCallBack(String id, SoftReference<Drawable> drawable) {
			}
		}
			
	LocationListener mLocationListener = null;//onResume时注册此listener，onPause时需要Remove	

}
