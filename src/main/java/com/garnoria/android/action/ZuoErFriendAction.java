/*
 * Shows the signed-in user's friends from the local user table, preceded by one fixed row for
 * songs that strangers sang. onCreate closes the screen when there is no signed-in user. Otherwise
 * it wires up the list and asks the server for friends through a ZuoErThread. The reply arrives in
 * handler, which writes it to the DB through UserDal and then rereads the DB with getData.
 * onResume also calls getData, so the rows, their marks and the tab badge are refreshed each time
 * the tab comes back. The adapter shifts every friend down one position for the fixed row and
 * shows a letter header wherever the grouping letter changes.
 */
package com.garnoria.android.action;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnoria.android.R;
import com.garnoria.android.addfriend.ZuoErAddFriend;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.custom.widget.FriendListView;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@ClassName: ZuoErFriendAction
 *@Package: com.garnoria.android.action
 *
 * 好友 (tab 3): my friends from the local user table in sort_key order, with a header at each new
 * first letter of sort_key.
 * The first row opens the songs strangers sang for me. Pulling the list down asks the server for
 * the friend list (action 106). The new-friend / new-song / new-place marks are shown once and
 * then cleared, so the tab badge of ZuoerMain goes.
 */
public class ZuoErFriendAction extends BaseActivity {

	/**
	 * Alias used inside the anonymous listeners and the handler, where this would be the inner
	 * object.
	 */
	ZuoErFriendAction context = this;
	ZuoErApplication application = null;
	private LayoutInflater inflater;
	private View addFriendIco;
	private FriendListView listview;
	private View noFriend;
	/**
	 * Backs the adapter and is refilled in place by getData, so the adapter always reads the same
	 * object; friend i is shown at adapter position i + 1.
	 */
	private ArrayList<ZuoerUser> list = new ArrayList<ZuoerUser>();
	private FriendAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must be requested before any content view is set, so it comes ahead of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		application = (ZuoErApplication) getApplication();

		// Calling finish() inside onCreate skips onStart and onResume, so getData never runs
		// against views that were not inflated.
		if (application == null || application.user == null) {
			finish();
		} else {
			setContentView(R.layout.zuoer_friend);
			init();
			// Starts the server request; meanwhile onResume shows whatever the DB already holds.
			getFriends();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads the DB on every resume, which also clears the marks that were just shown.
		getData();
	}

