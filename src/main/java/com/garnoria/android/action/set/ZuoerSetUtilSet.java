/*
 * Settings screen with three on/off switches stored in the default SharedPreferences under
 * "remind", "voice" and "shake". Each switch's background drawable follows its checked state, and
 * each change is committed at once from its listener.
 */
package com.garnoria.android.action.set;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;

public class ZuoerSetUtilSet extends StatActivity {

	private ToggleButton toggleButton;
	private TextView title;
	private Button rightBtn;
	private ToggleButton voiceBtn;
	private ToggleButton shakeBtn;

	SharedPreferences prefs = null;
	/**
	 * Stays false when no "remind" key is stored.
	 */
	boolean remind = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_set_utilset);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.contains("remind"))
			remind = prefs.getBoolean("remind", true);
		init();
	}

	void init() {
		title = (TextView) findViewById(R.id.center_title);
		title.setText("通用");
		rightBtn = (Button) findViewById(R.id.top_right_btn);
		// No save button here, since each switch saves itself.
		rightBtn.setVisibility(View.GONE);

		toggleButton = (ToggleButton) findViewById(R.id.zuoer_set_remind_btn);
		// Background and checked state are set before the listener is attached, so restoring the
		// saved value does not write it back.
		if (remind)
			toggleButton.setBackgroundResource(R.drawable.setting_switch_on);
		else
			toggleButton.setBackgroundResource(R.drawable.setting_switch_off);
		toggleButton.setChecked(remind);

		toggleButton
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
							toggleButton
									.setBackgroundResource(R.drawable.setting_switch_on);
						else
							toggleButton
									.setBackgroundResource(R.drawable.setting_switch_off);
						remind = isChecked;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("remind", remind);
						// commit writes synchronously, so the new value is stored before the
						// listener returns.
						editor.commit();
					}
				});
		voiceBtn = (ToggleButton) findViewById(R.id.zuoer_set_voice_b1);
		// "voice" is stored by voiceBtn and defaults to off.
		boolean voice = prefs.getBoolean("voice", false);

		if (voice)
			voiceBtn.setBackgroundResource(R.drawable.setting_switch_on);
		else
			voiceBtn.setBackgroundResource(R.drawable.setting_switch_off);
		voiceBtn.setChecked(voice);
		voiceBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					voiceBtn.setBackgroundResource(R.drawable.setting_switch_on);
				else
					voiceBtn.setBackgroundResource(R.drawable.setting_switch_off);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("voice", isChecked);
				editor.commit();
			}
		});

		shakeBtn = (ToggleButton) findViewById(R.id.zuoer_set_voice_b2);
		// "shake" is stored by shakeBtn and defaults to off.
		boolean shake = prefs.getBoolean("shake", false);

		if (shake)
			shakeBtn.setBackgroundResource(R.drawable.setting_switch_on);
		else
			shakeBtn.setBackgroundResource(R.drawable.setting_switch_off);
		shakeBtn.setChecked(shake);
		shakeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked)
					shakeBtn.setBackgroundResource(R.drawable.setting_switch_on);
				else
					shakeBtn.setBackgroundResource(R.drawable.setting_switch_off);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("shake", isChecked);
				editor.commit();
			}
		});
	}

	/**
	 * 返回按钮点击监听
	 * 
	 * @param view
	 */
	public void onBack(View view) {
		// Only closes the screen; every switch change was saved when it happened.
		finish();
	}
}
