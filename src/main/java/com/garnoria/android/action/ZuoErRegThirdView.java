/*
 * Photo requests and their results meet in onActivityResult. A camera shot is sent on to the crop
 * screen, while a gallery pick or crop result is read back from imgPath/temp.jpg by setPicToView,
 * so that one file is the hand-off between every step. The upload task passes its URL to the
 * handler as 116. The handler starts the server call and handles its -116 reply, and the
 * nearby-user reply from onCreate arrives at the same handler. The progress dialog spans from
 * setPicToView to that reply or to an upload failure.
 */
package com.garnoria.android.action;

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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: ZuoErRegThirdView
 *@Package: com.garnoria.android.action
 *
 * 注册(2/2): take or pick an avatar, which is cropped and uploaded at once (UpYun, then action
 * 116), while the faces of some nearby users (action 105) are shown below it. "完成" goes to the
 * login screen, which logs in with the account ZuoErRegFirstView saved.
 */
public class ZuoErRegThirdView extends BaseActivity implements SynGetImg.CallBack {

	ZuoErApplication application;
	private ZuoErRegThirdView context = this;
	private ZuoErThread thread;
	private Button lastBtn;
	private Button nextBtn;
	private TextView title;
	private ImageView userLogo;
	private Button takePhotoBtn;
	private Button selectImgBtn;
	private View nearBox;
	/**
	 * Eight slots, one per id in init; showNearUser fills them in list order, skipping the user's
	 * own account.
	 */
	private ImageView[] nearLogos = new ImageView[8];
	private ProgressDialog dialog;

	/**
	 * Set by setPicToView; after a successful -116 reply the file at this path is moved to
	 * imgPath/<MD5 of the avatar URL>.jpg.
	 */
	private String picpath = "";