	void init() {
		inflater = getLayoutInflater();
		addFriendIco = findViewById(R.id.top_addfriend_ico);
		listview = (FriendListView) findViewById(R.id.zuoer_friend_listview);
		noFriend = findViewById(R.id.zuoer_friend_no_friend);

		addFriendIco.setOnClickListener(listener);

		adapter = new FriendAdapter();
		// A transparent cache hint keeps the list background from being painted in a solid color
		// while it scrolls.
		listview.setCacheColorHint(0);
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);
		// 下拉刷新好友列表
		listview.setOnRefreshListener(new FriendListView.OnRefreshListener() {
			public void onRefresh(FriendListView listView) {
				// A pull-down reuses the same request; handler ends the refresh animation on both
				// the 0 and the -106 replies.
				getFriends();
			}
		});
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
		// The thread posts its reply to handler, which was created on the main thread, so all UI
		// work in the switch runs there.
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.GET_FRIENDS;
		thread.data = js;
		thread.start();
	}

	Handler handler = new Handler() {
		// Every message goes straight through this switch; unknown what values are ignored.
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			// Only ends a running pull-to-refresh; the list and the DB stay as they were.
			case 0:
				if (listview.isRefreshing()) {
					listview.completeRefreshing();
				}
				break;
			case -106:
				if (listview.isRefreshing()) {
					listview.completeRefreshing();
				}
				// A null payload leaves the DB untouched, but getData below still reruns.
				if (msg.obj != null) {
					UserDal uDal = new UserDal(context);
					// The DB is the only source the list reads, so the server's friends must be
					// stored here before they can appear.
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
		// The marks are read before clearFriendUpdate clears them in the DB, so they show in this
		// drawing and are gone after the next getData.
		UserDal uDal = new UserDal(context);
		List<ZuoerUser> friends = uDal.getFriendList(application.user.username);
		uDal.clearFriendUpdate(application.user.username);
		uDal.Close();
		// A parent exists only when the screen is hosted inside another activity; the badge lookup
		// is skipped when it runs on its own.
		if (getParent() != null) {
			View badge = getParent().findViewById(R.id.zuoer_maintabs_second_ico);
			if (badge != null) {
				badge.setVisibility(View.GONE);
			}
		}

		list.clear();
		if (friends != null) {
			list.addAll(friends);
		}
		// The empty view depends only on the friends; the fixed stranger row is still counted by
		// getCount.
		noFriend.setVisibility(list.size() > 0 ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	/** 好友所在的字母分组, "#" when sort_key does not start with a letter **/
	String getLetter(ZuoerUser user) {
		// For example, sort_key "zhang" gives "Z", "3abc" gives "#", and null or "" gives "#".
		String key = user.sort_key == null ? "" : user.sort_key;
		if (key.length() > 0) {
			// Upper-casing puts keys that start with lowercase letters in the same group as
			// capitals.
			char first = Character.toUpperCase(key.charAt(0));
			if (first >= 'A' && first <= 'Z') {
				return String.valueOf(first);
			}
		}
		return "#";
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
			}
		}
	};

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The id is the adapter position (getItemId), whatever header the list adds.
			int index = (int) id;
			// Negative ids, such as those a ListView gives to added header views, are ignored.
			if (index < 0) {
				return;
			}
			Intent intent = new Intent();
			if (index == 0) {
				intent.setClass(context, ZuoErStrangerMsgAction.class);
				startActivity(intent);
				return;
			}
			// Removes the fixed row's offset: id 3 opens list.get(2).
			index--;
			intent.setClass(context, ZuoErPersonalPageAction.class);
			Bundle bundle = new Bundle();
			// The friend goes inside a Bundle stored under "info", which is itself placed in the
			// intent under "info".
			bundle.putSerializable("info", list.get(index));
			intent.putExtra("info", bundle);
			startActivity(intent);
		}
	};

	/**
	 * Holds a row's views so they are looked up once per inflated view; nicknameColor keeps the
	 * layout's own colors so a recycled red new-friend row can be restored.
	 */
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
			// One more than the friends for the fixed row, so an empty list still shows a count of
			// 1.
			return list.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			// Always null; callers read list directly, taking the shift by one into account.
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The click listener depends on the id being equal to the position.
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

			// The fixed row resets every view a friend row may have changed, because convertView
			// may be a recycled friend row.
			if (position == 0) {
				// 陌生人给我唱的歌
				holder.indexBar.setVisibility(View.GONE);
				holder.box.setBackgroundResource(R.drawable.friend_item_selector);
				// A null tag means a late avatar callback can no longer find this recycled view.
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
			int index = position - 1;
			ZuoerUser bean = list.get(index);

			String letter = getLetter(bean);
			// Headers depend on the DB order of sort_key; for keys "an", "bo", "bu", rows 0 and 1
			// get A and B headers and row 2 gets none.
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

			// Shows the default head first, so a recycled view does not keep the previous friend's
			// avatar while the new one loads.
			holder.img.setImageResource(R.drawable.user_default_head);
			if (bean.avatar != null && !bean.avatar.equals("")) {
				// imageCallBack finds the view by this tag; adding the position keeps apart two
				// rows that share an avatar.
				holder.img.setTag(bean.avatar + ImageSize.SMALL_IMG + position);
				SoftReference<Drawable> localDrawable = synGetImg.getImagesync(
						bean.avatar + ImageSize.SMALL_IMG, position + "",
						ImageSize.RECT_5, this);
				// An image already cached comes back here at once; otherwise it arrives later
				// through imageCallBack.
				if (localDrawable != null && localDrawable.get() != null) {
					holder.img.setImageDrawable(localDrawable.get());
				}
			} else {
				holder.img.setTag(null);
			}

			holder.location.setVisibility(View.VISIBLE);
			String province = bean.province == null ? "" : bean.province;
			String city = bean.city == null ? "" : bean.city;
			// Both empty gives "未知", equal values such as "北京" and "北京" are shown once, and
			// otherwise province and city are joined.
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

			// Only the exact value "1" shows a mark; null or any other value hides it.
			holder.updateLocation.setVisibility("1".equals(bean.is_update_location) ? View.VISIBLE : View.GONE);
			holder.updateSong.setVisibility("1".equals(bean.is_update_song) ? View.VISIBLE : View.GONE);
			return convertView;
		}

		@Override
		public void imageCallBack(String id, SoftReference<Drawable> drawable) {
			// Searches only the current children, so a row that was recycled with a new tag no
			// longer matches and the image is dropped.
			ImageView imageView = (ImageView) listview.findViewWithTag(id);
			if (imageView != null && drawable != null && drawable.get() != null) {
				imageView.setImageDrawable(drawable.get());
			}
		}
	}
}
