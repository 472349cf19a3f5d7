/*
 * Runs a multi-step sign-up screen with an outer pager and an inner form pager. The outer pager
 * holds a one-time guide page, shown only on first launch, followed by the form page. The form
 * pager has three pages: avatar and nickname, gender and birthday, then email and password. Each
 * arrow button checks its page before moving on, and the final button checks every field again. It
 * then uploads the avatar to UpYun in an AsyncTask and sends a register request through the
 * Handler, which starts a ZuoErThread and handles its reply. Baidu location updates run only
 * between onResume and onPause, keeping the application's longitude and latitude current for that
 * request.
 */
package com.garnoria.android.action.register;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.LocationListener;
import com.su.wheelview.OnWheelChangedListener;
import com.su.wheelview.WheelMain;
import com.su.wheelview.WheelView;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.garnoria.android.R;
import com.garnoria.android.action.BaseActivity;
import com.garnoria.android.action.ZuoErLoginAction;
import com.garnoria.android.adapter.ViewPagerAdapter;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.SystemDefaultConfigBean;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.custom.widget.FormViewPage;
import com.garnoria.android.main.ZuoerMain;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErRegisterView extends BaseActivity implements SynGetImg.CallBack {
	/**
	 * Alias for the activity, used inside the anonymous listeners and handler where `this` would
	 * mean the inner object.
	 */
	private ZuoErRegisterView context = this;
	/**
	 * Request codes for onActivityResult: a capture (2) leads to a crop (3), and both the gallery
	 * pick (1) and the crop end in setPicToView.
	 */
	int IMAGE_CAPTURE = 2;
	int IMAGE_CODE = 1;
	int IMAGE_CUT = 3;

	private RelativeLayout NUserHead;
	private RelativeLayout AUserHead;
	private RelativeLayout SUserHead;
	private ImageView NUserHeadImg;
	private ImageView AUserHeadImg;
	private ImageView SUserHeadImg;
	private EditText NUserNick;
	private EditText AEmailEdit;
	private EditText APswEdit;
	private EditText APswEdit2;
	private RadioButton SFemale;
	private RadioButton SMale;
	private TextView SUserAge;
	private Button NNextBtn;
	private Button SPreBtn;
	private Button SNextBtn;
	private Button APreBtn;
	private Button ANextBtn;
	private LinearLayout NLoginBtn;
	private ZuoErThread thread;
	private String userNick;
	private String userEmail;
	private String temppassword;
	private String songTitle;
	/**
	 * Local path of the cropped avatar, set only by setPicToView; the first page and register()
	 * refuse to go on while it is null or empty.
	 */
	private String userAvatar;
	private String userGender;
	/**
	 * Set only by the date wheels' change listener, so it stays null until the user actually
	 * scrolls a wheel, even if the picker was opened.
	 */
	private String userBirthday;
	private ProgressDialog dialog;
	private com.garnoria.android.custom.widget.FormViewPage viewPager;
	private ViewPager viewPager_contain;
	/** 注册表单页面 **/
	private ArrayList<View> pageViews;
	/**
	 * Outer pager pages: an optional guide page, then the form page that hosts the inner
	 * three-page pager.
	 */
	private ArrayList<View> pageViews_contain;
	private ViewGroup main;
	private ViewGroup group;
	ZuoErApplication application;
	private PopupWindow window;

	// 日期弹出框
	private PopupWindow popupWindow;
	private View datePicker;
	private WheelMain wheelMain;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	/** 注册页在容器中的位置<br /> 0:没有引导页<br /> 1:前面有引导页 **/
	int register_index = 0;

	/**
	 * Assigned at the end of onCreate and registered in onResume, which always runs after
	 * onCreate.
	 */
	LocationListener mLocationListener = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, which init() calls, so it has to precede init().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		init();
		initPopupWindow();
		/** 使用地图sdk前需先初始化BMapManager. **/
		application = (ZuoErApplication) this.getApplication();
		// The map manager lives on the application object, so it is created and initialised once
		// and then shared by later activities.
		if (application.mBMapMan == null) {
			application.mBMapMan = new BMapManager(getApplication());
			application.mBMapMan.init(application.mStrKey,
					new ZuoErApplication.MyGeneralListener());
		}
		application.mBMapMan.start();
		// Writes the shared coordinates only when either string differs from the stored one, so
		// repeated fixes at the same spot cause no writes or log lines.
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				if (location != null) {
					String temp1 = String.valueOf(location.getLongitude());
					String temp2 = String.valueOf(location.getLatitude());
					if (!temp1.equals(application.longitude)
							|| !temp2.equals(application.latitude)) {
						application.longitude = String.valueOf(location.getLongitude());
						application.latitude = String.valueOf(location.getLatitude());
						Log.e("main", "您当前的位置:" + "经度:"
								+ application.longitude + "纬度:"
								+ application.latitude);
					}
				}
			}
		};
	}

	/**
	 * Registers the listener built in onCreate and restarts the map manager each time the screen
	 * comes to the foreground.
	 */
	@Override
	public void onResume() {
		application.mBMapMan.getLocationManager().requestLocationUpdates(
				mLocationListener);
		application.mBMapMan.start();
		super.onResume();
	}

	/**
	 * Removes the listener and stops the manager, so location work only runs while this screen is
	 * visible.
	 */
	@Override
	public void onPause() {
		application.mBMapMan.getLocationManager().removeUpdates(
				mLocationListener);
		application.mBMapMan.stop();
		super.onPause();
	}

	/** 初始化页面 **/
	protected void init() {
		LayoutInflater inflater = getLayoutInflater();
		pageViews_contain = new ArrayList<View>();
		SharedPreferences pPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Only the presence of the key is tested, not its value; the first run inserts the guide
		// page and writes the key, so later runs skip it.
		if (!pPreferences.contains("show_guide")) {// 判断本地是否保存变量
			register_index = 1;
			pageViews_contain.add(inflater.inflate(R.layout.zuoer_register_guide, null));
			SharedPreferences.Editor pEdit = pPreferences.edit();
			pEdit.putString("show_guide", "false");
			pEdit.commit();
		}
		// The form page is always added last, so it sits at index 0 without the guide and at index
		// 1 with it.
		pageViews_contain.add(inflater.inflate(R.layout.zuoer_register_view, null));
		
		main = (ViewGroup) inflater.inflate(
				R.layout.zuoer_register_view_contain, null);
		viewPager_contain = (ViewPager) main
				.findViewById(R.id.register_guidePages_contain);
		viewPager_contain.setAdapter(new ViewPagerAdapter(pageViews_contain));
		setContentView(main);
	

		// 注册
		pageViews = new ArrayList<View>();
		pageViews.add(inflater.inflate(R.layout.zuoer_register_nick, null));
		pageViews.add(inflater.inflate(R.layout.zuoer_register_sex_age, null));
		pageViews.add(inflater.inflate(R.layout.zuoer_register_account, null));

		// Example: on the first run pageViews_contain is [guide, form] and register_index is 1, so
		// both lookups find the views inside the form page.
		group = (ViewGroup) pageViews_contain.get(register_index).findViewById(
				R.id.zuoer_guide_viewGroup);
		group.setBackgroundResource(R.drawable.register_song_bg);

		viewPager = (FormViewPage) pageViews_contain.get(register_index)
				.findViewById(R.id.register_guidePages);
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));

		/* 注册controls */
		// nick
		NUserHead = (RelativeLayout) pageViews.get(0).findViewById(
				R.id.register_nick_user_head);
		NUserHeadImg = (ImageView) pageViews.get(0).findViewById(
				R.id.register_nick_user_head_view);
		NUserNick = (EditText) pageViews.get(0).findViewById(
				R.id.register_nick_user_edit);
		NNextBtn = (Button) pageViews.get(0).findViewById(
				R.id.register_nick_right_arrow_btn);
		NLoginBtn = (LinearLayout) pageViews.get(0).findViewById(
				R.id.register_song_login_btn);
		// sex
		SUserHead = (RelativeLayout) pageViews.get(1).findViewById(
				R.id.register_sex_age_user_head);
		SUserHeadImg = (ImageView) pageViews.get(1).findViewById(
				R.id.register_sex_age_user_head_view);
		SFemale = (RadioButton) pageViews.get(1).findViewById(
				R.id.register_sex_age_female);
		SMale = (RadioButton) pageViews.get(1).findViewById(
				R.id.register_sex_age_male);
		SUserAge = (TextView) pageViews.get(1).findViewById(
				R.id.register_sex_age_age_text);
		SPreBtn = (Button) pageViews.get(1).findViewById(
				R.id.register_sex_age_left_arrow_btn);
		SNextBtn = (Button) pageViews.get(1).findViewById(
				R.id.register_sex_age_right_arrow_btn);
		// account
		AUserHead = (RelativeLayout) pageViews.get(2).findViewById(
				R.id.register_account_user_head);
		AUserHeadImg = (ImageView) pageViews.get(2).findViewById(
				R.id.register_account_user_head_view);
		AEmailEdit = (EditText) pageViews.get(2).findViewById(
				R.id.register_account_email_edit);
		APswEdit = (EditText) pageViews.get(2).findViewById(
				R.id.register_account_password_edit);
		APswEdit2 = (EditText) pageViews.get(2).findViewById(
				R.id.register_account_password_edit2);
		APreBtn = (Button) pageViews.get(2).findViewById(
				R.id.register_account_left_arrow_btn);
		ANextBtn = (Button) pageViews.get(2).findViewById(
				R.id.register_account_right_arrow_btn);

		// 注册 添加监听器
		NUserHead.setOnClickListener(listener);
		NUserNick.setOnClickListener(listener);
		NNextBtn.setOnClickListener(listener);
		NLoginBtn.setOnClickListener(listener);
		SUserHead.setOnClickListener(listener);
		SUserAge.setOnClickListener(listener);
		SPreBtn.setOnClickListener(listener);
		SNextBtn.setOnClickListener(listener);
		AUserHead.setOnClickListener(listener);
		APreBtn.setOnClickListener(listener);
		ANextBtn.setOnClickListener(listener);
		// The cursor stays hidden until the nickname box is clicked; the click case and the back
		// button switch it on and off.
		NUserNick.setCursorVisible(false);
	}

	/** 初始化PopupWindows **/
	private void initPopupWindow() {
		// Popup for choosing the avatar source; takePhoto, gotoalbum and onCancel each dismiss it
		// when they finish.
		window = new PopupWindow(context);
		View contentView = this.getLayoutInflater().inflate(
				R.layout.zuoer_setuserinfo_popup, null);
		TextView text = (TextView) contentView.findViewById(R.id.window_title);
		text.setText("上传头像");
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		window.setAnimationStyle(R.style.AnimBottom);
		window.setWidth(dm.widthPixels);
		window.setHeight(getResources().getDimensionPixelOffset(
				R.dimen.alter_password_h));
		window.setContentView(contentView);
		window.setOutsideTouchable(true);

		// A second popup holding the three-wheel date picker, opened from the age text.
		View view = this.getLayoutInflater().inflate(R.layout.wheel_view, null);
		popupWindow = new PopupWindow(context);
		popupWindow.setAnimationStyle(R.style.AnimBottom);
		popupWindow.setWidth(dm.widthPixels);
		popupWindow.setHeight(getResources().getDimensionPixelOffset(
				R.dimen.zuoer_wheelview_h));
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(true);

		// 年月日
		datePicker = view.findViewById(R.id.time_picker);
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		// 添加年月日监听
		wheelMain = new WheelMain(datePicker);
		wheelMain.initDateTimePicker();
		// Any change on any wheel rewrites both the age text and userBirthday from
		// wheelMain.getTime(), so the two always show the same value.
		OnWheelChangedListener wheellistener = new OnWheelChangedListener() {
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				SUserAge.setText(wheelMain.getTime());
				userBirthday = wheelMain.getTime();
			}
		};
		wv_year.addChangingListener(wheellistener);
		wv_month.addChangingListener(wheellistener);
		wv_day.addChangingListener(wheellistener);
		// A single progress dialog is shared: register() shows it, and handler cases 0 and -210
		// dismiss it.
		dialog = new ProgressDialog(context);
		dialog.setCancelable(true);
	}

	// 发表录音
	public void publish() {
		// The publish request is built and passed to the handler as code 104 only when a
		// connection exists. The jump to ZuoerMain and the finish() that follow run either way.
		if (application.isConnect(context)) {
			JSONObject data = new JSONObject();
			try {
				data.put("user_id", application.user.user_id);
				data.put("password", application.user.password);
				data.put("song_title", songTitle);
				data.put("remark", "~");
				data.put("file_name", "");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Message message = handler.obtainMessage();
			message.what = 104;
			message.obj = data;
			message.sendToTarget();
		}
		Intent intent = new Intent();
		intent.setClass(this, ZuoerMain.class);
		startActivity(intent);
		finish();
	}


	/**
	 * 注册
	 */
	private void register() {
		// Checks fields in this order: avatar, nickname, gender, birthday, email, password format,
		// then password match. The first failure shows a message and stops. When everything passes
		// it only shows the dialog and starts the upload; the register request itself goes out
		// later from onPostExecute.
		if (userAvatar == null || userAvatar.equals("")) {
			TOOLS.showMsg(context, "请选择头像");
		} else {
			userNick = NUserNick.getText().toString().trim();
			if (userNick == null || userNick.equals("")) {
				TOOLS.showMsg(context, "请输入昵称");
			} else {
				if (SFemale.isChecked()) {
					userGender = "1";
				} else if (SMale.isChecked()) {
					userGender = "0";
				} else {
					TOOLS.showMsg(context, "请选择性别");
					return;
				}
				if (userBirthday == null || userBirthday.equals("")) {
					TOOLS.showMsg(context, "请选择生日");
				} else {
					userEmail = AEmailEdit.getText().toString().trim();
					if (userEmail != null && !userEmail.equals("")) {
						temppassword = APswEdit.getText().toString().trim();
						if (temppassword != null && !temppassword.equals("")) {
							if (!TOOLS.isLegalPassword(temppassword)) {
								TOOLS.showMsg(context, "密码只能由字母、数字和常见字符组成");
							} else {
								if (temppassword.equals(APswEdit2.getText()
										.toString().trim())) {
									dialog.setMessage("正在注册...");
									dialog.show();
									// 上传头像
									new UploadHeadImgTask().execute();
								} else {
									TOOLS.showMsg(context, "两次输入密码不相同");
								}
							}
						} else {
							TOOLS.showMsg(context, "请输入密码");
						}
					} else {
						TOOLS.showMsg(context, "请输入邮箱");
					}
				}
			}
		}
	}

	/**
	 * 去登录界面
	 */
	protected void goLogin() {
		// Replaces this screen with the login screen; finish() removes it from the back stack.
		Intent intent = new Intent();
		intent.setClass(context, ZuoErLoginAction.class);
		startActivity(intent);
		finish();
	}

	/**
	 * 点击拍照
	 */
	public void takePhoto(View view) {
		// The camera writes its full image to imgPath/temp.jpg; on RESULT_OK, onActivityResult
		// sends that file to startPhotoZoom for cropping.
		try {
			Intent intent = new Intent();
			intent.setAction("android.media.action.IMAGE_CAPTURE");
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
			startActivityForResult(intent, IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
		}
		// The popup is dismissed even when no camera activity exists; the catch block above
		// swallows that case silently.
		window.dismiss();
	}

	/**
	 * 从本地图库
	 */
	public void gotoalbum(View view) {// 选择图库图片
		// Asks the picker to crop to a 1:1, 480x480 JPEG and write it straight to the hashed
		// "temp" file, so a gallery pick needs no separate crop step.
		try {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*"); // 设置数据和类型
			intent.putExtra("crop", "true"); // 设置让系统自带的裁剪
			intent.putExtra("aspectX", 1); // X方向的比例
			intent.putExtra("aspectY", 1); // Y方向的比例
			intent.putExtra("outputX", 480); // 返回图片的分辨率
			intent.putExtra("outputY", 480);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false); // 是否将数据保留在Bitmap中返回
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(application.imgPath + "/"
							+ TOOLS.getMD5Str("temp"))));
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString()); // 裁剪后输出图片的格式
			// face detection: 用来识别是否有人脸，其实是无用的功能，可忽略
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, IMAGE_CODE);
		} catch (ActivityNotFoundException e) {
		}
		window.dismiss();
	}

	/**
	 * 取消
	 */
	public void onCancel(View view) {
		window.dismiss();
	}

	/**
	 * 启动Activity返回情况
	 */
	@Override
	protected void onActivityResult(int requeCode, int resultCode, Intent data) {
		// Each branch acts only on RESULT_OK, so a cancelled camera, gallery or crop leaves the
		// current avatar untouched.
		super.onActivityResult(requeCode, resultCode, data);
		if (requeCode == IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				startPhotoZoom(Uri.fromFile(new File(application.imgPath
						+ "/temp.jpg")));
			}
		} else if (requeCode == IMAGE_CODE) { // 从图库返回
			if (resultCode == RESULT_OK) {
				setPicToView();
			}
		} else if (requeCode == IMAGE_CUT) {
			if (resultCode == RESULT_OK) {
				setPicToView();
			}
		}
	}

	/**
	 * 裁剪图片方法实现
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Crops the captured photo into the same hashed "temp" file the gallery path writes, so
		// setPicToView reads one location for both sources.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(application.imgPath + "/"
						+ TOOLS.getMD5Str("temp"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, IMAGE_CUT);
	}

	/** 保存裁剪之后的图片数据 **/
	private void setPicToView() {
		// This path must match the EXTRA_OUTPUT file used in gotoalbum and startPhotoZoom; it is
		// set even if loading the image below fails.
		userAvatar = application.imgPath + "/" + TOOLS.getMD5Str("temp");

		SynGetImg imgLoader = new SynGetImg(application);
		SoftReference<Drawable> drawable = imgLoader.getImagesync("temp", "",
				240, this);
		// One drawable is set on all three avatar views so every form page shows the same picture;
		// a null or cleared reference shows a retry message instead.
		if (drawable != null && drawable.get() != null) {
			NUserHeadImg.setBackgroundDrawable(drawable.get());
			SUserHeadImg.setBackgroundDrawable(drawable.get());
			AUserHeadImg.setBackgroundDrawable(drawable.get());
		} else {
			TOOLS.showMsg(context, "获取图片失败，请重试");
		}
	}

	/**
	 * Android 上传头像
	 */
	class UploadHeadImgTask extends AsyncTask<Void, Void, String> {
		/**
		 * Uploads the file at userAvatar and hands the service's returned string to onPostExecute,
		 * which turns it into the register request.
		 */
		private static final String IMG_BUCKET = "zuoer-image";
		// 又拍开发者表单API密钥
		private static final String IMG_API_KEY = "YOUR_UPYUN_FORM_API_KEY";
		/**
		 * Computed once, when the task object is built: the current Unix time in seconds plus
		 * 50000 seconds, about 13.9 hours.
		 */
		final long EXPIRATION = (System.currentTimeMillis() / 1000L) + 50000L;

		@Override
		protected String doInBackground(Void... params) {
			String code = null;
			try {
				// Example: with randomInt 4321, a millisecond timestamp of 1234567890123 and "/"
				// as the separator, the key is /image/header/4321-1234567890123-4321.jpg.
				int randomInt = (int) (Math.random() * 10000);
				String timeStamp = System.currentTimeMillis() + "";
				String SAVE_KEY = File.separator + "image" + "/"
						+ "header" + File.separator + randomInt + "-"
						+ timeStamp + "-" + randomInt + ".jpg";
				/**
				 * 生成base64串然后签名
				 */
				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION,
						IMG_BUCKET);
				String signature = UpYunUtils.signature(policy + "&"
						+ IMG_API_KEY);
				// If UpYunException is thrown, code stays null, and onPostExecute then reports an
				// upload failure.
				code = Uploader.upload(policy, signature, IMG_BUCKET,
						userAvatar);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return code;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Connectivity is checked first on the UI thread, so being offline gives the network
			// message even if an upload result came back.
			if (!application.isConnect(context)) {
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = "无网络连接请稍候再试";
				message.sendToTarget();
			} else if (result != null && !result.equals("")) {
				// 注册
				JSONObject param = new JSONObject();
				try {
					param.put("email", userEmail);
					param.put("password", temppassword);
					param.put("name", userNick);
					param.put("gender", userGender);
					param.put("birthday", userBirthday);
					param.put("path", result);
					param.put("longitude", application.longitude);
					param.put("latitude", application.latitude);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message message = handler.obtainMessage();
				message.what = 210;
				message.obj = param;
				message.sendToTarget();
			} else {
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = "头像上传失败，请重试";
				message.sendToTarget();
			}
		}
	}

	/**
	 * Created during field initialisation on the UI thread, so all its cases run there. Positive
	 * codes start a ZuoErThread that is given this same handler. Cases -104 and -210 handle those
	 * threads' results, and case 0 closes the dialog and shows an error text.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message mesg) {
			// Tests the interrupt flag of the thread running the handler, which is the UI thread,
			// not the worker.
			if (!Thread.currentThread().isInterrupted()) {
				switch (mesg.what) {
				case 0:
					if (dialog != null) {
						dialog.dismiss();
					}
					if (mesg.obj != null)
						TOOLS.showMsg(context, mesg.obj + "");
					break;
				// Starts a publish worker with the JSON that publish() built.
				case 104:
					thread = new ZuoErThread(handler);
					thread.action = OPT.PUBLISH;
					thread.data = (JSONObject) mesg.obj;
					thread.start();
					break;
				case -104:
					// Only arg2 equal to 1 counts as a successful publish; any other value is
					// ignored.
					if (mesg.arg2 == 1) {
						// 发表成功
						JSONObject js = (JSONObject) mesg.obj;
						try {
							application.user.song_title = js
									.getString("song_title");
							application.user.remark = js.getString("remark");
							application.user.img = js.getString("img");
							application.user.create_time = js
									.getString("create_time");
							// The updated user is stored under its username, and a broadcast with
							// action 1 is sent to the "com.zuoer.ZuoErNearAction" action.
							UserBll u = new UserBll(context);
							List<ZuoerUser> l = new ArrayList<ZuoerUser>();
							l.add(application.user);
							u.addUser(l, application.user.username);
							u.close();
							Intent temIntent = new Intent(
									"com.zuoer.ZuoErNearAction");
							temIntent.putExtra("action", 1);
							sendBroadcast(temIntent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					break;
				// Starts the one-step register worker with the JSON built in onPostExecute.
				case 210:
					thread = new ZuoErThread(handler);
					thread.action = OPT.REGISTER_ONCE;
					thread.data = (JSONObject) mesg.obj;
					thread.start();
					break;
				// The result object is cast to both UserBean and ZuoerUser, so it must be an
				// instance of both types or these casts throw.
				case -210:
					dialog.dismiss();
					application.user = (UserBean) mesg.obj;
					UserBll uBll = new UserBll(context);
					List<ZuoerUser> list = new ArrayList<ZuoerUser>();
					list.add((ZuoerUser) mesg.obj);
					uBll.addUser(list, application.user.username);
					uBll.close();
					// The password comes from the locally entered value and is then written to
					// preferences below with the username and user id.
					application.user.password = temppassword;
					// 取得默认配置信息
					Bundle bundle = mesg.getData();
					// The data bundle must carry a non-null SystemDefaultConfigBean with a
					// non-null shareParam, or the preference writes below throw.
					application.systemDefaultConfigBean = (SystemDefaultConfigBean) bundle
							.get("SystemDefaultConfigBean");
					// 保存用户数据到首选项
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					SharedPreferences.Editor pEdit = prefs.edit();
					pEdit.putString("username", application.user.username);
					pEdit.putString("user_id", application.user.user_id);
					pEdit.putString("password", application.user.password);
					// 保存系统配置
					pEdit.putString("defaultPicture",
							application.systemDefaultConfigBean.defaultPicture);
					pEdit.putString("shareParam_title",
							application.systemDefaultConfigBean.shareParam.title);
					pEdit.putString("shareParam_des",
							application.systemDefaultConfigBean.shareParam.des);
					pEdit.putString("shareParam_link",
							application.systemDefaultConfigBean.shareParam.link);
					// Records that registration has completed; this flag is separate from the
					// show_guide key checked in init().
					pEdit.putString("show_register_view", "false");
					pEdit.commit();
					Intent intent = new Intent();
					// Gender "0" is what register() and the second page set for the male button;
					// that user goes to ZuoErGuideSongView, anyone else goes to ZuoerMain.
					if (application.user.gender.equals("0")) {
						intent.setClass(context, ZuoErGuideSongView.class);
					} else {
						intent.setClass(context, ZuoerMain.class);
					}
					startActivity(intent);
					finish();
					break;
				}
			}
		}

	};

	/** click监听器 **/
	View.OnClickListener listener = new View.OnClickListener() {
		// Routes every form button by view id; the three avatar areas all open the same source
		// popup.
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_nick_user_head: // nick头像
				if (window != null) {
					window.showAtLocation(getWindow().getDecorView(),
							Gravity.BOTTOM, 0, 0);
				}
				break;
			case R.id.register_sex_age_user_head: // sex头像
				if (window != null) {
					window.showAtLocation(getWindow().getDecorView(),
							Gravity.BOTTOM, 0, 0);
				}
				break;
			case R.id.register_account_user_head: // account头像
				if (window != null) {
					window.showAtLocation(getWindow().getDecorView(),
							Gravity.BOTTOM, 0, 0);
				}
				break;
			case R.id.register_nick_right_arrow_btn: // nick注册下一步
				if (userAvatar == null || userAvatar.equals("")) {
					TOOLS.showMsg(context, "请选择头像");
				} else {
					userNick = NUserNick.getText().toString().trim();
					if (userNick == null || userNick.equals("")) {
						TOOLS.showMsg(context, "请输入昵称");
					} else {
						// Nicknames longer than 12 characters are rejected before the format
						// check; as used here, isLegalName returns null for an acceptable name.
						if (userNick.length() > 12) {
							TOOLS.showMsg(context, "姓名不能大于12个字符");
						} else {
							String isLegalNickname = TOOLS
									.isLegalName(userNick);
							if (isLegalNickname != null) {
								TOOLS.showMsg(context, "昵称中只能包含中文、字母、数字、下划线");
							} else {
								viewPager.setCurrentItem(viewPager
										.getCurrentItem() + 1);
							}
						}
					}
				}
				break;
			case R.id.register_nick_user_edit: // nick 编辑框获取焦点
				NUserNick.setCursorVisible(true);
				NUserNick.setHint("");
				break;
			// Both back buttons share this case; when leaving the second page for the first, the
			// nickname hint returns and the cursor is hidden again.
			case R.id.register_sex_age_left_arrow_btn: // sex返回上一步
			case R.id.register_account_left_arrow_btn: // account返回上一步
				if (viewPager.getCurrentItem() == 1) { // 如果是第二页的时候点击返回到第一页清空编辑框焦点
					NUserNick.setHint("点击输入昵称");
					NUserNick.setCursorVisible(false);
				}
				viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
				break;
			case R.id.register_sex_age_right_arrow_btn: // sex注册下一步
				if (SFemale.isChecked()) {
					userGender = "1";
				} else if (SMale.isChecked()) {
					userGender = "0";
				} else {
					TOOLS.showMsg(context, "请选择性别");
					// Leaves the switch without checking the birthday or moving to the next page.
					break;
				}
				if (userBirthday == null || userBirthday.equals("")) {
					TOOLS.showMsg(context, "请选择生日");
				} else {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				}
				break;
			case R.id.register_account_right_arrow_btn: // account注册按钮
				register();
				break;
			case R.id.register_song_login_btn: // 登陆
				goLogin();
				break;
			case R.id.register_sex_age_age_text: // 生日滚动条
				if (popupWindow != null) {
					popupWindow.showAtLocation(getWindow().getDecorView(),
							Gravity.BOTTOM, 0, 0);
				}
				break;
			}
		}
	};

	/**
	 * 物理键监听,返回事件停用popwindow
	 */
	@Override
	public void onBackPressed() {
		// Back closes whichever popup is showing, avatar popup first; the activity handles back
		// only when neither is open.
		if (window.isShowing()) {
			window.dismiss();
		} else if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 图片获取监听方法
	 */
	@Override
	public void imageCallBack(String id,
			SoftReference<Drawable> imagePathCallBack) {
	}

}
