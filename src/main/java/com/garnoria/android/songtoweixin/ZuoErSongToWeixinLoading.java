package com.garnoria.android.songtoweixin;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ImageView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ToWeixinBean;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.SynGetImg;

import java.lang.ref.SoftReference;

/**
 *@ClassName: ZuoErSongToWeixinLoading
 *@Package: com.garnoria.android.songtoweixin
 *
 * 送歌到微信: shows the picture of the campaign running now (config toWeixinList) and stores its
 * id as "toWeixinId", so the red points in ZuoerMain and ZuoErSettingAction go.
 */
public class ZuoErSongToWeixinLoading extends StatActivity implements SynGetImg.CallBack {

	ZuoErApplication application;
	private ImageView loadingBg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.to_weixin_loading);
		application = (ZuoErApplication) getApplication();
		loadingBg = (ImageView) findViewById(R.id.to_weixin_loading_bg);

		ToWeixinBean toWeixin = getActiveToWeixin();
		if (toWeixin != null) {
			SynGetImg synGetImg = new SynGetImg(application);
			SoftReference<Drawable> localDrawable = synGetImg.getImagesync(
					toWeixin.toWeixinImg + ImageSize.SELF_IMG, "", 0, this);
			if (localDrawable != null && localDrawable.get() != null) {
				loadingBg.setImageDrawable(localDrawable.get());
			}
			// 已看过本次活动
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor pEdit = prefs.edit();
			pEdit.putInt("toWeixinId", toWeixin.toWeixinId);
			pEdit.commit();
		}
	}

	/**
	 * The campaign whose start and end (epoch seconds) hold now; like ZuoErSettingAction, the last
	 * such entry wins. Null when none runs.
	 */
	private ToWeixinBean getActiveToWeixin() {
		ToWeixinBean active = null;
		if (application.systemDefaultConfigBean != null
				&& application.systemDefaultConfigBean.toWeixinList != null) {
			long now = System.currentTimeMillis() / 1000;
			for (int i = 0; i < application.systemDefaultConfigBean.toWeixinList.size(); i++) {
				ToWeixinBean bean = application.systemDefaultConfigBean.toWeixinList.get(i);
				if (Long.valueOf(bean.startTime) < now && Long.valueOf(bean.endTime) > now) {
					active = bean;
				}
			}
		}
		return active;
	}

	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		if (drawable != null && drawable.get() != null) {
			loadingBg.setImageDrawable(drawable.get());
		}
	}
}
