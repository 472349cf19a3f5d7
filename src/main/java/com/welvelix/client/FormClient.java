/*
 * Runs a one-to-one chat screen whose rows are read from and written to the local message table
 * through MessageDal, and shown by ZuoErChatAdapter from list, oldest first. Outgoing texts,
 * voices and pictures are first stored as rows with a progress bar, then sent as JSON bodies over
 * XMPP by sendBody, and setSent records the outcome in the row's duration. A voice gets its row
 * before UploadTask puts it on UpYun; a picture gets its row only after the upload. The adapter,
 * worker threads and the proximity logic all post codes to the one handler, while the broadcast
 * receiver pulls newly stored rows in through loadNew. onCreate must settle info, relation and
 * groupId before the first loadOlder.
 */
package com.welvelix.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.mm.sdk.platformtools.Util;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.welvelix.client.util.XmppTool;
import com.welvelix.client.util.ZuoErChat;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErSongAction;
import com.garnoria.android.action.ZuoerHearSongAction;
import com.garnoria.android.adapter.ViewPagerAdapter;
import com.garnoria.android.adapter.ZuoErChatAdapter;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.Msg;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.custom.widget.ChatListView;
import com.garnoria.android.dal.CollectSongDal;
import com.garnoria.android.dal.MessageDal;
import com.garnoria.android.dal.NearDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.imagescale.ZuoErScanPicture;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SmileyParser;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: FormClient
 *@Package: com.welvelix.client
 *
 * 对话: the 1:1 chat with the user in the Bundle extra "info" (a ZuoerUser under "info"). The
 * conversation is read from the local message table (the service stores what arrives and
 * broadcasts "com.zuoer.android"); texts with smileys, held-to-record voices and gallery pictures
 * are stored there too and sent over XMPP as the JSON bodies ZuoErService parses. Voices and
 * pictures go to UpYun first. A failed send keeps "false" in the row's duration; the retry icon
 * of the row (handler 400) sends it again. Song rows ask for add friend (120), share (500) and
 * collect (700); the proximity sensor switches earpiece and speaker (801, 803).
 */
public class FormClient extends StatActivity {

	/** Screen size; ZuoErChatAdapter sizes the bubbles from its width. */
	public static DisplayMetrics dm = new DisplayMetrics();
	/** "friend" or "stranger": the partner's relation, sent in every body. */
	public static String relation = "stranger";

	/**
	 * Rows read per pull-down in loadOlder, and also the window of newest rows loadNew scans for
	 * ones not yet shown.
	 */
	private static final int PAGE_SIZE = 15;
	/**
	 * Smileys per ViewPager page; 30 smileys give pages of 14, 14 and 2, with three dots under
	 * them.
	 */
	private static final int FACE_PAGE_SIZE = 14;
	/**
	 * Request codes: CHOOSE_PICTURE answers the gallery pick, SCAN_PICTURE answers the preview
	 * opened right after it.
	 */
	private static final int CHOOSE_PICTURE = 1;
	private static final int SCAN_PICTURE = 2;
	/**
	 * Volume images from quiet to loud, indexed by volumeRunnable from the recorder's amplitude.
	 */
	private static final int[] AMPS = { R.drawable.amp1, R.drawable.amp2,
			R.drawable.amp3, R.drawable.amp4, R.drawable.amp5 };

