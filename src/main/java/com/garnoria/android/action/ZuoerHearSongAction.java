/*
 * Shows one song message that another user sent: the singer's profile and location, a cover image,
 * playback with an elapsed/total time display, and actions to reply, add the singer as a friend,
 * collect or uncollect the song, and share it to WeChat. The voice plays from a local file. If
 * that file is missing, it is first requested on a ZuoErThread. The result of that request, and
 * every other background result, comes back to the private `handler` as a numbered message. The
 * same handler also carries time updates and the speaker/earpiece notices raised by the proximity
 * listener, which is registered in onResume and removed in onPause. Collection state lives in
 * info._collect_id and the local CollectSongDal table, and the two are kept in step by the -226
 * and -227 handler cases.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.welvelix.client.FormClient;
import com.welvelix.client.util.XmppTool;
import com.welvelix.client.util.ZuoErChat;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.dal.CollectSongDal;
import com.garnoria.android.dal.NearDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.imagescale.ImageScaleActivity;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also receives SynGetImg callbacks; both the avatar load and the background load
 * report back to imageCallBack on this instance.
 */
public class ZuoerHearSongAction extends StatActivity implements SynGetImg.CallBack {

    TextView songerLocation;//歌唱者位置
    TextView songerAge;//歌唱者基本信息
    TextView songer;//歌唱者
    TextView songernickname;//歌唱者昵称
    LinearLayout shareBtn;//分享按钮
    TextView songName;//歌曲名
    TextView songTime;//播放时间
    TextView songContent;//回复内容
    ImageView songerLogo;//歌唱者头像
    ImageView playBtn;//歌曲按钮
    LinearLayout replyBtn;//回复按钮
    LinearLayout addFriendBtn;//加好友按钮
    LinearLayout collectBtn;
    RelativeLayout background;
    
    TextView addfriendText;
    TextView loadingText;
    TextView collectText;
   
    ZuoErApplication application = null;
    /**
     * The message passed in under "info"; its _collect_id field is changed here to track whether
     * the song is collected.
     */
    MessageModel  info;
    /**
     * When this equals "FormClient", reply closes the screen and the collect button stays visible;
     * otherwise reply opens a chat and collect is hidden.
     */
    String fromActivity = null;
    ZuoerHearSongAction context = this;
    
