/*
 * Binds a list of chat messages to list rows and runs audio playback for them. Each row holds both
 * an incoming and an outgoing layout; getView shows one half according to the message's from field
 * and fills it by message type: 1 a song card, 2 a voice bubble, 3 text, 4 an image. Images are
 * requested through SynGetImg after tagging the target ImageView with the request key, and
 * imageCallBack later finds that view by tag inside the ListView. Playback goes through
 * PlayLisenter objects that share one MediaPlayer and the lastView field, while the
 * proximity-sensor listener and the broadcast receiver act on that same player. The sensor
 * listener is registered only when initAudioManager is called after construction.
 */
package com.garnoria.android.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvelix.client.FormClient;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErPersonalPageAction;
import com.garnoria.android.action.ZuoerHearSongAction;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.Msg;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.imagescale.ImageScaleActivity;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SmileyParser;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing SynGetImg.CallBack lets this adapter pass itself to getImagesync, so images that
 * are not ready at bind time arrive later through imageCallBack.
 */
public class ZuoErChatAdapter extends BaseAdapter implements SynGetImg.CallBack {
	ImageView myLogo, heLogo;
	ZuoErApplication application;
	private LayoutInflater inflater;

	/**
	 * The caller's list is held by reference and never copied. getView reads the current position
	 * and also the previous one for timestamp spacing, and it rewrites imgPath on image messages
	 * inside this list.
	 */
	private List<Msg> listMsg = null;
	/**
	 * One instance is cached per inflated row through setTag. It holds both the in_ and out_
	 * halves because the same row layout is reused for either direction.
	 */
	static class ViewHolder {
		TextView time;
		LinearLayout in_chat, in_song;
		ImageView in_song_img, in_song_playBtn,in_userLogo, in_img, in_mic,in_addfriend,in_share,in_collect;
		ProgressBar in_song_pb, in_pb;
		TextView in_song_title, in_text,in_duration;
		LinearLayout in_operate_box;
		View in_view;
		RelativeLayout out_chat;
		ImageView out_song_img, out_song_playBtn, out_userLogo,out_img, out_mic,out_fail;
		ProgressBar out_song_pb,out_pb;
		TextView out_song_title, out_text,out_duration;
		LinearLayout out_song;
		View out_view;
		TextView out_song_duration,in_song_duration;
	}

	public SynGetImg synGetImg;
	/**
	 * Handler supplied by the caller. The adapter sends it codes 801 (arg1 1 or 0), 803, 120, 400,
	 * 500 and 700, some of them with the Msg as obj.
	 */
	private Handler mHandler;
	private Activity cxt;
	private SmileyParser smileyParser;
	
	
	/**
	 * Set in the constructor. The listener only starts receiving events once initAudioManager
	 * registers it.
	 */
	public SensorManager sm; // 获取传感器管理者

	// 距离传感器监听器
	public SensorEventListener sensorEventListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			// The mode read here acts as the latch: once MODE_IN_CALL is set, later near readings
			// skip the block below until a far reading restores MODE_NORMAL.
			AudioManager am = (AudioManager) cxt.getSystemService(Context.AUDIO_SERVICE);

