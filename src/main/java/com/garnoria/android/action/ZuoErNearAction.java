/*
 * Shows a pull-to-refresh list of other users' song wishes, filled first from the local NearDal
 * cache and otherwise from the server. Server requests go through ZuoErThread, and its replies
 * reach the handler as message -105, which merges them into the list field. NearAdapter reads that
 * same list, and the handler, the filter result, the defer-song actions and the broadcast receiver
 * all change it. Pull-down runs NewDataTask with the newest create_time. Load-more sends the
 * oldest one through getData, which posts message 105 so the handler starts the thread. The filter
 * screen either switches to locally stored defer songs (result 100) or returns a new gender and
 * location to fetch.
 */
package com.garnoria.android.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.custom.widget.RefreshableListView;
import com.garnoria.android.dal.DeferSongDal;
import com.garnoria.android.dal.NearDal;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErNearAction extends BaseActivity {
	public static final String TAG = "ZuoErNearAction";
	/**
	 * Merge threshold used by the handler. In mode 1 the old entries are kept only if the new
	 * batch is under 50. In mode 2 a batch of 50 or more replaces the whole list instead of being
	 * appended.
	 */
	private int MaxNearDataCount = 50;
	public static final String Action = "com.zuoer.ZuoErNearAction";
	private ZuoErNearAction mContext = this;
	ZuoErApplication application = null;
	ZuoErThread thread = null;
	private ZuoErNearAction context = this;
	/**
	 * True while the list holds locally stored defer songs. In that mode refresh and load only end
	 * the spinner, the broadcast receiver does nothing, and the row popup removes songs instead of
	 * adding them.
	 */
	private boolean isShowDeferSong = false;
	/**
	 * Sent to the server as a string. 2 is also the fallback when the filter result carries no
	 * gender extra.
	 */
	private int gender = 2;
	/**
	 * Null means no location filter, and onResume then shows "全国". "-1" shows "随缘". Any other
	 * value is shown as the title itself.
	 */
	private String location = null;
	private ImageView noSongBg;
	private View progressBox;
	private TextView progressText, title;
	private Button leftBtn;
	private Button rightBtn;
	private RefreshableListView listview;
	private ImageView topIndexBtn;
	private LayoutInflater inflater;
	private ArrayList<ZuoerUser> list;
	private NearAdapter adapter;
	/**
	 * Copies of the current user that the broadcast receiver put at the head of the list. They are
	 * tracked here so NewDataTask can remove exactly those objects before asking for newer
	 * entries.
	 */
	private ArrayList<ZuoerUser> myWantHearList;
	private View view;
	PopupWindow popupWindow;
	private Button guideRightBtn, guideBottomBtn;
	private RelativeLayout guideNear;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_near);
		application = (ZuoErApplication) getApplication();
		inflater = getLayoutInflater();
		JSONObject data = new JSONObject();
		initPopup();
		initDialog();
		// initDialog must run first, because initData uses progressBox. Any server request it
		// makes is only handled after onCreate returns, when listview and adapter exist.
		initData(data);
		initListView();
		listview.setCacheColorHint(0);

		leftBtn = (Button) findViewById(R.id.zuoer_top_left_btn);
		rightBtn = (Button) findViewById(R.id.zuoer_top_right_btn);
		title = (TextView) findViewById(R.id.zuoer_top_center_txt);
		topIndexBtn = (ImageView) findViewById(R.id.zuoer_near_topindex);
		noSongBg = (ImageView) findViewById(R.id.zuoer_near_no_song);
		topIndexBtn.setVisibility(View.GONE);
		leftBtn.setText("筛选");
		rightBtn.setText("我想听");
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.zuoer_top_left_btn:
					onFilter();
					break;
				case R.id.zuoer_top_right_btn:
					onListen();
					break;
				}
			}
		};
		leftBtn.setOnClickListener(listener);
		rightBtn.setOnClickListener(listener);
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction(Action);
		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// this activity.
		registerReceiver(mBroadcastReceiver, myIntentFilter);
		// 将应用的appId注册到微信
		IWXAPI api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
	}

	DisplayMetrics dm;
	PopupWindow optionPopup;
	private View optionView;

	/**
	 * Fills dm, which showOptionPopup and showGuidePic both use for sizing, so it must run before
	 * either of them. The popup is 100 by 60 dp, for example 200 by 120 px at density 2.
	 */
	private void initPopup() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		optionView = inflater.inflate(R.layout.near_popup_window, null);
		optionPopup = new PopupWindow(context);
		optionPopup
				.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.transparent_bg));
		optionPopup.setWidth((int) (100 * dm.density));
		optionPopup.setHeight((int) (60 * dm.density));
		optionPopup.setContentView(optionView);
		optionPopup.setAnimationStyle(R.style.Animations_PopDownMenu_Right);
		optionPopup.setOutsideTouchable(true);
	}

	/**
	 * Places the popup 40 dp left of and 34 dp below the tapped icon. At density 2, an icon at
	 * (600, 300) gives the popup origin (520, 368). The label and the click action are chosen from
	 * isShowDeferSong when the popup is shown, and the listener is replaced each time so it uses
	 * the latest tapped position.
	 */
	private void showOptionPopup(int[] location, final int position) {
		optionPopup.showAtLocation(getWindow().getDecorView(), Gravity.NO_GRAVITY,
				(int) (location[0]-40*dm.density),
				(int) (location[1] + 34 * dm.density));
		Button deferBtn = (Button) optionView.findViewById(R.id.near_popup_window_defersong);
		if (isShowDeferSong) {
			deferBtn.setText("移除");
		} else {
			deferBtn.setText("一会唱");
		}
		deferBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				optionPopup.dismiss();
				if (isShowDeferSong) {
					unDeferSong(position);
				} else {
					deferSong(position);
				}
			}
		});
	}

	/**
	 * 取消该点歌
	 * 
	 * @param position
	 */
	protected void unDeferSong(int position) {
		// Deletes by want_id for the logged-in user. The row leaves the list only when the delete
		// reports success, so list and database stay in step.
		DeferSongDal deferSongDal = new DeferSongDal(context);
		boolean r = deferSongDal.delSongByWantId(list.get(position).want_id,
				application.user.username);
		deferSongDal.Close();
		if (r) {
			list.remove(position);
			adapter.notifyDataSetChanged();
			TOOLS.showMsg(context, "删除成功");
		} else {
			TOOLS.showMsg(context, "删除失败");
		}
	}

	/**
	 * 存入数据库一会唱
	 * 
	 * @param position
	 */
	protected void deferSong(int position) {
		// Stores the single entry through the same batch sync the DAL offers. The refresh makes
		// getView redraw the row, where ExistByWantId now turns its icon red.
		List<ZuoerUser> deferList = new ArrayList<ZuoerUser>();
		deferList.add(list.get(position));
		DeferSongDal deferSongDal = new DeferSongDal(context);
		deferSongDal.SynchronyDeferSongData2DB(deferList,
				application.user.username);
		deferSongDal.Close();
		TOOLS.showMsg(context, "已经帮您存好了，点击筛选可以查看");
		adapter.notifyDataSetChanged();
	}

	/**
	 * 显示一会唱
	 */
	protected void showDeferSong() {
		// The list object is emptied and refilled in place rather than replaced, because
		// NearAdapter reads this same field.
		progressBox.setVisibility(View.VISIBLE);
		if (list == null) {
			list = new ArrayList<ZuoerUser>();
		}
		list.removeAll(list);
		DeferSongDal dDal = new DeferSongDal(context);
		List<ZuoerUser> l;
		try {
			l = dDal.getDeferSong(application.user.username);
			dDal.Close();
		} catch (NullPointerException e) {
			System.exit(0);
			return;
		}
		if (l != null && l.size() > 0) {
			list.addAll(l);
			l.removeAll(l);
		}
		adapter.notifyDataSetChanged();
		progressBox.setVisibility(View.GONE);
	}

	/**
	 * Cached entries, when there are any, are shown and the spinner is hidden with no server call.
	 * Only an empty or null cache builds a request. nDal is closed after getData, which only posts
	 * a message, so the request does not depend on the DAL still being open.
	 */
	private void initData(JSONObject data) {
		progressBox.setVisibility(View.VISIBLE);
		if (list == null) {
			list = new ArrayList<ZuoerUser>();
		}
		NearDal nDal = new NearDal(context);
		List<ZuoerUser> l;
		try {
			l = nDal.getNear(application.user.username, null, "30");
		} catch (NullPointerException e) {
			System.exit(0);
			return;
		}
		if (l != null && l.size() > 0) {
			list.addAll(l);
			progressBox.setVisibility(View.GONE);
			l.removeAll(l);
		} else {
			try {
				data.put("location", location);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			getData(data);
		}
		nDal.Close();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The title is chosen in priority order: defer-song mode first, then no location, then
		// "-1", then the location text.
		if(isShowDeferSong){
			title.setText("一会唱");
		}else if(location==null){
			title.setText("全国");
		}else if(location.equals("-1")){
			title.setText("随缘");
		}else{
			title.setText(location);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	void initDialog() {
		progressBox = findViewById(R.id.zuoer_progress_box);
		progressText = (TextView) findViewById(R.id.zuoer_progress_box_text);
		progressText.setText("正在获取列表...");
	}

	void initListView() {
		listview = (RefreshableListView) findViewById(R.id.listview);
		listview.setOnItemClickListener(onItemClickListener);
		// In defer-song mode there is nothing to fetch, so both gestures post message 0, which
		// only ends the refresh and load states.
		listview.setOnRefreshListener(new RefreshableListView.OnRefreshListener() {
			@Override
			public void onRefresh(RefreshableListView listView) {
				if(isShowDeferSong){
					handler.sendEmptyMessage(0);
				}else{
					new NewDataTask().execute();
				}
			}

			@Override
			public void onLoad(RefreshableListView listView) {
				if(isShowDeferSong){
					handler.sendEmptyMessage(0);
				}else{
				JSONObject js = new JSONObject();
				try {
					// The create_time of the last entry marks where the next older page starts.
					// The reply comes back with its own arg1 merge mode.
					js.put("oldtime", list.get(list.size() - 1).create_time);
					js.put("gender", gender + "");
					if (location != null) {
						js.put("location", location);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				getData(js);
				}
			}
		});		listview.setOnScrollListener(onScrollListener);
		adapter = new NearAdapter();
		listview.setAdapter(adapter);
	}

	private class NewDataTask extends AsyncTask<Void, Void, String> {
		private String newtime;

		/**
		 * The list is changed and read here, on the main thread. newtime must come from the first
		 * server entry, so the own entries that action 1 of mBroadcastReceiver put at the head
		 * (the rows of myWantHearList, gone already if the list was reloaded since) are removed
		 * first; with no server entry left, no newtime is sent.
		 */
		@Override
		protected void onPreExecute() {
			if (list != null && list.size() > 0) {
				if (myWantHearList != null
						&& myWantHearList.size() > 0) {
					list.removeAll(myWantHearList);
					adapter.notifyDataSetChanged();
					myWantHearList.removeAll(myWantHearList);
				}
				if (list.size() > 0) {
					newtime = list.get(0).create_time;
				}
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			// Returns a non-null marker only when the network is up and a user is logged in. The
			// marker's text is never read; only its null-ness is checked in onPostExecute. The
			// actual reply reaches the handler as message -105.
			String s = null;
			if (TOOLS.isNetworkAvailable(context)) {
				if (application.user != null) {
					JSONObject dataJsonObject = new JSONObject();
					try {
						dataJsonObject.put("latitude", application.latitude);
						dataJsonObject.put("longitude", application.longitude);
						dataJsonObject.put("username",
								application.user.username);
						dataJsonObject.put("password",
								application.user.password);
						if (newtime != null) {
							dataJsonObject.put("newtime", newtime);
						}
						dataJsonObject.put("gender", gender + "");
						if (location != null && !location.equals("")) {
							dataJsonObject.put("location", location);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					thread = new ZuoErThread(handler);
					thread.action = OPT.GET_NEAR;
					thread.data = dataJsonObject;
					thread.getNear();
					s = "A new list item";
				}
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
			// With no request sent, the spinner and the pull state are ended here. Otherwise they
			// end when the handler gets the reply.
			if (result == null) {
				listComplete();
				TOOLS.showMsg(context, "网络连接失败");
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * For message -105, arg2 of 1 only shows a message. Otherwise arg1 selects the merge. 0
	 * replaces the list. 1 puts the new batch first and then the old entries: 20 new plus 40 old
	 * gives 60 rows, but 50 new leaves only those 50. 2 appends the batch: 30 rows plus 10 gives
	 * 40, while a batch of 50 or more replaces the list.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -105:
					progressBox.setVisibility(View.GONE);
					if (msg.arg2 == 1) {
						TOOLS.showMsg(context, "没有更新的了");
					} else {
						if (list == null) {
							list = new ArrayList<ZuoerUser>();
						}
						if (msg.arg1 == 0) {
							list.removeAll(list);
							list.addAll((List<ZuoerUser>) msg.obj);
						}
						if (msg.arg1 == 1) {
							ArrayList<ZuoerUser> l = new ArrayList<ZuoerUser>();
							l.addAll(list);
							list.removeAll(list);
							list.addAll((List<ZuoerUser>) msg.obj);
							if (list.size() < MaxNearDataCount) {
								list.addAll(l);
							}
							l.clear();
						}
						if (msg.arg1 == 2) {
							ArrayList<ZuoerUser> l = new ArrayList<ZuoerUser>();
							l.addAll((List<ZuoerUser>) msg.obj);
							if (l.size() < MaxNearDataCount) {
								list.addAll(l);
							} else {
								list.removeAll(list);
								list.addAll(l);
							}
							l.clear();
						}
						if (listview == null) {
							initListView();
						} else {
							adapter.notifyDataSetChanged();
						}
						// Only the received batch is written to the local cache, not the merged
						// list. initData reads this cache on the next start.
						NearDal nearDal = new NearDal(mContext);
						nearDal.SynchronyNearData2DB(
								(List<ZuoerUser>) msg.obj,
								application.user.username);
						nearDal.Close();
					}
					// Checked after every -105 reply, including the "no newer" case, so the
					// empty-state image tracks the current list.
					if (list == null || list.size() == 0) {
						noSongBg.setVisibility(View.VISIBLE);
					} else {
						noSongBg.setVisibility(View.GONE);
					}
					listComplete();
					// Called after each reply, but the preference check inside showGuidePic means
					// the guide appears only once.
					showGuidePic();
					break;
				case 0:
					listComplete();
					progressBox.setVisibility(View.GONE);
					break;
				// Requests built by getData arrive here, so every network thread is started from
				// the main thread after a fresh connectivity check.
				case 105:
					if (TOOLS.isNetworkAvailable(context)) {
						thread = new ZuoErThread(handler);
						thread.action = OPT.GET_NEAR;
						thread.data = (JSONObject) msg.obj;
						thread.start();
					} else {
						listComplete();
						progressBox.setVisibility(View.GONE);
						TOOLS.showMsg(context, "网络连接失败");
					}
					break;
				}
			}
		}

	};

	AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// A position at or past the end is clamped to the last index; with 5 rows, position 5
			// opens row 4.
			if (position >= list.size()) {
				position = list.size() - 1;
			}
			ZuoerUser info = list.get(position);
			Intent intent = new Intent();
			intent.putExtra("info", info);
			intent.setClass(context, ZuoErIWantSongAction.class);
			startActivity(intent);
		}
	};
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The jump-to-top button shows only when scrolling has stopped away from the first
			// row. Tapping it selects row 0.
			if (view.getFirstVisiblePosition() == 0
					|| scrollState == SCROLL_STATE_TOUCH_SCROLL
					|| scrollState == SCROLL_STATE_FLING) {
				topIndexBtn.setVisibility(View.GONE);
			} else {
				topIndexBtn.setVisibility(View.VISIBLE);
				topIndexBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						view.setSelection(0);
					}
				});
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Adds coordinates and credentials to the caller's object itself, then hands the request to
	 * the handler as message 105. Nothing is sent when no user is logged in.
	 */
	public void getData(JSONObject data) {
		if (application.user != null) {
			try {
				data.put("latitude", application.latitude);
				data.put("longitude", application.longitude);
				data.put("username", application.user.username);
				data.put("password", application.user.password);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
							Message message = handler.obtainMessage();
							message.what = 105;
							message.obj = data;
							message.sendToTarget();
		}
	}

	/**
	 * Ends whichever pull gesture is active. Every path that finishes or abandons a request calls
	 * it, so the list header and footer do not stay stuck spinning.
	 */
	public void listComplete() {
		if (listview.isRefreshing()) {
			listview.completeRefreshing();
		}
		if (listview.isLoading()) {
			listview.completeLoading();
		}
	}

	public static class ViewHolder {
		TextView nickname;
		ImageView gender;
		TextView someinfo;
		TextView song;
		TextView createtime;
		ImageView img;
		ImageView userBackground;
		TextView songcontent;
		LinearLayout itemBackground;
		LinearLayout friendIco;
		TextView receiveSongCount;
		ImageView rightBottomBtn;
	}

	/**
	 * Only the key's existence is checked, not its value. It is written before the guide is shown,
	 * so the guide appears at most once. The popup height leaves out the status bar: a 1920 px
	 * screen with frame.top 75 gives 1845.
	 */
	public void showGuidePic() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (!prefs.contains("is_show_near_guide")) {
			final SharedPreferences.Editor pEdit = prefs.edit();
			pEdit.putString("is_show_near_guide", "false");
			pEdit.commit();
			view = inflater.inflate(R.layout.guide_near, null);
			Rect frame = new Rect();
			getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			popupWindow = new PopupWindow(view, dm.widthPixels,
					dm.heightPixels - frame.top, true);
			popupWindow.setAnimationStyle(R.style.AnimBottom);
			popupWindow.setOutsideTouchable(true);
			guideRightBtn = (Button) view
					.findViewById(R.id.zuoer_near_guide_right_btn);
			guideBottomBtn = (Button) view
					.findViewById(R.id.zuoer_near_guide_bottom_btn);
			guideNear = (RelativeLayout) view.findViewById(R.id.zuoer_near_guide);
			guideRightBtn.setOnClickListener(guideListener);
			guideBottomBtn.setOnClickListener(guideListener);
			popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * 引导页面监听
	 */

	View.OnClickListener guideListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.zuoer_near_guide:
				popupWindow.dismiss();
				break;
			case R.id.zuoer_near_guide_right_btn:
				popupWindow.dismiss();
				onListen();
				break;
			case R.id.zuoer_near_guide_bottom_btn:
				popupWindow.dismiss();
				break;
			}
		}
	};

	/**
	 * Request code 0 is the one onActivityResult checks. The current filter is passed along so the
	 * filter page starts from it.
	 */
	public void onFilter() {// push filter page
		Intent intent = new Intent();
		intent.setClass(context, ZuoErFliterCustomAction.class);
		intent.putExtra("location", location);
		intent.putExtra("type", gender);
		startActivityForResult(intent, 0);
	}
	
	public void onListen() {// push wanthear page
		Intent intent = new Intent();
		intent.setClass(ZuoErNearAction.this, ZuoErIWantHearAction.class);
		startActivity(intent);
	}
	
	/**
	 * Result 100 switches to defer-song mode. Any other result needs extras. A missing location
	 * clears the filter back to null, and the list is emptied and the spinner shown before the new
	 * request goes out.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			if(resultCode == 100){//查看一会唱
					isShowDeferSong = true;
					title.setText("一会唱");
					showDeferSong();
			}else if (data != null) {
				isShowDeferSong = false;
				JSONObject jsonObject = new JSONObject();
				try {
					gender = data.getIntExtra("gender", 2);
					jsonObject.put("gender", gender + "");
					if (data.hasExtra("location")) {
						location = data.getStringExtra("location");
						jsonObject.put("location", location);
					} else {
						location = null;
					}
					if (list != null && list.size() > 0) {
						list.clear();
						adapter.notifyDataSetChanged();
					}
					progressBox.setVisibility(View.VISIBLE);
					getData(jsonObject);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends a request with an empty gender value and no location through the same getData path.
	 */
	public void getFliterData() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("gender", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getData(jsonObject);
	}

	/**
	 * Reads the activity's list field directly. One SynGetImg loads avatars and the other loads
	 * wide background images, and both report back through imageCallBack.
	 */
	public class NearAdapter extends BaseAdapter implements SynGetImg.CallBack {
		SynGetImg synGetImgRound = new SynGetImg(application);
		SynGetImg synGetImgRect = new SynGetImg(application);

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int paramInt) {
			return null;
		}

		@Override
		public long getItemId(int paramInt) {
			return 0;
		}

		@Override
		public View getView(final int position, View converView, ViewGroup parent) {
			ViewHolder holder = null;
			if (converView == null) {
				holder = new ViewHolder();
				converView = inflater.inflate(R.layout.zuoer_near_list_item, null);
				holder.img = (ImageView) converView
						.findViewById(R.id.zuoer_near_item_img);
				holder.nickname = (TextView) converView
						.findViewById(R.id.zuoer_near_item_nickname);
				holder.gender = (ImageView) converView
						.findViewById(R.id.zuoer_near_item_gender);
				holder.someinfo = (TextView) converView
						.findViewById(R.id.zuoer_near_item_someinfo);
				holder.song = (TextView) converView
						.findViewById(R.id.zuoer_near_item_song);
				holder.createtime = (TextView) converView
						.findViewById(R.id.zuoer_near_item_createtime);
				holder.userBackground = (ImageView) converView
						.findViewById(R.id.zuoer_near_item_song_background);
				holder.songcontent = (TextView) converView
						.findViewById(R.id.zuoer_near_item_content);
				holder.itemBackground = (LinearLayout) converView
						.findViewById(R.id.zuoer_near_item_background);
				holder.friendIco = (LinearLayout) converView
						.findViewById(R.id.zuoer_near_item_friend_box);
				holder.receiveSongCount = (TextView) converView
						.findViewById(R.id.zuoer_near_item_receive_song_count);
				holder.rightBottomBtn = (ImageView) converView
						.findViewById(R.id.zuoer_near_item_right_bottom_ico);
				converView.setTag(holder);
			} else {
				holder = (ViewHolder) converView.getTag();
			}

			ZuoerUser bean = list.get(position);

			// The row background depends on its place: a lone row uses the full background,
			// otherwise the first, last and middle rows each get their own.
			if (position == 0) {
				if (list.size() == 1) {
					holder.itemBackground
							.setBackgroundResource(R.drawable.near_item_bg);
				} else {
					holder.itemBackground
							.setBackgroundResource(R.drawable.near_first_item_bg);
				}
			} else if (position == list.size() - 1) {
				holder.itemBackground
						.setBackgroundResource(R.drawable.near_last_item_bg);
			} else {
				holder.itemBackground
						.setBackgroundResource(R.drawable.near_middle_item_bg);
			}
			holder.nickname.setText(bean.name);
			if ("1".equals(bean.is_red)) {
				holder.nickname.setTextColor(getResources().getColor(
						R.color.near_username_color_red));
				holder.song.setTextColor(getResources().getColor(
						R.color.near_username_color_red));
			} else {
				holder.nickname.setTextColor(getResources().getColor(
						R.color.near_username_color));
				holder.song.setTextColor(getResources().getColor(
						R.color.near_username_color));
			}

			Drawable rightDrawable = null;
			// "1" gives the female icon, "0" the male icon, and any other value leaves the
			// drawable null, which clears the icon on a recycled row.
			if (bean.gender.equalsIgnoreCase("1")) {
				rightDrawable = getResources().getDrawable(
						R.drawable.female_ico);
			}
			if (bean.gender.equalsIgnoreCase("0")) {
				rightDrawable = getResources().getDrawable(R.drawable.male_ico);
			}
			if (rightDrawable != null) {
				rightDrawable.setBounds(0, 0,
						rightDrawable.getMinimumWidth(),
						rightDrawable.getMinimumHeight());
			}
			holder.gender.setImageDrawable(rightDrawable);
			// Both fields empty shows "未知". Equal fields are shown once, so province "北京" and city
			// "北京" give "在北京". Otherwise the two are joined.
			if (bean.city.equals("") && bean.province.equals("")) {
				holder.someinfo.setText("未知");
			} else {
				if (bean.province.equals(bean.city)) {
					holder.someinfo.setText("在" + bean.province);
				} else {
					holder.someinfo.setText("在" + bean.province + bean.city);
				}
			}
			holder.createtime.setText(TOOLS.getDate(bean.create_time));
			if(bean.receive_song_num!=null&&!bean.receive_song_num.equals("")){
				holder.receiveSongCount.setText("("+bean.receive_song_num+")");
			}else{
				holder.receiveSongCount.setText("("+0+")");
			}
			holder.song.setText("我想听: " + bean.song_title);
			holder.songcontent.setText(bean.remark);

			// The default head is set before loading, so a recycled row does not keep the previous
			// user's avatar until the callback arrives.
			holder.img
					.setBackgroundResource(R.drawable.user_default_head);
			if (!bean.avatar.equals("")) {
				// imageCallBack finds the view by this tag, so an image lands only on a view that
				// still carries it. The position in the tag keeps rows with the same avatar apart.
				holder.img.setTag(bean.avatar + ImageSize.SMALL_IMG + position);
				synGetImgRound.getImagesync(bean.avatar + ImageSize.SMALL_IMG, position
						+ "", ImageSize.RECT_5, this);
			}

			if (!bean.img.equals("")) {
				holder.userBackground.setVisibility(View.VISIBLE);
				holder.userBackground.setBackgroundResource(R.drawable.loadingimg);
				holder.userBackground
						.setTag(bean.img + ImageSize.MIDDLE_IMG + position
								+ "background");
				synGetImgRect.getImagesync(
						bean.img + ImageSize.MIDDLE_IMG, position + "background", 0, this);
			} else {
				holder.userBackground.setVisibility(View.GONE);
			}
			if (bean.is_friend != null && bean.is_friend.equals("1")) {
				holder.friendIco.setVisibility(View.VISIBLE);
			} else {
				holder.friendIco.setVisibility(View.GONE);
			}
			// The icon turns red when this want_id is already stored as a defer song for the
			// current user.
			DeferSongDal dDal = new DeferSongDal(context);
			if (dDal.ExistByWantId(list.get(position).want_id,
					application.user.username)) {
				holder.rightBottomBtn
						.setImageResource(R.drawable.zuoer_near_item_right_bottom_bg_red);
			} else {
				holder.rightBottomBtn
						.setImageResource(R.drawable.zuoer_near_item_right_bottom_bg);
			}
			dDal.Close();
			// The listener is set again on every bind, so a recycled view opens the popup for its
			// current position.
			holder.rightBottomBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int[] tempLocation = new int[2];
					v.getLocationOnScreen(tempLocation);
					showOptionPopup(tempLocation, position);
				}
			});
			return converView;
		}

		@Override
		public void imageCallBack(String tag, SoftReference<Drawable> drawable) {
			// A row that was recycled since the request no longer has the tag, so the lookup
			// returns null and the image is dropped. Background images keep only their middle
			// half: a bitmap 400 px high gives h = 100 and keeps rows 100 to 300.
			ImageView imageView = (ImageView) listview.findViewWithTag(tag);
			if (imageView != null) {
				if (drawable != null && drawable.get() != null) {
					if (tag.endsWith("background")) {
						Bitmap bitmap = ((BitmapDrawable) drawable.get())
								.getBitmap();
						if (bitmap != null) {
							int h = bitmap.getHeight() / 4;
							bitmap = Bitmap.createBitmap(bitmap, 0, h,
									bitmap.getWidth(), h * 2);
							imageView
									.setBackgroundDrawable(new BitmapDrawable(bitmap));
						}
					} else {
						imageView.setBackgroundDrawable(drawable.get());
					}
				}
			}
		}
	}

	/**
	 * Only action 1 does anything, and only outside defer-song mode. A missing extra reads as 0
	 * and is ignored.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("action", 0);
			if (!isShowDeferSong) {
				switch (action) {
				case 1:
					List<ZuoerUser> l = new ArrayList<ZuoerUser>();
					l.addAll(list);
					list.removeAll(list);
					if (myWantHearList == null) {
						myWantHearList = new ArrayList<ZuoerUser>();
					}
					// A clone of the logged-in user goes into myWantHearList and the same object
					// goes to the head of the list, so NewDataTask's removeAll can later take it
					// out again.
					myWantHearList.add(application.user.clone());
					list.add(myWantHearList.get(myWantHearList.size() - 1));
					list.addAll(l);
					l.clear();
					adapter.notifyDataSetChanged();
					break;
				}
			}
		}

	};
}
