/*
 * Shows a user's profile page and, when that user is the signed-in one, lets them edit it.
 * onCreate takes the user from the intent, or from application.user if none was passed. init and
 * initPopupWindow then bind the views, popups and dialogs, and getShowInfoList starts a
 * ZuoErThread whose reply reaches handler as message -223, carrying photos, tags, counters and a
 * background URL. Photo and background changes run from camera or album, through cropping and
 * setPicToView, to an UpYun upload in an AsyncTask, then a server request whose reply handler
 * applies to the list or background. Images load through SynGetImg and return in imageCallBack,
 * which matches them to views by tag strings.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.welvelix.client.FormClient;
import com.welvelix.client.util.XmppTool;
import com.welvelix.client.util.ZuoErChat;
import com.garnoria.android.R;
import com.garnoria.android.action.set.ZuoerSetUserInfo;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.PhotoBean;
import com.garnoria.android.bean.ShowInfoBean;
import com.garnoria.android.bean.TagBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.custom.widget.ElasticScrollView;
import com.garnoria.android.custom.widget.ZuoErTagBox;
import com.garnoria.android.imagescale.ImageScaleActivity;
import com.garnoria.android.model.IwantHearBean;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SynGetImg.CallBack so that every async image request made here with this activity as
 * the callback reports back to imageCallBack.
 */
public class ZuoErPersonalPageAction extends BaseActivity implements SynGetImg.CallBack{
	
	/**
	 * Kept as a field so the anonymous listeners and inner tasks below can pass the activity where
	 * their own "this" would be the inner object.
	 */
	ZuoErPersonalPageAction context = this;
	private ZuoerUser info;
	private PopupWindow photoPopup;
	private PopupWindow backgroundPopup;
	private PopupWindow editMarkPopup;
	private ZuoErApplication application;
	private Button rightBtn;
	private LinearLayout leftBtn;
	private ProgressBar progressBar;
	private TextView usernameView;
	private ProgressDialog progressDialog;
	public ArrayList<IwantHearBean> list;
	public LayoutInflater inflater;
	private MyPhotoAdapter photoAdapter;
	private ArrayList<PhotoBean> userPhotoUrlList;
	private ArrayList<TagBean> userTagList;
	/**
	 * Created up front so imageCallBack can compare against personalBackground before the first
	 * reply arrives; a null personalBackground is simply concatenated as the text "null" and never
	 * matches.
	 */
	private ShowInfoBean infoBean = new ShowInfoBean();
	
	private GridView photoGrid;
	private ZuoErTagBox markBox;
	private ImageView logo;	
	private RelativeLayout personalBackground;
	private RelativeLayout personalBackgroundContainer;
	private RelativeLayout uploadBackgroundBtn;
	private RelativeLayout pullToFreshView;
	private ElasticScrollView personalScrollView;
	private LinearLayout collectSongBtn;
	private LinearLayout personalInfo;
	
	private TextView noPhotoText;
	private TextView songName;
	private TextView songContent;
	private TextView userNameTextView;
	private TextView userSex;
	private TextView userAge;
	private TextView userLocation;
	private TextView markCount;
	private TextView continueLoginDay;
	private TextView beCollectedCount;
	
	private RelativeLayout  songBtn;
	DisplayMetrics dm;
	
	private View editMarkView;
	
	private View top_has_arrow;
	
	/**
	 * Side length in pixels of one photo cell, computed in init and reused by the adapter and
	 * setPhotoGridHeight.
	 */
	private int photoHeight = 0;
	/**
	 * Forty density-scaled pixels, e.g. 80 at density 2.
	 */
	private int markHeight = 0;
	/**
	 * Value of the "from" extra; "FormClient", "wantsong" and "webaction" change which buttons
	 * show and how back and menu behave.
	 */
	String fromActivity = null;
	private CustomDialog delPhotoDialog = null;
	private CustomDialog delMarkDialog = null;
	
	private String photoPath = null;
	/**
	 * Request codes for the camera, album and crop results; they stay distinct from 0, which
	 * onActivityResult reserves for the settings screen.
	 */
	int IMAGE_CAPTURE = 2;
	int IMAGE_CODE = 1;
	int IMAGE_CUT = 3;
	/**
	 * Holds the last submitted tag text so that sendToUserForTags can still quote it when the save
	 * reply comes back later.
	 */
	private String mark;
	
	/**
	 * Index of the photo or tag awaiting delete confirmation; -1 means none is selected, and the
	 * handler resets it after each delete reply.
	 */
	int delPhotoIndex = -1;
	int delTagIndex = -1;
	
