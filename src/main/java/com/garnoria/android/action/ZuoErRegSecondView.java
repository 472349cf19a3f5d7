/*
 * Second registration step: edits the name, gender and birthday of the user held on
 * ZuoErApplication, which ZuoErRegFirstView sets on success, so application.user must be non-null
 * before init runs. The birthday is picked in a bottom PopupWindow of three WheelViews whose
 * changes are written straight into the birthday text. uploadUserInfo validates the name, updates
 * application.user including a derived age, and posts message 122 to the handler. The handler then
 * starts a ZuoErThread with itself as the target. A -122 message moves on to ZuoErRegThirdView,
 * and a 0 message shows an error text.
 */
package com.garnoria.android.action;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.su.wheelview.OnWheelChangedListener;
import com.su.wheelview.WheelMain;
import com.su.wheelview.WheelView;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErRegSecondView extends BaseActivity {

	private ZuoErThread thread;
	ZuoErApplication application;
	private ZuoErRegSecondView context = this;
	private Button lastBtn;
	private Button nextBtn;
	private TextView title;
	private EditText userName;
	private RadioButton femaleRadioBtn;
	private RadioButton maleRadioBtn;
	private TextView userBirthday;
	private ProgressDialog dialog;

	PopupWindow popupWindow;
	private View datePicker;
	private WheelView wv_year;
	private WheelView wv_month;
	private WheelView wv_day;
	private WheelMain wheelMain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_register_second_step);
		application = (ZuoErApplication) this.getApplication();
		
		init();
	}

	private void init() {
		lastBtn = (Button) findViewById(R.id.zuoer_top_left_btn);
		nextBtn = (Button) findViewById(R.id.zuoer_top_right_btn);
		userName = (EditText) findViewById(R.id.reg_edit_username);
		femaleRadioBtn = (RadioButton) findViewById(R.id.reg_radiobtn_female);
		maleRadioBtn = (RadioButton) findViewById(R.id.reg_radiobtn_male);
		userBirthday = (TextView) findViewById(R.id.reg_textview_birthday);
		title = (TextView) findViewById(R.id.zuoer_top_center_txt);
		
		title.setText("注册(1/2)");
		lastBtn.setVisibility(View.GONE);
		nextBtn.setText("下一步");

		// Pre-fills the fields from application.user, and a null name or birthday shows as an
		// empty field.
		userName.setText(application.user.name);
		userBirthday.setText(application.user.birthday);

		nextBtn.setOnClickListener(listener);
		userBirthday.setOnClickListener(listener);
		
		dialog = new ProgressDialog(context);
		dialog.setMessage("请稍等...");
		dialog.setCancelable(true);
		
		// The picker popup is built once here and is as wide as the display, with a fixed height
		// from the dimension resources.
		LayoutInflater inflater = getLayoutInflater();
		View contentView = inflater.inflate(R.layout.wheel_view, null);
		popupWindow = new PopupWindow(context);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		popupWindow.setAnimationStyle(R.style.AnimBottom);
		popupWindow.setWidth(dm.widthPixels);
		popupWindow.setHeight(getResources().getDimensionPixelOffset(
				R.dimen.zuoer_wheelview_h));
		popupWindow.setContentView(contentView);
		popupWindow.setOutsideTouchable(true);
		datePicker = contentView.findViewById(R.id.time_picker);

		wv_year = (WheelView) contentView.findViewById(R.id.year);
		wv_month = (WheelView) contentView.findViewById(R.id.month);
		wv_day = (WheelView) contentView.findViewById(R.id.day);

		wheelMain = new WheelMain(datePicker);
		wheelMain.initDateTimePicker();

		// Declared after the click listener is attached to nextBtn and userBirthday, because from
		// this point on the name listener refers to this local wheel listener and no longer to the
		// field.
		OnWheelChangedListener listener = new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				userBirthday.setText(wheelMain.getTime());
			}
		};

		wv_year.addChangingListener(listener);
		wv_month.addChangingListener(listener);
		wv_day.addChangingListener(listener);
	}

	public void uploadUserInfo() {
		String name = (userName.getText() + "").trim();
		String gender;
		if (name.equals("")) {
			TOOLS.showMsg(context, "请输入姓名");
			return;
		}
		// Gender is "1" only when the female button is checked, and both male and nothing checked
		// give "0".
		if (femaleRadioBtn.isChecked()) {
			gender = "1";
		} else {
			gender = "0";
		}
		JSONObject param = new JSONObject();
		try {
			param.put("user_id", application.user.user_id);
			param.put("password", application.user.password);
			param.put("name", name);
			param.put("gender", gender);
			param.put("birthday", userBirthday.getText().toString().trim());
			// application.user is changed before the request is sent, so these values remain even
			// if the update later fails.
			application.user.name = name;
			application.user.gender = gender;
			application.user.birthday = userBirthday.getText().toString().trim();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Age is the difference in years, minus one when today's month*100+day is below the
			// birthday's. For a birthday on 3 August (month 7, giving 703) checked on 10 June
			// (month 5, giving 510), 510 < 703, so one year is taken off. Both sides use the same
			// zero-based months, so the comparison stays consistent.
			try {
				Date date = sdf.parse(application.user.birthday);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				int source = cal.get(Calendar.YEAR);
				// 现在的年月日
				Calendar dateandtime = new GregorianCalendar();
				int year = dateandtime.get(Calendar.YEAR);
				int age = year - source;
				// One less while this year's birthday is still to come.
				if (dateandtime.get(Calendar.MONTH) * 100 + dateandtime.get(Calendar.DAY_OF_MONTH)
						< cal.get(Calendar.MONTH) * 100 + cal.get(Calendar.DAY_OF_MONTH)) {
					age--;
				}
				application.user.age = age+"";
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Posted to the handler like in the first step, so the dialog and the thread start happen
		// inside handleMessage.
		Message message = handler.obtainMessage();
		message.what = 122;
		message.obj = param;
		message.sendToTarget();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 0:
					if (dialog != null) {
						dialog.dismiss();
						TOOLS.showMsg(context, "" + msg.obj);
					}
					break;
				case 122:
					dialog.setMessage("正在更新个人信息...");
					dialog.show();
					thread = new ZuoErThread(handler);
					thread.action = OPT.UPDATE_USER_INFO;
					thread.data = (JSONObject) msg.obj;
					thread.start();
					break;
				// Success path: hides the picker if it is open, closes the dialog and confirms the
				// update, then replaces this screen with ZuoErRegThirdView.
				case -122:
						if(popupWindow!=null){
							popupWindow.dismiss();
						}
						dialog.dismiss();
						TOOLS.showMsg(context, "更新成功");
						Intent intent = new Intent();
						intent.setClass(context, ZuoErRegThirdView.class);
						startActivity(intent);
						finish();
					break;
				}
			}
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zuoer_top_right_btn:
				uploadUserInfo();
				break;
			// Tapping the birthday text toggles the picker, closing it when it is showing and
			// opening it otherwise.
			case R.id.reg_textview_birthday:
				if(popupWindow.isShowing()){
					onCanclePicker();
				}else{
					onShowPicker();
				}
				break;
			}
		}
	};
	
	public void onCanclePicker(){
		if (popupWindow != null) {
			popupWindow.dismiss();
		}
	}
	
	/**
	 * Anchors the popup to the window's decor view at the bottom edge, with no horizontal or
	 * vertical offset.
	 */
	public void onShowPicker(){
			// 水平偏移，0像素
			int xPos = 0;
			popupWindow.showAtLocation(
					ZuoErRegSecondView.this.getWindow().getDecorView(),
					Gravity.BOTTOM, xPos, 0);
	}
}
