/*
 * Runs a small recorder state machine, idle, recording and recorded, whose state field decides
 * what the shared record button does and which buttons showState shows. Lyric search, lyric fetch,
 * the server record of the song and the recording clock all report to the one handler, while the
 * recording itself goes to UpYun through an AsyncTask. Sending is a chain: onSend starts the
 * upload, the returned URL triggers request 224, and only a successful -224 reply leads to
 * sendSong, which sends over XMPP, stores the message and finishes. Subclasses change the screen
 * through getLayoutId, findViews, init, the three getters and onRecordLevel; onCreate calls the
 * first three in that order.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.upyun.api.Uploader;
import com.upyun.api.utils.UpYunException;
import com.upyun.api.utils.UpYunUtils;
import com.welvelix.client.util.XmppTool;
import com.welvelix.client.util.ZuoErChat;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.LrcBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: ZuoErSongAction
 *@Package: com.garnoria.android.action
 *
 * 唱给TA听: looks up lyrics, records a song with the microphone, plays it back and sends it to the
 * user passed as the Serializable extra "info". ZuoErIWantSongAction extends it to sing for that
 * user's "我想听" wish; it swaps the layout and ids and gives the wish's title, id and picture.
 */
public class ZuoErSongAction extends StatActivity {
	/**
	 * Recordings go to the file host (http://file.example), which serves the save-key path.
	 */
	private static final String SOUND_BUCKET = "zuoer-file";
	private static final String SOUND_API_KEY = "YOUR_UPYUN_API_KEY";

	// 录音状态: 未录 / 正在录 / 已录好
	static final int STATE_IDLE = 0;
	static final int STATE_RECORDING = 1;
	static final int STATE_RECORDED = 2;

	/**
	 * Handler code of the recording clock. The thread replies use 0 and negative codes.
	 */
	static final int RECORD_TICK = 1;

	ZuoErSongAction context = this;
	ZuoErApplication application;
	/**
	 * The receiver, read once in onCreate; init and the send steps dereference it, so the activity
	 * needs that extra.
	 */
	ZuoerUser info;

	EditText lrcEdit;
	Button lrcSearchBtn;
	ListView lrcListView;
	Button recordBtn, doneBtn, resetBtn, sendBtn;
	TextView tipText, timeText;

	private ProgressDialog dialog;
	private LayoutInflater inflater;

	// 歌词列表: 先是搜索到的歌名，选中一首后是它的歌词
	private List<LrcBean> lrcNames = new ArrayList<LrcBean>();
	private List<String> lrcLines = new ArrayList<String>();
	/**
	 * Chooses which list LrcAdapter shows; a successful search sets it back to false.
	 */
	private boolean showLrcLines = false;
	private LrcAdapter lrcAdapter;
	// 选中的歌名
	private String songName;