	// 选择图片后上传为背景还是照片
	private boolean isUploadBackground = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// When the page was opened from the chat screen, the menu key is swallowed; in every other
		// case the key goes to the base class.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if("FormClient".equals(fromActivity)){
				return true;
			}			
			return super.onKeyDown(keyCode, event);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate and setContentView, because Android rejects window
		// features once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		inflater = this.getLayoutInflater();
		try {
			this.setContentView(R.layout.zuoer_personal_page);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			finish();
		}
		application = (ZuoErApplication) this.getApplication();
		try {
			// getBundleExtra returns null when no "info" bundle was passed, so the
			// NullPointerException path shows the signed-in user's own page instead.
			info = (ZuoerUser) this.getIntent().getBundleExtra("info").getSerializable("info");
			
		} catch (NullPointerException e) {
			e.printStackTrace();
			info = application.user;
		}
		fromActivity = getIntent().getStringExtra("from");
		
		// init must run before initPopupWindow, and progressBar is only assigned inside
		// initPopupWindow, so the visibility calls below depend on this order.
		init();
		
		initPopupWindow();
		progressBar.setVisibility(View.VISIBLE);
		personalInfo.setVisibility(View.GONE);
		
		getShowInfoList();
		
	}	

	@Override
	public void onResume() {
		super.onResume();
	}
	
	private void initPopupWindow(){
		// The photo and background popups share one layout; which upload follows is decided by
		// isUploadBackground, which is set just before each popup is shown.
		photoPopup = new PopupWindow(context);
		View contentView = getLayoutInflater().inflate(R.layout.zuoer_setuserinfo_popup, null);
		TextView title = (TextView) contentView.findViewById(R.id.window_title);
		title.setText("上传照片");
		contentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		photoPopup.setAnimationStyle(R.style.AnimBottom);
		photoPopup.setWidth(dm.widthPixels);
		photoPopup.setHeight(getResources().getDimensionPixelOffset(R.dimen.alter_password_h));
		photoPopup.setContentView(contentView);
		photoPopup.setOutsideTouchable(true);
		
		backgroundPopup = new PopupWindow(context);
		View headContentView = getLayoutInflater().inflate(R.layout.zuoer_setuserinfo_popup, null);
		TextView title2 = (TextView) headContentView.findViewById(R.id.window_title);
		title2.setText("上传背景图片");
		backgroundPopup.setAnimationStyle(R.style.AnimBottom);
		backgroundPopup.setWidth(dm.widthPixels);
		backgroundPopup.setHeight(getResources().getDimensionPixelOffset(R.dimen.alter_password_h));
		backgroundPopup.setContentView(headContentView);
		backgroundPopup.setOutsideTouchable(true);
		
		editMarkView = getLayoutInflater().inflate(R.layout.popup_edit_mark, null);
		EditText text = (EditText) editMarkView.findViewById(R.id.popup_edit_mark_edit);
		// The last constructor argument makes the popup focusable, so its EditText can take
		// keyboard input; outside touches are ignored, so only the cancel and submit handlers
		// close it.
		editMarkPopup = new PopupWindow(editMarkView, getResources().getDimensionPixelOffset(R.dimen.popup_edit_mark_w),
				getResources().getDimensionPixelOffset(R.dimen.popup_edit_mark_h), true);
		editMarkPopup.setAnimationStyle(R.style.AnimBottom);
		editMarkPopup.setOutsideTouchable(false);
		editMarkPopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		editMarkPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		editMarkView.setFocusableInTouchMode(true);
		
		// Found here rather than in init, so it is null until initPopupWindow has run.
		progressBar = (ProgressBar) this.findViewById(R.id.personal_page_progress);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setCanceledOnTouchOutside(false);
		
		// Button 1 ("确定") confirms and button 2 cancels; both buttons share one listener, which
		// tells them apart by the which argument.
		delPhotoDialog = new CustomDialog(context);
		delPhotoDialog.setTitle("提示");
		delPhotoDialog.setBtn1("确定", delPhotoDialogClickListener);
		delPhotoDialog.setBtn2("取消", delPhotoDialogClickListener);
		delPhotoDialog.setMessage("确定将该照片删除?");
		
		delMarkDialog = new CustomDialog(context);
		delMarkDialog.setTitle("提示");
		delMarkDialog.setBtn1("确定", delMarkDialogClickListener);
		delMarkDialog.setBtn2("取消", delMarkDialogClickListener);
		delMarkDialog.setMessage("确定将该标签删除?");
	}
	
	public void init() {
		
		top_has_arrow = findViewById(R.id.zuoer_personal_page_top_has_arrow);

		rightBtn = (Button) this.findViewById(R.id.top_right_btn);
		leftBtn = (LinearLayout) this.findViewById(R.id.top_back_btn);
		usernameView = (TextView) this.findViewById(R.id.center_title);
		rightBtn.setOnClickListener(listener);
		// On one's own page the back arrow is hidden, unless the page was opened from the chat
		// screen.
		if (info.username.equals(application.user.username)) {
			if (!"FormClient".equals(fromActivity)){
				leftBtn.setVisibility(View.GONE);
			}
		}
		
		personalInfo = (LinearLayout) this.findViewById(R.id.personal_page_info);
		dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Four cells share the screen width after fixed gaps of 15 and 16 density-scaled pixels,
		// e.g. width 720 at density 2 gives (720-30-32)/4 = 164.
		photoHeight = (int) ((dm.widthPixels-3*dm.density*5-4*dm.density*4)/4);
		markHeight = (int) (30*dm.density+10*dm.density);
		photoGrid = (GridView) this.findViewById(R.id.personal_page_photo_grid);
		markBox = (ZuoErTagBox) this.findViewById(R.id.personal_page_mark_box);
		logo = (ImageView) this.findViewById(R.id.personal_page_user_head_view);
		
		personalBackgroundContainer = (RelativeLayout) this.findViewById(R.id.personal_page_background_container);
		personalBackground = (RelativeLayout) this.findViewById(R.id.personal_page_background);
		uploadBackgroundBtn = (RelativeLayout) this.findViewById(R.id.personal_page_user_top_one);	
		pullToFreshView = (RelativeLayout) this.findViewById(R.id.personal_page_top_header);
		personalScrollView = (ElasticScrollView) this.findViewById(R.id.personal_page_scroll);
		// Pulling the scroll view down re-requests the whole show-info bundle, and handler case
		// -223 ends the loading state.
		personalScrollView.setOnLoadListener(new ElasticScrollView.OnLoadListener() {
			
			@Override
			public void onLoad(ElasticScrollView elasticScrollView) {
				getShowInfoList();
			}
		});
		personalScrollView.setPullToFreshView(pullToFreshView);
		// The scroll view is told the visible header height (208 dp) and the full screen width for
		// the background view.
		personalScrollView.setBackgroundView(personalBackgroundContainer, (int) (208*dm.density), dm.widthPixels);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) personalBackground.getLayoutParams();
		params.height = dm.widthPixels;
		params.width = dm.widthPixels;
		// The background is a width-by-width square pulled up so that only its bottom 208 dp show,
		// e.g. width 720 at density 2 gives a top margin of -720+416 = -304.
		params.topMargin = (int) (-dm.widthPixels+208*dm.density);
		personalBackground.setLayoutParams(params);
		
		songName = (TextView) this.findViewById(R.id.personal_page_song_name);
		songContent = (TextView) this.findViewById(R.id.personal_page_song_content);
		userNameTextView = (TextView) this.findViewById(R.id.personal_page_user_name);
		userSex = (TextView) this.findViewById(R.id.personal_page_user_sex);
		userAge = (TextView) this.findViewById(R.id.personal_page_user_age);
		userLocation = (TextView) this.findViewById(R.id.personal_page_user_location);
		collectSongBtn = (LinearLayout) this.findViewById(R.id.personal_page_favourite_btn);
		songBtn = (RelativeLayout) this.findViewById(R.id.personal_page_song_btn);
		noPhotoText = (TextView) this.findViewById(R.id.personal_page_no_photo_text);
		markCount = (TextView) this.findViewById(R.id.personal_page_mark_count);
		
		continueLoginDay = (TextView) this.findViewById(R.id.personal_page_continuelogincount);
		beCollectedCount = (TextView) this.findViewById(R.id.personal_page_collect_becollectedcount);
		
		userPhotoUrlList = new ArrayList<PhotoBean>();
		userTagList = new ArrayList<TagBean>();
		photoAdapter = new MyPhotoAdapter();
		photoGrid.setAdapter(photoAdapter);
		// Long-press delete for photos and tags is only wired on one's own page.
		if(info.username.equals(application.user.username)){
			photoGrid.setOnItemLongClickListener(itemLongClickListener);
			markBox.setOnChildViewLongClickListener(childViewLongClickListener);
		}
		// The add-tag entry is wired for every viewer, so visitors can leave tags; handler case
		// -221 then notifies the page owner.
		markBox.setOnTagEditViewClickListener(tagEditViewClickListener);
		markBox.notifyDataChanged(userTagList);
		showInfo();
	}

	/** 显示用户资料：姓名、性别、年龄、所在地、头像 */
	private void showInfo() {
		// A null user closes the page; every other branch assumes info is non-null.
		if (info == null) {
			this.finish();
		} else {
			if (info.song_title != null && !info.song_title.equals(""))
				songName.setText("我想听：" + info.song_title);
			else
				songName.setText("没有发布听歌需求");
			if (info.remark!= null)
				songContent.setText(info.remark);
			if (info.name != null)
				userNameTextView.setText(info.name);
			String sex;
			// Gender "0" shows as male, and any other value shows as female.
			if (info.gender.equals("0"))
				sex = "男";
			else
				sex = "女";
			userSex.setText(sex);
			userAge.setText(info.age + "岁  ");
			// The owner gets an edit button, a favourites entry and a clickable background; a
			// visitor gets a chat button and the song entry instead.
			if (info.username.equals(application.user.username)){
				songBtn.setVisibility(View.GONE);
				collectSongBtn.setVisibility(View.VISIBLE);
				rightBtn.setText("编辑");
				collectSongBtn.setOnClickListener(listener);
				uploadBackgroundBtn.setOnClickListener(listener);
			} else {
				rightBtn.setText("对话");
				songBtn.setOnClickListener(listener);
				songBtn.setVisibility(View.VISIBLE);
				collectSongBtn.setVisibility(View.GONE);
			}
			// When the page was reached from the song-request or web screens, the right button is
			// hidden whatever its role.
			if ("wantsong".equals(fromActivity) || "webaction".equals(fromActivity)){
				rightBtn.setVisibility(View.GONE);
			}
			
			// Shows "未知" only when both province and city are empty strings; a single missing part
			// leaves a stray space.
			if (info.province.equals("")&&info.city.equals("")){
				userLocation.setText("未知");
			}else {
				userLocation.setText(info.province + " " + info.city);
			}
			SynGetImg synImg = new SynGetImg(application);			
			if (!info.avatar.equals("")){
				// The tag matches the id that imageCallBack compares against, which is how the
				// loaded avatar finds the logo view.
				logo.setTag(info.avatar+ImageSize.SMALL_IMG);
				synImg.getImagesync(info.avatar+ImageSize.SMALL_IMG, "",
						ImageSize.RECT_CIRCLE, this);
			}
			usernameView.setText(info.name);
		}
	}
	
	/**
	 * Same request body as getShowInfoList, but with the action that asks for tags alone.
	 */
	private void getUserMarkList(){
		JSONObject js = new JSONObject();
		try {
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			js.put("to_user_id", info.user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_SHOW_TAGS;
		thread.data = js;
		thread.start();
	}
	
	private void getUserPhotoList(){
		JSONObject js = new JSONObject();
		try {
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			js.put("to_user_id", info.user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_SHOW_PHOTOS;
		thread.data = js;
		thread.start();
	}
	
	/**
	 * Used on create and on pull-to-refresh; its reply arrives as handler case -223.
	 */
	private void getShowInfoList(){
		JSONObject js = new JSONObject();
		try {
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			js.put("to_user_id", info.user_id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_SHOW_INFO;
		thread.data = js;
		thread.start();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 0 with result 1 comes back from ZuoerSetUserInfo, started by the edit button, and
		// carries the updated user to redraw.
		if (requestCode == 0 && resultCode == 1) {
			info = (ZuoerUser) data.getBundleExtra("info").getSerializable(
							"info");
			showInfo();
		}
		// Camera shots go through startPhotoZoom and return as IMAGE_CUT, while album picks are
		// cropped by the picker and return as IMAGE_CODE; both end in setPicToView.
		if (requestCode == IMAGE_CAPTURE) { // 照相机返回的，启动裁剪
			if (resultCode == RESULT_OK) {
				startPhotoZoom(Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
			}
						
		} else if (requestCode == IMAGE_CODE) { // 在相册里选择并裁剪照片返回的处理
			if (resultCode == RESULT_OK) {			
				setPicToView();
			}			
		} else if (requestCode == IMAGE_CUT) { // 剪裁完毕，得到图片
			if (resultCode == RESULT_OK) {				
				setPicToView();
			}			
		}		
	}
	
	protected void showFavouriteSong(){
		Intent intent = new Intent();
		intent.setClass(context, ZuoErCollectSongAction.class);
		startActivity(intent);
	}
	
	/**
	 * Shows one row of cells or two, depending on the number of photos.
	 */
	protected void setPhotoGridHeight() {
		ViewGroup.LayoutParams params = photoGrid.getLayoutParams();
		
		int count = 3;
		// The owner's threshold is 3 rather than 4 because the owner's grid also holds the add
		// cell.
		if(info.username.equals(application.user.username)){
			count = 3;
		}else{
			count = 4;
		}
		
		// With photoHeight 164 at density 2, two rows give (164+6)*2+8 = 348 and one row gives
		// 164+6+4 = 174.
		if(userPhotoUrlList.size()>count){
			params.height = (int)((photoHeight+3*dm.density)*2+4*dm.density);
		}else {
			params.height = (int)(photoHeight+3*dm.density+2*dm.density);
		}
		photoGrid.setLayoutParams(params);
	}
	
	// 处理照相机按钮，指定了存放照相后的图片路径
	public void takePhoto(View view) {
		try {
			// Launch camera to take photo
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);			
			// The camera writes the full-size shot to temp.jpg, which onActivityResult hands to
			// the crop step.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(application.imgPath + "/temp.jpg")));
			startActivityForResult(intent, IMAGE_CAPTURE);

		} catch (ActivityNotFoundException e) {

		}		
		// The popup is dismissed even when no camera app exists, since that exception is
		// swallowed.
		dismissWindow();
	}
	
	// 处理调用相册的按钮，指定了存放图片的路径，图片名字是"temp"转换成的MD5串
	public void gotoalbum(View view) {
		try {
			// Launch picker to choose photo
			final Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1); // 裁剪框比例
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 480); // 输出图片大小
			intent.putExtra("outputY", 480);
			intent.putExtra("scale", true);
			intent.putExtra("return-data", false);
			intent.putExtra("output", Uri.fromFile(new File(
					application.imgPath + "/"
							+ TOOLS.getMD5Str("temp"))));
			intent.putExtra("outputFormat",
					Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			startActivityForResult(intent, IMAGE_CODE);

		} catch (ActivityNotFoundException e) {

		}
		dismissWindow();
	}
	
	// 处理取消按钮，关闭弹窗
	public void onCancel(View view) {
		dismissWindow();

	}
	
	public void onEditMarkCancle(View v) {
		editMarkPopup.dismiss();
	}
	
	/**
	 * The popup closes before validation, so an empty or whitespace-only tag is silently dropped.
	 */
	public void onEditMarkSubmit(View v) {
		editMarkPopup.dismiss();
		EditText edit = (EditText) editMarkView.findViewById(R.id.popup_edit_mark_edit);
		mark = edit.getText().toString().trim();
		if(mark!=null && mark.length()>0){
			JSONObject js = new JSONObject();
			try {
				js.put("user_id", application.user.user_id);
				js.put("password", application.user.password);
				js.put("to_user_id", info.user_id);
				js.put("tag", mark);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			ZuoErThread thread2 = new ZuoErThread(handler);
			thread2.action = OPT.UPLOAD_SHOW_TAGS;
			thread2.data = js;
			thread2.start();
			// The dialog stays up until handler case -221 dismisses it.
			progressDialog.setMessage("正在保存标签...");
			progressDialog.show();
		}
	}
	
	/**
	 * Closes whichever of the two upload popups is open; the tag popup is handled separately.
	 */
	public void dismissWindow() {
		if (photoPopup != null && photoPopup.isShowing())
			photoPopup.dismiss();
		if(backgroundPopup != null && backgroundPopup.isShowing())
			backgroundPopup.dismiss();
	}

	public void startPhotoZoom(Uri uri) {
		// Sent as an implicit intent; nothing here catches ActivityNotFoundException if no
		// activity handles the crop action.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// crop为true是设置在开启的intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX,outputY 是剪裁图片的宽高
		intent.putExtra("outputX", 480);
		intent.putExtra("outputY", 480);
		intent.putExtra("scale", true);

		intent.putExtra("return-data", false);
		// Same output path as gotoalbum, so setPicToView reads one file whichever route produced
		// it.
		intent.putExtra("output",
				Uri.fromFile(new File(application.imgPath + "/"
						+ TOOLS.getMD5Str("temp"))));

		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

		// 取消人脸识别功能
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, IMAGE_CUT);
	}

	private void setPicToView() {
		// Also stored so that onDestroy can delete the cropped file.
		photoPath = application.imgPath + "/" + TOOLS.getMD5Str("temp");
		
		SynGetImg synImg = new SynGetImg(application);
		// The upload starts only when SynGetImg returns a live drawable for the key "temp";
		// otherwise the user is asked to retry.
		SoftReference<Drawable> drawable = synImg.getImagesync("temp", "",
				240, this);
		if(drawable!=null &&drawable.get()!=null){
			progressDialog.setMessage("正在上传照片...");	
			progressDialog.show();
			// The flag set when a popup was opened picks the background upload or the photo
			// upload.
			if (isUploadBackground) {
				new UploadBackgroundTask().execute();
			}else {
				new UploadImgTask().execute();
			}
		}else {
			TOOLS.showMsg(context, "获取图片失败，请重试");
		}			
	}
	
	private void imageScale(String url){
		Intent intent = new Intent();
		intent.putExtra("image_path", url);
		intent.setClass(context, ImageScaleActivity.class);
		startActivity(intent);
	}
	
	/**
	 * Uploads the cropped file to UpYun off the UI thread, then registers the returned URL with
	 * the server as a profile photo.
	 */
	class UploadImgTask extends AsyncTask<Void, Void, String>{
		
		private static final String IMG_API_KEY = "YOUR_UPYUN_FORM_API_SECRET";
		private static final String IMG_BUCKET = "YOUR_UPYUN_BUCKET";
		/**
		 * Expiry in epoch seconds, 50000 s (about 13.9 hours) ahead, fixed when the task object is
		 * created.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50000;
		@Override
		protected String doInBackground(Void... params) {
			String uploadResult = null;
			try {
				 int randomNum = (int) (Math.random() * 10000);
				// Random prefix and suffix around the time keep keys apart, e.g. random 42 at 1000
				// ms gives "/image/photo/42-1000-42.jpg", using the "/" separator that Android
				// uses.
				String SAVE_KEY =  File.separator +  "image/photo" + File.separator + randomNum
						+ "-" + System.currentTimeMillis() + "-" + randomNum + ".jpg";
				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION, IMG_BUCKET);
				// Builds the form signature from the policy joined to the form API key with "&",
				// using UpYunUtils.
				String signature = UpYunUtils.signature(policy + "&" + IMG_API_KEY);
				uploadResult = Uploader.upload(policy, signature, IMG_BUCKET, photoPath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}		
			// Stays null when the upload throws UpYunException, which onPostExecute treats as a
			// failure.
			return uploadResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread; connectivity is checked first, so a network loss reports as
			// no-connection even if a result came back.
			if (!application.isConnect(context)){
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = "无网络连接请稍候再试";
				message.sendToTarget();
			} else if (result != null && !result.equals("")){
				JSONObject param = new JSONObject();
				try {
					param.put("user_id", application.user.user_id);
					param.put("password", application.user.password);
					param.put("photo_url", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZuoErThread thread = new ZuoErThread(handler);
				thread.action = OPT.UPLOAD_SHOW_PHOTOS;
				thread.data = param;
				thread.start();
			}else {
				// Failures become a what=0 message, which only resets the progress UI in the
				// handler.
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = "照片上传失败，请重试";
				message.sendToTarget();
			}
		
		}
	}
	
	/**
	 * Same flow as UploadImgTask, but under an "image/background" key, and the URL is sent as the
	 * "background" field with its own action, which reaches handler case -202.
	 */
	class UploadBackgroundTask extends AsyncTask<Void, Void, String>{
		private static final String IMG_API_KEY = "YOUR_UPYUN_FORM_API_SECRET";
		private static final String IMG_BUCKET = "YOUR_UPYUN_BUCKET";
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50000;
		@Override
		protected String doInBackground(Void... params) {
			String uploadResult = null;
			try {
				 int randomNum = (int) (Math.random() * 10000);
				String SAVE_KEY =  File.separator +  "image/background" + File.separator + randomNum
						+ "-" + System.currentTimeMillis() + "-" + randomNum + ".jpg";
				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION, IMG_BUCKET);
				String signature = UpYunUtils.signature(policy + "&" + IMG_API_KEY);
				uploadResult = Uploader.upload(policy, signature, IMG_BUCKET, photoPath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}		
			return uploadResult;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!application.isConnect(context)){
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = "无网络连接请稍候再试";
				message.sendToTarget();
			} else if (result != null && !result.equals("")){
				JSONObject param = new JSONObject();
				try {
					param.put("user_id", application.user.user_id);
					param.put("password", application.user.password);
					param.put("background", result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ZuoErThread thread = new ZuoErThread(handler);
				thread.action = OPT.UPLOAD_BACKGROUND_IMG;
				thread.data = param;
				thread.start();
			}else {
				Message message = handler.obtainMessage();
				message.what = 0;
				message.obj = "照片上传失败，请重试";
				message.sendToTarget();
			}
		
		}
	}
	
	/**
	 * Fills the photo grid: the owner sees the photos plus an add cell, while visitors see only
	 * the photos.
	 */
	class MyPhotoAdapter extends BaseAdapter{
		
		@Override
		public int getCount() {
			// The owner with 3 photos gets 4 cells, and with 8 or more photos exactly 8 cells and
			// no add cell; a visitor gets one cell per photo, e.g. 10 for 10.
			int count = 8;
			if(info.username.equals(application.user.username)){
				if (userPhotoUrlList.size() < 8){
					count = userPhotoUrlList.size()+1;
				}
			}else {
				count = userPhotoUrlList.size();
			}
			
			return count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.personal_page_photo_grid_item, null);
			}

			ImageView img = (ImageView) convertView.findViewById(R.id.personal_page_photo_grid_item_photo);
			ImageView addImg = (ImageView) convertView.findViewById(R.id.personal_page_photo_grid_item_photo_add);
			ViewGroup.LayoutParams imgParams = img.getLayoutParams();
			// Every cell, the add cell included, is forced to the square size computed in init.
			imgParams.height = photoHeight;
			img.setLayoutParams(imgParams);
			addImg.setLayoutParams(imgParams);
			
			// Any position past the photo list is the add cell, which opens the photo upload popup
			// in place of the background popup.
			if (position >= userPhotoUrlList.size()){
				img.setVisibility(View.GONE);
				addImg.setVisibility(View.VISIBLE);
				addImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						isUploadBackground = false;
						photoPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
					}
				});
			}else {
				img.setVisibility(View.VISIBLE);
				addImg.setVisibility(View.GONE);
				// imageCallBack finds the grid's ImageView by tag, so this tag must equal the id
				// SynGetImg reports for this request.
				img.setTag(userPhotoUrlList.get(position).photo_url + ImageSize.SMALL_IMG + position);
				SynGetImg synGetImg = new SynGetImg(application);
				synGetImg.getImagesync(
						userPhotoUrlList.get(position).photo_url+ImageSize.SMALL_IMG,
						position+"",0, context);
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Opens the full image URL, without the small-size suffix, in the image
						// viewer.
						imageScale(userPhotoUrlList.get(position).photo_url);
					}
				});
				if(info.username.equals(application.user.username)){
					img.setOnLongClickListener(new View.OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							return false;
						}
					});
				}
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Opens the chat screen with the viewed user, in the same "info" bundle shape that onCreate
	 * reads.
	 */
	public void onSendMsg(View view) {
		Intent intent = new Intent();
		intent.setClass(this, FormClient.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("info", info);
		intent.putExtra("info", bundle);
		this.startActivity(intent);
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The owner goes to the settings screen for result 0; a visitor who came from chat is
			// returned there by finishing, rather than stacking a second chat screen.
			case R.id.top_right_btn:
				if (info.username.equals(application.user.username)) {
					Intent settingIntent = new Intent();
					settingIntent.setClass(context, ZuoerSetUserInfo.class);
					startActivityForResult(settingIntent, 0);
				} else {
					if (fromActivity != null && fromActivity.equals("FormClient")){
						finish();
					}else {
						Intent chatIntent = new Intent();
						chatIntent.setClass(context, FormClient.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("info", info);
						chatIntent.putExtra("info", bundle);
						startActivity(chatIntent);
					}
					
				}
				break;
			// Flags the coming upload as a background before showing the popup that leads to
			// setPicToView.
			case R.id.personal_page_user_top_one:
				isUploadBackground = true;
				backgroundPopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				break;
			// This listener is only attached to the avatar after the image loads in imageCallBack.
			case R.id.personal_page_user_head_view:
				imageScale(info.avatar);
				break;
			case R.id.personal_page_favourite_btn:
				showFavouriteSong();
				break;
			case R.id.personal_page_song_btn:
				Intent intent = new Intent();
				intent.putExtra("info", info);
				// The song request screen is chosen when the user has a want_id, and the general
				// song screen otherwise.
				if (info.want_id != null && !info.want_id.equals(""))
					intent.setClass(context, ZuoErIWantSongAction.class);
				else 
					intent.setClass(context, ZuoErSongAction.class);
				startActivity(intent);
				break;
			}
		}
	};
	
	DialogInterface.OnClickListener delPhotoDialogClickListener  =new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int which)
        	{
        		// Only the confirm button sends the delete; the reply arrives as handler case
        		// -219, which removes the entry at delPhotoIndex.
        		if(which == DialogInterface.BUTTON1)
        		{
        			ZuoErThread thread = new ZuoErThread(handler);
    				thread.action = OPT.DEL_SHOW_PHOTOS;
    				thread.data = new JSONObject();
    				try {
						thread.data.put("user_id", application.user.user_id);
						thread.data.put("password", application.user.password);
						// With no photo selected, this returns before any request is started.
						if(delPhotoIndex == -1){
							return;
						}
						thread.data.put("photo_id", userPhotoUrlList.get(delPhotoIndex).photo_id);
						thread.start();
						progressDialog.setMessage("正在删除...");	
						progressDialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		dialog.dismiss();
        	}
    	};
    
    DialogInterface.OnClickListener delMarkDialogClickListener  =new DialogInterface.OnClickListener()
    	{
        	public void onClick(DialogInterface dialog, int which)
        	{
        		if(which == DialogInterface.BUTTON1)
        		{
        			ZuoErThread thread = new ZuoErThread(handler);
    				thread.action = OPT.DEL_SHOW_TAGS;
    				thread.data = new JSONObject();
    				try {
						thread.data.put("user_id", application.user.user_id);
						thread.data.put("password", application.user.password);
						if(delTagIndex == -1){
							return;
						}
						thread.data.put("tag_id", userTagList.get(delTagIndex).tag_id);
						thread.start();
						progressDialog.setMessage("正在删除...");	
						progressDialog.show();
					} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
        		dialog.dismiss();
        	}
    	};
    
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Records which photo to delete, and the confirmation dialog sends the request.
			delPhotoIndex = position;
			delPhotoDialog.show();
			
			return false;
		}
	};
	
	ZuoErTagBox.OnChildViewLongClickListener childViewLongClickListener = new ZuoErTagBox.OnChildViewLongClickListener() {
		
		@Override
		public void onChildViewLongClick(View view, int position) {
			// Records which tag to delete; handler case -222 removes the entry at this index on
			// success.
			delTagIndex = position;
			delMarkDialog.show();
		}
	};
	
	ZuoErTagBox.OnTagEditViewClickListener tagEditViewClickListener = new ZuoErTagBox.OnTagEditViewClickListener() {
		
		@Override
		public void OnTagEditViewClick(View view) {
			// Shows the tag input centred; onEditMarkSubmit or onEditMarkCancle closes it.
			editMarkPopup.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
		}
	};
	
	public void onBack(View v) {
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Removes the cropped temp file that setPicToView pointed photoPath at, if one was created
		// this session.
		if (photoPath!=null){
			File f = new File(photoPath);
			if (f.exists())
				f.delete();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the tag popup, then the photo popup; only after that does it leave the
		// page, using the default back behaviour only on one's own page when not opened from chat.
		if (editMarkPopup != null && editMarkPopup.isShowing()){
			editMarkPopup.dismiss();
		} else if (photoPopup != null && photoPopup.isShowing()){
			photoPopup.dismiss();
		} else if (info.username.equals(application.user.username)) {
			if ("FormClient".equals(fromActivity)){
				finish();
			}else {
				super.onBackPressed();
			}
		}else {
			finish();
		}
		
	}
	
	/**
	 * 获取异步加载图片后callback
	 */
	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		// Routes a loaded image by its id: the background key, then the avatar key, then a photo
		// cell whose tag equals the id.
		if (drawable != null && drawable.get() != null){
			if (id.equals(infoBean.personalBackground+ImageSize.BACKGROUND)) {
				Bitmap bitmap = ((BitmapDrawable)drawable.get()).getBitmap();
				if(bitmap != null){
					try {
						// Decoding a large background can exhaust memory; that error is caught and
						// the old background is kept.
						personalBackground.setBackgroundDrawable(new BitmapDrawable(bitmap));
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
					}
				}
				
			} else if (id.equals(info.avatar+ImageSize.SMALL_IMG)){
				logo.setBackgroundDrawable(drawable.get());
									
				logo.setOnClickListener(listener);
			} else {
				// A cell recycled for another photo no longer carries this tag, so a late image
				// for it is not drawn anywhere.
				ImageView imageView = (ImageView) photoGrid.findViewWithTag(id);
				if (imageView != null) {
					imageView.setBackgroundDrawable(drawable.get());
				}
			}
		}else {
			// A failed avatar load falls back to the default round head; failed photo or
			// background loads change nothing.
			if (id.equals(info.avatar+ImageSize.SMALL_IMG)){
				logo.setBackgroundResource(R.drawable.user_default_head_circle);
			}
		}			
	}
	
	
	// 请求结果以对应 action 的负值返回
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Drops the message when the thread handling it is flagged interrupted.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}

			switch (msg.what) {
			// Carries the full photo list, which replaces the current list; on failure, visitors
			// see the no-photo text and owners keep the grid with its add cell.
			case -217:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1){
					if(userPhotoUrlList == null){
						userPhotoUrlList = new ArrayList<PhotoBean>();
					}
					userPhotoUrlList = (ArrayList<PhotoBean>) msg.obj;
					setPhotoGridHeight();
					photoAdapter.notifyDataSetChanged();
				}else {
					if(!application.user.username.equals(info.username)){
						photoGrid.setVisibility(View.GONE);
						noPhotoText.setVisibility(View.VISIBLE);
					}
				}
				break;
				
			// Carries the new PhotoBean from a photo upload, which is appended; the grid height is
			// recomputed because a new row may be needed.
			case -218:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1){
					TOOLS.showMsg(context, "照片上传成功");
					PhotoBean photoBean = (PhotoBean) msg.obj;
					userPhotoUrlList.add(photoBean);					
					setPhotoGridHeight();
					photoAdapter.notifyDataSetChanged();
				} else {
					TOOLS.showMsg(context, "照片上传失败，请重试");
				}
				break;
			// Delete reply: on success the photo at delPhotoIndex is removed, and the index is
			// reset in either case.
			case -219:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1){
					TOOLS.showMsg(context, "删除成功");
					userPhotoUrlList.remove(delPhotoIndex);
					setPhotoGridHeight();
					photoAdapter.notifyDataSetChanged();
				} else {
					TOOLS.showMsg(context, "删除失败，请重试");
				}
				delPhotoIndex = -1;
				break;
			// Carries the new background URL; it is tagged and loaded, and imageCallBack draws it
			// once loaded.
			case -202:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1){
					infoBean.personalBackground = (String) msg.obj;
					personalBackground.setTag(infoBean.personalBackground + ImageSize.BACKGROUND);
					SynGetImg synGetImg = new SynGetImg(application);
					synGetImg.getImagesync(infoBean.personalBackground + ImageSize.BACKGROUND, "",
							0, context);
					TOOLS.showMsg(context, "背景上传成功");
				} else {
					TOOLS.showMsg(context, "照片上传失败，请重试");
				}
				break;
			// Carries the saved TagBean, and the counter shows it out of 20, e.g. "5/20".
			case -221:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1){
					TOOLS.showMsg(context, "保存成功");
					TagBean tagBean = (TagBean) msg.obj;
					userTagList.add(tagBean);
					markBox.notifyDataChanged(userTagList);
					markCount.setText(userTagList.size()+"/20");
					
					// A tag left on someone else's page is also sent to that user as a chat
					// message.
					if (!info.username.equals(application.user.username))
						sendToUserForTags();
				} else {
					TOOLS.showMsg(context, "保存失败，请重试");
				}
				break;
			// Delete reply: on success the tag at delTagIndex is removed and the counter is
			// refreshed, and the index is reset in either case.
			case -222:
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(msg.arg1 == 1){
					TOOLS.showMsg(context, "删除成功");
					userTagList.remove(delTagIndex);
					markBox.notifyDataChanged(userTagList);
					markCount.setText(userTagList.size()+"/20");
				} else {
					TOOLS.showMsg(context, "删除失败，请重试");
				}
				delTagIndex = -1;
				break;
				
			// Show-info reply for both the first load and pull-to-refresh, so it always ends the
			// loading state before looking at the result.
			case -223:
				personalScrollView.completeLoading();
				progressBar.setVisibility(View.GONE);
				personalInfo.setVisibility(View.VISIBLE);
				if(msg.arg1 == 1){
					infoBean = (ShowInfoBean) msg.obj;
					if (infoBean!=null){
						// Lists are replaced only when the reply has entries, so an empty list
						// keeps whatever was shown before.
						if(infoBean.photoBeanList!=null && infoBean.photoBeanList.size()>0){
							userPhotoUrlList = infoBean.photoBeanList;
							setPhotoGridHeight();
							photoAdapter.notifyDataSetChanged();
						}
						if(infoBean.tagBeanList!=null && infoBean.tagBeanList.size()>0){
							userTagList = infoBean.tagBeanList;
							markBox.notifyDataChanged(userTagList);
							markCount.setText(userTagList.size()+"/20");
						}
						if (infoBean.continueSongDay!=null && !infoBean.continueSongDay.equals("")){
							continueLoginDay.setText("已连续唱歌"+infoBean.continueSongDay+"天");
						}
						if (infoBean.beCollectedSongCount!=null && !infoBean.beCollectedSongCount.equals("")){
							beCollectedCount.setText("已被收藏"+infoBean.beCollectedSongCount+"首歌曲");
						}
						if (infoBean.personalBackground!=null && !infoBean.personalBackground.equals("")){
							personalBackground.setTag(infoBean.personalBackground + ImageSize.BACKGROUND);
							SynGetImg synGetImg = new SynGetImg(application);
							synGetImg.getImagesync(infoBean.personalBackground + ImageSize.BACKGROUND, "",
									0, context);
						}
					}
					
				}
				// A visitor looking at a user with no photos sees the no-photo text in place of
				// the empty grid.
				if((userPhotoUrlList == null || userPhotoUrlList.size() == 0)
						&& !application.user.username.equals(info.username)){
					photoGrid.setVisibility(View.GONE);
					noPhotoText.setVisibility(View.VISIBLE);
				}
				
				break;
			// Takes a ready-made request body in msg.obj and starts the photo registration request
			// with it.
			case 218:				
				ZuoErThread thread = new ZuoErThread(handler);
				thread.action = OPT.UPLOAD_SHOW_PHOTOS;
				thread.data = (JSONObject) msg.obj;
				thread.start();
				break;
			// Generic failure path from the upload tasks: clears every loading indicator so the
			// page is usable again.
			case 0:
				progressBar.setVisibility(View.GONE);
				personalInfo.setVisibility(View.VISIBLE);
				if(progressDialog != null && progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				if(personalScrollView.isLoading()){
					personalScrollView.completeLoading();
				}

				break;

			}
		}

	};
	
	/**
	 * Sends the viewed user an XMPP text message quoting the tag just saved, labelled as from a
	 * friend or a stranger.
	 */
	private void sendToUserForTags() {
		JSONObject sender = new JSONObject();
		try {
			sender.put("user_id", application.user.user_id);
			sender.put("username", application.user.username);
		} catch (JSONException e2) {
			e2.printStackTrace();
		}

		JSONObject js = new JSONObject();
		try {
			js.put("type", "text");
			// The relation is "friend" only when is_friend is exactly "1"; null or any other value
			// gives "stranger".
			if (info.is_friend != null && info.is_friend.equals("1"))
				js.put("relation", "friend");
			else
				js.put("relation", "stranger");
			js.put("sender", sender);

			// Uses the mark field, so it quotes the text from the latest onEditMarkSubmit.
			js.put("text", application.user.name+" 对你的印象是 "+mark);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		ZuoErChat zuoErChat = new ZuoErChat(handler);
		zuoErChat.initMsgListener(info);
		
		// Sends only when both the app network check and the XMPP connection pass; otherwise
		// nothing is sent and the user is not told.
		if (!application.isConnect(context) || !XmppTool.isConnection()){
		}else {
			zuoErChat.sendMsg(js.toString());
		}
	}
	
}