			float[] its = event.values; // 获取距离传感器的值
			if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
				// Proximity values at or below 3.0 count as "near". Anything above that goes to
				// the else branch, which restores normal mode.
				if (its[0] <= 3.0) {
					// This runs only while a clip is playing and call mode is not already set, so
					// a run of near readings switches mode and restarts the clip just once.
					if (mp!=null&&mp.isPlaying()&& am.getMode() != AudioManager.MODE_IN_CALL) {
						// 语音消息从头重新播放
						if(CurrentVoiceBean.type==2){
							try {
								mp.stop();
								// reset() is needed after stop(), because MediaPlayer only accepts
								// setDataSource while it is idle.
								mp.reset();
								mp.setDataSource(CurrentVoiceBean.path);
								mp.prepare();
								mp.start();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						am.setMode(AudioManager.MODE_IN_CALL);// 用于改变声音是喇叭还是耳机
						// Tells the caller the output was switched (arg1 = 1). The far branch
						// below sends the same code with arg1 = 0.
						mHandler.sendMessage(mHandler.obtainMessage(801, 1, 0));
					}

				} else {
					// 恢复正常模式
					if (am.getMode() != AudioManager.MODE_NORMAL) {
						am.setMode(AudioManager.MODE_NORMAL);
						mHandler.sendMessage(mHandler.obtainMessage(801, 0, 0));
						Log.e("formclient", "formclient");
					}
				}
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	};

	ListView listView;

	/**
	 * Must be called after the constructor, since sm is assigned there, and the proximity sensor
	 * is sampled at SENSOR_DELAY_UI rate.
	 */
	public void initAudioManager() {

		sm.registerListener(sensorEventListener, sm.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
	}

	/**
	 * The constructor wires shared helpers and registers mBroadcastReceiver on the activity for
	 * the "garnoria.phonestate" action.
	 */
	public ZuoErChatAdapter(Activity cxt, List<Msg> listMsg, ListView listView, Handler handler) {
		this.cxt = cxt;
		this.listMsg = listMsg;
		application = (ZuoErApplication) this.cxt.getApplicationContext();
		inflater = (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.listView = listView;
		synGetImg = new SynGetImg(application);
		mHandler = handler;
		smileyParser = SmileyParser.getInstance(cxt);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("garnoria.phonestate");
		// mBroadcastReceiver is a field initializer, and Java runs those before the constructor
		// body, so it is already non-null here.
		cxt.registerReceiver(mBroadcastReceiver, myIntentFilter);
		
		sm = (SensorManager) cxt.getSystemService(Context.SENSOR_SERVICE);
	}
	/**
	 * Stops the shared player when the broadcast arrives, but only if it is playing. It does not
	 * touch button tags, the animation or the audio mode.
	 */
	public BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		
		
		@Override
		public void onReceive(Context context, Intent intent) {			
			if(mp!=null&&mp.isPlaying()){
				mp.stop();
			}
		}
	};
	public int getCount() {
		return listMsg.size();
	}

	public Object getItem(int position) {
		return listMsg.get(position);
	}

	/**
	 * A message's id is just its position, so ids change whenever the list is reordered.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// When convertView is null, a new row is inflated without a parent and every child view is
		// looked up once. A recycled row instead reuses the holder stored in its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.formclient_chat, null);
			holder.time = (TextView) convertView.findViewById(R.id.formclient_row_date);

			holder.in_chat = (LinearLayout) convertView.findViewById(R.id.zuoer_form_in);

			holder.in_song = (LinearLayout) convertView.findViewById(R.id.zuoer_form_in_song_layout);
			holder.in_song_img = (ImageView) convertView.findViewById(R.id.zuoer_form_in_song_img);
			holder.in_song_playBtn=(ImageView)convertView.findViewById(R.id.zuoer_form_in_song_play_btn);
			holder.in_song_title = (TextView) convertView.findViewById(R.id.zuoer_form_in_song_title);
			holder.in_song_pb = (ProgressBar) convertView.findViewById(R.id.zuoer_form_in_song_progressbar);
			
			holder.in_text = (TextView) convertView.findViewById(R.id.zuoer_form_in_text);
			holder.in_img=(ImageView)convertView.findViewById(R.id.zuoer_form_in_img);
			holder.in_view =  convertView.findViewById(R.id.zuoer_form_in_layout);
			
			holder.in_userLogo = (ImageView) convertView.findViewById(R.id.zuoer_form_in_logo);
			holder.in_duration=(TextView)convertView.findViewById(R.id.formclient_in_row_duration);
			holder.in_pb=(ProgressBar)convertView.findViewById(R.id.formclient_in_row_progressbar);
			holder.in_mic=(ImageView)convertView.findViewById(R.id.zuoer_form_in_mic);
			
			
			holder.in_operate_box=(LinearLayout)convertView.findViewById(R.id.formclient_in_row_operate_box);
			holder.in_addfriend=(ImageView)convertView.findViewById(R.id.formclient_in_row_addfriend_btn);
			holder.in_share=(ImageView)convertView.findViewById(R.id.formclient_in_row_share_btn);
			holder.in_collect=(ImageView)convertView.findViewById(R.id.formclient_in_row_collect_btn);
			holder.in_song_duration=(TextView)convertView.findViewById(R.id.zuoer_form_in_song_duration);
			
			
			holder.out_view =  convertView.findViewById(R.id.zuoer_form_out_layout);
			holder.out_chat = (RelativeLayout) convertView.findViewById(R.id.zuoer_form_out);
			
			holder.out_song = (LinearLayout) convertView.findViewById(R.id.zuoer_form_out_song_layout);
			holder.out_song_img = (ImageView) convertView.findViewById(R.id.zuoer_form_out_song_img);
			holder.out_song_playBtn=(ImageView)convertView.findViewById(R.id.zuoer_form_out_song_play_btn);
			holder.out_song_title = (TextView) convertView.findViewById(R.id.zuoer_form_out_song_title);
			holder.out_song_pb = (ProgressBar) convertView.findViewById(R.id.zuoer_form_out_song_progressbar);
			
			holder.out_text = (TextView) convertView.findViewById(R.id.zuoer_form_out_text);
			holder.out_img=(ImageView)convertView.findViewById(R.id.zuoer_form_out_img);
			
			holder.out_userLogo = (ImageView) convertView.findViewById(R.id.zuoer_form_out_logo);
			holder.out_duration=(TextView)convertView.findViewById(R.id.formclient_out_row_duration);
			holder.out_pb=(ProgressBar)convertView.findViewById(R.id.formclient_out_row_progressbar);
			holder.out_mic=(ImageView)convertView.findViewById(R.id.zuoer_form_out_mic);
			holder.out_fail=(ImageView)convertView.findViewById(R.id.formclient_out_fail_btn);
			holder.out_song_duration=(TextView)convertView.findViewById(R.id.zuoer_form_out_song_duration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Msg msg = listMsg.get(position);
		// Each bind opens a MessageBll, loads the stored model for this message id and the current
		// user, and closes it at once. The model may be null, in which case the song click below
		// does nothing.
		MessageBll mBll=new MessageBll(cxt);
		final MessageModel model=mBll.getMessagesById(msg.id,application.user.username);
		mBll.close();
		OnClickListener onSongClickListener=new OnClickListener() {
			@Override
			public void onClick(View arg0) { 
				if (model != null) {
					Intent intent = new Intent();
					intent.setClass(cxt, ZuoerHearSongAction.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", model);
					intent.putExtra("info", bundle);
					intent.putExtra("from", "FormClient");
					cxt.startActivity(intent);
				} 
				
			}
		};
		ViewGroup.LayoutParams p = holder.in_userLogo.getLayoutParams();
		// The bubble limit is the screen width minus 2.5 avatar widths. For example, a 720 px
		// screen with an 80 px avatar gives 720 - 200 = 520.
		maxWidth=(int)(FormClient.dm.widthPixels-2.5*p.width);
		SoftReference<Drawable> localDrawable = null;
		// A from value other than "IN" or "OUT" leaves the recycled row exactly as its previous
		// binding left it.
		if (listMsg.get(position).from.equals("IN")) {
			// PlayLisenter reads this tag, and the in_song/out_song "gone"/"visible" tag, to
			// decide the row's direction and playback type. Both tags must therefore be set before
			// any PlayLisenter is constructed for the row.
			holder.time.setTag("IN");
			holder.out_chat.setVisibility(View.GONE);			
			holder.in_view.setVisibility(View.VISIBLE);		
			holder.in_chat.setVisibility(View.VISIBLE);
			holder.in_song.setTag("gone");
			holder.in_song.setVisibility(View.GONE);	
			holder.in_operate_box.setVisibility(View.GONE);
			holder.in_addfriend.setVisibility(View.GONE);
			holder.in_share.setVisibility(View.GONE);
			holder.in_collect.setVisibility(View.GONE);
			
			// Clears the other half's tag so a recycled row cannot be matched by a late
			// imageCallBack meant for its previous message.
			holder.out_userLogo.setTag("");
			holder.in_userLogo.setBackgroundResource(R.drawable.user_default_head);
			// imageCallBack finds views by exact tag equality, so this string is what an arriving
			// url must equal for the avatar to be applied.
			holder.in_userLogo.setTag(msg.user.avatar + ImageSize.SMALL_IMG + position);
			
			holder.in_userLogo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(cxt, ZuoErPersonalPageAction.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", listMsg.get(position).user);
					intent.putExtra("info", bundle);
					intent.putExtra("from", "FormClient");
					cxt.startActivity(intent);
				}
			});
			// A cached drawable that has not been cleared is applied at once. Otherwise the
			// default head set above stays until imageCallBack delivers the image.
			localDrawable = synGetImg.getImagesync(msg.user.avatar + ImageSize.SMALL_IMG, position + "", ImageSize.RECT_5, this);
			if (localDrawable != null && localDrawable.get() != null) {
				holder.in_userLogo.setBackgroundDrawable(localDrawable.get());
			}			
			// Returning false leaves the long click unconsumed, so it falls through to any other
			// handling.
			holder.in_view.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View arg0) {
					return false;
				}
			});
			// Text is shown only when the body is non-empty. An empty text message leaves the
			// bubble's child views as the recycled row had them.
			if (msg.type == 3) {
				if (msg.msg != null && !msg.msg.equals("")) {
					holder.in_text.setText(smileyParser.addSmileySpans(msg.msg));
					holder.in_text.setVisibility(View.VISIBLE);
					holder.in_img.setVisibility(View.GONE);
					holder.in_duration.setVisibility(View.GONE);
					holder.in_pb.setVisibility(View.GONE);
					holder.in_mic.setVisibility(View.GONE);
					LayoutParams params = holder.in_view.getLayoutParams();
					// Resets the width to WRAP_CONTENT, because a recycled voice row may have left
					// a fixed width computed below.
					params.width = LayoutParams.WRAP_CONTENT;
					holder.in_view.setLayoutParams(params);
					holder.in_text.setMaxWidth(maxWidth);
					
				}				
				// Removes any click handler left over from a recycled voice or image row.
				holder.in_view.setOnClickListener(null);				
			}
			

			if (msg.type == 2) {
				holder.in_text.setVisibility(View.GONE);
				holder.in_img.setVisibility(View.GONE);
				holder.in_mic.setVisibility(View.VISIBLE);
				// showPBar swaps the duration label for the progress bar while the clip is being
				// fetched.
				if(msg.showPBar){
					holder.in_pb.setVisibility(View.VISIBLE);
					holder.in_duration.setVisibility(View.GONE);
				}else{
					holder.in_duration.setVisibility(View.VISIBLE);
					holder.in_pb.setVisibility(View.GONE);
				}
				// A duration of "-1" marks an empty voice message. It gets a label and no click
				// handler, so it cannot be played.
				if (msg.duration.equals("-1")) {
					holder.in_duration.setText("空消息");
					holder.in_view.setOnClickListener(null);
				} else {
					LayoutParams params = holder.in_view.getLayoutParams();
					// Width grows in steps with seconds: at 520 max, 5 s gives 156 + 104 = 260, 15
					// s gives 364 + 78 = 442, 25 s gives 364 + 130 = 494, and over 30 s gives 520.
					// Integer division counts 10999 ms as 10 s.
					int dTime = Integer.parseInt(msg.duration) / 1000;
					// 气泡宽度随语音时长增加
					if (dTime <= 10) {
						params.width = (int) (maxWidth * 0.3 + (maxWidth * 0.4 * dTime) / 10);

					} else if (dTime > 10 && dTime <= 20) {
						params.width = (int) (maxWidth * 0.7 + (maxWidth * 0.2 * dTime) / 20);
					} else if (dTime > 20 && dTime <= 30) {
						params.width = (int) (maxWidth * 0.7 + (maxWidth * 0.3 * dTime) / 30);
					} else {
						params.width = maxWidth;
					}
					holder.in_view.setLayoutParams(params);
					holder.in_duration.setText(TOOLS.formatDuring(Integer.parseInt(msg.duration)));
					// The listener is built after the tags above are set, and it captures this row
					// view for its progress bar and mic animation.
					holder.in_view.setOnClickListener(new PlayLisenter(msg.voicePath, convertView));
				}
			}
			if (msg.type == 4) {
				// Removes two fixed host prefixes from the path and writes the result back into
				// the Msg. A later re-bind of the same message finds nothing left to replace.
				msg.imgPath=msg.imgPath.replace("http://images.cdn.example", "").replace("http://img.app.example", "");
				holder.in_img.setBackgroundDrawable(null);
				// The tag appends the position, matching how the avatar request is keyed for
				// imageCallBack.
				holder.in_img.setTag(msg.imgPath + ImageSize.XN140 + position);
				localDrawable = synGetImg.getImagesync(msg.imgPath + ImageSize.XN140, position + "", ImageSize.RECT_5, this);
				if (localDrawable != null && localDrawable.get() != null) {
					holder.in_img.setBackgroundDrawable(localDrawable.get());
				}
				holder.in_img.setVisibility(View.VISIBLE);
				holder.in_text.setVisibility(View.GONE);
				holder.in_duration.setVisibility(View.GONE);
				holder.in_pb.setVisibility(View.GONE);
				holder.in_mic.setVisibility(View.GONE);
				LayoutParams params = holder.in_view.getLayoutParams();
				params.width = LayoutParams.WRAP_CONTENT;
				holder.in_view.setLayoutParams(params);
				// Tapping the image opens ImageScaleActivity with the stripped path passed as
				// "image_path".
				holder.in_view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent();
						intent.putExtra("image_path", msg.imgPath);		
						intent.setClass(cxt, ImageScaleActivity.class);	
						cxt.startActivity(intent);
					}
				});
								
			}
			// A song message hides the ordinary bubble and shows the card with its play, share and
			// collect controls.
			if (msg.type == 1) {
				holder.in_song.setVisibility(View.VISIBLE);
				holder.in_operate_box.setVisibility(View.VISIBLE);
				holder.in_song.setTag("visible");
				holder.in_view.setVisibility(View.GONE);
				holder.in_song_playBtn.setVisibility(View.VISIBLE);
				holder.in_share.setVisibility(View.VISIBLE);
				holder.in_collect.setVisibility(View.VISIBLE);
				holder.in_pb.setVisibility(View.GONE);
				holder.in_duration.setVisibility(View.GONE);
				// The add-friend button is shown only when FormClient.relation is "stranger". In
				// every other case it stays hidden from the reset near the top of this branch.
				if(FormClient.relation.equals("stranger")){
					holder.in_addfriend.setVisibility(View.VISIBLE);
					holder.in_addfriend.setOnClickListener(new View.OnClickListener() {								
						
						@Override
						public void onClick(View v) {	
							Message message = mHandler.obtainMessage();
							message.what = 120;
							message.sendToTarget();							
						}
					});
				}
				// The duration is parsed as milliseconds. A non-numeric value throws
				// NumberFormatException out of getView.
				holder.in_song_duration.setText(TOOLS.formatDuring(Integer.parseInt(msg.duration)));
				
				holder.in_song_title.setText(msg.msg);
				// The rounded local default is drawn first. The steps below replace it only if a
				// cached image is already available.
				holder.in_song_img.setBackgroundDrawable(new BitmapDrawable(defaultPicture()));
				// The cover source falls back in order: the message's own image, then the
				// configured default picture URL, then the local default set just above.
				if (msg.imgPath != null && !msg.imgPath.equals("")) {
					holder.in_song_img.setTag(msg.imgPath + ImageSize.MIDDLE_IMG + position);
					localDrawable = synGetImg.getImagesync(msg.imgPath + ImageSize.MIDDLE_IMG, position + "", ImageSize.RECT_5, this);
					if (localDrawable != null && localDrawable.get() != null) {
						holder.in_song_img.setBackgroundDrawable(localDrawable.get());
					}
				} else if (application.systemDefaultConfigBean.defaultPicture != null && !application.systemDefaultConfigBean.defaultPicture.equals("")) {
					holder.in_song_img.setTag(application.systemDefaultConfigBean.defaultPicture + ImageSize.MIDDLE_IMG + position);
					localDrawable = synGetImg.getImagesync(application.systemDefaultConfigBean.defaultPicture + ImageSize.MIDDLE_IMG, position + "", ImageSize.RECT_5, this);
					if (localDrawable != null && localDrawable.get() != null) {
						holder.in_song_img.setBackgroundDrawable(localDrawable.get());
					}
				}	
								
				// The play button plays audio in place, while tapping the rest of the card opens
				// the song page through onSongClickListener.
				holder.in_song_playBtn.setOnClickListener(new PlayLisenter(msg.voicePath, convertView));
				
				holder.in_song.setOnClickListener(onSongClickListener);				
				holder.in_song.setOnLongClickListener(new View.OnLongClickListener() {					
					@Override
					public boolean onLongClick(View arg0) {
						return false;
					}
				});
				// Share (500) and collect (700) pass the Msg to the caller's handler, and the
				// caller acts on it.
				holder.in_share.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message message = mHandler.obtainMessage();
						message.what = 500;
						message.obj = msg;
						message.sendToTarget();
					}
				});
				holder.in_collect.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Message message = mHandler.obtainMessage();
						message.what = 700;
						message.obj = msg;
						message.sendToTarget();
					}
				});				
			}
		} else if (listMsg.get(position).from.equals("OUT")) {
			holder.time.setTag("OUT");
			holder.in_chat.setVisibility(View.GONE);		
			holder.out_view.setVisibility(View.VISIBLE);	
			holder.out_chat.setVisibility(View.VISIBLE);			
			holder.out_song.setTag("gone");
			holder.out_song.setVisibility(View.GONE);
			// A duration containing "false" marks a failed send. The fail button replaces the
			// duration, and later parses strip the marker.
			if (msg.duration != null && msg.duration.contains("false")) {
				holder.out_fail.setVisibility(View.VISIBLE);
				holder.out_duration.setVisibility(View.GONE);
			}else{
				holder.out_fail.setVisibility(View.GONE);
				holder.out_duration.setVisibility(View.VISIBLE);
			}
			// Clears incoming-side tags so late image callbacks for a previous binding cannot hit
			// this recycled row.
			holder.in_userLogo.setTag("");
			holder.in_duration.setTag("");
			holder.out_userLogo.setBackgroundResource(R.drawable.user_default_head);
			holder.out_userLogo.setTag(msg.user.avatar + ImageSize.SMALL_IMG + position);
			// This runs after the fail check, so its choice of duration visibility is the one that
			// stays.
			if(msg.showPBar){
				holder.out_pb.setVisibility(View.VISIBLE);
				holder.out_duration.setVisibility(View.GONE);
			}else{
				holder.out_pb.setVisibility(View.GONE);
				holder.out_duration.setVisibility(View.VISIBLE);
			}
			
			holder.out_userLogo.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					intent.setClass(cxt, ZuoErPersonalPageAction.class);
					Bundle bundle = new Bundle();
					bundle.putSerializable("info", listMsg.get(position).user);
					intent.putExtra("info", bundle);
					intent.putExtra("from", "FormClient");
					cxt.startActivity(intent);
				}
			});
			localDrawable = synGetImg.getImagesync(msg.user.avatar + ImageSize.SMALL_IMG, position + "", ImageSize.RECT_5, this);
			if (localDrawable != null && localDrawable.get() != null) {
				holder.out_userLogo.setBackgroundDrawable(localDrawable.get());
			}	
			holder.out_view.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View arg0) {
					return false;
				}
			});
			// Clears any recycled click handler before the type branches decide whether this
			// bubble is clickable.
			holder.out_view.setOnClickListener(null);
			// The retry button sends code 400 with the failed Msg to the caller.
			holder.out_fail.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Message message = mHandler.obtainMessage();
					message.what = 400;
					message.obj = msg;
					message.sendToTarget();
				}
			});
			if(msg.type == 3){
				if(msg.msg!=null&&!msg.msg.equals("")){
					holder.out_text.setText(smileyParser.addSmileySpans(msg.msg));
					holder.out_text.setVisibility(View.VISIBLE);
					holder.out_img.setVisibility(View.GONE);
					holder.out_duration.setVisibility(View.GONE);
					holder.out_pb.setVisibility(View.GONE);
					holder.out_mic.setVisibility(View.GONE);
					LayoutParams params = holder.out_view.getLayoutParams();
					params.width = LayoutParams.WRAP_CONTENT;
					holder.out_view.setLayoutParams(params);
					holder.out_text.setMaxWidth(maxWidth);
				}
			}
			
			if (msg.type == 2) {
				
				holder.out_mic.setVisibility(View.VISIBLE);
				holder.out_text.setVisibility(View.GONE);
				holder.out_img.setVisibility(View.GONE);
				LayoutParams params = holder.out_view.getLayoutParams();
				// The "false" marker is removed before parsing: "5000false" becomes 5000 ms, which
				// is 5 s, giving 0.5 × maxWidth.
				int dTime = Integer.parseInt(msg.duration.replace("false", "")) / 1000;
				// 气泡宽度随语音时长增加
				if (dTime <= 10) {
					params.width = (int) (maxWidth * 0.3 + (maxWidth * 0.4 * dTime) / 10);

				} else if (dTime > 10 && dTime <= 20) {
					params.width = (int) (maxWidth * 0.7 + (maxWidth * 0.2 * dTime) / 20);
				} else if (dTime > 20 && dTime <= 30) {
					params.width = (int) (maxWidth * 0.7 + (maxWidth * 0.3 * dTime) / 30);
				} else {
					params.width = maxWidth;
				}
				holder.out_view.setLayoutParams(params);
				holder.out_duration.setText(TOOLS.formatDuring(Integer.parseInt(msg.duration.replace("false", ""))));
				holder.out_view.setOnClickListener(new PlayLisenter(msg.voicePath, convertView));
			}
			// Outgoing images need a non-empty path. Unlike the incoming side, both the tag and
			// the request omit the position, and an empty string is passed as the second argument.
			if (msg.type == 4&&msg.imgPath!=null&&!msg.imgPath.equals("")) {
				msg.imgPath=msg.imgPath.replace("http://images.cdn.example", "").replace("http://img.app.example", "");
				holder.out_img.setBackgroundDrawable(null);
				holder.out_img.setTag(msg.imgPath + ImageSize.XN140);
				localDrawable = synGetImg.getImagesync(msg.imgPath + ImageSize.XN140, "", ImageSize.RECT_5, this);
				if (localDrawable != null && localDrawable.get() != null) {
					holder.out_img.setBackgroundDrawable(localDrawable.get());
				}
				holder.out_img.setVisibility(View.VISIBLE);
				holder.out_text.setVisibility(View.GONE);
				holder.out_duration.setVisibility(View.GONE);
				holder.out_mic.setVisibility(View.GONE);
				LayoutParams params = holder.out_view.getLayoutParams();
				params.width = LayoutParams.WRAP_CONTENT;
				holder.out_view.setLayoutParams(params);
				holder.out_view.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						Intent intent=new Intent();
						intent.putExtra("image_path", msg.imgPath);		
						intent.setClass(cxt, ImageScaleActivity.class);	
						cxt.startActivity(intent);						
					}
				});
			}
			if (msg.type == 1) {				
				holder.out_song.setVisibility(View.VISIBLE);
				holder.out_song.setTag("visible");
				holder.out_view.setVisibility(View.GONE);
				holder.out_duration.setVisibility(View.GONE);
				holder.out_song_playBtn.setVisibility(View.VISIBLE);
				// The song duration is parsed with the failure marker removed, the same way as for
				// voice.
				holder.out_song_duration.setText(TOOLS.formatDuring(Integer.parseInt(msg.duration.replace("false", ""))));
				holder.out_song_title.setText(msg.msg);
				holder.out_song_img.setBackgroundDrawable(new BitmapDrawable(defaultPicture()));
				if (msg.imgPath != null && !msg.imgPath.equals("")) {
					holder.out_song_img.setTag(msg.imgPath + ImageSize.MIDDLE_IMG + position);
					localDrawable = synGetImg.getImagesync(msg.imgPath + ImageSize.MIDDLE_IMG, position + "", ImageSize.RECT_5, this);
					if (localDrawable != null && localDrawable.get() != null) {
						holder.out_song_img.setBackgroundDrawable(localDrawable.get());
					}
				} else if (application.systemDefaultConfigBean.defaultPicture != null && !application.systemDefaultConfigBean.defaultPicture.equals("")) {
					holder.out_song_img.setTag(application.systemDefaultConfigBean.defaultPicture + ImageSize.MIDDLE_IMG + position);
					localDrawable = synGetImg.getImagesync(application.systemDefaultConfigBean.defaultPicture + ImageSize.MIDDLE_IMG, position + "", ImageSize.RECT_5, this);
					if (localDrawable != null && localDrawable.get() != null) {
						holder.out_song_img.setBackgroundDrawable(localDrawable.get());
					}
				}
				
				holder.out_song_playBtn.setOnClickListener(new PlayLisenter(msg.voicePath, convertView));
								
				holder.out_song.setOnClickListener(onSongClickListener);
				holder.out_song.setOnLongClickListener(new View.OnLongClickListener() {					
					@Override
					public boolean onLongClick(View arg0) {
						return false;
					}
				});
				
			}
		}
		try {
			// Dates are epoch milliseconds. A time header is shown for the first row or after a
			// gap of more than 120 s: for example, 1,000,000 then 1,125,000 is a 125 s gap, so the
			// header is shown.
			long currentTime = Long.parseLong(listMsg.get(position).date);
			// 与上一条消息间隔超过两分钟才显示时间
			if (position == 0 || (position > 0 && (currentTime - Long.parseLong(listMsg.get(position - 1).date)) / 1000 > 120)) {
				holder.time.setVisibility(View.VISIBLE);
				holder.time.setText(TOOLS.getDetailTime(msg.date));
			} else {
				holder.time.setVisibility(View.GONE);
				
			}
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return convertView;
	}
	/**
	 * This value is recomputed on every getView, and PlayLisenter does not read it.
	 */
	int maxWidth=0;
	/**
	 * A single player is shared by every row and by the sensor listener. startPlay creates it
	 * lazily and reuses it through reset().
	 */
	public MediaPlayer mp=null;
	/**
	 * Holds the row whose clip was last started, so starting a different row can reset that row's
	 * button or mic state.
	 */
	public View lastView=null; 
	
	/**
	 * Each instance is bound to one row view. The constructor decides direction and type once,
	 * from the tags getView set on that row.
	 */
	public class PlayLisenter implements OnClickListener {
		
		String tag=null;
		int type = 0;// 1:分享
						// 2:语音
		View view;
		TextView timeBox;
		String path=null;
		/**
		 * Animation frame index, cycling 0, 1, 2 and back to 0 on each handler tick.
		 */
		int i=0;// 语音动画帧
		LinearLayout in_song, out_song;// 分享布局
										
		ImageView in_playBtn, out_playBtn;// 分享的播放按钮
		ProgressBar in_pb;// 分享的进度条
		ImageView mic;// 语音的麦
		ProgressBar pb;// 语音的进度条
		TextView duration;// 时长
		
		/**
		 * The tags must already be set when this runs. A recycled view that is later re-bound gets
		 * a new listener, so these cached lookups match its current binding.
		 */
		public  PlayLisenter(String path,View view){
			this.path=path;
			this.view=view;
			timeBox= (TextView)view.findViewById(R.id.formclient_row_date);
			tag=(String) timeBox.getTag();
			if (tag.equals("IN")) {
				in_song = (LinearLayout) view.findViewById(R.id.zuoer_form_in_song_layout);
				// The song layout's tag, not its visibility, is what selects type 1 (card) over
				// type 2 (voice).
				if(!in_song.getTag().toString().equals("gone")){
					type=1;
					in_playBtn = (ImageView) view.findViewById(R.id.zuoer_form_in_song_play_btn);
					in_pb= (ProgressBar) view.findViewById(R.id.zuoer_form_in_song_progressbar);
				}else{
					type=2;
					mic = (ImageView) view.findViewById(R.id.zuoer_form_in_mic);
					pb = (ProgressBar) view.findViewById(R.id.formclient_in_row_progressbar);
				}				
				duration = (TextView) view.findViewById(R.id.formclient_in_row_duration);
			}else{
				out_song = (LinearLayout) view.findViewById(R.id.zuoer_form_out_song_layout);
				if(!out_song.getTag().toString().equals("gone")){
					type=1;
					out_playBtn = (ImageView) view.findViewById(R.id.zuoer_form_out_song_play_btn);
				}else{
					type=2;
					pb = (ProgressBar) view.findViewById(R.id.formclient_out_row_progressbar);
					mic = (ImageView) view.findViewById(R.id.zuoer_form_out_mic);
				}				
				duration = (TextView) view.findViewById(R.id.formclient_out_row_duration);
			}			
		}
		
		
		@Override
		public void onClick(View v) {
			dealWithVoice();		
		}
		
		/**
		 * Outgoing clips are played straight from their stored path. Incoming ones are first
		 * requested on a ZuoErThread with voice_url and user_id, and playback starts when the
		 * inner handler receives -205.
		 */
		private void dealWithVoice(){
			if (tag.equals("OUT")) {
				startPlay(path);
			} else {
				JSONObject js = new JSONObject();
				try {					
					js.put("voice_url", path);
					js.put("user_id", application.user.user_id);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				ZuoErThread thread=new ZuoErThread(handler);
				thread.action=OPT.GET_VOICE;
				thread.data=js;
				thread.start();
				// The progress indicator stays visible until the -205 reply hides it again.
				if (type == 1) {
					in_pb.setVisibility(View.VISIBLE);
				} else {
					pb.setVisibility(View.VISIBLE);
					duration.setVisibility(View.GONE);
				}
			}
		}
		
		
		/**
		 * The type and path are recorded for the proximity listener's replay. If something is
		 * playing, it is stopped: a second tap on the same row acts as a stop toggle and returns,
		 * while a tap on a different row first resets the previous row's indicator.
		 */
		void startPlay(String path) {
			CurrentVoiceBean.type=type;
			CurrentVoiceBean.path=path;
			if (mp!=null&&mp.isPlaying()) {
				mp.stop();
				if (type == 1) {
					// The same row was playing, so this tap only shows the play icon and returns
					// without restarting.
					if(lastView==view){
						if(tag.equals("OUT")){
							out_playBtn.setTag("stop");
							out_playBtn.setBackgroundResource(R.drawable.incoming_song_play_selector);
						}else{
							in_playBtn.setTag("stop");
							in_playBtn.setBackgroundResource(R.drawable.incoming_song_play_selector);
						}						
						return;
					}else{
						// lastView is non-null here because the player only starts in this method,
						// after lastView has been assigned.
						TextView timeBox=(TextView)lastView.findViewById(R.id.formclient_row_date);
						if("IN".equals(timeBox.getTag().toString())){
							LinearLayout song=(LinearLayout)lastView.findViewById(R.id.zuoer_form_in_song_layout);
							if(!"gone".equals(song.getTag().toString())){
								ImageView btn=(ImageView) lastView.findViewById(R.id.zuoer_form_in_song_play_btn);
								btn.setBackgroundResource(R.drawable.incoming_song_play_selector);
								btn.setTag("stop");
							}else{
								ImageView lastMic=(ImageView) lastView.findViewById(R.id.zuoer_form_in_mic);
								lastMic.setTag("stop");
							}
							
						}else{
							LinearLayout song=(LinearLayout)lastView.findViewById(R.id.zuoer_form_out_song_layout);
							if(!"gone".equals(song.getTag().toString())){
								ImageView btn=(ImageView) lastView.findViewById(R.id.zuoer_form_out_song_play_btn);
								btn.setBackgroundResource(R.drawable.incoming_song_play_selector);
								btn.setTag("stop");
							}else{
								ImageView lastMic=(ImageView) lastView.findViewById(R.id.zuoer_form_out_mic);
								lastMic.setTag("stop");
							}
						}
					}
					
				} else{
					// Setting the mic tag to "stop" ends the animation loop on its next tick,
					// which then leaves the last frame showing.
					if(lastView==view){
						mic.setTag("stop");
						return;
					}else{
						TextView timeBox=(TextView)lastView.findViewById(R.id.formclient_row_date);
						if("IN".equals(timeBox.getTag().toString())){
							LinearLayout song=(LinearLayout)lastView.findViewById(R.id.zuoer_form_in_song_layout);
							if(!"gone".equals(song.getTag().toString())){
								ImageView btn=(ImageView) lastView.findViewById(R.id.zuoer_form_in_song_play_btn);
								btn.setBackgroundResource(R.drawable.incoming_song_play_selector);
								btn.setTag("stop");
							}else{
								ImageView lastMic=(ImageView) lastView.findViewById(R.id.zuoer_form_in_mic);
								lastMic.setTag("stop");
							}
							
						}else{
							LinearLayout song=(LinearLayout)lastView.findViewById(R.id.zuoer_form_out_song_layout);
							if(!"gone".equals(song.getTag().toString())){
								ImageView btn=(ImageView) lastView.findViewById(R.id.zuoer_form_out_song_play_btn);
								btn.setBackgroundResource(R.drawable.incoming_song_play_selector);
								btn.setTag("stop");
							}else{
								ImageView lastMic=(ImageView) lastView.findViewById(R.id.zuoer_form_out_mic);
								lastMic.setTag("stop");
							}
						}
					}
				}
			}
			// Marks this row as playing: a song button gets the stop icon and the "play" tag,
			// while a voice row starts the 200 ms mic animation.
			if (type == 1) {
				if (tag.equals("OUT")) {
					out_playBtn.setTag("play");
					out_playBtn.setBackgroundResource(R.drawable.incoming_song_stop_selector);
				} else {
					in_playBtn.setTag("play");
					in_playBtn.setBackgroundResource(R.drawable.incoming_song_stop_selector);
				}

			} else {
				mic.setTag("play");
				handler.sendEmptyMessage(1);//开动动画
			}
			// Assigned before start(), so a tap on another row during playback can find and reset
			// this one.
			lastView=view;
			try {
				if(mp==null){
					mp=new MediaPlayer();
				}
				if (mp.isPlaying()) {
					mp.stop();
				}
				// After the stop() above, the player must be reset before setDataSource is
				// accepted. prepare() is synchronous, so start() follows immediately.
				mp.reset();
				mp.setDataSource(path);
				mp.prepare();
				mp.start();
				// Copies the current values into finals so the completion callback resets the row
				// that started this clip.
				final  int voiceType=type;
				final String voiceTag=tag; 
				final View viewBox=view;
				// On completion, audio returns to normal mode, the caller gets 803, and the row's
				// indicator goes back to "stop", which also ends the mic animation.
				mp.setOnCompletionListener(new OnCompletionListener() {
					
					@Override
					public void onCompletion(MediaPlayer m) {
						AudioManager am = (AudioManager)cxt.getSystemService(Context.AUDIO_SERVICE);
						am.setMode(AudioManager.MODE_NORMAL);
						mHandler.sendEmptyMessage(803);
						ImageView btn;	
						if(voiceType==1){
							if(voiceTag.equals("IN")){
								btn=(ImageView) viewBox.findViewById(R.id.zuoer_form_in_song_play_btn);
							}else{
								btn=(ImageView) viewBox.findViewById(R.id.zuoer_form_out_song_play_btn);
							}
							
							btn.setBackgroundResource(R.drawable.incoming_song_play_selector);
							btn.setTag("stop");
						}else{
							if(voiceTag.equals("IN")){
								btn=(ImageView) viewBox.findViewById(R.id.zuoer_form_in_mic);
							}else{
								btn=(ImageView) viewBox.findViewById(R.id.zuoer_form_out_mic);
							}							
							btn.setTag("stop");
						}
					}
				});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Each listener has its own handler, and it is created on the thread that builds the
		 * listener. Code -205 carries the fetched playable path in obj, and code 1 advances the
		 * mic animation.
		 */
		private Handler handler=new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {				
					case -205:
						
						// Hides the fetch progress before playing, mirroring the branch in
						// dealWithVoice.
						if (type == 1) {
							in_pb.setVisibility(View.GONE);
						} else {
							pb.setVisibility(View.GONE);
							duration.setVisibility(View.VISIBLE);
						}
						startPlay((String)msg.obj);
						break;
					case 1:
						if(tag.equals("OUT")){
							// Outgoing frames step f1 → f2 → f3 and wrap, one step per 200 ms
							// tick.
							if (i==0) {
								mic.setImageResource(R.drawable.chatto_voice_playing_f1);
							}
							if (i==1) {
								mic.setImageResource(R.drawable.chatto_voice_playing_f2);
							}
							if (i==2) {
								mic.setImageResource(R.drawable.chatto_voice_playing_f3);
							}							
							i=i<2? i+1:0;
						}else{
							if (i==0) {
								mic.setImageResource(R.drawable.chatfrom_group_voice_playing_f1);
							}
							if (i==1) {
								mic.setImageResource(R.drawable.chatfrom_group_voice_playing_f2);
							}
							if (i==2) {
								mic.setImageResource(R.drawable.chatfrom_group_voice_playing_f3);
							}
							i=i<2? i+1:0;
						}
						
						// The animation keeps ticking only while the mic is tagged "play" and the
						// player is playing. Otherwise it rests on frame f3.
						if(mic.getTag().equals("play")&&mp.isPlaying()){
							handler.sendEmptyMessageDelayed(1, 200);
						}else{
							if(tag.equals("OUT")){
								mic.setImageResource(R.drawable.chatto_voice_playing_f3);								
							}else if(tag.equals("IN")){
								mic.setImageResource(R.drawable.chatfrom_group_voice_playing_f3);
							}
						}
						break;
				}
			}
		};
	}
	/**
	 * Static fields shared across all adapters and rows. startPlay writes them, and the proximity
	 * listener reads them to replay the current voice clip.
	 */
	static  class CurrentVoiceBean{
		static  int type=0;
		static String path=null;
	}

	/**
	 * The view is located by tag inside listView. If the row has scrolled away or been re-bound
	 * with a different tag, nothing matches and the result is dropped. A null or cleared drawable
	 * falls back to the rounded default picture.
	 */
	public void imageCallBack(String url, SoftReference<Drawable> softReference) {
		ImageView imageView = (ImageView) listView.findViewWithTag(url);
		if (imageView != null) {
			if (softReference != null && softReference.get() != null) {
				imageView.setBackgroundDrawable(softReference.get());
			} else {
				imageView.setBackgroundDrawable(new BitmapDrawable(defaultPicture()));
			}
		}
	}

	/**
	 * The resource is decoded and rounded on every call, using a fresh SynGetImg. The method
	 * returns null if decoding fails or memory runs out.
	 */
	public Bitmap defaultPicture() {
		Bitmap target = null;
		try {
			target = BitmapFactory.decodeResource(cxt.getResources(), R.drawable.song_default_img_small);						
			if (target != null) {
				SynGetImg synImg = new SynGetImg(application);
				target = synImg.toRoundCorner(target, ImageSize.RECT_5);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return target;
	}
}
