/*
 * Activity for a filter screen where the user picks a gender, a location scope and a personal
 * option, then sends the choice back to the caller as an activity result. The initial choices come
 * from the "location" and "type" intent extras. One checked-change listener covers all three radio
 * groups. A handler fetches the hot-city list on a background thread and shows it in a grid inside
 * a bottom popup. Tapping a city in that grid sets the location.
 */
package com.garnoria.android.action;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.TOOLS;

/**
 * 筛选定制页面
 */
public class ZuoErFliterCustomAction extends StatActivity implements
		OnCheckedChangeListener {
	ZuoErFliterCustomAction context = this;
	Button rightBtn, submitBtn;
	LinearLayout leftBtn;
	TextView title;
	RadioGroup locationGroup;
	RadioGroup genderGroup;
	RadioGroup personalGroup;
	/**
	 * Gender code taken from the button mapping below: 0 male (button_three), 1 female
	 * (button_two), 2 all (button_one).
	 */
	private int sextype = 2; // 性别
	/**
	 * Location value: null or "" means all, "-1" means local, and any other string is a city name
	 * picked from the grid.
	 */
	private String location = null; // 定位
	ZuoErApplication application = null;
	ZuoErThread thread = null;// 普通线程
	RadioButton allRadioBtn, femaleRadioBtn, maleRadioBtn, allLocationBtn,
			localLocationBtn, hotCityBtn, deferSongBtn, noDeferSongBtn;
	GridView gView;
	String[] hotCityList = new String[] {};
	private boolean isShowDeferSong = false;// 设置是否显示推荐列表
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before setContentView, or the window feature request is rejected.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_filter_custom);
		application = (ZuoErApplication) getApplication();
		genderGroup = (RadioGroup) findViewById(R.id.segment_text);
		locationGroup = (RadioGroup) findViewById(R.id.zuoer_filter_custom_location_group);
		personalGroup = (RadioGroup) findViewById(R.id.zuoer_filter_custom_personal_group);
		// The listeners are attached before init() calls setChecked, so those calls already reach
		// onCheckedChanged while popupWindow is still null.
		locationGroup.setOnCheckedChangeListener(this);
		genderGroup.setOnCheckedChangeListener(this);
		personalGroup.setOnCheckedChangeListener(this);
		inflater = getLayoutInflater();
		// The popup content is inflated once here and reused for every showing of the popup.
		view = inflater.inflate(R.layout.zuoer_filter_custom_province, null);
		init();
	}
	PopupWindow popupWindow;
	View view;
	private LayoutInflater inflater;

	private void init() {
		title = (TextView) findViewById(R.id.center_title);
		title.setText("筛选");
		submitBtn = (Button) findViewById(R.id.zuoer_filter_custom_province_submit);
		noDeferSongBtn = (RadioButton) findViewById(R.id.zuoer_filter_custom_personal_radio_one);
		deferSongBtn = (RadioButton) findViewById(R.id.zuoer_filter_custom_personal_radio_two);
		rightBtn = (Button) findViewById(R.id.top_right_btn);
		leftBtn = (LinearLayout) findViewById(R.id.top_back_btn);
		allRadioBtn = (RadioButton) findViewById(R.id.button_one);
		femaleRadioBtn = (RadioButton) findViewById(R.id.button_two);
		maleRadioBtn = (RadioButton) findViewById(R.id.button_three);
		allLocationBtn = (RadioButton) findViewById(R.id.zuoer_filter_custom_location_radio_one);
		localLocationBtn = (RadioButton) findViewById(R.id.zuoer_filter_custom_location_radio_two);
		hotCityBtn = (RadioButton) findViewById(R.id.zuoer_filter_custom_location_radio_three);
		
		
		hotCityBtn.setOnClickListener(zuoerListener);
		rightBtn.setVisibility(View.GONE);
		leftBtn.setOnClickListener(zuoerListener);
		submitBtn.setOnClickListener(zuoerListener);
		deferSongBtn.setOnClickListener(zuoerListener);
		

		Intent intent = getIntent();
		location = intent.getStringExtra("location");
		// When the caller sends no "type" extra, the value falls back to 2, so "all" is checked.
		sextype = intent.getIntExtra("type", 2);
		switch (sextype) {
		case 0:
			maleRadioBtn.setChecked(true);
			break;
		case 1:
			femaleRadioBtn.setChecked(true);
			break;
		case 2:
			allRadioBtn.setChecked(true);
			break;
		default:
			break;
		}

		// Selects the location radio that matches the passed value. For example, "-1" checks the
		// local button, and "Beijing" checks the third button and shows "Beijing" as its label.
		if (location != null) {
			if (location.equals("")) {
				allLocationBtn.setChecked(true);
			} else if (location.equals("-1")) {
				localLocationBtn.setChecked(true);
			} else {
				hotCityBtn.setChecked(true);
				hotCityBtn.setText(location);
			}
		} else {
			allLocationBtn.setChecked(true);
		}
		popupWindow = new PopupWindow(this);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		popupWindow.setAnimationStyle(R.style.AnimBottom);
		// The popup spans the full screen width, and its height comes from a dimension resource.
		popupWindow.setWidth(dm.widthPixels);
		popupWindow
				.setHeight(getResources().getDimensionPixelOffset(
						R.dimen.zuoer_wheelview_h));
		popupWindow.setContentView(view);
		popupWindow.setOutsideTouchable(true);
		gView = (GridView) view.findViewById(R.id.zuoer_filter_custom_province_grid);
		fliterAdapter = new FliterAdapter();
		gView.setAdapter(fliterAdapter);
		// Starts the city-list load through the handler's 208 branch.
		handler.sendEmptyMessage(208);
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open city popup and only leaves the screen on a second press.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			finish();
		}
	}

	/**
	 * The ids from all three groups share one switch. The third location button has no case here,
	 * because its location is set only by a grid tap.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.button_one:
			sextype = 2;
			break;
		case R.id.button_two:
			sextype = 1;
			break;
		case R.id.button_three:
			sextype = 0;
			break;
		case R.id.zuoer_filter_custom_location_radio_one:
			// With location null, submit adds no "location" extra, which means no location filter.
			location = null;
			hotCityBtn.setText("推荐");
			// popupWindow is null during init's setChecked calls, so this guard avoids
			// dereferencing it.
			if(popupWindow!=null)
			{
				if(popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
			}
			break;
		case R.id.zuoer_filter_custom_location_radio_two:
			location = "-1";
			hotCityBtn.setText("推荐");
			if(popupWindow!=null)
			{
				if(popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
			}
			break;
		case R.id.zuoer_filter_custom_personal_radio_one:
			isShowDeferSong = false;
			otherRadioBtnEnabled();
			if(popupWindow!=null)
			{
				if(popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
			}
			break;
		case R.id.zuoer_filter_custom_personal_radio_two:
			isShowDeferSong = true;
			// Choosing the second personal option disables every gender and location button.
			// Submit then ignores those values.
			otherRadioBtnUnabled();
			if(popupWindow!=null)
			{
				if(popupWindow.isShowing())
				{
					popupWindow.dismiss();
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Disables the same six buttons that otherRadioBtnEnabled re-enables, so the two methods must
	 * stay in step.
	 */
	private void otherRadioBtnUnabled() {
		allRadioBtn.setEnabled(false);
		femaleRadioBtn.setEnabled(false);
		maleRadioBtn.setEnabled(false);
		allLocationBtn.setEnabled(false);
		localLocationBtn.setEnabled(false);
		hotCityBtn.setEnabled(false);
		
	}

	private void otherRadioBtnEnabled() {
		allRadioBtn.setEnabled(true);
		femaleRadioBtn.setEnabled(true);
		maleRadioBtn.setEnabled(true);
		allLocationBtn.setEnabled(true);
		localLocationBtn.setEnabled(true);
		hotCityBtn.setEnabled(true);
	}
	/**
	 * 点击监听器
	 */
	View.OnClickListener zuoerListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_back_btn:
				finish();
				break;
			// Tapping the third location button toggles the city popup at the bottom of the window
			// instead of setting a location.
			case R.id.zuoer_filter_custom_location_radio_three:
				if(popupWindow!=null)
				{
					if(popupWindow.isShowing())
					{
						popupWindow.dismiss();
					}else
					{
						popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
					}
				}
				break;
			case R.id.zuoer_filter_custom_province_submit:
				Intent intent = new Intent();
				// In personal mode the result code is 100 and the intent has no extras. Otherwise
				// the result code is 1.
				if(isShowDeferSong)
				{
					context.setResult(100, new Intent());
					context.finish();
				}else
				{
					// An empty or null location is left out of the result. For example, "-1" is
					// passed as the extra, but "" or null adds nothing.
					if (location!=null && !location.equals("")) {
						intent.putExtra("location", location);
					}
					// "gender" is always put in the normal result, using the same 0/1/2 codes the
					// screen received as "type".
					intent.putExtra("gender", sextype);
					context.setResult(1, intent);
					context.finish();
				}
				break;
			default:
				break;
			}
		}
	};
	FliterAdapter fliterAdapter;
	/**
	 * Handles the message codes on the UI thread: 208 asks for the city list, and -208 carries the
	 * reply.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case 208:
					// With no network, the screen shows a message and the grid keeps its current
					// list, which is empty before any load.
					if (!TOOLS.isNetworkAvailable(context)) {
						TOOLS.showMsg(context, "网络连接失败");
					} else {
						// The worker thread gets this handler so it can post back on the UI
						// thread. Its action is set before start().
						thread = new ZuoErThread(handler);
						thread.action = OPT.GET_CITY;
						thread.start();
					}
					break;
				case -208:
					if(hotCityList==null)
					{
						hotCityList = new String[0];
					}
					// msg.obj must be a String array, or this cast throws. The adapter is then
					// refreshed to redraw the grid.
					hotCityList = (String[]) msg.obj;
					fliterAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
	};
	/**
	 * Adapter that shows hotCityList in the popup grid, one text cell per city.
	 */
	class FliterAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// The count comes from the shared array, so the grid is empty until the -208 reply
			// replaces it.
			return hotCityList.length;
		}
		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the city name.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView,ViewGroup parent) {
			// A recycled cell is reused and only its text view is looked up again.
			TextView tView = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.fliter_text, null);
				tView = (TextView) convertView.findViewById(R.id.fliter_text_tt);
			}else
			{
				tView = (TextView) convertView.findViewById(R.id.fliter_text_tt);
			}
			tView.setText(hotCityList[position]);
			// A new listener is made on each bind, capturing this cell's position. It reads
			// hotCityList when tapped, so it uses the list in place at tap time.
			OnClickListener listener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					location = hotCityList[position];
					hotCityBtn.setText(location);
					// Closes the popup after the city is shown on the third location button.
					popupWindow.dismiss();
				}
			};
			tView.setOnClickListener(listener);
			return convertView;
		}
		
	}
}
