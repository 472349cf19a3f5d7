/*
 * Runs a two-page guide where the user types a song title and a message, can attach a square
 * cropped picture, and publishes both. A bottom popup starts the camera or the gallery, and both
 * routes end in setPicToView, which sets picpath. onSend checks the fields, uploads the picture
 * through UploadImgTask when picpath is set or calls publish directly, posts a notice under
 * NOTFIYNUM, then opens ZuoerMain and finishes. publish posts message 104 to handler, which starts
 * a ZuoErThread, and a -104 reply with arg2 equal to 1 updates and saves the application user.
 */
package com.garnoria.android.action.register;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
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
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.garnoria.android.R;
import com.garnoria.android.action.BaseActivity;
import com.garnoria.android.adapter.ViewPagerAdapter;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.UserBll;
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

public class ZuoErGuideSongView extends BaseActivity implements SynGetImg.CallBack {
	private ViewGroup main;
	/**
	 * Holds this activity so that the anonymous listener, handler and task can pass it where a
	 * Context is needed.
	 */
	private ZuoErGuideSongView context = this;
	private ViewPager viewPager;
	private ViewGroup group;
	private ArrayList<View> pageViews;

	ZuoErApplication application;
	private ZuoErThread thread = null;
	private NotificationManager _nm;
	/**
	 * Notification id used by onSend to post the publishing notice and by the handler and
	 * UploadImgTask to cancel it, so all of them must use this same value.
	 */
	private int NOTFIYNUM = 20121222;
	private ProgressDialog dialog;

	private Button startBtn, nextBtn;
	private EditText songTitle, songContent;
	private RelativeLayout songPicBox;
	private ImageView songPic;

	private PopupWindow window;
	/**
	 * Request codes for onActivityResult.
	 */
	int IMAGE_CAPTURE = 2, IMAGE_CODE = 1, IMAGE_CUT = 3;

	/**
	 * Stays null until setPicToView runs; onSend uploads before publishing only when it is
	 * non-null.
	 */
	private String picpath;

