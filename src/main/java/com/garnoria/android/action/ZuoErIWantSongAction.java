/*
 * Fills the wish layout on top of the song recorder. findViews binds the recorder's shared fields
 * to this layout's ids as well as the wish views. init runs the base setup first, then writes the
 * wish's text and starts two image loads. Both loads report to imageCallBack, which tells the wish
 * picture from the asker's avatar by the id string. The three getters make the sent song carry the
 * wish's title, id and picture, and the base recording clock drives the mic meter through
 * onRecordLevel.
 */
package com.garnoria.android.action;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garnoria.android.R;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.lang.ref.SoftReference;

/**
 *@ClassName: ZuoErIWantSongAction
 *@Package: com.garnoria.android.action
 *
 * 为TA的"我想听"唱歌: shows the wish of the user passed as the Serializable extra "info" (song,
 * words, picture, time, who asks), then records and sends the song as ZuoErSongAction does, with
 * the wish's id, title and picture.
 */
public class ZuoErIWantSongAction extends ZuoErSongAction implements SynGetImg.CallBack {

	private ImageView picture, head;
	private ProgressBar progressBar, micFeedback;
	private TextView loadFail, musicName, content, sendTime, username, ageSex, location;
	/**
	 * URL of the wish picture being loaded, or null when neither the wish nor the server config
	 * has one; imageCallBack compares reply ids against it.
	 */
	private String pictureUrl;

	@Override
	int getLayoutId() {
		return R.layout.zuoer_iwantsong;
	}

	@Override
	void findViews() {
		// Every field the base class uses must be assigned here, because this replaces the base
		// findViews instead of calling it.
		lrcEdit = (EditText) findViewById(R.id.Lyric_edit);
		lrcSearchBtn = (Button) findViewById(R.id.Lyric_search_btn);
		lrcListView = (ListView) findViewById(R.id.Lyric);
		recordBtn = (Button) findViewById(R.id.zuoer_iwantsong_btn_cgtt);
		doneBtn = (Button) findViewById(R.id.zuoer_iwantsong_btn_done);
		resetBtn = (Button) findViewById(R.id.zuoer_iwantsong_btn_reset);
		sendBtn = (Button) findViewById(R.id.zuoer_iwantsong_btn_send);
		tipText = (TextView) findViewById(R.id.zuoer_iwantsong_txt_tip);
		timeText = (TextView) findViewById(R.id.zuoer_iwantsong_time_txt);
		micFeedback = (ProgressBar) findViewById(R.id.zuoer_iwantsong_mic_feedback);

		picture = (ImageView) findViewById(R.id.zuoer_iwantsong_mid_bg_ico);
		progressBar = (ProgressBar) findViewById(R.id.zuoer_iwantsong_progressbar);
		loadFail = (TextView) findViewById(R.id.zuoer_iwantsong_mid_load_fail);
		musicName = (TextView) findViewById(R.id.zuoer_iwantsong_music_name);
		content = (TextView) findViewById(R.id.zuoer_iwantsong_content);
		sendTime = (TextView) findViewById(R.id.zuoer_iwantsong_send_time);
		head = (ImageView) findViewById(R.id.zuoer_iwantsong_head);
		username = (TextView) findViewById(R.id.zuoer_iwantsong_username);
		ageSex = (TextView) findViewById(R.id.zuoer_iwantsong_user_age_sex);
		location = (TextView) findViewById(R.id.zuoer_iwantsong_location);
	}

	@Override
	void init() {
		// Runs first so the title, listeners and recorder state exist before the wish views are
		// filled; when the wish is the user's own, the base also hides the recorder controls.
		super.init();
		musicName.setText("我想听: " + info.song_title);
		content.setText(info.remark);
		sendTime.setText(TOOLS.getDate(info.create_time));
		username.setText(info.name);
		// Gender "1" shows 女; any other value, null included, shows 男.
		String sex = "1".equals(info.gender) ? "女" : "男";
		ageSex.setText(info.age + "岁  " + sex);
		// Both empty gives 未知; equal values are shown once, so province and city both "X" give
		// "在X"; otherwise they are joined, "X" and "Y" giving "在XY".
		if (info.province.equals("") && info.city.equals("")) {
			location.setText("未知");
		} else if (info.province.equals(info.city)) {
			location.setText("在" + info.province);
		} else {
			location.setText("在" + info.province + info.city);
		}
		// 搜歌词时默认用想听的歌名
		lrcEdit.setText(info.song_title);
		// For an own wish the base init has already hidden the recorder buttons, so the meter goes
		// too.
		if (info.username.equals(application.user.username)) {
			micFeedback.setVisibility(View.GONE);
		}

		SynGetImg synGetImg = new SynGetImg(application);
		// The default head stays as the background unless the avatar load succeeds; an empty
		// avatar skips the load entirely.
		head.setBackgroundResource(R.drawable.user_default_head);
		if (!info.avatar.equals("")) {
			synGetImg.getImagesync(info.avatar + ImageSize.SMALL_IMG, "", ImageSize.RECT_5, this);
		}
		head.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// "wantsong" hides the page's chat button.
				Intent intent = new Intent();
				intent.setClass(context, ZuoErPersonalPageAction.class);
				Bundle bundle = new Bundle();
				bundle.putSerializable("info", info);
				// The personal page gets info wrapped in a Bundle under "info", unlike the plain
				// extra this activity reads in onCreate.
				intent.putExtra("info", bundle);
				intent.putExtra("from", "wantsong");
				startActivity(intent);
			}
		});

		// The wish's picture, else the server's default picture, else the bundled one.
		if (info.img != null && !info.img.equals("")) {
			pictureUrl = info.img + ImageSize.BIG_IMG;
		} else if (application.systemDefaultConfigBean.defaultPicture != null
				&& !application.systemDefaultConfigBean.defaultPicture.equals("")) {
			pictureUrl = application.systemDefaultConfigBean.defaultPicture + ImageSize.BIG_IMG;
		}
		if (pictureUrl != null) {
			progressBar.setVisibility(View.VISIBLE);
			synGetImg.getImagesync(pictureUrl, "", 0, this);
		} else {
			progressBar.setVisibility(View.GONE);
			picture.setImageResource(R.drawable.song_default_img);
		}
	}

	@Override
	String getSongTitle() {
		// Always the wish's title, even after another song is picked from the lyric search, so the
		// typed text and songName are ignored.
		return info.song_title;
	}

	@Override
	String getWantId() {
		return info.want_id;
	}

	@Override
	String getWantImg() {
		// A null picture becomes "", so the request and the stored message never carry null.
		return info.img == null ? "" : info.img;
	}

	@Override
	void onRecordLevel(int amplitude) {
		// Scales the 0 to 32767 amplitude to percent: 16384 gives 1638400 / 32767 = 50, and 32767
		// gives 100.
		micFeedback.setProgress(amplitude * 100 / 32767);
	}

	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		// A missing or already cleared soft reference counts as a failed load.
		boolean loaded = drawable != null && drawable.get() != null;
		// When pictureUrl is null this never matches, so only the avatar branch can act.
		if (id.equals(pictureUrl)) {
			progressBar.setVisibility(View.GONE);
			if (loaded) {
				picture.setImageDrawable(drawable.get());
			} else {
				// A failed picture load falls back to the bundled picture and shows the failure
				// text, while a failed avatar load leaves the default head.
				picture.setImageResource(R.drawable.song_default_img);
				loadFail.setVisibility(View.VISIBLE);
			}
		} else if (id.equals(info.avatar + ImageSize.SMALL_IMG) && loaded) {
			head.setBackgroundDrawable(drawable.get());
		}
	}
}
