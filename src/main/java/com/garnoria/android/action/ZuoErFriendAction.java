package com.garnoria.android.action;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garnoria.android.R;
import com.garnoria.android.addfriend.ZuoErAddFriend;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.custom.widget.FriendListView;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.HanziToPinyin;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.SynGetImg;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: ZuoErFriendAction
 *@Package: com.garnoria.android.action
 *
 * 好友 (tab 3): my friends from the local user table, grouped by the first letter of sort_key.
 * The first row opens the songs strangers sang for me. Pulling the list down asks the server for
 * the friend list (action 106). The new-friend / new-song / new-place marks are shown once and
 * then cleared, so the tab badge of ZuoerMain goes.
 */
public class ZuoErFriendAction extends BaseActivity {

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E",
			"F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R",
			"S", "T", "U", "V", "W", "X", "Y", "Z" };

	ZuoErFriendAction context = this;
	ZuoErApplication application = null;
	private LayoutInflater inflater;
	private View addFriendIco;
	private EditText searchContent;
	private View searchDelBtn;
	private FriendListView listview;
	private LinearLayout sideBar;
	private TextView dialogText;
	private View noFriend;
	/** 本地全部好友 **/
	private ArrayList<ZuoerUser> allList = new ArrayList<ZuoerUser>();
	/** 显示的好友(按昵称过滤后) **/
	private ArrayList<ZuoerUser> list = new ArrayList<ZuoerUser>();
	private FriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		application = (ZuoErApplication) getApplication();

		if (application == null || application.user == null) {
			finish();
		} else {
			setContentView(R.layout.zuoer_friend);
			init();
			getFriends();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		getData();
	}

	void init() {
		inflater = getLayoutInflater();
		addFriendIco = findViewById(R.id.top_addfriend_ico);
		searchContent = (EditText) findViewById(R.id.zuoer_friend_search_content);
		searchDelBtn = findViewById(R.id.zuoer_friend_search_del_btn);
		listview = (FriendListView) findViewById(R.id.zuoer_friend_listview);
		sideBar = (LinearLayout) findViewById(R.id.zuoer_friend_sidebar);
		dialogText = (TextView) findViewById(R.id.zuoer_friend_dialog_text);
		noFriend = findViewById(R.id.zuoer_friend_no_friend);

		addFriendIco.setOnClickListener(listener);
		searchDelBtn.setOnClickListener(listener);
		searchDelBtn.setVisibility(View.GONE);
		searchContent.addTextChangedListener(searchWatcher);

		adapter = new FriendAdapter();
		listview.setCacheColorHint(0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);
		// 下拉刷新好友列表
		listview.setOnRefreshListener(new FriendListView.OnRefreshListener() {
			public void onRefresh(FriendListView listView) {
				getFriends();
			}
		});

		for (int i = 0; i < LETTERS.length; i++) {
			TextView letter = new TextView(context);
			letter.setText(LETTERS[i]);
			letter.setGravity(Gravity.CENTER);
			letter.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimension(R.dimen.alphabet_size));
			letter.setTextColor(0xff666666);
			sideBar.addView(letter, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		sideBar.setOnTouchListener(sideBarTouchListener);
		dialogText.setVisibility(View.GONE);
	}

	/**
	 * 从服务器获取好友列表, the reply arrives as -106.
	 */
	void getFriends() {
		JSONObject js = new JSONObject();
		try {
			js.put("username", application.user.username);
			js.put("password", application.user.password);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = 106;
		thread.data = js;
		thread.start();
	}

	Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (listview.isRefreshing()) {
					listview.completeRefreshing();
				}
				break;
			case -106:
				if (listview.isRefreshing()) {
					listview.completeRefreshing();
				}
				if (msg.obj != null) {
					UserDal uDal = new UserDal(context);
					uDal.SynchronyData2DB((List<ZuoerUser>) msg.obj,
							application.user.username);
					uDal.Close();
				}
				getData();
				break;
			}
		}
	};

	/**
	 * Reads my friends from the DB. Their marks are shown this time and cleared in the DB at once,
	 * and the friend badge of the tab host is hidden.
	 */
	void getData() {
		UserDal uDal = new UserDal(context);
		List<ZuoerUser> friends = uDal.getFriendList(application.user.username);
		uDal.clearFriendUpdate(application.user.username);
		uDal.Close();
		if (getParent() != null) {
			View badge = getParent().findViewById(R.id.zuoer_maintabs_second_ico);
			if (badge != null) {
				badge.setVisibility(View.GONE);
			}
		}

		allList.clear();
		if (friends != null) {
			allList.addAll(friends);
		}
		// '#' first, then A-Z; the DB order by sort_key is kept inside each letter.
		Collections.sort(allList, new Comparator<ZuoerUser>() {
			public int compare(ZuoerUser a, ZuoerUser b) {
				return letterIndex(getLetter(a)) - letterIndex(getLetter(b));
			}
		});
		if (allList.size() > 0) {
			noFriend.setVisibility(View.GONE);
			sideBar.setVisibility(View.VISIBLE);
		} else {
			noFriend.setVisibility(View.VISIBLE);
			sideBar.setVisibility(View.GONE);
		}
		filter();
	}

	/** 按昵称或拼音过滤 **/
	void filter() {
		String key = searchContent.getText().toString().trim().toLowerCase();
		list.clear();
		for (int i = 0; i < allList.size(); i++) {
			ZuoerUser user = allList.get(i);
			if (key.equals("")
					|| (user.name != null && user.name.toLowerCase().contains(key))
					|| (user.sort_key != null && user.sort_key.toLowerCase().contains(key))) {
				list.add(user);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/** 好友所在的字母分组, "#" when sort_key does not start with a letter **/
	String getLetter(ZuoerUser user) {
		String key = user.sort_key;
		if (key == null || key.equals("")) {
			key = user.name == null ? "" : HanziToPinyin.cn2Spell(user.name);
		}
		if (key.length() > 0) {
			char first = Character.toUpperCase(key.charAt(0));
			if (first >= 'A' && first <= 'Z') {
				return String.valueOf(first);
			}
		}
		return "#";
	}

	int letterIndex(String letter) {
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equals(letter)) {
				return i;
			}
		}
		return 0;
	}

	/** 陌生人入口只在不搜索时显示 **/
	boolean showEntry() {
		return searchContent.getText().toString().trim().equals("");
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.top_addfriend_ico:
				Intent intent = new Intent();
				intent.setClass(context, ZuoErAddFriend.class);
				startActivity(intent);
				break;
			case R.id.zuoer_friend_search_del_btn:
				searchContent.setText("");
				break;
			}
		}
	};

	private TextWatcher searchWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void afterTextChanged(Editable s) {
			searchDelBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
			filter();
		}
	};

	/**
	 * The letter under the finger shows big in the middle, and the list jumps to the first friend
	 * of that letter.
	 */
	private View.OnTouchListener sideBarTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int index = (int) (event.getY() / v.getHeight() * LETTERS.length);
			if (index < 0) {
				index = 0;
			}
			if (index >= LETTERS.length) {
				index = LETTERS.length - 1;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				dialogText.setText(LETTERS[index]);
				dialogText.setVisibility(View.VISIBLE);
				int position = getPositionForLetter(LETTERS[index]);
				if (position != -1) {
					listview.setSelection(listview.getHeaderViewsCount() + position);
				}
				break;
			default:
				dialogText.setVisibility(View.GONE);
				break;
			}
			return true;
		}
	};

	/** 字母对应的适配器位置, -1 when no friend has it; "#" goes to the top **/
	int getPositionForLetter(String letter) {
		if (letter.equals("#")) {
			return 0;
		}
		int offset = showEntry() ? 1 : 0;
		for (int i = 0; i < list.size(); i++) {
			if (getLetter(list.get(i)).equals(letter)) {
				return i + offset;
			}
		}
		return -1;
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The id is the adapter position (getItemId), whatever header the list adds.
			int index = (int) id;
			if (index < 0) {
				return;
			}
			Intent intent = new Intent();
			if (showEntry()) {
				if (index == 0) {
					intent.setClass(context, ZuoErStrangerMsgAction.class);
					startActivity(intent);
					return;
				}
				index--;
			}
			if (index >= list.size()) {
				return;
			}
			intent.setClass(context, ZuoErPersonalPageAction.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", list.get(index));
			intent.putExtra("info", bundle);
			startActivity(intent);
		}
	};

	static class FriendHolder {
		TextView indexBar, nickname, location, song;
		View box, updateLocation, updateSong;
		ImageView img;
		ColorStateList nicknameColor;
	}

	public class FriendAdapter extends BaseAdapter implements SynGetImg.CallBack {
		public SynGetImg synGetImg = new SynGetImg(application);

		@Override
		public int getCount() {
			return list.size() + (showEntry() ? 1 : 0);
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
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendHolder holder;
			if (convertView == null) {
				holder = new FriendHolder();
				convertView = inflater.inflate(R.layout.zuoer_friend_list_item, null);
				holder.indexBar = (TextView) convertView.findViewById(R.id.zuoer_contact_index_bar);
				holder.box = convertView.findViewById(R.id.zuoer_friend_item_box);
				holder.img = (ImageView) convertView.findViewById(R.id.zuoer_friend_item_img);
				holder.nickname = (TextView) convertView.findViewById(R.id.zuoer_friend_item_nickname);
				holder.location = (TextView) convertView.findViewById(R.id.zuoer_friend_item_location);
				holder.song = (TextView) convertView.findViewById(R.id.zuoer_friend_item_song);
				holder.updateLocation = convertView.findViewById(R.id.zuoer_friend_item_is_update_location);
				holder.updateSong = convertView.findViewById(R.id.zuoer_friend_item_is_update_song);
				holder.nicknameColor = holder.nickname.getTextColors();
				convertView.setTag(holder);
			} else {
				holder = (FriendHolder) convertView.getTag();
			}

			int index = position;
			if (showEntry()) {
				if (position == 0) {
					// 陌生人给我唱的歌
					holder.indexBar.setVisibility(View.GONE);
					holder.box.setBackgroundResource(R.drawable.friend_item_selector);
					holder.img.setTag(null);
					holder.img.setImageResource(R.drawable.user_default_head);
					holder.nickname.setTextColor(holder.nicknameColor);
					holder.nickname.setText("陌生人给我唱的歌");
					holder.location.setVisibility(View.GONE);
					holder.song.setText("听听陌生人为你唱的歌");
					holder.updateLocation.setVisibility(View.GONE);
					holder.updateSong.setVisibility(View.GONE);
					return convertView;
				}
				index = position - 1;
			}
			ZuoerUser bean = list.get(index);

			String letter = getLetter(bean);
			if (index == 0 || !letter.equals(getLetter(list.get(index - 1)))) {
				holder.indexBar.setVisibility(View.VISIBLE);
				holder.indexBar.setText(letter);
			} else {
				holder.indexBar.setVisibility(View.GONE);
			}

			// 新朋友
			if ("1".equals(bean.is_new_friend)) {
				holder.box.setBackgroundResource(R.drawable.zuoer_friend_item_new_selector);
				holder.nickname.setTextColor(getResources().getColor(R.color.friend_item_red));
			} else {
				holder.box.setBackgroundResource(R.drawable.friend_item_selector);
				holder.nickname.setTextColor(holder.nicknameColor);
			}
			holder.nickname.setText(bean.name);

			holder.img.setImageResource(R.drawable.user_default_head);
			if (bean.avatar != null && !bean.avatar.equals("")) {
				holder.img.setTag(bean.avatar + ImageSize.SMALL_IMG + position);
				SoftReference<Drawable> localDrawable = synGetImg.getImagesync(
						bean.avatar + ImageSize.SMALL_IMG, position + "",
						ImageSize.RECT_5, this);
				if (localDrawable != null && localDrawable.get() != null) {
					holder.img.setImageDrawable(localDrawable.get());
				}
			} else {
				holder.img.setTag(null);
			}

			holder.location.setVisibility(View.VISIBLE);
			String province = bean.province == null ? "" : bean.province;
			String city = bean.city == null ? "" : bean.city;
			if (province.equals("") && city.equals("")) {
				holder.location.setText("未知");
			} else if (province.equals(city)) {
				holder.location.setText(province);
			} else {
				holder.location.setText(province + city);
			}

			if (bean.song_title != null && !bean.song_title.equals("")) {
				holder.song.setText("我想听：" + bean.song_title);
			} else {
				holder.song.setText("没有发布听歌需求");
			}

			holder.updateLocation.setVisibility("1".equals(bean.is_update_location) ? View.VISIBLE : View.GONE);
			holder.updateSong.setVisibility("1".equals(bean.is_update_song) ? View.VISIBLE : View.GONE);
			return convertView;
		}

		@Override
		public void imageCallBack(String id, SoftReference<Drawable> drawable) {
			ImageView imageView = (ImageView) listview.findViewWithTag(id);
			if (imageView != null && drawable != null && drawable.get() != null) {
				imageView.setImageDrawable(drawable.get());
			}
		}
	}
}