	/**
	 * One listener serves three views, told apart by id: the arrow scrolls smoothly to page index
	 * 1, the picture box shows the popup at the bottom of the decor view, and the start button
	 * calls onSend.
	 */
	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.register_song_right_arrow_btn:
				viewPager.setCurrentItem(1, true);
				break;
			case R.id.register_song_pic_img_box:
				if (window != null)
					window.showAtLocation(getWindow().getDecorView(),
							Gravity.BOTTOM, 0, 0);
				break;
			case R.id.register_song_pic_start_btn:
				onSend();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// application is assigned after the views are wired; it is read only from clicks, results
		// and messages, which arrive after onCreate returns.
		init();
		initPopupWindow();
		application = (ZuoErApplication) this.getApplication();
	}

	private void init() {
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		// Page order matters: the lookups below expect the title, content and arrow views on index
		// 0 and the picture box and start button on index 1.
		pageViews.add(inflater.inflate(R.layout.zuoer_register_song, null));
		pageViews.add(inflater.inflate(R.layout.zuoer_register_song_pic, null));

		main = (ViewGroup) inflater.inflate(R.layout.zuoer_guide, null);
		group = (ViewGroup) main.findViewById(R.id.zuoer_guide_viewGroup);
		group.setBackgroundResource(R.drawable.register_song_bg);

		viewPager = (ViewPager) main.findViewById(R.id.guidePages);

		setContentView(main);

		viewPager.setAdapter(new ViewPagerAdapter(pageViews));

		songTitle = (EditText) pageViews.get(0).findViewById(
				R.id.register_song_title_edit);
		songContent = (EditText) pageViews.get(0).findViewById(
				R.id.register_song_content_edit);
		nextBtn = (Button) pageViews.get(0).findViewById(
				R.id.register_song_right_arrow_btn);
		
		songPicBox = (RelativeLayout) pageViews.get(1).findViewById(
				R.id.register_song_pic_img_box);
		songPic = (ImageView) pageViews.get(1).findViewById(
				R.id.register_song_pic_img);
		startBtn = (Button) pageViews.get(1).findViewById(
				R.id.register_song_pic_start_btn);

		nextBtn.setOnClickListener(listener);
		songPicBox.setOnClickListener(listener);
		startBtn.setOnClickListener(listener);
	}

	/**
	 * Builds the bottom popup for choosing the picture source.
	 */
	private void initPopupWindow() {
		// The popup takes the full screen width and a height from a dimension resource, and it is
		// shown only from the picture box click.
		window = new PopupWindow(context);

		LayoutInflater infl = getLayoutInflater();
		View contentView = infl.inflate(R.layout.zuoer_setuserinfo_popup, null);
		TextView labName = (TextView) contentView
				.findViewById(R.id.window_title);
		labName.setText("\u4e0a\u4f20\u914d\u56fe");

		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		window.setAnimationStyle(R.style.AnimBottom);

		window.setWidth(dm.widthPixels);
		window.setHeight(getResources().getDimensionPixelOffset(
				R.dimen.alter_password_h));
		window.setContentView(contentView);

		window.setOutsideTouchable(true);

	}

	public void onSend() {
		// Both fields are trimmed, so input of only spaces counts as empty; the title is checked
		// first, so at most one message shows per click.
		if (songTitle.getText().toString().trim().length() < 1) {
			TOOLS.showMsg(context,
					"\u8bf7\u8f93\u5165\u60a8\u60f3\u8981\u542c\u7684\u6b4c\u66f2");
		} else if (songContent.getText().toString().trim().length() < 1) {
			TOOLS.showMsg(context,
					"\u8bf7\u8f93\u5165\u60a8\u60f3\u8981\u8bf4\u7684\u8bdd");
		} else {
			if (application.isConnect(context)) {
				// With a picture, publish runs later with the uploaded URL from onPostExecute;
				// without one, publish gets null and sends an empty file_name.
				if (picpath != null) {
					new UploadImgTask().execute();
				} else {
					publish(null);
				}

				// The notice is posted right after publishing starts; this is safe because publish
				// only queues a message, so the thread starts later on the main looper.
				_nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

				int icon = R.drawable.icon48;
				CharSequence tickerText = "\u6b63\u5728\u53d1\u5e03...";
				long when = System.currentTimeMillis();

				Notification notification = new Notification(icon, tickerText,
						when);

				CharSequence contentTitle = "\u5185\u5bb9\u63d0\u793a\uff1a";

				CharSequence contentText = "\u6b63\u5728\u53d1\u5e03...";

				Intent notificationIntent = new Intent(context, ZuoerMain.class);
				// Tapping the notice opens ZuoerMain.
				PendingIntent contentItent = PendingIntent.getActivity(context,
						0, notificationIntent, 0);

				notification.setLatestEventInfo(this, contentTitle, contentText,
						contentItent);

				_nm.notify(NOTFIYNUM, notification);

			} else {
				TOOLS.showMsg(context,
						"\u65e0\u7f51\u7edc\u8fde\u63a5");
			}

			// Reached whenever both fields are filled, online or not, so the user always leaves
			// this screen after a valid send.
			Intent intent = new Intent();
			intent.setClass(this, ZuoerMain.class);
			startActivity(intent);

			finish();

		}
	}

	/**
	 * Does nothing when offline. On a JSONException the message is still sent with whatever fields
	 * were put before the failure.
	 */
	public void publish(String path) {
		if (application.isConnect(context)) {
			JSONObject data = new JSONObject();

			try {
				data.put("user_id", application.user.user_id);
				data.put("password", application.user.password);

				data.put("song_title", songTitle.getText().toString().trim());
				data.put("remark", songContent.getText().toString().trim());

				data.put("file_name", path == null ? "" : path);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Message 104 is handled by handler, which creates and starts the worker thread on the
			// thread the handler belongs to.
			Message message = handler.obtainMessage();
			message.what = 104;
			message.obj = data;
			message.sendToTarget();
		}
	}

	/**
	 * The camera writes to imgPath/temp.jpg, the file onActivityResult then passes to the crop
	 * step; the popup is closed even when no camera app is found.
	 */
	public void takePhoto(View view) {
		try {
			Intent intent = new Intent();
			// call android default camera
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					application.imgPath + "/temp.jpg")));
			startActivityForResult(intent, IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
		}
		window.dismiss();
	}

	public void gotoalbum(View view) {
		try {
			// The gallery pick asks for a 1:1 crop at 480 by 480 written to the same MD5-named
			// file that setPicToView reads, so it needs no separate crop step.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");

			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 480);
			intent.putExtra("outputY", 480);
			intent.putExtra("scale", true);

			intent.putExtra("return-data", false);
			intent.putExtra("output", Uri.fromFile(new File(application.imgPath
					+ "/" + TOOLS.getMD5Str("temp"))));
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, IMAGE_CODE);

		} catch (ActivityNotFoundException e) {
		}
		window.dismiss();
	}

	public void onCancel(View view) {
		window.dismiss();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A camera result goes to cropping first, while gallery and crop results go straight to
		// setPicToView; results other than RESULT_OK leave picpath unchanged.
		if (requestCode == IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				startPhotoZoom(Uri.fromFile(new File(application.imgPath
						+ "/temp.jpg")));
			}
		} else if (requestCode == IMAGE_CODE) {
			if (resultCode == RESULT_OK) {
				setPicToView();
			}
		} else if (requestCode == IMAGE_CUT) {
			if (resultCode == RESULT_OK) {
				setPicToView();
			}
		}
	}

	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("crop", "true");

		// aspectX aspectY are ratio of width to height
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY are the width and height of the output image
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);

		intent.putExtra("return-data", false);

		// Writes to the same file as gallery picks, so setPicToView reads one path for both
		// routes.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(application.imgPath
				+ "/" + TOOLS.getMD5Str("temp"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection

		startActivityForResult(intent, IMAGE_CUT);
	}

	// Shows the cropped picture and remembers its path for upload
	private void setPicToView() {
		// picpath is the fixed file both crop routes write, and UploadImgTask later reads it.
		picpath = application.imgPath + "/" + TOOLS.getMD5Str("temp");
		SynGetImg imgLoader = new SynGetImg(application);
		// The image is loaded by key "temp" at size 240, and the returned value is used directly.
		SoftReference<Drawable> drawable = imgLoader.getImagesync("temp", "",
				240, this);
		songPic.setBackgroundDrawable(drawable.get());
	}

	/**
	 * Left empty; setPicToView uses the drawable that getImagesync returns.
	 */
	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {

	}

	/**
	 * Message codes: 0 shows the string in obj and cancels the notice, 104 starts a publishing
	 * thread with the JSON in obj, and -104 with arg2 equal to 1 is treated as a successful
	 * publish.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					String msgStr = (String) msg.obj;
					TOOLS.showMsg(context, msgStr);
					if (_nm != null)
						_nm.cancel(NOTFIYNUM);
					break;
				case -104:
					if (msg.arg2 == 1) {
						JSONObject js = (JSONObject) msg.obj;
						try {
							// getString throws when a key is missing, and the catch then skips
							// saving, the toast, cancelling the notice and the broadcast.
							application.user.song_title = js
									.getString("song_title");
							application.user.remark = js.getString("remark");
							application.user.img = js.getString("img");
							application.user.create_time = js.getString("create_time");
															
							UserBll uBll = new UserBll(context);
						
							// addUser takes a list, so the single shared user is wrapped in a
							// one-element list and passed with its username.
							List<ZuoerUser> list = new ArrayList<ZuoerUser>();
							list.add(application.user);
							uBll.addUser(list,application.user.username);
							
							uBll.close();
										
							TOOLS.showMsg(
									context,
									"\u53d1\u5e03\u4fe1\u606f\u6210\u529f");
							if (_nm != null)
								_nm.cancel(NOTFIYNUM);
							
							// The broadcast carries an extra named action with the value 1.
							Intent temIntent = new Intent(
									"com.zuoer.ZuoErNearAction");
							temIntent.putExtra("action", 1);
							sendBroadcast(temIntent);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
					break;
				case 104:
					// A new thread is made for each message 104, and the field keeps only the
					// latest one.
					thread = new ZuoErThread(handler);
					thread.action = OPT.PUBLISH;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				default:
					break;
				}
			}
		}
	};

	class UploadImgTask extends AsyncTask<Void, Void, String> {
		private static final String IMG_BUCKET = "zuoer-image";
		private static final String IMG_API_KEY = "YOUR_UPYUN_API_KEY";
		
		/**
		 * Set once when the task is built: current Unix seconds plus 50 * 1000 = 50000 seconds.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50 * 1000l;
		
		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			if (picpath != null) {
				if (application.isConnect(context)) {
					try {
						// The key is built from a separator, image/want, the user id, the current
						// millis and a random number from 0 to 9999; with separator "/" and user 7
						// that gives "/image/want/7-<millis>-4821.jpg".
						String SAVE_KEY = File.separator + "image/want"
								+ File.separator + application.user.user_id
								+ "-" + System.currentTimeMillis() + "-"
								+ (int)(Math.random()*10000)+ ".jpg";
						
						// The policy is signed over the policy text plus "&" plus the key; if
						// upload throws, url stays null.
						String policy = UpYunUtils.makePolicy(SAVE_KEY,
								EXPIRATION, IMG_BUCKET);
						String signature = UpYunUtils.signature(policy + "&"
								+ IMG_API_KEY);
						url = Uploader.upload(policy, signature,IMG_BUCKET, picpath);

					} catch (UpYunException e) {

						e.printStackTrace();
					}

				} else {
					// When offline, message 0 shows the reason and cancels the notice; the null
					// result then also shows the failure toast in onPostExecute.
					Message message = handler.obtainMessage();
					message.what = 0;
					message.obj = "\u7f51\u7edc\u8fde\u63a5\u65ad\u5f00";
					message.sendToTarget();
				}
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A null result covers an upload error, being offline and a missing picture alike;
			// none of them publishes, and the publishing notice is cancelled.
			if (result != null) {
				publish(result);
			} else {
				TOOLS.showMsg(context,"\u53d1\u5e03\u4fe1\u606f\u5931\u8d25");
				if (_nm != null)
					_nm.cancel(NOTFIYNUM);
			}
		}

	}

}