    /**
     * Starts as the message's voice URL path and is replaced by the downloaded local path in the
     * -205 handler case.
     */
    private  String voiceLocalPath = null;
    /**
     * Server-relative sound path sent as the fixed voice message in sendDefaultVoice.
     */
    private  String defaultVoiceUrl = "/sound/system/add_friends.amr";
    Button rightBtn;
    ProgressBar progressBar;
	private SensorManager sm;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before content is set; requesting after setContentView
    	// throws.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        //获取程序运行时设置为媒体音量
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.zuoer_hearsong); 
        application = (ZuoErApplication)getApplication();
        // The launching intent must carry a Bundle under "info" holding a serializable
        // MessageModel, or getSerializable is called on null and onCreate fails.
        Bundle bundle = getIntent().getBundleExtra("info");
        info = (MessageModel)bundle.getSerializable("info");
        fromActivity = getIntent().getStringExtra("from");
        // init runs before audioManager and sm are assigned; it uses neither, and both are first
        // needed by onResume and the sensor callback.
        init();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        //启动距离传感器的监听
		initAudioManager();
    }    
    @Override
    public void onPause() {
        //停止距离传感器的监听
		sm.unregisterListener(sensorEventListener);
		// Restores normal routing so the in-call mode set by the proximity listener does not
		// outlast the visible screen.
		audioManager.setMode(AudioManager.MODE_NORMAL);
		super.onPause();
    }
    /**
     * 注册距离传感器的监听
     */
    private void initAudioManager() {
		// Paired with the unregister in onPause, so proximity events arrive only while the screen
		// is in front.
		sm.registerListener(sensorEventListener, sm
				.getDefaultSensor(Sensor.TYPE_PROXIMITY),
				SensorManager.SENSOR_DELAY_UI);
	}
    /**
     * 不停监听传感器改变值，接近耳朵的时候，手机切换到听筒播放
     */
    public SensorEventListener sensorEventListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] its = event.values;
			if ((its != null) && (event.sensor.getType() == Sensor.TYPE_PROXIMITY)) {
				// For the proximity sensor, values[0] is a distance in centimetres; 3 or less
				// counts as held to the ear. Earpiece mode is entered only while playing, but
				// speaker mode is restored whether or not anything plays.
				if (its[0] <= 3.0) {
					if (mMediaPlayer != null&&mMediaPlayer.isPlaying()) {
						// The mode checks make one SHOW_SWITCH_BOX message per actual change
						// instead of one per sensor event; arg1 1 selects the earpiece text.
						if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
							audioManager.setMode(AudioManager.MODE_IN_CALL);
							handler.sendMessage(handler.obtainMessage(SHOW_SWITCH_BOX, 1, 0)) ;
						}
					}
				} else {
					if (audioManager.getMode() != AudioManager.MODE_NORMAL) {
						audioManager.setMode(AudioManager.MODE_NORMAL);
						handler.sendMessage(handler.obtainMessage(SHOW_SWITCH_BOX, 0, 0)) ;
					}
				}
			}
		}
		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};
    
    /**
     * 收到电话状态广播时，若正在播放则暂停
     */
    public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// play() toggles, so on a playing player this pauses it; an idle or absent player is
			// left alone.
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				play();
			}
		}
	};
    
    /**
     * Binds views, fills in singer and song details from info, starts the image loads, reads
     * friend and collect state from local tables, chooses which buttons show, builds the share
     * popup and registers the phone-state receiver.
     */
    void init(){
    	loadingText   = (TextView)findViewById(R.id.zuoer_play_song_loading);
    	addfriendText = (TextView)findViewById(R.id.zuoer_hearsong_addfriend_text);
    	background    = (RelativeLayout)findViewById(R.id.zuoer_hearsong_background);
    	switchText    = (TextView)findViewById(R.id.formclient_switch_text);
    	//根据设备的宽高比设置背景的高度
    	DisplayMetrics dm = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(dm); 
        int imgHeight = 0;
        // Examples: 720x1280 gives 0.5625, so the height is 720. 540x800 gives 0.675, so the
        // height is 432. 600x800 gives 0.75, so the height is 420. Wider screens take 0.6 of the
        // width.
        float scale = (float)dm.widthPixels/(float)dm.heightPixels;
        if(scale <= 0.66){
        	imgHeight = dm.widthPixels;
        }else if(scale >0.66 && scale <= 0.7){
        	imgHeight = (int)((dm.widthPixels)*0.8);
        }else if(scale >0.7 && scale <= 0.8){
        	imgHeight = (int)((dm.widthPixels)*0.7);
        }else if(scale >0.8){
        	imgHeight = (int)((dm.widthPixels)*0.6);
        }
        ViewGroup.LayoutParams params = background.getLayoutParams();
        params.height = imgHeight;
        background.setLayoutParams(params);
    	progressBar   = (ProgressBar)this.findViewById(R.id.zuoer_play_song_progressbar);
    	playBtn 	  = (ImageView)findViewById(R.id.zuoer_play_song_play_btn);

    	rightBtn = (Button)findViewById(R.id.top_right_btn);
    	rightBtn.setVisibility(View.GONE);
    	songer=(TextView)findViewById(R.id.center_title);
    	songernickname=(TextView)findViewById(R.id.zuoer_hearsong_nickname);
    	songer.setText(info.GetFromUserInfo().name);
    	songernickname.setText(info.GetFromUserInfo().name);
    	songerLocation=(TextView)findViewById(R.id.zuoer_hearsong_location);
    	songerAge=(TextView)findViewById(R.id.zuoer_hearsong_user_age_sex);
    	// Example: province "广东" and city "深圳" give "在广东深圳"; when province and city are the same
    	// text it is shown once; both empty give "未知".
    	if(info.GetFromUserInfo().province.equals("") && info.GetFromUserInfo().city.equals("")){
    		songerLocation.setText("未知");
    	}else if(info.GetFromUserInfo().province.equals(info.GetFromUserInfo().city)){
    		songerLocation.setText("在"+info.GetFromUserInfo().province);
    	}else{
    		songerLocation.setText("在"+info.GetFromUserInfo().province+info.GetFromUserInfo().city);
    	}
    	
    	
    	
    	songName=(TextView)findViewById(R.id.zuoer_play_song_name);
    	songTime=(TextView)findViewById(R.id.zuoer_play_song_time);
    	// Any "false" text is removed before the duration is parsed as milliseconds for the total
    	// time; an empty or non-numeric remainder makes parseLong throw here.
    	long duration = Long.parseLong(info.GetDuration().replace("false", ""));
    	String time = TOOLS.formatLongToTimeStr(duration);
    	songTime.setText("00:00/"+time);
    	songName.setText(info.GetTitle());
    	
    	// Gender "0" gets the male background; any other value, empty included, gets the female
    	// one.
    	if(info.GetFromUserInfo().gender.equals("0")){
    		songerAge.setBackgroundResource(R.drawable.roundrect_male_bg);
    	}else {
    		songerAge.setBackgroundResource(R.drawable.roundrect_female_bg);
    	}
    	songerAge.setText(info.GetFromUserInfo().age);
    	
    	songContent=(TextView)findViewById(R.id.zuoer_hearsong_content);
    	songerLogo=(ImageView)findViewById(R.id.zuoer_hearsong_head);
    	songContent.setText("为你唱的歌:"+info.GetTitle());

    	// 加载用户头像
    	SynGetImg synGetImg = new SynGetImg(application);
    	//判断用户的头像是否存在
		if(!info.GetFromUserInfo().avatar.equals("")){
			// The default head shows until the load returns; the tag is the exact key
			// imageCallBack compares, so only the callback for this URL replaces it.
			songerLogo.setImageResource(R.drawable.user_default_head);
			songerLogo.setTag(info.GetFromUserInfo().avatar + ImageSize.SMALL_IMG);
			synGetImg.getImagesync(info.GetFromUserInfo().avatar + ImageSize.SMALL_IMG,
					"", ImageSize.RECT_5, this);
		}
    	// Background order: message image, then configured default picture, then the bundled
    	// drawable; only the last hides the loading text at once, since no callback will follow.
    	if(!info.GetImgUrl().equals("")){
    		background.setTag(info.GetImgUrl() + ImageSize.BIG_IMG);
    		synGetImg.getImagesync(info.GetImgUrl() + ImageSize.BIG_IMG, "", 0, this);
    	}else{
    		if(application.systemDefaultConfigBean.defaultPicture != null
    				&& !application.systemDefaultConfigBean.defaultPicture.equals("")){
    			background.setTag(application.systemDefaultConfigBean.defaultPicture + ImageSize.BIG_IMG);
        		synGetImg.getImagesync(application.systemDefaultConfigBean.defaultPicture + ImageSize.BIG_IMG
        				, "", 0, this);
    		}else{
    			loadingText.setVisibility(View.GONE);
    			background.setBackgroundResource(R.drawable.song_default_img);
    		}
    	}
		voiceLocalPath = info.GetVoiceUrl();

    	replyBtn = (LinearLayout)findViewById(R.id.zuoer_hearsong_reply_btn);
    	addFriendBtn = (LinearLayout)findViewById(R.id.zuoer_hearsong_addfriend_btn);
    	shareBtn = (LinearLayout)findViewById(R.id.zuoer_hearsong_share_btn);
    	collectBtn = (LinearLayout)findViewById(R.id.zuoer_hearsong_collect_btn);
    	collectText = (TextView)findViewById(R.id.zuoer_hearsong_collect_text);
    	
    	// On the user's own message all four actions are hidden, whatever fromActivity says below.
    	if(info.GetFromUsername().equals(this.application.user.username)){
    		replyBtn.setVisibility(View.GONE);
    		addFriendBtn.setVisibility(View.GONE);
    		shareBtn.setVisibility(View.GONE);
    		collectBtn.setVisibility(View.GONE);
    	}
    	
    	UserDal uDal = new UserDal(context);
    	if(uDal.isFriend(info.GetFromUsername(), this.application.user.username)){
    		addfriendText.setText("已加为好友");
    	}
    	uDal.Close();
    	
    	CollectSongDal cDal=new CollectSongDal(context);
    	// Looked up by message id; a non-null, non-empty result means already collected, which
    	// collect() relies on to choose between collecting and uncollecting.
    	info._collect_id =cDal.getCollectIdByMsgId(String.valueOf(this.info.GetId()));
    	if(info._collect_id!=null && !info._collect_id.equals("")){
    		collectText.setText("已收藏");
    	}
    	cDal.Close();
    	
    	dialog=new ProgressDialog(context);
    	dialog.setCancelable(true);
    	
    	// Together with the check above, collect can only show when opened from FormClient for
    	// someone else's song, and reply only when opened from elsewhere.
    	if(fromActivity != null && fromActivity.equals("FormClient")){
    		replyBtn.setVisibility(View.GONE);
    	}else{
    		collectBtn.setVisibility(View.GONE);
    	}
    	
    	//share-pupup
        sharePopup = new PopupWindow(context);
        View contentView = getLayoutInflater().inflate(R.layout.share_popup_window, null);
        sharePopup.setAnimationStyle(R.style.AnimBottom);
        // Full screen width; share() anchors it to the bottom of the window.
        sharePopup.setWidth(dm.widthPixels);
        sharePopup.setHeight(getResources().getDimensionPixelOffset(R.dimen.alter_password_h));
        sharePopup.setContentView(contentView);
        sharePopup.setOutsideTouchable(true);
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("garnoria.phonestate");
        // Registered once per onCreate and unregistered in onDestroy, so the pair always matches.
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }
    
    public void onBack(View view) {
        finish();
    }
   
    public void playsong(View view) {
       play();
    }
    
    /**
     * Handler codes for the speaker/earpiece notice: SHOW displays it and schedules HIDE.
     */
    public static final int SHOW_SWITCH_BOX = 801; 
    public static final int HIDE_SWITCH_ACTION = 803;
    /**
     * 播放歌曲
     */
    void play(){
    	File file = new File(voiceLocalPath);
		// voiceLocalPath is still a server path until downloaded; code 205 asks the handler to
		// request it, and the spinner stays until the -205 or 0 case hides it. After download,
		// playback goes through startPlay, not this method.
		if(!file.exists()){
    		handler.sendEmptyMessage(205);
    		progressBar.setVisibility(View.VISIBLE);
    	}else{
	    	// The player is created and given a data source only once. Later calls just toggle
	    	// pause and start on that same source. startPlay() is the path that resets it onto a
	    	// new path. A file that can't be prepared releases the player and plays nothing.
	    	if(mMediaPlayer == null){
	    		mMediaPlayer = new MediaPlayer();
	        	mMediaPlayer.reset();
	        	try {
					mMediaPlayer.setDataSource(voiceLocalPath);
					mMediaPlayer.prepare();
					mMediaPlayer.setLooping(false);
				} catch (IllegalArgumentException | IllegalStateException | IOException e) {
					e.printStackTrace();
					mMediaPlayer.release();
					mMediaPlayer = null;
					return;
				}
	    	}
	    	// Pausing sets the play icon here; starting posts mRunnable so the elapsed time begins
	    	// updating.
	    	if(mMediaPlayer != null && mMediaPlayer.isPlaying()){
	    		mMediaPlayer.pause();
	    		playBtn.setBackgroundResource(R.drawable.play_white_btn);
	    	}else{
	    		mMediaPlayer.start();
	   			mHandler.post(mRunnable);
	   			playBtn.setBackgroundResource(R.drawable.pause_white_btn);
	    	}
    	}
    }
    /**
     * 开始播放
     */
    void startPlay(){
    	// Reuses or creates the player; reset discards any earlier source so the newly downloaded
    	// voiceLocalPath is loaded. Exceptions are only printed, which also skips the pause icon,
    	// yet the time runnable is still posted.
    	try{
    		if(mMediaPlayer == null){
    			mMediaPlayer = new MediaPlayer();
    		}
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(voiceLocalPath);
			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer.setLooping(false);
			playBtn.setBackgroundResource(R.drawable.pause_white_btn);
    	}catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
   		mHandler.post(mRunnable);
    }
   
    Handler mHandler = new Handler();
	/**
	 * Reschedules itself every 100 ms while playing and refreshes the time text; the first run
	 * that finds playback stopped, by pause or by the end of the song, sends code 2 and stops
	 * polling.
	 */
	Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			if (mMediaPlayer.isPlaying()) {  
				mHandler.postDelayed(mRunnable, 100);
				changeStatus(); 
			} else {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.sendToTarget();
			}

		}
	};
    /**
     * Position and total in milliseconds; updated only while playing, so after a pause the last
     * values remain.
     */
    private int CurrentTime = 0;
	private int CountTime = 0;
	/**
	 * 改变播放状态
	 */
	void changeStatus() {
		if (mMediaPlayer.isPlaying()) {
			CurrentTime = mMediaPlayer.getCurrentPosition();  
			CountTime = mMediaPlayer.getDuration();   
		}
		// Keeps elapsed from being shown past the total; e.g. 65000 of 180000 ms sends both values
		// formatted and joined by "/" as code 1.
		if (CurrentTime <= CountTime) { 
			String str1 = TOOLS.formatLongToTimeStr(CurrentTime);
			String str2 = TOOLS.formatLongToTimeStr(CountTime);
			Message msg = handler.obtainMessage();
			msg.obj = str1+"/"+str2;
			msg.what = 1;
			msg.sendToTarget();
		}
	}
	/**
	 * 回复用户
	 * @param view
	 */
    public void replyUser(View view) {
    	// Opened from FormClient, finishing returns to that chat instead of stacking a second one.
    	if(fromActivity != null && fromActivity.equals("FormClient")){
    		finish();
    	}else{
    		gotoChat();
    	}
    }
    /**
     * 加为好友
     * @param view
     */
    public void addFriend(View view){
    	// Checks the local friend table first; only a non-friend triggers the receive_add_friend
    	// request, whose result arrives as -120.
    	UserDal uDal = new UserDal(context);
    	if(uDal.isFriend(info.GetFromUsername(), this.application.user.username)){
    		TOOLS.showMsg(context, "已经是好友了");
    		uDal.Close();
    	}else{
    		uDal.Close();
    		JSONObject param = new JSONObject();
        	try {
    			param.put("username", application.user.username);
    			param.put("password", application.user.password);
    			param.put("friend_username", info.GetFromUsername());
    			param.put("nick", "");
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
        	ZuoErThread thread = new ZuoErThread(handler);
    		thread.action = OPT.receive_add_friend; //加好友
    		thread.data = param;
    		thread.start();
    	}
    }
    /**
	 * 发送默认语音
	 */
	private void sendDefaultVoice(){
		JSONObject sound = new JSONObject();
		try {
			sound.put("url", defaultVoiceUrl);
			sound.put("runtime", 5000);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject sender = new JSONObject();
		try {
			sender.put("user_id", application.user.user_id);
			sender.put("username", application.user.username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject js = new JSONObject();
		try {
			js.put("type", "message");
			js.put("relation", "friend");
			js.put("sound", sound);
			js.put("sender", sender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErChat zuoErChat = new ZuoErChat(handler);
		// Points the chat at the singer so sendMsg reaches them.
		zuoErChat.initMsgListener(info.GetFromUserInfo());
		if(application.isConnect(context)){
			if(XmppTool.isConnection()){
				zuoErChat.sendMsg(js.toString());
			}
		}
	}
	/**
	 * 通知对方歌曲已被收藏
	 */
	private void sendToUserForCollectSong(){
		JSONObject sender = new JSONObject();
		try {
			sender.put("user_id", application.user.user_id);
			sender.put("username", application.user.username);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject js = new JSONObject();
		try {
			js.put("type", "text");
			if(info.GetIsFriend()){
				js.put("relation", "friend");
			}else{
				js.put("relation", "stranger");
			}
			js.put("sender", sender);
			js.put("text", application.user.name+" 收藏了你为TA唱的 "+info.GetTitle());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErChat zuoErChat = new ZuoErChat(handler);
		zuoErChat.initMsgListener(info.GetFromUserInfo());
		if(application.isConnect(context)){
			if(XmppTool.isConnection()){
				zuoErChat.sendMsg(js.toString());
			}
		}
	}
	/**
     * 跳转到对话
     */
	private void gotoChat(){
		// Passes the singer's user info to FormClient under "info", in the same bundle shape this
		// screen receives.
		Intent intent = new Intent();
		intent.setClass(context, FormClient.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info.GetFromUserInfo());
		intent.putExtra("info", bundle);
		startActivity(intent);
	}
	 public void getSongerInfo(View view) {
		Intent intent=new Intent();
		// Uses the avatar path without a size suffix, unlike the small thumbnail loaded in init.
		intent.putExtra("image_path", info.GetFromUserInfo().avatar);
		intent.setClass(context, ImageScaleActivity.class);
		startActivity(intent);
    }
	 @Override
	 public void onBackPressed() {
		super.onBackPressed();
	 }
	 
	 @Override
	 protected void onDestroy() {
		 // Stopping here keeps audio from going on after the screen is gone; the player is then
		 // released, and the time display stops polling it.
		 if(mMediaPlayer != null){
			 mMediaPlayer.stop();
			 mHandler.removeCallbacks(mRunnable);
			 mMediaPlayer.release();
		 }
		 // Pairs with registerReceiver in init.
		 unregisterReceiver(mBroadcastReceiver);
		 super.onDestroy();
	 }
	 @Override
	 public void imageCallBack(String TAG, SoftReference<Drawable> drawable) {
		 // Each callback updates only the view whose tag equals TAG; a failed load swaps in the
		 // bundled image for the background, while a failed avatar keeps the default head.
		 if(drawable != null && drawable.get() != null){
			 if(TAG.equals(background.getTag())){
				 background.setBackgroundDrawable(drawable.get());
				 loadingText.setVisibility(View.GONE);
			 }
			 if(TAG.equals(songerLogo.getTag())){
				 songerLogo.setImageDrawable(drawable.get());
			 }
		 }else{
			 if(TAG.equals(background.getTag())){
				 loadingText.setVisibility(View.GONE);
				 background.setBackgroundResource(R.drawable.song_default_img);
			 }
		 }
	}
	 private  Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Codes seen here: 205 starts the voice request, -205 plays the result, -120 friend
			// result, 1 time text, 2 playback stopped, 0 download failure, -226 and -227 collect
			// and uncollect results, plus the two switch codes.
			switch(msg.what){
			case 205:
				try {
					JSONObject js = new JSONObject();
					js.put("voice_url", info.GetVoiceUrl());
					js.put("user_id", application.user.user_id);
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.GET_VOICE;
					thread.data = js;
					thread.start();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case -205:
				progressBar.setVisibility(View.GONE);
				// msg.obj must be the local file path as a String; startPlay resets the player
				// onto it.
				voiceLocalPath = (String)msg.obj;
				startPlay(); 
				break;
			case -120:
				// arg2 0 leaves the singer a stranger; any other value marks them a friend in the
				// message, user and nearby tables, sets the static FormClient.relation, and sends
				// the default voice. msg.obj is shown either way.
				if(msg.arg2 == 0){
					info.SetIsFriend(false);
					FormClient.relation = "stranger";
				}else{
					 FormClient.relation = "friend";
					 info.SetIsFriend(true);
					 //修改本地联系人数据库中的状态。
			         MessageBll bll = new MessageBll(context);
			         bll.setBeFriendMessages(info.GetFromUsername(), application.user.username);
			         bll.close();
			         
			         UserBll ubll = new UserBll(context);
			         ubll.addFriend(info.GetFromUsername(), application.user.username);
			         ubll.close();
			         
			         NearDal nDal = new NearDal(context);
			         nDal.addFriend(info.GetFromUsername(), application.user.username);
			         nDal.Close();
			         
			         sendDefaultVoice();
				}
				TOOLS.showMsg(context, msg.obj+"");
				break;
			case 1:
				songTime.setText((String)msg.obj);
				break;
			case 2:
				playBtn.setBackgroundResource(R.drawable.play_white_btn);
				break;
			case 0:
				progressBar.setVisibility(View.GONE);
				TOOLS.showMsg(context, "下载失败");
				break;
			case SHOW_SWITCH_BOX:
				// Dropping the pending hide first means repeated switches keep the notice up for
				// 1500 ms after the latest one.
				handler.removeMessages(HIDE_SWITCH_ACTION);
				if (msg.arg1 == 1) {
					switchText.setText("已切换为听筒模式");
				} else {
					switchText.setText("已切换为扬声器模式");
				}
				switchText.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(HIDE_SWITCH_ACTION, 1500);
				break;
			case HIDE_SWITCH_ACTION:
				switchText.setVisibility(View.GONE);
				break;
			case -226:
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				// arg1 1 is success with the new collect id in msg.obj; writing it into the local
				// table lets later lookups by message id find it, then the singer is notified.
				if(msg.arg1 == 1){
					info._collect_id=(String)msg.obj;
					List<MessageModel> tempList=new ArrayList<MessageModel>();
					tempList.add(info);
					CollectSongDal cDal1=new CollectSongDal(context);
					cDal1.SynchronyData2DB(tempList, application.user.username);
					cDal1.Close();
					collectText.setText("已收藏");
					TOOLS.showMsg(context, "收藏成功，请到\"我\"的页面查看");
					sendToUserForCollectSong();
				}else{
					TOOLS.showMsg(context, "收藏失败，请重试");
				}
				break;
			case -227:
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				if(msg.arg1 == 1){
					CollectSongDal cDal2=new CollectSongDal(context);
					// Deletes the local row by the id held in info, then clears it so the next
					// collect() collects again.
					cDal2.deleteSong(info._collect_id);
					cDal2.Close();
					collectText.setText("收藏");
					TOOLS.showMsg(context, "已取消收藏");
					info._collect_id = null;
				}else{
					TOOLS.showMsg(context, "取消收藏失败");
				}
				break;
			default:
				break;
			}
		}
	};
	private AudioManager audioManager;  
	private MediaPlayer mMediaPlayer;
	TextView switchText;
	private ProgressDialog dialog;
	private PopupWindow sharePopup;
	public void share(View v){
		// The popup was sized in init; the share and cancel handlers below each dismiss it first.
		sharePopup.showAtLocation( 
                ZuoerHearSongAction.this.getWindow().getDecorView(),  
                Gravity.BOTTOM, 0, 0); 
	}
	
	public void shareToWeixinCircle(View v){
		sharePopup.dismiss();
		sendByWX(true);
	}
	
	public void shareToWeixin(View v){
		sharePopup.dismiss();
		sendByWX(false);
	}
	
	public void onCancle(View v){
		sharePopup.dismiss();
	}
	
	public void collect(View v){
		// A non-empty collect id means uncollect; otherwise collect. The progress dialog is
		// dismissed in the -227 or -226 handler case.
		if(info._collect_id !=null && !info._collect_id.equals("")){
			dialog.setMessage("取消收藏...");
			dialog.show();
			unCollectSong(); 
		}else{
			dialog.setMessage("正在收藏...");
			dialog.show();
			collectSong();
		}
	}
	
	DialogInterface.OnClickListener collectOnClickListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE){
				collectSong();
			}
		}
	};
	
	/**
	 * The nested "sender" is the singer, not the current user, and the whole message JSON is
	 * stored as a string under "msg"; the result arrives as -226.
	 */
	private void collectSong(){
		JSONObject msgJs = new JSONObject();
		JSONObject sender = new JSONObject();
		JSONObject sound = new JSONObject();
		JSONObject want = new JSONObject();
		String relation; 
		
		if(info.GetIsFriend()){
			relation = "friend";
		}else{
			relation = "stranger";
		}
		try {
			sender.put("user_id", info.GetFromUserInfo().user_id);
			sender.put("username", info.GetFromUserInfo().username);
			sound.put("url", info.GetVoiceUrl());
			// Sent as the raw duration string, unlike the parsed value used for display in init.
			sound.put("runtime", info.GetDuration());
			want.put("want_id", info.GetWantId());
			want.put("song_title", info.GetTitle());
			want.put("img", info.GetImgUrl());
			msgJs.put("type", "song");
			msgJs.put("relation", relation);
			msgJs.put("sender", sender);
			msgJs.put("sound", sound);
			msgJs.put("want", want);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		JSONObject js = new JSONObject();
		try {
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			js.put("with_user_id", info.GetFromUserInfo().user_id);
			js.put("msg", msgJs.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.UPLOAD_COLLECT_SONG;
		thread.data = js;
		thread.start();
	}
	
	/**
	 * Reads the collect id again from the local table rather than using info._collect_id; the
	 * result arrives as -227.
	 */
	private void unCollectSong(){
		JSONObject js = new JSONObject();
		try {
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			js.put("collect_id", getCollectId());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.DEL_COLLECT_SONG;
		thread.data = js;
		thread.start();
	}
	
	private String getCollectId(){
		CollectSongDal cDal = new CollectSongDal(context);
		// Returns whatever the table holds for this message id, which may be null or empty.
		String cId = cDal.getCollectIdByMsgId(String.valueOf(info.GetId()));
		cDal.Close();
		return cId;
	}
    
    public final static String WXAppId = "WX_APP_ID_PLACEHOLDER";
    /**
     * The minimum value of getWXAppSupportAPI that sendByWX requires, for both timeline and
     * session shares.
     */
    public final static int TIMELINE_SUPPORTED_VERSION = 0x21020001;
  
    /**
     * Returns false when the app is missing, its API is below TIMELINE_SUPPORTED_VERSION, or the
     * cached cover can't be read; otherwise returns sendReq's result. toCircle picks timeline over
     * session.
     */
    private boolean sendByWX(boolean toCircle) {
    	// IWXAPI 是第三方app和微信通信的openapi接口
    	IWXAPI api = WXAPIFactory.createWXAPI(context, WXAppId);
        api.registerApp(WXAppId);        
        if (!api.isWXAppInstalled()) {
        	Toast.makeText(context, "你还没有安装微信", Toast.LENGTH_SHORT).show();
        	return false;
        } else {
        	// check wexin api support
        	if (api.isWXAppSupportAPI() 
        			&&
        			api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_VERSION) {
        		WXMusicObject music = new WXMusicObject();
         		// The voice URL path is appended to a fixed host prefix.
         		music.musicUrl = "http://file.example" + info.GetVoiceUrl();
         		
         		WXMediaMessage msg = new WXMediaMessage();
         		msg.mediaObject = music;
         		msg.title = application.systemDefaultConfigBean.shareParam.title;
         		msg.description = application.systemDefaultConfigBean.shareParam.des;
         		// Same cover choice as the background in init: message image, or the default
         		// picture, each with BIG_IMG.
         		String imgUrl = info.GetImgUrl() + ImageSize.BIG_IMG;
         		if(info.GetImgUrl() == null || info.GetImgUrl().equals("")){
         			imgUrl = application.systemDefaultConfigBean.defaultPicture + ImageSize.BIG_IMG;
         		}
            	// The cached file is named by the MD5 of that URL under application.imgPath; if it
            	// is absent the share goes out without a thumbnail.
            	String tempPath = application.imgPath + "/" + TOOLS.getMD5Str(imgUrl);
            	File file = new File(tempPath);
            	if(file.exists()){
	            	try (FileInputStream fin = new FileInputStream(file)) {
	        			// available() is taken as the file length, so the whole file is read into
	        			// one buffer in a single call.
	        			int length = fin.available();
	        			byte [] buffer = new byte[length];
	        			fin.read(buffer);     
	        		    Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 
	        		    		0, buffer.length); 
	        		    // The thumbnail is scaled to 150x150. The full bitmap is recycled right
	        		    // after scaling, since only the thumbnail is sent, unless it already is
	        		    // the thumbnail.
	        		    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
		            	if (thumbBmp != bmp) {
		            		bmp.recycle();
		            	}
		                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
	            	} catch (Exception e) {
	        			e.printStackTrace();
	        			TOOLS.showMsg(context, "读取文件出错");
	        			return false;
	        		}
            	}
                 
                 SendMessageToWX.Req req = new SendMessageToWX.Req();
                 // Prefixing the type keeps transactions of different kinds distinct.
                 req.transaction = buildTransaction("music");
                 req.message = msg;
                 req.scene = toCircle ? SendMessageToWX.Req.WXSceneTimeline
                         : SendMessageToWX.Req.WXSceneSession;
                 return api.sendReq(req);
         	} else {
         		Toast.makeText(context, "你安装的微信版本不支持当前API", Toast.LENGTH_SHORT).show();
         		return false;
         	}
        }	
    }
    
    /**
     * Appends the current millis to type, e.g. "music" plus the millis; a null type gives the
     * millis alone, and two calls in the same millisecond give equal values.
     */
    private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
	     : type + System.currentTimeMillis();    
	}
}
