/*
 * Edits and publishes the signed-in user's wish, and lists and deletes earlier ones. Every server
 * call runs on a ZuoErThread and replies to handler with the negated request number; the reply is
 * acted on only when arg1 is 1. Any progress dialog opened before a call is closed in handler. The
 * picture is either picpath, a freshly cropped photo that UploadImgTask uploads before publishing,
 * or fileName, a stored picture sent as it is; choosing one clears the other. A successful publish
 * updates application.user, saves it through UserBll, broadcasts to ZuoErNearAction and closes the
 * screen.
 */
package com.garnoria.android.action;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.model.IwantHearBean;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: ZuoErIWantHearAction
 *@Package: com.garnoria.android.action
 *
 * 我想听: shows my current wish, lets me change its song and words (ZuoErIWantHearEditAction) and
 * its picture (camera or album and crop, or one of the server's default pictures), publishes it
 * (request 104, as ZuoErGuideSongView does), and lists the wishes I published (117), where a long
 * press deletes one (124).
 */
public class ZuoErIWantHearAction extends StatActivity implements SynGetImg.CallBack {
	/**
	 * Alias for use inside the anonymous listeners, the adapters and the upload task.
	 */
	ZuoErIWantHearAction context = this;
	ZuoErApplication application;

	/**
	 * Request codes for onActivityResult; IMAGE_CUT (3) is the code startPhotoZoom uses.
	 */
	int IMAGE_CAPTURE = 2, IMAGE_CODE = 1, IMAGE_CUT = 3, EDIT_CODE = 4;

	private ImageView picture, head;
	private View pictureTip;
	private TextView songName, songContent, nameText, ageSex, location, createTime;
	private View historyBox;
	private ListView historyList;
	private Button publishBtn;

	private PopupWindow window;
	private AlertDialog defaultPicDialog;
	private ProgressDialog dialog;
	private CustomDialog delDialog;
	private LayoutInflater inflater;
	private SynGetImg synGetImg;

	/**
	 * Hold the unpublished song and words; the editor's reply sets them and onPublish checks them.
	 */
	private String mTitle, mContent;
	/**
	 * The cropped photo, uploaded when publishing.
	 */
	private String picpath;
	/**
	 * The stored picture sent as file_name when no photo is taken: the current wish's, or a default
	 * picture from request 215.
	 */
	private String fileName;
	/**
	 * The image the picture view waits for, compared in imageCallBack.
	 */
	private String pictureUrl;

	private List<IwantHearBean> wishList = new ArrayList<IwantHearBean>();
	private WishAdapter wishAdapter;
	private List<String> defaultPics = new ArrayList<String>();
	private DefaultPicAdapter defaultPicAdapter;
	/**
	 * -1 means no deletion is pending; a long press sets it and onWishDeleted resets it.
	 */
	private int delIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_iwanthear);
		application = (ZuoErApplication) getApplication();
		inflater = getLayoutInflater();
		// Created before init, because showUser and showWish already request images through it.
		synGetImg = new SynGetImg(application);
		init();
		initPopupWindow();
		initDialogs();
		// Loaded only once, since a successful publish closes the screen.
		getWishList();
	}

	private void init() {
		((TextView) findViewById(R.id.center_title)).setText("我想听");
		findViewById(R.id.top_right_btn).setVisibility(View.GONE);

		picture = (ImageView) findViewById(R.id.zuoer_iwanthear_background_ico);
		pictureTip = findViewById(R.id.zuoer_iwanthear_middle_box);
		songName = (TextView) findViewById(R.id.zuoer_iwanthear_song_name);
		songContent = (TextView) findViewById(R.id.zuoer_iwanthear_three_bottom_three);
		head = (ImageView) findViewById(R.id.zuoer_iwanthear_head_board);
		nameText = (TextView) findViewById(R.id.zuoer_iwanthear_three_bottom_one);
		ageSex = (TextView) findViewById(R.id.zuoer_iwanthear_user_age_sex);
		location = (TextView) findViewById(R.id.zuoer_iwanthear_location);
		createTime = (TextView) findViewById(R.id.zuoer_iwanthear_three_bottom_two);
		historyBox = findViewById(R.id.Lyric_container);
		historyList = (ListView) findViewById(R.id.Lyric);
		publishBtn = (Button) findViewById(R.id.zuoer_iwanthear_publish_btn);

		picture.setOnClickListener(listener);
		pictureTip.setOnClickListener(listener);
		findViewById(R.id.zuoer_iwanthear_top_one).setOnClickListener(listener);
		publishBtn.setOnClickListener(listener);

		wishAdapter = new WishAdapter();
		historyList.setAdapter(wishAdapter);
		historyList.setOnItemLongClickListener(onWishLongClickListener);
		historyBox.setVisibility(View.GONE);

		showUser();
		showWish();
	}

	/**
	 * My avatar, name, age/sex and place.
	 */
	private void showUser() {
		ZuoerUser user = application.user;
		nameText.setText(user.name);
		// A gender of "1" shows 女 and any other value shows 男; for example, age 23 shows "23岁  女".
		String sex = "1".equals(user.gender) ? "女" : "男";
		ageSex.setText(user.age + "岁  " + sex);
		// Both empty gives "未知", an equal province and city are shown once, and otherwise they are
		// joined after "在".
		if (user.province.equals("") && user.city.equals("")) {
			location.setText("未知");
		} else if (user.province.equals(user.city)) {
			location.setText("在" + user.province);
		} else {
			location.setText("在" + user.province + user.city);
		}
		// Set as the background, which the avatar callback later replaces with
		// setBackgroundDrawable.
		head.setBackgroundResource(R.drawable.user_default_head);
		if (!user.avatar.equals("")) {
			// The callback is matched by the url passed here, avatar plus SMALL_IMG, not by the
			// empty id.
			synGetImg.getImagesync(user.avatar + ImageSize.SMALL_IMG, "", ImageSize.RECT_5, this);
		}
	}

	/**
	 * My current wish (application.user): its song, words, picture and time; the first two are
	 * where editing starts.
	 */
	private void showWish() {
		ZuoerUser user = application.user;
		mTitle = user.song_title == null ? "" : user.song_title;
		mContent = user.remark == null ? "" : user.remark;
		songName.setText(mTitle);
		songContent.setText(mContent);
		// The time is shown only when both create_time and the title are non-empty, so a profile
		// cleared to "" after a deletion shows "还没有发布想听".
		if (user.create_time != null && !user.create_time.equals("") && !mTitle.equals("")) {
			createTime.setText(TOOLS.getDate(user.create_time));
		} else {
			createTime.setText("还没有发布想听");
		}
		// Returns the picture to the stored state and drops any cropped photo.
		picpath = null;
		fileName = user.img;
		if (fileName != null && !fileName.equals("")) {
			showStoredPicture(fileName);
		} else {
			// An empty name becomes null, which publish turns into "" for no picture.
			fileName = null;
			pictureUrl = null;
			picture.setImageDrawable(null);
			pictureTip.setVisibility(View.VISIBLE);
		}
	}

	private void showStoredPicture(String path) {
		// Set before the request so imageCallBack can tell this reply apart from the avatar and
		// the grid images.
		pictureUrl = path + ImageSize.BIG_IMG;
		pictureTip.setVisibility(View.GONE);
		// Placeholder while loading; if loading fails, imageCallBack shows song_default_img
		// instead.
		picture.setImageResource(R.drawable.loadingimg);
		synGetImg.getImagesync(pictureUrl, "", 0, this);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zuoer_iwanthear_background_ico:
			case R.id.zuoer_iwanthear_middle_box:
				window.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				break;
			case R.id.zuoer_iwanthear_top_one:
				// The editor needs both extras non-null; "完成" returns them with result 0, Back
				// returns no data.
				Intent intent = new Intent();
				intent.setClass(context, ZuoErIWantHearEditAction.class);
				intent.putExtra("music_name", mTitle);
				intent.putExtra("music_content", mContent);
				startActivityForResult(intent, EDIT_CODE);
				break;
			case R.id.zuoer_iwanthear_publish_btn:
				onPublish();
				break;
			}
		}
	};

	/**
	 * Builds the bottom popup for choosing the picture source.
	 */
	private void initPopupWindow() {
		window = new PopupWindow(context);
		View contentView = inflater.inflate(R.layout.zuoer_iwanthear_popup, null);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		window.setAnimationStyle(R.style.AnimBottom);
		// The popup spans the full screen width and wraps its height, sliding in with AnimBottom.
		window.setWidth(dm.widthPixels);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setContentView(contentView);
		window.setOutsideTouchable(true);
	}

	private void initDialogs() {
		View view = inflater.inflate(R.layout.zuoer_select_default_pic, null);
		GridView grid = (GridView) view.findViewById(R.id.zuoer_select_default_pic_grid);
		defaultPicAdapter = new DefaultPicAdapter();
		grid.setAdapter(defaultPicAdapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// A default picture replaces any cropped photo, so publish sends fileName without
				// an upload.
				picpath = null;
				fileName = defaultPics.get(position);
				showStoredPicture(fileName);
				defaultPicDialog.dismiss();
			}
		});
		// Built once; each 215 reply refreshes the grid through its adapter before the dialog is
		// shown.
		defaultPicDialog = new AlertDialog.Builder(context).setView(view).create();

		delDialog = new CustomDialog(context);
		delDialog.setTitle("提示");
		delDialog.setMessage("删除这条想听?");
		// Both buttons share one listener, which acts only on BUTTON_POSITIVE.
		delDialog.setBtn1("确定", delDialogClickListener);
		delDialog.setBtn2("取消", delDialogClickListener);
	}

	// =============================== 配图 ===============================

	public void takePhoto(View view) {
		try {
			Intent intent = new Intent();
			// Without a camera app the exception is swallowed and nothing happens apart from
			// closing the popup.
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to temp.jpg, which onActivityResult then hands to the cropper.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(
					application.imgPath + "/temp.jpg")));
			startActivityForResult(intent, IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
		}
		window.dismiss();
	}

	public void gotoalbum(View view) {
		try {
			// The album picker is asked to crop to a square 480 × 480 JPEG itself, so its result
			// goes straight to setPicToView without startPhotoZoom.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 480);
			intent.putExtra("outputY", 480);
			intent.putExtra("scale", true);
			// The cropped image goes to the MD5("temp") file that setPicToView reads.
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

	/**
	 * Request 215: the server's default pictures, shown in a grid once they arrive.
	 */
	public void selectDefaultPic(View view) {
		window.dismiss();
		// Checked before showProgress, so no dialog is left open when offline.
		if (!application.isConnect(context)) {
			TOOLS.showMsg(context, "无网络连接");
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", application.user.user_id);
			data.put("password", application.user.password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress("正在获取默认图片...");
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_DEFAULT_PIC;
		thread.data = data;
		thread.start();
	}

	public void onCancel(View view) {
		window.dismiss();
	}

	public void startPhotoZoom(Uri uri) {
		// Crops the camera shot to the same square 480 × 480 JPEG and writes it to the same
		// MD5("temp") file that the album path uses.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(application.imgPath
				+ "/" + TOOLS.getMD5Str("temp"))));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		try {
			// Without a cropper, the camera photo is silently ignored.
			startActivityForResult(intent, IMAGE_CUT);
		} catch (ActivityNotFoundException e) {
		}
	}

	/**
	 * Shows the cropped photo and remembers its path for the upload.
	 */
	private void setPicToView() {
		// picpath is set even when the drawable below cannot be read.
		picpath = application.imgPath + "/" + TOOLS.getMD5Str("temp");
		fileName = null;
		// "temp" is read straight from the cache file the cropper wrote.
		pictureUrl = "temp";
		SoftReference<Drawable> drawable = synGetImg.getImageFromLocal("temp");
		// If nothing can be read, the view keeps its previous picture.
		if (drawable != null && drawable.get() != null) {
			picture.setImageDrawable(drawable.get());
			pictureTip.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				// The camera result goes through the cropper, whose IMAGE_CUT result then reaches
				// setPicToView.
				startPhotoZoom(Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
			}
		} else if (requestCode == IMAGE_CODE || requestCode == IMAGE_CUT) {
			if (resultCode == RESULT_OK) {
				setPicToView();
			}
		} else if (requestCode == EDIT_CODE) {
			// The editor answers RESULT_CANCELED (0) for both "完成" and Back; only "完成" brings
			// data.
			if (data != null) {
				// The edits are only staged here; nothing reaches the server until the publish
				// button is pressed.
				mTitle = data.getStringExtra("music_name");
				mContent = data.getStringExtra("music_content");
				songName.setText(mTitle);
				songContent.setText(mContent);
			}
		}
	}

	// =============================== 发布 ===============================

	private void onPublish() {
		// Checked in order: title, then words, then network; a title made only of spaces fails the
		// first check.
		if (mTitle.trim().length() < 1) {
			TOOLS.showMsg(context, "请输入您想要听的歌曲");
		} else if (mContent.trim().length() < 1) {
			TOOLS.showMsg(context, "请输入您想要说的话");
		} else if (!application.isConnect(context)) {
			TOOLS.showMsg(context, "无网络连接");
		} else {
			// The progress dialog stays open through the upload and the publish, until handler
			// gets 0 or -104, or the upload fails.
			showProgress("\u6b63\u5728\u53d1\u5e03...");
			// A new photo is uploaded first and published from onPostExecute.
			if (picpath != null) {
				new UploadImgTask().execute();
			} else {
				// fileName may be null here, which publish sends as "".
				publish(fileName);
			}
		}
	}

	/**
	 * Request 104 with the same keys as ZuoErGuideSongView; "" as file_name means no picture.
	 */
	private void publish(String path) {
		// path is the uploaded photo's url or a stored picture name.
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", application.user.user_id);
			data.put("password", application.user.password);
			data.put("song_title", mTitle.trim());
			data.put("remark", mContent.trim());
			data.put("file_name", path == null ? "" : path);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.PUBLISH;
		thread.data = data;
		thread.start();
	}

	/**
	 * Request 117: the wishes I published.
	 */
	private void getWishList() {
		// Offline it returns without a message, and the history box stays hidden.
		if (!application.isConnect(context)) {
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", application.user.user_id);
			data.put("password", application.user.password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_IWANTHEAR_LIST;
		thread.data = data;
		thread.start();
	}

	private AdapterView.OnItemLongClickListener onWishLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// No headers are added to this list, so the position is the index into wishList.
			delIndex = position;
			delDialog.show();
			return true;
		}
	};

	/**
	 * Request 124 for the wish chosen by the long press.
	 */
	DialogInterface.OnClickListener delDialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface d, int which) {
			// The bounds check skips the request when no valid wish is pending.
			if (which == DialogInterface.BUTTON_POSITIVE && delIndex >= 0
					&& delIndex < wishList.size()) {
				if (!application.isConnect(context)) {
					TOOLS.showMsg(context, "无网络连接");
					return;
				}
				JSONObject data = new JSONObject();
				try {
					data.put("user_id", application.user.user_id);
					data.put("password", application.user.password);
					data.put("want_id", wishList.get(delIndex).want_id);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				showProgress("正在删除...");
				ZuoErThread thread = new ZuoErThread(handler);
				thread.action = OPT.DELETE_IWANT_SONG;
				thread.data = data;
				thread.start();
			}
		}
	};

	/**
	 * After 124: the list loses the wish; if it was my current one, my profile forgets it too.
	 */
	private void onWishDeleted() {
		// Removes the row at delIndex, the position chosen by the long press.
		IwantHearBean bean = wishList.remove(delIndex);
		delIndex = -1;
		wishAdapter.notifyDataSetChanged();
		if (wishList.size() < 1) {
			historyBox.setVisibility(View.GONE);
		}
		// Deleting the current wish clears its profile fields to "", saves them and redraws, so
		// the empty state shows.
		if (bean.want_id != null && bean.want_id.equals(application.user.want_id)) {
			application.user.want_id = "";
			application.user.song_title = "";
			application.user.remark = "";
			application.user.img = "";
			application.user.create_time = "";
			saveUser();
			showWish();
		}
		TOOLS.showMsg(context, "删除成功");
	}

	/**
	 * Stores application.user through UserBll as a one-element list under the user's own username.
	 */
	private void saveUser() {
		UserBll uBll = new UserBll(context);
		List<ZuoerUser> list = new ArrayList<ZuoerUser>();
		list.add(application.user);
		uBll.addUser(list, application.user.username);
		uBll.close();
	}

	private void showProgress(String text) {
		// Indeterminate and not cancelable, so the user cannot dismiss it while the request runs.
		dialog = ProgressDialog.show(context, null, text, true, false);
	}

	private void dismissProgress() {
		// Guards against closing a dialog that was never shown or is already closed.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Closes any progress dialog and shows msg.obj as text.
				dismissProgress();
				TOOLS.showMsg(context, msg.obj + "");
				break;
			case -104:
				dismissProgress();
				// If arg1 is not 1, only the progress dialog closes and the screen stays open.
				if (msg.arg1 == 1) {
					JSONObject js = (JSONObject) msg.obj;
					try {
						// A JSONException partway through leaves the fields read so far updated
						// and the screen open.
						application.user.song_title = js.getString("song_title");
						application.user.remark = js.getString("remark");
						application.user.img = js.getString("img");
						application.user.create_time = js.getString("create_time");
						// Near's own row and the wish screens open by want_id.
						application.user.want_id = js.getString("want_id");
						saveUser();
						TOOLS.showMsg(context, "\u53d1\u5e03\u4fe1\u606f\u6210\u529f");
						// ZuoErNearAction puts my new wish on top of its list.
						Intent temIntent = new Intent("com.zuoer.ZuoErNearAction");
						temIntent.putExtra("action", 1);
						sendBroadcast(temIntent);
						// Closes the screen, which is why the wish list is never reloaded here.
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case -117:
				// No progress dialog is open for 117, so none is closed here.
				if (msg.arg1 == 1) {
					wishList.clear();
					wishList.addAll((List<IwantHearBean>) msg.obj);
					wishAdapter.notifyDataSetChanged();
					historyBox.setVisibility(wishList.size() > 0 ? View.VISIBLE : View.GONE);
				}
				break;
			case -124:
				dismissProgress();
				if (msg.arg1 == 1) {
					onWishDeleted();
				}
				break;
			case -215:
				dismissProgress();
				if (msg.arg1 == 1) {
					defaultPics.clear();
					// Replaces the whole set; an empty reply shows a message instead of the
					// dialog.
					defaultPics.addAll((List<String>) msg.obj);
					defaultPicAdapter.notifyDataSetChanged();
					if (defaultPics.size() > 0) {
						defaultPicDialog.show();
					} else {
						TOOLS.showMsg(context, "暂无默认图片");
					}
				}
				break;
			}
		}
	};

	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		// On failure, only the picture view gets a fallback image; the avatar keeps the default
		// head.
		if (drawable == null || drawable.get() == null) {
			if (id.equals(pictureUrl)) {
				picture.setImageResource(R.drawable.song_default_img);
			}
			return;
		}
		// The picture is matched first, then the avatar, then the default-picture grid while its
		// dialog is showing.
		if (id.equals(pictureUrl)) {
			picture.setImageDrawable(drawable.get());
		} else if (id.equals(application.user.avatar + ImageSize.SMALL_IMG)) {
			// Uses the background, matching where showUser placed the default head.
			head.setBackgroundDrawable(drawable.get());
		} else if (defaultPicDialog.isShowing()) {
			// A default picture: the grid cell tagged with its url.
			ImageView image = (ImageView) defaultPicDialog.getWindow().getDecorView()
					.findViewWithTag(id);
			if (image != null) {
				image.setImageDrawable(drawable.get());
			}
		}
	}

	/**
	 * My published wishes, newest first as the server sends them: song and time, then the words.
	 */
	class WishAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return wishList.size();
		}

		@Override
		public Object getItem(int position) {
			return wishList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The two-line row of the lyric search suits a wish as well.
			if (convertView == null) {
				// Inflated against the parent without attaching it, so the row keeps its layout
				// params.
				convertView = inflater.inflate(R.layout.lrc_name_item, parent, false);
			}
			IwantHearBean bean = wishList.get(position);
			TextView title = (TextView) convertView.findViewById(R.id.lrc_name_item);
			TextView words = (TextView) convertView.findViewById(R.id.lrc_songer_item);
			// Title and time from TOOLS.getTime, separated by four spaces.
			title.setText(bean.song_title + "    " + TOOLS.getTime(bean.create_time));
			words.setText(bean.remark);
			return convertView;
		}
	}

	/**
	 * The default pictures, each loaded in the middle size.
	 */
	class DefaultPicAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return defaultPics.size();
		}

		@Override
		public Object getItem(int position) {
			return defaultPics.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.zuoer_select_item, parent, false);
			}
			ImageView image = (ImageView) convertView.findViewById(R.id.zuoer_select_item_image);
			// The url is also the tag that imageCallBack uses to find this cell; the image is
			// cleared first because the view may be recycled.
			String url = defaultPics.get(position) + ImageSize.MIDDLE_IMG;
			image.setTag(url);
			image.setImageDrawable(null);
			// The activity is the callback here, so grid images arrive in the activity's
			// imageCallBack.
			synGetImg.getImagesync(url, "", 0, context);
			return convertView;
		}
	}

	/**
	 * Uploads the cropped photo; a null result means it failed.
	 */
	class UploadImgTask extends AsyncTask<Void, Void, String> {
		private static final String IMG_BUCKET = "zuoer-image";
		private static final String IMG_API_KEY = "YOUR_UPYUN_API_KEY";

		/**
		 * Expiry in epoch seconds: 50 × 1000 = 50,000 seconds after the task object is created.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50 * 1000l;

		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			try {
				// e.g. "/image/want/42-<millis>-1234.jpg" for user 42
				String SAVE_KEY = File.separator + "image/want" + File.separator
						+ application.user.user_id + "-" + System.currentTimeMillis() + "-"
						+ (int) (Math.random() * 10000) + ".jpg";
				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION, IMG_BUCKET);
				// The signature is made over the policy joined to the key with "&"; upload returns
				// the stored url, and url stays null if UpYunException is thrown.
				String signature = UpYunUtils.signature(policy + "&" + IMG_API_KEY);
				url = Uploader.upload(policy, signature, IMG_BUCKET, picpath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On success, publishing goes on with the new url, and the progress dialog stays open
			// until handler's reply.
			if (result != null) {
				publish(result);
			} else {
				dismissProgress();
				TOOLS.showMsg(context, "\u53d1\u5e03\u4fe1\u606f\u5931\u8d25");
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Closes any open dialog and popup before the window goes away, so neither is left
		// attached to a destroyed activity.
		dismissProgress();
		if (window != null && window.isShowing()) {
			window.dismiss();
		}
		super.onDestroy();
	}

	public void onBack(View view) {
		finish();
	}
}