	private MediaRecorder recorder;
	private MediaPlayer player;
	private String recordPath;
	/**
	 * Wall-clock start of the take, used both by the clock ticks and to compute runtime.
	 */
	private long recordStart;
	// 录音时长，毫秒
	private long runtime;
	/**
	 * Only showState assigns this, so the visible buttons always match it.
	 */
	private int state = STATE_IDLE;
	// 上传后的录音地址
	private String soundUrl;
	/**
	 * Set by sendSong so that onDestroy keeps the file the stored message points to.
	 */
	private boolean isSent = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The layout must be set before findViews looks up its views, and init uses those views,
		// so the three calls keep this order.
		setContentView(getLayoutId());
		application = (ZuoErApplication) getApplication();
		// Every caller puts the user straight into the intent, not inside a Bundle.
		info = (ZuoerUser) getIntent().getSerializableExtra("info");
		inflater = getLayoutInflater();
		findViews();
		init();
	}

	int getLayoutId() {
		return R.layout.zuoer_song;
	}

	/**
	 * Looks up the lyric and recorder views of the layout.
	 */
	void findViews() {
		lrcEdit = (EditText) findViewById(R.id.zuoer_song_Lyric_edit);
		lrcSearchBtn = (Button) findViewById(R.id.zuoer_song_Lyric_search_btn);
		lrcListView = (ListView) findViewById(R.id.zuoer_song_Lyric);
		recordBtn = (Button) findViewById(R.id.zuoer_song_btn_cgtt);
		doneBtn = (Button) findViewById(R.id.zuoer_song_btn_done);
		resetBtn = (Button) findViewById(R.id.zuoer_song_btn_reset);
		sendBtn = (Button) findViewById(R.id.zuoer_song_btn_send);
		tipText = (TextView) findViewById(R.id.zuoer_song_txt_tip);
		timeText = (TextView) findViewById(R.id.zuoer_song_time_txt);
	}

	void init() {
		TextView title = (TextView) findViewById(R.id.center_title);
		title.setText("唱给" + info.name + "听");
		findViewById(R.id.top_right_btn).setVisibility(View.GONE);

		lrcAdapter = new LrcAdapter();
		lrcListView.setAdapter(lrcAdapter);
		lrcListView.setOnItemClickListener(onLrcClickListener);

		lrcSearchBtn.setOnClickListener(listener);
		recordBtn.setOnClickListener(listener);
		doneBtn.setOnClickListener(listener);
		resetBtn.setOnClickListener(listener);
		sendBtn.setOnClickListener(listener);

		// For the own account showState is skipped, so state stays STATE_IDLE with no recorder
		// button visible.
		if (info.username.equals(application.user.username)) {
			// 自己(比如附近列表里自己的想听): 不能唱给自己
			recordBtn.setVisibility(View.GONE);
			doneBtn.setVisibility(View.GONE);
			resetBtn.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
			tipText.setText("不能唱给自己听哦");
		} else {
			showState(STATE_IDLE);
		}
	}

	/**
	 * The title sent with the song: the chosen song, else what is typed in the search box.
	 */
	String getSongTitle() {
		// songName is set when a song row is tapped and cleared by the next successful search.
		if (songName != null) {
			return songName;
		}
		return lrcEdit.getText().toString().trim();
	}

	/**
	 * Empty: this song answers no wish.
	 */
	String getWantId() {
		return "";
	}

	/**
	 * Empty: the receiver shows the default picture.
	 */
	String getWantImg() {
		return "";
	}

	/**
	 * Microphone level while recording, 0 to 32767; this layout has no meter.
	 */
	void onRecordLevel(int amplitude) {
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Compared by view, not id: the subclass's layout has its own ids.
			if (v == lrcSearchBtn) {
				searchLrc();
			} else if (v == recordBtn) {
				// In STATE_RECORDING this button is hidden, so only idle and recorded act: idle
				// starts a take, recorded toggles playback.
				if (state == STATE_IDLE) {
					startRecord();
				} else if (state == STATE_RECORDED) {
					if (player != null && player.isPlaying()) {
						stopPlay();
					} else {
						startPlay();
					}
				}
			} else if (v == doneBtn) {
				stopRecord();
			} else if (v == resetBtn) {
				// Playback stops before the file is deleted, then the state goes back to idle.
				stopPlay();
				deleteRecord();
				showState(STATE_IDLE);
			} else if (v == sendBtn) {
				onSend();
			}
		}
	};

	/**
	 * Shows the buttons of a recorder state: 开始唱 → 完成 → 试听 / 重录 / 发送.
	 */
	void showState(int newState) {
		state = newState;
		switch (state) {
		case STATE_IDLE:
			recordBtn.setVisibility(View.VISIBLE);
			recordBtn.setText("开始唱");
			doneBtn.setVisibility(View.GONE);
			resetBtn.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
			// Resets the clock text to zero for the next take.
			timeText.setText(TOOLS.formatLongToTimeStr(0));
			tipText.setText("点击开始唱，唱完点完成");
			// Clears the meter so a subclass's level bar does not keep the last value.
			onRecordLevel(0);
			break;
		case STATE_RECORDING:
			recordBtn.setVisibility(View.GONE);
			doneBtn.setVisibility(View.VISIBLE);
			resetBtn.setVisibility(View.GONE);
			sendBtn.setVisibility(View.GONE);
			tipText.setText("正在录音...");
			break;
		case STATE_RECORDED:
			recordBtn.setVisibility(View.VISIBLE);
			recordBtn.setText("试听");
			doneBtn.setVisibility(View.GONE);
			resetBtn.setVisibility(View.VISIBLE);
			sendBtn.setVisibility(View.VISIBLE);
			timeText.setText(TOOLS.formatLongToTimeStr(runtime));
			tipText.setText("录好了，可以试听、重录或发送");
			onRecordLevel(0);
			break;
		}
	}

	// =============================== 录音和试听 ===============================

	private void startRecord() {
		File dir = new File(application.voicePath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		// A new file for each take, e.g. voicePath/song-<millis>.amr; reset and an unsent exit
		// delete it.
		recordPath = application.voicePath + "/song-" + System.currentTimeMillis() + ".amr";
		recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			// Raw narrowband AMR, matching the .amr name used for the upload.
			recorder.setOutputFormat(MediaRecorder.OutputFormat.RAW_AMR);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(recordPath);
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
			releaseRecorder();
			TOOLS.showMsg(context, "无法录音，请检查麦克风");
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			releaseRecorder();
			TOOLS.showMsg(context, "无法录音，请检查麦克风");
			return;
		}
		recordStart = System.currentTimeMillis();
		showState(STATE_RECORDING);
		// Starts the clock; each tick reposts itself after 200 ms while recorder is set.
		handler.sendEmptyMessage(RECORD_TICK);
	}

	private void stopRecord() {
		if (recorder == null) {
			return;
		}
		// The clock stops before the recorder is released, so no further tick reads it.
		handler.removeMessages(RECORD_TICK);
		// Wall-clock length of the take: a start at 10000 and 完成 at 73500 gives 63500 ms.
		runtime = System.currentTimeMillis() - recordStart;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() right after start() throws: nothing usable was recorded.
			e.printStackTrace();
			releaseRecorder();
			deleteRecord();
			showState(STATE_IDLE);
			TOOLS.showMsg(context, "录音时间太短");
			return;
		}
		releaseRecorder();
		showState(STATE_RECORDED);
	}

	/**
	 * Setting recorder to null also ends the tick loop and makes a later stopRecord do nothing.
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
	}

	private void deleteRecord() {
		if (recordPath != null) {
			// The delete result is ignored; recordPath is cleared either way.
			new File(recordPath).delete();
			recordPath = null;
		}
	}

	private void startPlay() {
		try {
			// One player is reused; reset clears the previous source, so each 试听 plays from the
			// beginning.
			if (player == null) {
				player = new MediaPlayer();
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						// Completion only restores the label; state stays STATE_RECORDED.
						recordBtn.setText("试听");
					}
				});
			}
			player.reset();
			player.setDataSource(recordPath);
			player.prepare();
			player.start();
			recordBtn.setText("停止");
		} catch (IOException e) {
			e.printStackTrace();
			TOOLS.showMsg(context, "播放失败");
		} catch (RuntimeException e) {
			e.printStackTrace();
			TOOLS.showMsg(context, "播放失败");
		}
	}

	private void stopPlay() {
		if (player != null && player.isPlaying()) {
			player.stop();
		}
		// Only in STATE_RECORDED does this button switch between 试听 and 停止, so other states keep
		// their own label.
		if (state == STATE_RECORDED) {
			recordBtn.setText("试听");
		}
	}

	// =============================== 歌词 ===============================

	/**
	 * Request 112: the songs whose name matches the search box.
	 */
	private void searchLrc() {
		String name = lrcEdit.getText().toString().trim();
		// A box that is empty after trim sends nothing.
		if (name.length() < 1) {
			TOOLS.showMsg(context, "请输入歌名");
			return;
		}
		if (!application.isConnect(context)) {
			TOOLS.showMsg(context, "无网络连接");
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", application.user.user_id);
			data.put("password", application.user.password);
			data.put("song", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress("正在搜索歌词...");
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_LRC_NAME;
		thread.data = data;
		thread.start();
	}

	/**
	 * Request 209: the lyric text of the chosen song.
	 */
	private void getLrcContent(LrcBean bean) {
		// songName is set before the network check, so a tapped song becomes the title even when
		// its lyric cannot be fetched.
		songName = bean.song;
		if (!application.isConnect(context)) {
			TOOLS.showMsg(context, "无网络连接");
			return;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", application.user.user_id);
			data.put("password", application.user.password);
			data.put("lrc", bean.lrcUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		showProgress("正在获取歌词...");
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_LRC_CONTENT;
		thread.data = data;
		thread.start();
	}

	/**
	 * Splits the lyric into its lines and drops the LRC time tags such as [00:12.34].
	 */
	private void showLrcText(String text) {
		lrcLines.clear();
		for (String line : text.split("\n")) {
			// "[01:02.00][02:10.50]abc" becomes "abc", and a tag-only line such as "[ti:abc]"
			// becomes empty and is dropped.
			line = line.replaceAll("\\[[^\\]]*\\]", "").trim();
			if (line.length() > 0) {
				lrcLines.add(line);
			}
		}
		// Even with no lines the list switches to lyric mode and shows empty.
		if (lrcLines.size() < 1) {
			TOOLS.showMsg(context, "暂无歌词");
		}
		showLrcLines = true;
		lrcAdapter.notifyDataSetChanged();
		lrcListView.setSelection(0);
	}

	private AdapterView.OnItemClickListener onLrcClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// In lyric mode the rows are text lines and a tap does nothing; the size check guards
			// against a tap on a list that has since shrunk.
			if (!showLrcLines && position < lrcNames.size()) {
				getLrcContent(lrcNames.get(position));
			}
		}
	};

	/**
	 * Song rows (lrc_name_item) after a search, lyric lines (lrc_content_item) once a song is
	 * chosen.
	 */
	class LrcAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return showLrcLines ? lrcLines.size() : lrcNames.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types keep a row recycled from one mode out of the other, since the two row
			// layouts have different child ids.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return showLrcLines ? 1 : 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (showLrcLines) {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.lrc_content_item, parent, false);
				}
				TextView line = (TextView) convertView.findViewById(R.id.lrc_item);
				line.setText(lrcLines.get(position));
			} else {
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.lrc_name_item, parent, false);
				}
				LrcBean bean = lrcNames.get(position);
				TextView song = (TextView) convertView.findViewById(R.id.lrc_name_item);
				TextView artist = (TextView) convertView.findViewById(R.id.lrc_songer_item);
				song.setText(bean.song);
				artist.setText(bean.artist);
			}
			return convertView;
		}
	}

	// =============================== 发送 ===============================

	private void onSend() {
		// Only a finished take can be sent.
		if (state != STATE_RECORDED) {
			return;
		}
		if (getSongTitle().length() < 1) {
			TOOLS.showMsg(context, "请先输入歌名");
			return;
		}
		if (!application.isConnect(context)) {
			TOOLS.showMsg(context, "无网络连接");
			return;
		}
		stopPlay();
		showProgress("正在发送...");
		new UploadSoundTask().execute();
	}

	/**
	 * Request 224 with the uploaded recording; the reply -224 then sends the chat message.
	 */
	private void recordSing() {
		// runtime goes as a string of milliseconds, e.g. "63500", and want_id is empty unless a
		// subclass returns one.
		JSONObject data = new JSONObject();
		try {
			data.put("user_id", application.user.user_id);
			data.put("password", application.user.password);
			data.put("to_user_id", info.user_id);
			data.put("want_id", getWantId());
			data.put("song_title", getSongTitle());
			data.put("url", soundUrl);
			data.put("runtime", runtime + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.RECORD_SING;
		thread.data = data;
		thread.start();
	}

	/**
	 * Sends the song to info over XMPP in the body ZuoErService reads as "song", and stores it as
	 * the owner's sent message. A message that could not go out is stored with "false" in its
	 * duration, which the chat list shows as failed.
	 */
	private void sendSong() {
		// is_friend "1" makes the relation friend; any other value, null included, makes it
		// stranger.
		String relation = "1".equals(info.is_friend) ? "friend" : "stranger";
		JSONObject sender = new JSONObject();
		JSONObject sound = new JSONObject();
		JSONObject want = new JSONObject();
		JSONObject js = new JSONObject();
		try {
			sender.put("user_id", application.user.user_id);
			sender.put("username", application.user.username);
			sound.put("url", soundUrl);
			sound.put("runtime", runtime + "");
			want.put("want_id", getWantId());
			want.put("song_title", getSongTitle());
			want.put("img", getWantImg());
			js.put("type", "song");
			js.put("relation", relation);
			js.put("sender", sender);
			js.put("sound", sound);
			js.put("want", want);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		boolean sent = false;
		// The connection is checked first: ZuoErChat would otherwise try to connect here.
		if (application.isConnect(context) && XmppTool.isConnection()) {
			ZuoErChat zuoErChat = new ZuoErChat(handler);
			zuoErChat.initMsgListener(info);
			// sent is true only when the XMPP send reports success; without a connection it stays
			// false.
			sent = zuoErChat.sendMsg(js.toString());
		}

		MessageModel message = new MessageModel();
		message.SetType(ZuoErService.SONG);
		message.SetFromUsername(application.user.username);
		message.SetToUsername(info.username);
		message.SetIsRead(true);
		message.SetIsFriend(relation.equals("friend"));
		message.SetCreateTime(System.currentTimeMillis() + "");
		message.SetTitle(getSongTitle());
		message.SetWantId(getWantId());
		message.SetImgUrl(getWantImg());
		// Own rows keep the local file: the chat list plays outgoing songs from this path.
		message.SetVoiceUrl(recordPath);
		// With runtime 63500 this is "63500" when sent and "63500false" otherwise.
		message.SetDuration(sent ? runtime + "" : runtime + "false");

		MessageBll messageBll = new MessageBll(context);
		// Reuses the existing conversation id of the two users, or starts a new one from the
		// current time.
		String groupId = messageBll.existGroup(info.username, application.user.username);
		message.SetGroupId(groupId == null ? System.currentTimeMillis() + "" : groupId);
		List<MessageModel> list = new ArrayList<MessageModel>();
		list.add(message);
		messageBll.addMessages(list, application.user.username);
		messageBll.close();

		// The message is stored either way, so the recording is kept and the screen closes even
		// when XMPP failed.
		isSent = true;
		if (sent) {
			TOOLS.showMsg(context, "发送成功");
		} else {
			TOOLS.showMsg(context, "消息发送失败，可在对话中重发");
		}
		finish();
	}

	private void showProgress(String text) {
		// Indeterminate and not cancelable, so only dismissProgress closes it; each call replaces
		// the stored dialog.
		dialog = ProgressDialog.show(context, null, text, true, false);
	}

	private void dismissProgress() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RECORD_TICK:
				// The loop ends once stopRecord or releaseRecorder clears recorder;
				// getMaxAmplitude gives the peak since its previous call.
				if (recorder != null) {
					timeText.setText(TOOLS.formatLongToTimeStr(System.currentTimeMillis() - recordStart));
					onRecordLevel(recorder.getMaxAmplitude());
					handler.sendEmptyMessageDelayed(RECORD_TICK, 200);
				}
				break;
			case 0:
				// An error reply from any request closes the dialog and shows its text.
				dismissProgress();
				TOOLS.showMsg(context, msg.obj + "");
				break;
			case -112:
				dismissProgress();
				// On success the song list is replaced and song mode returns, clearing the chosen
				// title.
				if (msg.arg1 == 1) {
					lrcNames.clear();
					lrcNames.addAll((List<LrcBean>) msg.obj);
					showLrcLines = false;
					songName = null;
					lrcAdapter.notifyDataSetChanged();
					if (lrcNames.size() < 1) {
						TOOLS.showMsg(context, "没有找到这首歌的歌词");
					}
				}
				break;
			case -209:
				dismissProgress();
				if (msg.arg1 == 1) {
					// The reply's lrcUrl holds the lyric text itself.
					showLrcText(((LrcBean) msg.obj).lrcUrl);
				}
				break;
			case -224:
				dismissProgress();
				// Only after the server has stored the song is the chat message sent; a reply
				// without arg1 1 just closes the dialog and keeps the screen.
				if (msg.arg1 == 1) {
					sendSong();
				}
				break;
			}
		}
	};

	/**
	 * Uploads the recording; a null result means it failed.
	 */
	class UploadSoundTask extends AsyncTask<Void, Void, String> {
		/**
		 * Policy expiry in seconds: now plus 50 * 1000 = 50000 s, about 13.9 hours.
		 */
		final long EXPIRATION = System.currentTimeMillis() / 1000 + 50 * 1000l;

		@Override
		protected String doInBackground(Void... params) {
			String url = null;
			try {
				// e.g. "/sound/42-<millis>-1234.amr" for user 42
				String SAVE_KEY = File.separator + "sound" + File.separator
						+ application.user.user_id + "-" + System.currentTimeMillis() + "-"
						+ (int) (Math.random() * 10000) + ".amr";
				String policy = UpYunUtils.makePolicy(SAVE_KEY, EXPIRATION, SOUND_BUCKET);
				String signature = UpYunUtils.signature(policy + "&" + SOUND_API_KEY);
				// Uploads the local take; an UpYunException leaves url null.
				url = Uploader.upload(policy, signature, SOUND_BUCKET, recordPath);
			} catch (UpYunException e) {
				e.printStackTrace();
			}
			return url;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result != null) {
				// The URL is kept for both the 224 request and the chat message.
				soundUrl = result;
				recordSing();
			} else {
				// On failure the recording and state stay as they were, so 发送 can be pressed
				// again.
				dismissProgress();
				TOOLS.showMsg(context, "发送失败，请重试");
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen ends a take in progress as if 完成 were pressed, so the take is kept as
		// recorded.
		if (state == STATE_RECORDING) {
			stopRecord();
		}
		stopPlay();
	}

	@Override
	protected void onDestroy() {
		// Stops the clock and frees the recorder and player before the activity goes away.
		handler.removeMessages(RECORD_TICK);
		releaseRecorder();
		if (player != null) {
			player.release();
			player = null;
		}
		// An unsent recording is not kept.
		if (!isSent) {
			deleteRecord();
		}
		dismissProgress();
		super.onDestroy();
	}

	public void onBack(View view) {
		finish();
	}
}
