/*
 * Lets the signed-in user edit name, gender, birthday and avatar, reading and writing the shared
 * user object held by the application. Text edits are checked in uploadUserInfo and posted as
 * message 122 to the handler, which starts a ZuoErThread. The -122 reply then copies the pending
 * name, gender and birthday into the shared user. Avatar changes go through camera or gallery,
 * crop into imgPath/temp.jpg, upload in UploadHeadImgTask, post message 116 with the returned URL,
 * and on a successful -116 reply store the new avatar. On leaving, the user object is returned as
 * the result and saved through UserBll.
 */
package com.garnoria.android.action.set;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.su.wheelview.OnWheelChangedListener;
import com.su.wheelview.WheelMain;
import com.su.wheelview.WheelView;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SynGetImg.CallBack so the avatar load started in Init can hand its drawable to
 * imageCallBack.
 */
public class ZuoerSetUserInfo extends StatActivity implements 
SynGetImg.CallBack{

	ZuoErApplication application;
	private ImageView userLogo;
	private RelativeLayout userLogoBar;
	private EditText userName;
	private RadioButton maleRadio;
	private RadioButton femaleRadio;
	private TextView userBirthday;
	private TextView title;
	private Button rightBtn;
	private ProgressDialog dialog;
	/**
	 * Holds the activity itself for inner classes and anonymous listeners, where this would point
	 * at them instead.
	 */
	private ZuoerSetUserInfo context = this;
	private ZuoErThread thread;

	/**
	 * Local file of the newly chosen avatar; setPicToView sets it to imgPath/temp.jpg, and
	 * uploadUserImg only runs when its length is over 1.
	 */
	private String picpath = "";

	PopupWindow window;
	PopupWindow popupWindow;
	private View datePicker;
	private WheelMain wheelMain;
	private WheelView wv_year; // 年
	private WheelView wv_month;// 月
	private WheelView wv_day; // 日

	/**
	 * Request codes for startActivityForResult; the three distinct values let onActivityResult
	 * tell camera, gallery and crop results apart.
	 */
	int IMAGE_CAPTURE = 0x02;
	int IMAGE_CODE = 1;
	int IMAGE_CUT = 0x03;

	/**
	 * Values being submitted, held here between uploadUserInfo and the -122 reply, which copies
	 * them into application.user.
	 */
	String name = null;
	String gender = null;
	String birthday = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, as Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_userinfo);
		application = (ZuoErApplication) this.getApplication();
		Init();
		initPopupWindow();
	}

	public void Init() {
		userLogoBar = (RelativeLayout) findViewById(R.id.zuoer_set_userinfo_head);
		userLogo = (ImageView) findViewById(R.id.zuoer_set_userinfo_userimg);
		userName = (EditText) findViewById(R.id.reg_edit_username);
		maleRadio = (RadioButton) findViewById(R.id.reg_radiobtn_male);
		femaleRadio = (RadioButton) findViewById(R.id.reg_radiobtn_female);
		userBirthday = (TextView) findViewById(R.id.reg_textview_birthday);
		title = (TextView) findViewById(R.id.center_title);
		rightBtn = (Button) findViewById(R.id.top_right_btn);

		title.setText("个人信息");
		rightBtn.setText("保存");

		// Puts the cursor at the end of the current name. Only gender "1" checks the female
		// button; any other value shows male.
		userName.setText(application.user.name);
		userName.setSelection(application.user.name.length());
		if (application.user.gender.equals("1"))
			femaleRadio.setChecked(true);
		else
			maleRadio.setChecked(true);
		userBirthday.setText(application.user.birthday);

		userBirthday.setOnClickListener(listener);
		rightBtn.setOnClickListener(listener);
		userLogoBar.setOnClickListener(listener);
		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等...");
		dialog.setCancelable(true);
		SynGetImg synImg = new SynGetImg(application);
		// With an avatar on record, the default head shows until SynGetImg reports back through
		// imageCallBack; the tag holds the same key, avatar plus small-size suffix, that is passed
		// to the loader.
		if (!application.user.avatar.equals("")) {
			userLogo.setImageResource(R.drawable.user_default_head);
			userLogo.setTag(application.user.avatar + ImageSize.SMALL_IMG);
			synImg.getImagesync(application.user.avatar + ImageSize.SMALL_IMG,
					"", ImageSize.RECT_5, this);
		}

	}

	private void initPopupWindow() {
		// Two bottom popups share this setup: window holds the change-avatar menu and popupWindow
		// the birthday wheels, both as wide as the screen, with heights from dimension resources.
		window = new PopupWindow(context);
		View contentView = getLayoutInflater().inflate(
				R.layout.zuoer_setuserinfo_popup, null);
		TextView pop_title = (TextView) contentView
				.findViewById(R.id.window_title);
		pop_title.setText("修改头像");

		contentView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		window.setAnimationStyle(R.style.AnimBottom);
		window.setWidth(dm.widthPixels);
		window.setHeight(getResources().getDimensionPixelOffset(
				R.dimen.alter_password_h));
		window.setContentView(contentView);
		window.setOutsideTouchable(true);

		View view = getLayoutInflater().inflate(R.layout.wheel_view, null);
		popupWindow = new PopupWindow(context);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		popupWindow.setAnimationStyle(R.style.AnimBottom);
		popupWindow.setWidth(dm.widthPixels);
		popupWindow.setHeight(getResources().getDimensionPixelOffset(
				R.dimen.zuoer_wheelview_h));
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(true);

		datePicker = view.findViewById(R.id.time_picker);
		wv_year = (WheelView) view.findViewById(R.id.year);
		wv_month = (WheelView) view.findViewById(R.id.month);
		wv_day = (WheelView) view.findViewById(R.id.day);
		wheelMain = new WheelMain(datePicker);
		wheelMain.initDateTimePicker();

		// Each wheel change rewrites the birthday text from wheelMain.getTime(), so the field
		// follows the picker; uploadUserInfo later parses this text as yyyy-MM-dd.
		OnWheelChangedListener listener_wheel = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				userBirthday.setText(wheelMain.getTime());
			}
		};

		wv_year.addChangingListener(listener_wheel);
		wv_month.addChangingListener(listener_wheel);
		wv_day.addChangingListener(listener_wheel);
	}

	// 界面控件事件监听
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the birthday toggles the wheel popup; the save button runs the checks and
			// the upload.
			switch (v.getId()) {
			case R.id.zuoer_set_userinfo_head:
				// 弹出修改头像菜单
				window.showAtLocation(getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置

				break;
			case R.id.top_right_btn:
				// 上传信息
				uploadUserInfo();
				break;
			case R.id.reg_textview_birthday:
				if (popupWindow.isShowing()) {
					onCanclePicker();
				} else {
					onShowPicker();
				}
				break;
			default:
				break;
			}
		}
	};

	/** 消息响应控制类 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Reply codes are the negatives of the request codes (122 and -122 for info, 116 and
			// -116 for the avatar), and this handler is passed to each ZuoErThread it starts.
			if (Thread.currentThread().isInterrupted())
				return;
			switch (msg.what) {
			// Closes the progress dialog and shows msg.obj as text.
			case 0:
				if (dialog != null) {
					dialog.dismiss();
					TOOLS.showMsg(context, "" + msg.obj);
				}
				break;
			// The progress dialog stays up until a 0, -122 or -116 message dismisses it.
			case 122:
				// 更新个人信息
				dialog.setMessage("正在更新个人信息...");
				dialog.show();
				thread = new ZuoErThread(handler);
				thread.action = OPT.UPDATE_USER_INFO;
				thread.data = (JSONObject) msg.obj;
				thread.start();

				break;
			// The dialog is already showing from uploadUserImg, so it is not shown again here.
			case 116:
				thread = new ZuoErThread(handler);
				thread.action = OPT.UPLOAD_USER_LOGO;
				thread.data = (JSONObject) msg.obj;
				thread.start();
				break;
			case -122:
				dialog.dismiss();

				// Only after the update comes back do the pending values replace the shared user's
				// fields.
				application.user.name = name;
				application.user.gender = gender;
				application.user.birthday = birthday;
				TOOLS.showMsg(context, "更新成功");
				break;
			case -116:
				dialog.dismiss();
				// arg2 of 1 marks success, with a JSONObject carrying "avatar" in obj; any other
				// value carries an error string in obj.
				if(msg.arg2==1){
					JSONObject obj=(JSONObject)msg.obj;
					try {
						TOOLS.showMsg(context, "上传成功");
						application.user.avatar = obj.getString("avatar");
						File file=new File(picpath);
						if(file.exists()){
							// Moves temp.jpg into imgPath, named by the MD5 of the new avatar
							// string, so onDestroy then finds no temp file to delete.
							String newPath=application.imgPath+"/"+TOOLS.getMD5Str(obj.getString("avatar"))+".jpg";
							TOOLS.replaceFile(picpath, newPath);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					TOOLS.showMsg(context, (String)msg.obj);
				}
			}
		}
	};

	/** 校验并提交修改的基本信息 */
	public void uploadUserInfo() {
		boolean isChange = false;
		// An empty name, one over 12 characters, or one for which TOOLS.isLegalName returns
		// non-null stops here with a message and sends nothing.
		name = (userName.getText() + "").trim();
		birthday = userBirthday.getText().toString().trim();

		if (name.equals("")) {
			TOOLS.showMsg(context, "请输入姓名");
		} else if (name.length() > 12) {
			TOOLS.showMsg(context, "姓名不能大于12个字符");
		} else if (TOOLS.isLegalName(name) != null) {
			TOOLS.showMsg(context, "姓名中只能包含中文、字母、数字、下划线");
		} else {

			if (maleRadio.isChecked())
				gender = "0";
			else
				gender = "1";

			// Credentials always go along, but only fields that differ from the shared user are
			// added; if none differ, nothing is sent.
			JSONObject param = new JSONObject();
			try {
				param.put("user_id", application.user.user_id);
				param.put("password", application.user.password);
				if (!name.equals(application.user.name)) {
					param.put("name", name);
					isChange = true;
				}

				if (!gender.equals(application.user.gender)) {
					param.put("gender", gender);
					isChange = true;
				}

				if (!birthday.equals(application.user.birthday)) {
					param.put("birthday", birthday);
					isChange = true;
				}

				if (!isChange) {
					TOOLS.showMsg(context, "没有更改信息");
					return;
				}

				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
				try {
					Date date = sdf.parse(birthday);
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);

					int source = cal.get(Calendar.YEAR);

					Calendar now = new GregorianCalendar();
					int year = now.get(Calendar.YEAR);
					// Calendar years, one less while this year's birthday is still to come. A value
					// that doesn't parse as yyyy-MM-dd leaves age as it was.
					int age = year - source;
					// Compares month*100+day keys. MONTH is zero-based on both sides and a day
					// never reaches 100, so the order holds. For example, today's key 210 against
					// a birthday key of 715 lowers the year difference by one.
					if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH)
							< cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)) {
						age--;
					}
					// Age is set on the shared user here, before the server answers, unlike name,
					// gender and birthday.
					application.user.age = age + "";
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Also reached after a JSONException, carrying whatever fields were put by then.
			final Message message = handler.obtainMessage();
			message.what = 122;
			message.obj = param;
			message.sendToTarget();

		}
	}

	protected void uploadUserImg() {

		// Skips when no image has been chosen yet.
		if (picpath != null && picpath.length() > 1) {
			dialog.setMessage("正在上传头像...");
			dialog.show();
			new UploadHeadImgTask().execute();
		}
	}

	/**
	 * 拍摄照片设置头像
	 * 
	 * @param view
	 */
	public void takePhoto(View view) {
		try {
			Intent intent = new Intent();

			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full photo to temp.jpg, and onActivityResult passes that file
			// to the crop step. Without a camera app nothing starts, but the menu still closes.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile((new File(application.imgPath + "/temp.jpg"))));
			startActivityForResult(intent, IMAGE_CAPTURE);

		} catch (ActivityNotFoundException anf) {

		}
		window.dismiss();
	}

	/**
	 * 从本地相册设置用户头像
	 * 
	 * @param view
	 */
	public void gotoalbum(View view) {
		try {
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT, null);
			getImage.setType("image/*");
			// Asks the picker to crop to a 480 by 480 square and write it to temp.jpg instead of
			// returning data, so its result goes straight to setPicToView.
			getImage.putExtra("crop", "true");
			getImage.putExtra("aspectX", 1);
			getImage.putExtra("aspectY", 1);
			getImage.putExtra("outputX", 480);
			getImage.putExtra("outputY", 480);
			getImage.putExtra("scale", true);
			getImage.putExtra("return-data", false);
			getImage.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile((new File(application.imgPath + "/temp.jpg"))));
			getImage.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			getImage.putExtra("noFaceDetection", true); // no face detection
			startActivityForResult(getImage, IMAGE_CODE);
		} catch (ActivityNotFoundException anf) {

		}
		window.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		if (window.isShowing()) {
			window.dismiss();
		}
		// Camera results (the photo in temp.jpg) go through startPhotoZoom first. Album and crop
		// results already hold a cropped temp.jpg.
		if (requestCode == IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(new File(application.imgPath + "/temp.jpg")));

		} else if (requestCode == IMAGE_CODE) {
			if (resultCode == Activity.RESULT_OK) {// 截图成功结果
				setPicToView();
			}
		} else if (requestCode == IMAGE_CUT) {
			if (resultCode == Activity.RESULT_OK) {// 截图成功结果
				setPicToView();
			}
		}
	}

	public void startPhotoZoom(Uri uri) {

		// Crops the camera photo in place: source and output are both temp.jpg, and the result
		// comes back as IMAGE_CUT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 下面这个crop=true是设置在开启的Intent中设置显示的VIEW可裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile((new File(application.imgPath + "/temp.jpg"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, IMAGE_CUT);
	}

	private void setPicToView() {
		// Always the same temp path. Shows the decoded file at once, then starts the upload.
		picpath = application.imgPath + "/temp.jpg";
		SynGetImg synGetImg = new SynGetImg(application);
		Drawable drawable = synGetImg.decodeFile(new File(picpath));
		userLogo.setImageDrawable(drawable);
		uploadUserImg();
	}

	/******************* 图片上传 ****************************/

	class UploadHeadImgTask extends AsyncTask<Void, Void, String> {
		private static final String IMG_BUCKET = "zuoer-image";
		private static final String IMG_API_KEY = "YOUR_UPYUN_FORM_API_KEY";
		/**
		 * Fixed when the task is created: the current time in seconds plus 50000, used as the
		 * policy's expiry.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50000;

		@Override
		protected String doInBackground(Void... arg0) {

			String url = null;

			try {
				// 文件保存在云上的路径
				int randomNum = (int) (Math.random() * 10000);
				// Remote key is /image/header/<user_id>-<millis>-<0..9999>.jpg; time and random
				// suffix keep successive uploads apart.
				String SAVE_KEY = File.separator + "image/header"
						+ File.separator + application.user.user_id + "-"
						+ System.currentTimeMillis() + "-" + randomNum + ".jpg";

				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION,
						IMG_BUCKET);

				// Signs the policy and the form key joined with "&". An UpYunException leaves url
				// null.
				String signature = UpYunUtils.signature(policy + "&"
						+ IMG_API_KEY);

				url = Uploader.upload(policy, signature, IMG_BUCKET, picpath);

			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null URL means the upload failed; the dialog closes and the user is asked to
			// retry.
			if (result != null) {

				JSONObject param = new JSONObject();
				try {
					param.put("user_id", application.user.user_id);
					param.put("password", application.user.password);
					param.put("path", result);
					Log.d("imagePath", result);

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Message 116 hands the URL to the handler, which starts the server-side avatar
				// update.
				final Message message = handler.obtainMessage();
				message.what = 116;
				message.obj = param;
				message.sendToTarget();
			} else {
				dialog.dismiss();
				TOOLS.showMsg(context, "发送头像失败，请尝试再次发送");
			}
		}

	}

	public void onCancel(View view) {
		window.dismiss();
	}

	/**
	 * Closes both popups, then returns application.user in a bundle under "info" with result code
	 * 1.
	 */
	public void onBack(View view) {

		if (window.isShowing()) {
			window.dismiss();
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		/** 将修改好的用户信息返回 */
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", application.user);
		intent.putExtra("info", bundle);
		context.setResult(1, intent);
		finish();
	}

	@Override
	public void onBackPressed() {

		// Back only leaves when neither popup is open; otherwise it just closes whatever is
		// showing.
		if (!popupWindow.isShowing() && !window.isShowing()) {
			/** 将修改好的用户信息返回 */
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", application.user);
			intent.putExtra("info", bundle);
			context.setResult(1, intent);
			finish();
		}
		if (window.isShowing()) {
			window.dismiss();
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	@Override
	protected void onDestroy() {

		// Removes temp.jpg if it was not moved after a successful upload.
		if (picpath != null) {
			File f = new File(picpath);
			if (f.exists()) {
				f.delete();
			}
		}
		// Saves the current shared user, including changes made here, through UserBll, then closes
		// it.
		UserBll uBll=new UserBll(context);
		List<ZuoerUser> list=new ArrayList<ZuoerUser>();
		list.add(application.user);
		uBll.addUser(list, application.user.username);
		uBll.close();
		
		super.onDestroy();
	}

	@Override
	public void imageCallBack(String id, final SoftReference<Drawable> drawable) {
		// The soft reference may already be cleared; then the current image stays.
		if (drawable == null || drawable.get() == null) {

		} else {
			userLogo.setImageDrawable(drawable.get());
		}
	}

	public void onCanclePicker(){
		if(popupWindow!=null)
			popupWindow.dismiss();
	}
	

	public void onShowPicker(){
		
		popupWindow.showAtLocation(ZuoerSetUserInfo.this.getWindow().getDecorView(), Gravity.BOTTOM,
				0, 0);
	}
}