	/**
	 * Request codes told apart in onActivityResult; gallery and crop results are handled the same
	 * way, because both leave a cropped temp.jpg.
	 */
	int IMAGE_CAPTURE = 0x02;
	int IMAGE_CODE = 1;
	int IMAGE_CUT = 0x03;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_register_third_step);
		application = (ZuoErApplication) this.getApplication();

		init();
		// The nearby-user request starts at once and runs while the user picks a photo; its reply
		// arrives as -105.
		getNearUser();
	}

	private void init() {
		lastBtn = (Button) findViewById(R.id.zuoer_top_left_btn);
		nextBtn = (Button) findViewById(R.id.zuoer_top_right_btn);
		title = (TextView) findViewById(R.id.zuoer_top_center_txt);
		userLogo = (ImageView) findViewById(R.id.reg_imageview_user_logo);
		takePhotoBtn = (Button) findViewById(R.id.reg_takephoto_btn);
		selectImgBtn = (Button) findViewById(R.id.reg_selectimg_btn);
		nearBox = findViewById(R.id.reg_near_zuoer_box);
		int[] logoIds = { R.id.zuoer_binder_logo1, R.id.zuoer_binder_logo2,
				R.id.zuoer_binder_logo3, R.id.zuoer_binder_logo4,
				R.id.zuoer_binder_logo5, R.id.zuoer_binder_logo6,
				R.id.zuoer_binder_logo7, R.id.zuoer_binder_logo8 };
		for (int i = 0; i < logoIds.length; i++) {
			nearLogos[i] = (ImageView) findViewById(logoIds[i]);
		}

		title.setText("注册(2/2)");
		lastBtn.setVisibility(View.GONE);
		nextBtn.setText("完成");
		nearBox.setVisibility(View.GONE);

		nextBtn.setOnClickListener(listener);
		takePhotoBtn.setOnClickListener(listener);
		selectImgBtn.setOnClickListener(listener);

		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等...");
		// Shared by the avatar upload and its server reply; the -116 case dismisses it whether it
		// is still showing or not.
		dialog.setCancelable(true);
	}

	/**
	 * 附近的左耳用户, the reply arrives as -105.
	 */
	private void getNearUser() {
		JSONObject data = new JSONObject();
		try {
			data.put("username", application.user.username);
			data.put("password", application.user.password);
			// Location is sent only when one is known; an empty latitude leaves both coordinates
			// out.
			if (!application.latitude.equals("")) {
				data.put("latitude", application.latitude);
				data.put("longitude", application.longitude);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		thread = new ZuoErThread(handler);
		thread.action = OPT.GET_NEAR;
		thread.data = data;
		thread.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				// Code 0 carries an error text, which is shown only while the upload dialog is up,
				// so a failing nearby-user request shows nothing.
				case 0:
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
						TOOLS.showMsg(context, "" + msg.obj);
					}
					break;
				// Sent by UploadHeadImgTask with the user id, password and uploaded path; the
				// server call runs on a new thread and answers here as -116.
				case 116:
					thread = new ZuoErThread(handler);
					thread.action = OPT.UPLOAD_USER_LOGO;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				case -116:
					dialog.dismiss();
					// arg2 1 means the server took the avatar; any other value carries the error
					// text in obj.
					if (msg.arg2 == 1) {
						JSONObject obj = (JSONObject) msg.obj;
						try {
							TOOLS.showMsg(context, "上传成功");
							application.user.avatar = obj.getString("avatar");
							// The temp file, if still there, is moved so that it sits under the
							// name built from the MD5 of the new avatar URL.
							File file = new File(picpath);
							if (file.exists()) {
								String newPath = application.imgPath + "/"
										+ TOOLS.getMD5Str(obj.getString("avatar")) + ".jpg";
								TOOLS.replaceFile(picpath, newPath);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						TOOLS.showMsg(context, (String) msg.obj);
					}
					break;
				case -105:
					// In any other case the face box stays hidden, as init left it.
					if (msg.arg2 != 1 && msg.obj != null) {
						showNearUser((List<ZuoerUser>) msg.obj);
					}
					break;
				}
			}
		}
	};

	private void showNearUser(List<ZuoerUser> users) {
		SynGetImg synGetImg = new SynGetImg(application);
		// count is the next free slot and only advances for users who are shown, so skipping the
		// own account leaves no gap: with ten users, one of them the user, the first eight others
		// take slots 0 to 7 and the loop stops.
		int count = 0;
		for (int i = 0; i < users.size() && count < nearLogos.length; i++) {
			ZuoerUser user = users.get(i);
			if (user.username != null && user.username.equals(application.user.username)) {
				continue;
			}
			nearLogos[count].setImageResource(R.drawable.user_default_head);
			nearLogos[count].setVisibility(View.VISIBLE);
			if (user.avatar != null && !user.avatar.equals("")) {
				// The tag is the image URL followed by the slot index, so slot 3 gets URL plus
				// "3", the string imageCallBack compares with the reply id. A user without an
				// avatar keeps the default head and gets no tag.
				nearLogos[count].setTag(user.avatar + ImageSize.SMALL_IMG + count);
				synGetImg.getImagesync(user.avatar + ImageSize.SMALL_IMG, count + "",
						ImageSize.RECT_5, this);
			}
			count++;
		}
		// Unused slots become invisible rather than gone, so the filled ones keep their places in
		// the layout.
		for (int i = count; i < nearLogos.length; i++) {
			nearLogos[i].setVisibility(View.INVISIBLE);
		}
		if (count > 0) {
			nearBox.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		// A failed load leaves the default head set in showNearUser.
		if (drawable == null || drawable.get() == null) {
			return;
		}
		// Every slot is checked; because the tag holds the slot index, two users with the same
		// avatar URL still fill only their own slots.
		for (int i = 0; i < nearLogos.length; i++) {
			if (id.equals(nearLogos[i].getTag())) {
				nearLogos[i].setImageDrawable(drawable.get());
			}
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zuoer_top_right_btn:
				Intent intent = new Intent();
				// Goes on to login and finishes this step, whether or not an avatar was set.
				intent.setClass(context, ZuoErLoginAction.class);
				startActivity(intent);
				finish();
				break;
			case R.id.reg_takephoto_btn:
				takePhoto();
				break;
			case R.id.reg_selectimg_btn:
				gotoalbum();
				break;
			}
		}
	};

	/**
	 * 拍照
	 */
	public void takePhoto() {
		try {
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full photo to temp.jpg; startPhotoZoom then crops it from that
			// file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
			// With no camera app the exception is caught and nothing happens.
			startActivityForResult(intent, IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * 从相册选择
	 */
	public void gotoalbum() {
		try {
			// The crop extras ask the picker to crop to a 480 by 480 square and write it to
			// temp.jpg, so this result goes straight to setPicToView without startPhotoZoom.
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT, null);
			getImage.setType("image/*");
			getImage.putExtra("crop", "true");
			getImage.putExtra("aspectX", 1);
			getImage.putExtra("aspectY", 1);
			getImage.putExtra("outputX", 480);
			getImage.putExtra("outputY", 480);
			getImage.putExtra("scale", true);
			getImage.putExtra("return-data", false);
			getImage.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
			getImage.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			getImage.putExtra("noFaceDetection", true);
			startActivityForResult(getImage, IMAGE_CODE);
		} catch (ActivityNotFoundException e) {
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE_CAPTURE) {
			// Only a camera shot passes through startPhotoZoom; the crop it starts comes back as
			// IMAGE_CUT, and a cancelled shot does nothing.
			if (resultCode == RESULT_OK)
				startPhotoZoom(Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
		} else if (requestCode == IMAGE_CODE || requestCode == IMAGE_CUT) {
			if (resultCode == Activity.RESULT_OK) {
				setPicToView();
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		// The crop reads and writes the same temp.jpg, so its 480 by 480 output replaces the full
		// photo.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		try {
			startActivityForResult(intent, IMAGE_CUT);
		} catch (ActivityNotFoundException e) {
		}
	}

	private void setPicToView() {
		// Always reads temp.jpg, the file every request above writes to.
		picpath = application.imgPath + "/temp.jpg";
		SynGetImg synGetImg = new SynGetImg(application);
		Drawable drawable = synGetImg.decodeFile(new File(picpath));
		userLogo.setImageDrawable(drawable);
		dialog.setMessage("正在上传头像...");
		dialog.show();
		// The upload starts at once, and the dialog stays up until the -116 reply or an upload
		// failure.
		new UploadHeadImgTask().execute();
	}

	/******************* 头像上传 ****************************/

	class UploadHeadImgTask extends AsyncTask<Void, Void, String> {
		private static final String IMG_BUCKET = "zuoer-image";
		private static final String IMG_API_KEY = "YOUR_UPYUN_FORM_API_KEY";
		/**
		 * Policy expiry in seconds: now plus 50000 s, about 13.9 hours, fixed when the task object
		 * is created.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50000;

		@Override
		protected String doInBackground(Void... arg0) {
			String url = null;
			try {
				// The save key is /image/header/<user_id>-<millis>-<0 to 9999>.jpg, so user 7 gets
				// "/image/header/7-<millis>-512.jpg"; File.separator is "/" on Android.
				int lastStr = (int) (Math.random() * 10000);
				String SAVE_KEY = File.separator + "image/header"
						+ File.separator + application.user.user_id + "-"
						+ System.currentTimeMillis() + "-" + lastStr + ".jpg";
				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION,
						IMG_BUCKET);
				// The signature is made over the policy joined by "&" to the form key.
				String signature = UpYunUtils.signature(policy + "&"
						+ IMG_API_KEY);
				// An UpYunException leaves url null, which onPostExecute treats as a failed
				// upload.
				url = Uploader.upload(policy, signature, IMG_BUCKET, picpath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread; the URL is handed to the handler as 116, which starts the
			// server call there.
			if (result != null) {
				JSONObject param = new JSONObject();
				try {
					param.put("user_id", application.user.user_id);
					param.put("password", application.user.password);
					param.put("path", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Message message = handler.obtainMessage();
				message.what = 116;
				message.obj = param;
				message.sendToTarget();
			} else {
				dialog.dismiss();
				TOOLS.showMsg(context, "头像上传失败，请重试");
			}
		}
	}
}