	FormClient context = this;
	ZuoErApplication application;
	ZuoerUser info;// 聊天对象
	/**
	 * Group id of this conversation's rows; null until a row exists, after which saveMessage or
	 * loadNew fills it in.
	 */
	String groupId;
	private ChatListView listView;
	/**
	 * Rows on screen, oldest first: loadOlder inserts at the front, while saveMessage and loadNew
	 * append at the end.
	 */
	private List<Msg> list = new ArrayList<Msg>();
	private ZuoErChatAdapter adapter;
	private SmileyParser smileyParser;
	private EditText textEdit;
	private Button recordBtn, voiceBtn, sendBtn;
	private View faceBox, recordBox, progressBig;
	private ImageView volumeImg;
	private TextView recordText, switchText;
	private LinearLayout pointBox;
	private PopupWindow morePopup, sharePopup;
	/**
	 * Non-null only while a recording runs, which is how stopRecord knows there is something to
	 * end; recordPath and recordStart are set by startRecord for it.
	 */
	private MediaRecorder recorder;
	private String recordPath;
	private long recordStart;
	/**
	 * Song row picked by handler code 500, read by sendByWX when a share button is tapped.
	 */
	private Msg shareMsg;
	/**
	 * Row being collected or uncollected, kept so the -226 or -227 answer can store it with its
	 * new collect id or delete it.
	 */
	private MessageModel collectModel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature has to be requested before content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The volume keys then act on the music stream that playback uses.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		setContentView(R.layout.formclient);
		application = (ZuoErApplication) getApplication();
		info = (ZuoerUser) getIntent().getBundleExtra("info").getSerializable("info");
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		UserDal uDal = new UserDal(context);
		// Friend when the user object says "1" or the local friend table holds the pair; the
		// static relation then goes into every body sent.
		relation = "1".equals(info.is_friend) || uDal.isFriend(info.username, application.user.username) ? "friend" : "stranger";
		uDal.Close();
		// init creates the adapter, so it must run before loadOlder notifies it.
		init();
		MessageDal dal = new MessageDal(context);
		// Null when nothing was ever exchanged; loadOlder then shows nothing and the first send
		// creates a group.
		groupId = dal.ExistGroup(info.username, application.user.username);
		dal.MarkAsReadedByName(info.username, application.user.username);
		dal.Close();
		loadOlder();
		// Starts at the bottom, on the newest row.
		listView.setSelection(list.size());
		// Registered only after the first load, so loadNew compares new rows against the ones
		// already shown.
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.zuoer.android"));
	}

	void init() {
		((TextView) findViewById(R.id.center_title)).setText(info.name);
		findViewById(R.id.top_right_btn).setVisibility(View.GONE);
		switchText = (TextView) findViewById(R.id.formclient_switch_text);
		textEdit = (EditText) findViewById(R.id.zuoer_client_text_edit);
		recordBtn = (Button) findViewById(R.id.zuoer_client_record_btn);
		voiceBtn = (Button) findViewById(R.id.zuoer_client_text_voice_btn);
		sendBtn = (Button) findViewById(R.id.zuoer_client_text_send_btn);
		faceBox = findViewById(R.id.formclient_bottom_popupwindow);
		pointBox = (LinearLayout) findViewById(R.id.formclient_bottom_popupwindow_point);
		recordBox = findViewById(R.id.formclient_recordbox);
		volumeImg = (ImageView) findViewById(R.id.formclient_recordbox_volume);
		recordText = (TextView) findViewById(R.id.formclient_recordbox_text);
		progressBig = findViewById(R.id.formclient_progressBar_big);

		listView = (ChatListView) findViewById(R.id.formclient_listview);
		adapter = new ZuoErChatAdapter(context, list, listView, handler);
		listView.setAdapter(adapter);
		// 下拉加载更早的消息
		listView.setOnRefreshListener(new ChatListView.OnRefreshListener() {
			@Override
			public void onRefresh(ChatListView l) {
				// Keeps the row that was on top in view: with 15 rows before and 30 after,
				// selection 15 is that old first row.
				int before = list.size();
				loadOlder();
				l.completeRefreshing();
				l.setSelection(list.size() - before);
			}
		});
		textEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				faceBox.setVisibility(View.GONE);
			}
		});
		recordBtn.setOnTouchListener(recordListener);

		smileyParser = SmileyParser.getInstance(context);
		initFaceBox();

		// Focusable popup; the transparent background set below lets touches outside close it.
		morePopup = new PopupWindow(getLayoutInflater().inflate(R.layout.formclient_more_popup, null),
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		morePopup.setBackgroundDrawable(new ColorDrawable(0));
		morePopup.setOutsideTouchable(true);

		sharePopup = new PopupWindow(context);
		sharePopup.setAnimationStyle(R.style.AnimBottom);
		// The share sheet spans the full screen width measured into dm.
		sharePopup.setWidth(dm.widthPixels);
		sharePopup.setHeight(getResources().getDimensionPixelOffset(R.dimen.alter_password_h));
		sharePopup.setContentView(getLayoutInflater().inflate(R.layout.share_popup_window, null));
		sharePopup.setOutsideTouchable(true);
	}

	/**
	 * Pages of smileys (SmileyParser's ids and texts, FACE_PAGE_SIZE a page) with one dot each. A
	 * tap puts the smiley text at the cursor, drawn as its image.
	 */
	private void initFaceBox() {
		final String[] texts = smileyParser.getSmileyTexts();
		String[] ids = smileyParser.getSmileyIDs();
		ArrayList<View> pages = new ArrayList<View>();
		for (int start = 0; start < ids.length; start += FACE_PAGE_SIZE) {
			// Page start captured for the click listener, so a grid position maps back to the full
			// text array: on the third page first is 28, so position 1 inserts texts[29].
			final int first = start;
			List<Map<String, Object>> faces = new ArrayList<Map<String, Object>>();
			for (int i = start; i < ids.length && i < start + FACE_PAGE_SIZE; i++) {
				Map<String, Object> face = new HashMap<String, Object>();
				face.put("face", smileyParser.getSmileyResourceId(ids[i]));
				faces.add(face);
			}
			View page = getLayoutInflater().inflate(R.layout.formclient_bottom_popupwindow, null);
			GridView grid = (GridView) page.findViewById(R.id.formclient_bottom_face_grid);
			grid.setAdapter(new SimpleAdapter(context, faces, R.layout.formclient_bottom_popupwindow_grid_item,
					new String[] { "face" }, new int[] { R.id.formclient_bottom_face_grid_face }));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					textEdit.getText().insert(textEdit.getSelectionStart(),
							smileyParser.addSmileySpans(texts[first + position]));
				}
			});
			pages.add(page);
			ImageView point = new ImageView(context);
			point.setPadding(5, 5, 5, 5);
			// The first dot starts as the selected one, matching the pager's first page.
			point.setImageResource(start == 0 ? R.drawable.formclient_bottom_popupwindow_point1
					: R.drawable.formclient_bottom_popupwindow_point2);
			pointBox.addView(point);
		}
		ViewPager facePager = (ViewPager) findViewById(R.id.formclient_viewpage_facebox);
		facePager.setAdapter(new ViewPagerAdapter(pages));
		facePager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				// One dot was added per page, so the child index equals the page index.
				for (int i = 0; i < pointBox.getChildCount(); i++) {
					((ImageView) pointBox.getChildAt(i)).setImageResource(i == page ? R.drawable.formclient_bottom_popupwindow_point1
							: R.drawable.formclient_bottom_popupwindow_point2);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause, which unregisters the adapter's sensor listener while the screen is
		// hidden.
		adapter.initAudioManager();
		// HearSong may have changed relation (add friend)
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		// Stops proximity switching and any playback while hidden; the mode reset below undoes an
		// earpiece mode.
		adapter.sm.unregisterListener(adapter.sensorEventListener);
		if (adapter.mp != null && adapter.mp.isPlaying()) {
			adapter.mp.stop();
		}
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
		// A recording still running is discarded, never sent.
		stopRecord(true);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Both this screen's receiver and the adapter's are unregistered here; the adapter's
		// player is released only here.
		unregisterReceiver(mBroadcastReceiver);
		unregisterReceiver(adapter.mBroadcastReceiver);
		if (adapter.mp != null) {
			adapter.mp.release();
		}
		super.onDestroy();
	}

	public void onBack(View view) {
		finish();
	}

	// ============================ 消息列表 ============================

	/**
	 * Puts up to PAGE_SIZE rows older than the oldest one shown (the newest ones when none is
	 * shown) in front, oldest first.
	 */
	private void loadOlder() {
		if (groupId == null) {
			return;
		}
		MessageDal dal = new MessageDal(context);
		// Rows dated before the oldest shown one, or the newest rows when nothing is shown yet.
		List<MessageModel> rows = dal.getMessagesByGroupByTime(groupId, list.isEmpty() ? null : list.get(0).date, PAGE_SIZE);
		dal.Close();
		// rows come newest first
		for (MessageModel m : rows) {
			// Each row is pushed to the front in turn, so rows [t10, t9, t8] end up as t8, t9, t10
			// ahead of what was shown.
			list.add(0, toMsg(m));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * After the service stored something: appends this conversation's rows not shown yet, marks
	 * them read and scrolls to them.
	 */
	private void loadNew() {
		MessageDal dal = new MessageDal(context);
		if (groupId == null) {
			// The group may only now exist, because the service stored the first message received.
			groupId = dal.ExistGroup(info.username, application.user.username);
		}
		int before = list.size();
		if (groupId != null) {
			// Highest id on screen; with ids 40 to 52 shown, a new row 53 passes the test below
			// and row 52 does not.
			int lastId = 0;
			for (Msg m : list) {
				lastId = Math.max(lastId, m.id);
			}
			List<MessageModel> rows = dal.getMessagesByGroupByTime(groupId, null, PAGE_SIZE);
			// Walked from the end because rows come newest first, so new rows are appended oldest
			// first.
			for (int i = rows.size() - 1; i >= 0; i--) {
				if (rows.get(i).GetId() > lastId) {
					list.add(toMsg(rows.get(i)));
				}
			}
			// The new rows are on screen now, so they are marked read at once.
			dal.MarkAsReadedByName(info.username, application.user.username);
		}
		dal.Close();
		// Refreshes and scrolls only when something was added, so a broadcast for another
		// conversation leaves the list where it is.
		if (list.size() > before) {
			adapter.notifyDataSetChanged();
			listView.setSelection(list.size());
		}
	}

	private Msg toMsg(MessageModel m) {
		Msg msg = new Msg();
		msg.id = m.GetId();
		msg.type = m.GetType();
		// Song rows (type 1) show their title, all other types their content.
		msg.msg = m.GetType() == 1 ? m.GetTitle() : m.GetContent();
		msg.duration = m.GetDuration();
		msg.voicePath = m.GetVoiceUrl();
		msg.imgPath = m.GetImgUrl();
		msg.date = m.GetCreateTime();
		// Direction comes from the sender: my rows are OUT with my user, the partner's are IN with
		// info.
		boolean out = m.GetFromUsername().equals(application.user.username);
		msg.from = out ? "OUT" : "IN";
		msg.user = out ? application.user : info;
		return msg;
	}

	/**
	 * Stores a message I send (read, in this conversation's group) and shows it with the
	 * progress bar until setSent.
	 */
	private Msg saveMessage(int type, String content, String voicePath, String img, String duration) {
		if (groupId == null) {
			// First message of a new conversation: the group id is the current time in
			// milliseconds.
			groupId = System.currentTimeMillis() + "";
		}
		long now = System.currentTimeMillis();
		MessageModel m = new MessageModel();
		m.SetGroupId(groupId);
		m.SetType(type);
		m.SetFromUsername(application.user.username);
		m.SetToUsername(info.username);
		m.SetContent(content);
		m.SetVoiceUrl(voicePath);
		m.SetImgUrl(img);
		m.SetDuration(duration);
		// Own messages count as read from the start.
		m.SetIsRead(true);
		m.SetIsFriend(relation.equals("friend"));
		m.SetCreateTime(now + "");
		List<MessageModel> rows = new ArrayList<MessageModel>();
		rows.add(m);
		MessageDal dal = new MessageDal(context);
		dal.SynchronyData2DB(rows, application.user.username);
		// the row just written is the newest of the group up to now
		m.SetId(dal.getMessagesByGroupByTime(groupId, (now + 1) + "", 1).get(0).GetId());
		dal.Close();
		Msg msg = toMsg(m);
		// The progress bar stays on until setSent ends the sending state.
		msg.showPBar = true;
		list.add(msg);
		adapter.notifyDataSetChanged();
		listView.setSelection(list.size());
		return msg;
	}

	/**
	 * Ends the sending state of a row: a failure adds "false" to its duration (retry icon), a
	 * success takes it away.
	 */
	private void setSent(Msg msg, boolean ok) {
		msg.showPBar = false;
		// The mark is removed before it is added, so it never piles up: "3200" failing becomes
		// "3200false", and a successful retry turns it back to "3200".
		msg.duration = msg.duration.replace("false", "") + (ok ? "" : "false");
		MessageDal dal = new MessageDal(context);
		// Persisted, so the retry icon is still there after the screen is reopened.
		dal.updateDuration(msg.id, msg.duration);
		dal.Close();
		adapter.notifyDataSetChanged();
	}

	// ============================ 发送 ============================

	/**
	 * Adds relation and sender to the body and sends it to the partner; false when not
	 * connected or the send failed.
	 */
	private boolean sendBody(JSONObject js) {
		try {
			JSONObject sender = new JSONObject();
			sender.put("user_id", application.user.user_id);
			sender.put("username", application.user.username);
			// Every body carries relation and sender; a JSONException here is only logged and the
			// body goes out as built.
			js.put("relation", relation);
			js.put("sender", sender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Needs both the app's network check and a live XMPP connection; otherwise nothing is sent
		// and the caller marks the row failed.
		if (application.isConnect(context) && XmppTool.isConnection()) {
			// A new ZuoErChat per send, bound to the partner and reporting to handler.
			ZuoErChat zuoErChat = new ZuoErChat(handler);
			zuoErChat.initMsgListener(info);
			return zuoErChat.sendMsg(js.toString());
		}
		return false;
	}

	public void onSendText(View v) {
		String text = textEdit.getText().toString();
		// Empty or whitespace-only text is ignored and the field keeps it.
		if (text.trim().equals("")) {
			return;
		}
		textEdit.setText("");
		// Text rows are type 3 with duration "0".
		sendText(saveMessage(3, text, "", "", "0"));
	}

	private void sendText(Msg msg) {
		JSONObject js = new JSONObject();
		try {
			js.put("type", "text");
			js.put("text", msg.msg);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setSent(msg, sendBody(js));
	}

	private void sendVoice(Msg msg, String url) {
		JSONObject js = new JSONObject();
		try {
			JSONObject sound = new JSONObject();
			sound.put("url", url);
			// Runtime is the recorded length in milliseconds, without any failure mark.
			sound.put("runtime", msg.duration.replace("false", ""));
			js.put("type", "message");
			js.put("sound", sound);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setSent(msg, sendBody(js));
	}

	private void sendPic(Msg msg) {
		JSONObject js = new JSONObject();
		try {
			js.put("type", "pic");
			// At this point imgPath holds the uploaded path, not a local file.
			js.put("pic", msg.imgPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setSent(msg, sendBody(js));
	}

	/** 表情: shows or hides the smiley pages (text mode, no keyboard). */
	public void onFace(View v) {
		// Smileys belong to text mode, so voice mode is left first.
		if (recordBtn.getVisibility() == View.VISIBLE) {
			onVoiceSwitch(v);
		}
		hideKeyboard();
		faceBox.setVisibility(faceBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** 语音/键盘: switches between the text field and the hold-to-talk button. */
	public void onVoiceSwitch(View v) {
		// The record button's visibility is the current mode; each call flips it.
		boolean toVoice = recordBtn.getVisibility() != View.VISIBLE;
		recordBtn.setVisibility(toVoice ? View.VISIBLE : View.GONE);
		textEdit.setVisibility(toVoice ? View.GONE : View.VISIBLE);
		sendBtn.setVisibility(toVoice ? View.GONE : View.VISIBLE);
		voiceBtn.setText(toVoice ? "键盘" : "语音");
		faceBox.setVisibility(View.GONE);
		hideKeyboard();
	}

	private void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(textEdit.getWindowToken(), 0);
	}

	public void onMore(View v) {
		// Shown at the bottom-left, raised by the height of the tapped button's parent bar.
		morePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, ((View) v.getParent()).getHeight());
	}

	/** 图片: pick one from the gallery; it is previewed before it is sent. */
	public void onPicture(View v) {
		morePopup.dismiss();
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, CHOOSE_PICTURE);
	}

	/** 唱歌: sing a song for the partner. */
	public void onSong(View v) {
		morePopup.dismiss();
		Intent intent = new Intent(context, ZuoErSongAction.class);
		intent.putExtra("info", info);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CHOOSE_PICTURE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			// a local copy for the preview and the upload
			String picPath = application.imgPath + "/" + TOOLS.getMD5Str("chat" + System.currentTimeMillis());
			try {
				InputStream in = getContentResolver().openInputStream(data.getData());
				// A failed copy is only logged; the preview is still opened with the path.
				SynGetImg.download(in, new File(picPath));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(context, ZuoErScanPicture.class);
			intent.putExtra("picPath", picPath);
			startActivityForResult(intent, SCAN_PICTURE);
		} else if (requestCode == SCAN_PICTURE && data != null && data.getStringExtra("picPath") != null) {
			// ZuoErScanPicture's send answers RESULT_CANCELED with the path
			progressBig.setVisibility(View.VISIBLE);
			// Uploaded without a row; the row is created only once the upload succeeds.
			new UploadTask(null, data.getStringExtra("picPath")).execute();
		}
	}

	// ============================ 录音 ============================

	/** Hold to record; release to send, or slide up out of the button and release to cancel. */
	private View.OnTouchListener recordListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startRecord();
				break;
			case MotionEvent.ACTION_MOVE:
				// A negative Y means the finger has left the top of the button, so the hint turns
				// to release-to-cancel.
				recordText.setText(event.getY() < 0 ? "松开手指，取消发送" : "手指上滑，取消发送");
				break;
			case MotionEvent.ACTION_UP:
				// Released above the button cancels; released on it sends.
				stopRecord(event.getY() < 0);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopRecord(true);
				break;
			}
			// Consumes every event so the button keeps the whole gesture.
			return true;
		}
	};

	private void startRecord() {
		// A file per recording, named by the start time, in AMR narrow band.
		recordPath = application.voicePath + "/" + System.currentTimeMillis() + ".amr";
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordPath);
			recorder.prepare();
			recorder.start();
		} catch (Exception e) {
			e.printStackTrace();
			// After a failure recorder stays null, so the later ACTION_UP finds nothing to stop.
			recorder.release();
			recorder = null;
			TOOLS.showMsg(context, "无法录音");
			return;
		}
		recordStart = System.currentTimeMillis();
		recordText.setText("手指上滑，取消发送");
		volumeImg.setImageResource(AMPS[0]);
		recordBox.setVisibility(View.VISIBLE);
		recordBtn.setBackgroundResource(R.drawable.chat_btn_mic_p);
		recordBtn.setText("松开 结束");
		// First volume sample after 200 ms.
		handler.postDelayed(volumeRunnable, 200);
	}

	/** Stops a running recording; unless cancelled or under a second, stores and uploads it. */
	private void stopRecord(boolean cancel) {
		if (recorder == null) {
			return;
		}
		// Volume updates stop before the recorder is released.
		handler.removeCallbacks(volumeRunnable);
		recordBox.setVisibility(View.GONE);
		recordBtn.setBackgroundResource(R.drawable.chat_btn_mic_n);
		recordBtn.setText("按住 说话");
		long duration = System.currentTimeMillis() - recordStart;
		try {
			// MediaRecorder.stop throws when no audio was captured; such a recording is dropped
			// like a cancel.
			recorder.stop();
		} catch (RuntimeException e) {
			cancel = true;
		}
		recorder.release();
		recorder = null;
		// Released after 800 ms, say: the too-short toast shows, the file is deleted and no row is
		// made.
		if (!cancel && duration < 1000) {
			TOOLS.showMsg(context, "录音时间太短");
			cancel = true;
		}
		if (cancel) {
			new File(recordPath).delete();
			return;
		}
		// Voice row (type 2) with its local path and length in milliseconds, stored before the
		// upload; sendVoice follows once the url is back.
		Msg msg = saveMessage(2, "", recordPath, "", duration + "");
		new UploadTask(msg, recordPath).execute();
	}

	/** 音量: amp1..amp5 from the loudest sample since the last look. */
	private Runnable volumeRunnable = new Runnable() {
		@Override
		public void run() {
			if (recorder != null) {
				// getMaxAmplitude gives the peak since its last call and stays below 32768, so the
				// index is 0 to 4: a peak of 20000 gives 20000*5/32768 = 3, amp4.
				volumeImg.setImageResource(AMPS[recorder.getMaxAmplitude() * AMPS.length / 32768]);
				// Reposts itself every 200 ms until stopRecord removes it or the recorder is gone.
				handler.postDelayed(this, 200);
			}
		}
	};

	/**
	 * Uploads a voice (msg = its row) or a picture (msg null) to UpYun and sends its path. A
	 * picture gets its row only once uploaded.
	 */
	class UploadTask extends AsyncTask<Void, Void, String> {
		private static final String IMG_BUCKET = "zuoer-image";
		private static final String VOICE_BUCKET = "YOUR_UPYUN_VOICE_BUCKET";
		private static final String API_KEY = "YOUR_UPYUN_FORM_API_KEY";
		/**
		 * Seconds since the epoch plus 50000, fixed when the task is created.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50000;
		Msg msg;
		String localPath;

		UploadTask(Msg msg, String localPath) {
			this.msg = msg;
			this.localPath = localPath;
		}

		@Override
		protected String doInBackground(Void... params) {
			// Without network the result is null: a voice row is marked failed, a picture gets the
			// failure toast.
			if (!application.isConnect(context)) {
				return null;
			}
			// Voices and pictures go to separate buckets and folders, and the key's extension
			// follows the same choice.
			String bucket = msg != null ? VOICE_BUCKET : IMG_BUCKET;
			// e.g. /sound/chat/42-1367400000000-1234.amr
			String saveKey = File.separator + (msg != null ? "sound/chat" : "image/chat") + File.separator
					+ application.user.user_id + "-" + System.currentTimeMillis() + "-"
					+ (int) (Math.random() * 10000) + (msg != null ? ".amr" : ".jpg");
			try {
				String policy = UpYunUtils.makePolicy(saveKey, EXPIRATION, bucket);
				// The form signature is made from the policy joined to the key with "&".
				String signature = UpYunUtils.signature(policy + "&" + API_KEY);
				// The returned path becomes the voice url or the picture path; an UpYunException
				// falls through to null.
				return Uploader.upload(policy, signature, bucket, localPath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String url) {
			super.onPostExecute(url);
			// Runs on the main thread, where the list and views may be changed.
			if (msg != null) {
				if (url == null) {
					// Shows the retry icon; a retry uploads again from the row's voicePath.
					setSent(msg, false);
				} else {
					sendVoice(msg, url);
				}
			} else {
				progressBig.setVisibility(View.GONE);
				if (url == null) {
					TOOLS.showMsg(context, "图片发送失败，请重试");
				} else {
					// Picture row (type 4) is stored with the uploaded path and sent at once.
					sendPic(saveMessage(4, "", "", url, "0"));
				}
			}
		}
	}

	// ============================ 歌曲行的操作 ============================

	private void addFriend() {
		UserDal uDal = new UserDal(context);
		// A local check first, so an existing friend needs no request.
		boolean isFriend = uDal.isFriend(info.username, application.user.username);
		uDal.Close();
		if (isFriend) {
			TOOLS.showMsg(context, "已经是好友了");
			return;
		}
		JSONObject param = new JSONObject();
		try {
			param.put("username", application.user.username);
			param.put("password", application.user.password);
			param.put("friend_username", info.username);
			param.put("nick", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// ZuoErThread runs the request and reports to handler, whose -120 case applies the
		// outcome.
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.receive_add_friend;
		thread.data = param;
		thread.start();
	}

	/** The song row's message with the partner as its sender; collected (226) or uncollected (227). */
	private void collect(Msg msg) {
		MessageDal dal = new MessageDal(context);
		// Re-read from the table, because the song body below needs fields Msg does not carry,
		// such as the want id and title.
		collectModel = dal.getMessagesById(msg.id);
		dal.Close();
		if (collectModel == null) {
			return;
		}
		collectModel.SetFromUserInfo(info);
		CollectSongDal cDal = new CollectSongDal(context);
		// A stored collect id means the song is already collected, so this call toggles it off.
		collectModel._collect_id = cDal.getCollectIdByMsgId(String.valueOf(msg.id));
		cDal.Close();
		JSONObject js = new JSONObject();
		ZuoErThread thread = new ZuoErThread(handler);
		try {
			js.put("user_id", application.user.user_id);
			js.put("password", application.user.password);
			// Already collected: the delete request only needs the collect id.
			if (collectModel._collect_id != null && !collectModel._collect_id.equals("")) {
				js.put("collect_id", collectModel._collect_id);
				thread.action = OPT.DEL_COLLECT_SONG;
			} else {
				// Not collected: the song is uploaded as a song body with the partner as sender,
				// the same shape the chat carries.
				JSONObject sender = new JSONObject();
				sender.put("user_id", info.user_id);
				sender.put("username", info.username);
				JSONObject sound = new JSONObject();
				sound.put("url", collectModel.GetVoiceUrl());
				sound.put("runtime", collectModel.GetDuration());
				JSONObject want = new JSONObject();
				want.put("want_id", collectModel.GetWantId());
				want.put("song_title", collectModel.GetTitle());
				want.put("img", collectModel.GetImgUrl());
				JSONObject msgJs = new JSONObject();
				msgJs.put("type", "song");
				msgJs.put("relation", collectModel.GetIsFriend() ? "friend" : "stranger");
				msgJs.put("sender", sender);
				msgJs.put("sound", sound);
				msgJs.put("want", want);
				js.put("with_user_id", info.user_id);
				js.put("msg", msgJs.toString());
				thread.action = OPT.UPLOAD_COLLECT_SONG;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The big spinner stays until the -226 or -227 answer hides it.
		progressBig.setVisibility(View.VISIBLE);
		thread.data = js;
		thread.start();
	}

	public void shareToWeixinCircle(View v) {
		sharePopup.dismiss();
		sendByWX(true);
	}

	public void shareToWeixin(View v) {
		sharePopup.dismiss();
		sendByWX(false);
	}

	public void onCancle(View v) {
		sharePopup.dismiss();
	}

	/** The song of shareMsg as a WeChat music message, as ZuoerHearSongAction shares it. */
	private void sendByWX(boolean toCircle) {
		IWXAPI api = WXAPIFactory.createWXAPI(context, ZuoerHearSongAction.WXAppId);
		api.registerApp(ZuoerHearSongAction.WXAppId);
		if (!api.isWXAppInstalled()) {
			TOOLS.showMsg(context, "你还没有安装微信");
			return;
		}
		// Needs API support and at least the version that can post to the timeline.
		if (!api.isWXAppSupportAPI() || api.getWXAppSupportAPI() < ZuoerHearSongAction.TIMELINE_SUPPORTED_VERSION) {
			TOOLS.showMsg(context, "你安装的微信版本不支持当前API");
			return;
		}
		WXMusicObject music = new WXMusicObject();
		music.musicUrl = "http://file.example" + shareMsg.voicePath;
		WXMediaMessage wxMsg = new WXMediaMessage();
		wxMsg.mediaObject = music;
		wxMsg.title = application.systemDefaultConfigBean.shareParam.title;
		wxMsg.description = application.systemDefaultConfigBean.shareParam.des;
		// the song picture as the chat row cached it
		String imgUrl = (shareMsg.imgPath == null || shareMsg.imgPath.equals("")
				? application.systemDefaultConfigBean.defaultPicture : shareMsg.imgPath) + ImageSize.MIDDLE_IMG;
		Bitmap bmp = BitmapFactory.decodeFile(application.imgPath + "/" + TOOLS.getMD5Str(imgUrl));
		if (bmp != null) {
			// Thumbnail scaled to 150 by 150; an uncached picture simply leaves the share without
			// one.
			wxMsg.thumbData = Util.bmpToByteArray(Bitmap.createScaledBitmap(bmp, 150, 150, true), true);
			bmp.recycle();
		}
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// Unique per millisecond, so each request has its own transaction.
		req.transaction = "music" + System.currentTimeMillis();
		req.message = wxMsg;
		req.scene = toCircle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
		api.sendReq(req);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Plain result from a worker thread: spinner hidden and its text shown.
				progressBig.setVisibility(View.GONE);
				TOOLS.showMsg(context, msg.obj + "");
				break;
			case 801:
				// 听筒/扬声器切换提示，1.5秒后隐藏
				handler.removeMessages(803);
				switchText.setText(msg.arg1 == 1 ? "已切换为听筒模式" : "已切换为扬声器模式");
				switchText.setVisibility(View.VISIBLE);
				handler.sendEmptyMessageDelayed(803, 1500);
				break;
			case 803:
				switchText.setVisibility(View.GONE);
				break;
			case 400:
				// 重发
				Msg m = (Msg) msg.obj;
				// Only voice, text and picture rows can be resent.
				if (m.type < 2 || m.type > 4) {
					break;
				}
				m.showPBar = true;
				// The failure mark is cleared before resending, so setSent adds it back at most
				// once.
				m.duration = m.duration.replace("false", "");
				adapter.notifyDataSetChanged();
				if (m.type == 2) {
					// Voices go through the upload again; texts and pictures are resent directly
					// with what the row holds.
					new UploadTask(m, m.voicePath).execute();
				} else if (m.type == 4) {
					sendPic(m);
				} else {
					sendText(m);
				}
				break;
			case 120:
				addFriend();
				break;
			case -120:
				// An arg2 of 0 means no friendship was made.
				if (msg.arg2 == 0) {
					relation = "stranger";
				} else {
					relation = "friend";
					MessageBll bll = new MessageBll(context);
					// Marks the pair as friends in the message, user and nearby tables.
					bll.setBeFriendMessages(info.username, application.user.username);
					bll.close();
					UserBll ubll = new UserBll(context);
					ubll.addFriend(info.username, application.user.username);
					ubll.close();
					NearDal nDal = new NearDal(context);
					nDal.addFriend(info.username, application.user.username);
					nDal.Close();
					// 发送默认语音
					JSONObject js = new JSONObject();
					try {
						JSONObject sound = new JSONObject();
						sound.put("url", "/sound/system/add_friends.amr");
						sound.put("runtime", 5000);
						js.put("type", "message");
						js.put("sound", sound);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Sends the default add-friend voice; its result is ignored and no row is
					// stored for it.
					sendBody(js);
					// Relation changed, so the adapter redraws the rows that depend on it.
					adapter.notifyDataSetChanged();
				}
				TOOLS.showMsg(context, msg.obj + "");
				break;
			case 500:
				// Remembers the row so the share buttons know which song to send.
				shareMsg = (Msg) msg.obj;
				sharePopup.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				break;
			case 700:
				collect((Msg) msg.obj);
				break;
			case -226:
				progressBig.setVisibility(View.GONE);
				if (msg.arg1 == 1) {
					// obj carries the new collect id; stored with the row so the next collect call
					// toggles to a delete.
					collectModel._collect_id = (String) msg.obj;
					List<MessageModel> tempList = new ArrayList<MessageModel>();
					tempList.add(collectModel);
					CollectSongDal cDal = new CollectSongDal(context);
					cDal.SynchronyData2DB(tempList, application.user.username);
					cDal.Close();
					TOOLS.showMsg(context, "收藏成功，请到\"我\"的页面查看");
					JSONObject js = new JSONObject();
					try {
						js.put("type", "text");
						js.put("text", application.user.name + " 收藏了你为TA唱的 " + collectModel.GetTitle());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Tells the partner by text; this message gets no row and its result is
					// ignored.
					sendBody(js);
				} else {
					TOOLS.showMsg(context, "收藏失败，请重试");
				}
				break;
			case -227:
				progressBig.setVisibility(View.GONE);
				if (msg.arg1 == 1) {
					CollectSongDal cDal = new CollectSongDal(context);
					// Deletes by the collect id that collect read for this row.
					cDal.deleteSong(collectModel._collect_id);
					cDal.Close();
					TOOLS.showMsg(context, "已取消收藏");
				} else {
					TOOLS.showMsg(context, "取消收藏失败");
				}
				break;
			default:
				break;
			}
		}
	};

	/** 收到新消息 (ZuoErService: type 1, action 1) */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only new-message broadcasts refresh; loadNew itself keeps to this conversation's
			// group.
			if (intent.getIntExtra("type", 0) == 1 && intent.getIntExtra("action", 0) == 1) {
				loadNew();
			}
		}
	};
}
