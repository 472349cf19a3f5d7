/*
 * Shows up to sixteen suggested users on four swipeable grid pages, with buttons to search by
 * nickname or through phone contacts. The request runs on a ZuoErThread whose reply reaches the
 * handler. A successful reply replaces suggestFriendList and rebuilds every page. Each page's
 * SuggestFriendsAdapter reads its own slice of that shared list, and a tapped item opens
 * ZuoErSongAction with that user. Avatars are loaded asynchronously, and ImageCallback finds the
 * right ImageView across all grids by its tag.
 */
package com.garnoria.android.addfriend;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErSongAction;
import com.garnoria.android.adapter.ViewPagerAdapter;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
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

/**
 * 添加好友主面板
 */

public class ZuoErAddFriend extends StatActivity {

	/**
	 * Keeps this activity as the Context for anonymous listeners and inner classes, where `this`
	 * would mean the inner object instead.
	 */
	private ZuoErAddFriend context = this;
	private TextView title;
	private Button rightBtn;
	private Button nickBtn;
	private Button contactBtn;
	// 更换壹口壹房
	private TextView changeUserBox;
	// 加载条
	private LinearLayout progressBar;
	// 壹口壹房适配器
	private ViewPager viewPager;
	private ViewPagerAdapter viewPagerAdapter;
	//页面集合
	private ArrayList<View> pageViews = new ArrayList<View>();
	/**
	 * Entry i is the GridView inside pageViews entry i, so ImageCallback can search every page by
	 * tag.
	 */
	private ArrayList<GridView> gridList = new ArrayList<GridView>();
	
	/**
	 * Stays null until the first successful reply, and each refresh replaces it wholesale. The
	 * page adapters and click listeners all index into this same list.
	 */
	private List<ZuoerUser> suggestFriendList = null;
	/**
	 * Serves both as the number of pages and as the page size given to each adapter, so 4 pages of
	 * 4 cover the 16 users requested.
	 */
	public static final int SUGGEST_FRIENDS_PAGE_COUNT = 4;
	public static final int SUGGEST_FRIENDS_COUNT = 16;
	
	ZuoErApplication application;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_add_friend);
		
		application = (ZuoErApplication) ZuoErAddFriend.this.getApplication();
		init();
		// Runs after init, so the views the reply handler touches are already bound.
		getSuggestFriends();
	}

	private void init() {
		title = (TextView) findViewById(R.id.center_title);
		rightBtn = (Button) findViewById(R.id.top_right_btn);
		nickBtn = (Button)findViewById(R.id.zuoer_add_friend_nick_btn);
		contactBtn = (Button)findViewById(R.id.zuoer_add_friend_contact_btn);
		changeUserBox = (TextView)findViewById(R.id.zuoer_add_friend_change_user);
		progressBar = (LinearLayout)findViewById(R.id.zuoer_add_friend_user_box_pb);
		viewPager = (ViewPager)findViewById(R.id.zuoer_add_friend_user_box);
		viewPagerAdapter = new ViewPagerAdapter(pageViews);
		
		viewPager.setAdapter(viewPagerAdapter);
		
		title.setText("添加好友");
		rightBtn.setVisibility(View.GONE);
		nickBtn.setOnClickListener(listener);
		contactBtn.setOnClickListener(listener);
		changeUserBox.setOnClickListener(listener);
	}
	
	/**
	 * 初始化壹口壹房
	 */
	private void initViewPager(){
		progressBar.setVisibility(View.GONE);
		viewPager.setVisibility(View.VISIBLE);
		
		LayoutInflater li = getLayoutInflater();
		//清除页面
		pageViews.clear();
		gridList.clear();
		for (int i = 0; i < SUGGEST_FRIENDS_PAGE_COUNT; i++){
			//设置gridView页
			pageViews.add(li.inflate(R.layout.zuoer_add_friend_userbox_grid, null));
			gridList.add((GridView)pageViews.get(i).findViewById(R.id.zuoer_add_friend_user_box_grid));
			//设置填充器
			gridList.get(i).setAdapter(new SuggestFriendsAdapter(context, suggestFriendList, i, SUGGEST_FRIENDS_PAGE_COUNT));
			
			final int index = i;
			gridList.get(i).setOnItemClickListener(new GridView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					Intent intent = new Intent();
					// Maps a grid position back to the shared list, so page 2, item 1 gives 2*4+1
					// = 9. The loop index is copied to a final local so the anonymous listener can
					// capture it.
					intent.putExtra("info", suggestFriendList.get(index * SUGGEST_FRIENDS_PAGE_COUNT + arg2));
					intent.setClass(context, ZuoErSongAction.class);
					
					startActivity(intent);
				}
			});
		}
		
		// Needed because pageViews was changed in place, behind the adapter's back.
		viewPagerAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 设定Grid 缓存背景色
	 */
	private void setGridCacheColorHint() {
		for (int i = 0; i < gridList.size(); i ++) {
			// A zero cache colour hint is transparent, so the grid background shows through while
			// scrolling instead of a solid fill.
			gridList.get(i).setCacheColorHint(0);
		}
	}
	
	/**
	 * 获得推荐好友
	 */
	private void getSuggestFriends() {
		JSONObject js = new JSONObject();
		try {
			js.put("username", application.user.username);
			js.put("password", application.user.password);
			js.put("count", SUGGEST_FRIENDS_COUNT + "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// The handler was created on the main thread, so the reply is handled there and can update
		// views.
		ZuoErThread thread = new ZuoErThread(handler);
		thread.action = OPT.SUGGEST_FRIENDS;
		thread.data = js;
		thread.start();
	}
	
	public void onBack(View v){
		finish();
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg){ 
			if(!Thread.currentThread().isInterrupted()){
				// what 0 shows msg.obj as a toast. -213 with arg1 1 carries the user list and
				// rebuilds the pages. Any other arg1 leaves the progress bar as it was.
				switch(msg.what){
				case 0:{
					TOOLS.showMsg(context, (String) msg.obj);
					break;
				}
				case -213:{
					if(msg.arg1 == 1){
						suggestFriendList = (ArrayList<ZuoerUser>) msg.obj;
						initViewPager();
						setGridCacheColorHint();
					}
					break;
				}
				}
			}
		}
	};
	
	View.OnClickListener listener = new View.OnClickListener(){

		public void onClick(View v) {
			switch(v.getId()){
			case R.id.zuoer_add_friend_nick_btn:{
				Intent intent = new Intent();
				intent.setClass(context, ZuoErAddFriendByNick.class);
				startActivity(intent);
				break;
			}
			case R.id.zuoer_add_friend_contact_btn:{
				Intent i = new Intent();
				// The "mobile" key is written by ZuoErAddFriendByContact once an SMS code matches.
				// While it is empty the user is sent to bind a phone first.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
				if(settings.getString("mobile", "").equals("")){
					//没绑定过手机号码
					i.setClass(context, ZuoErAddFriendByContact.class);
				} else {
					i.setClass(context, ZuoErAddFriendContactList.class);
				}
				startActivity(i);
				break;
			}
			case R.id.zuoer_add_friend_change_user:{
				//壹口壹房
				viewPager.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				getSuggestFriends();
				break;
			}
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Holds a grid item's child views in its tag, so a recycled view skips the findViewById
	 * lookups.
	 */
	static class ViewHolder {
		ImageView userHead;
		TextView userName;
		TextView userLocation;
		TextView songTitle;
	}
	
	public class SuggestFriendsAdapter extends BaseAdapter {
		private Context context;
		private int pageIndex;
		private int pageSize;
		private List<ZuoerUser> list;
		SynGetImg synGetImg;
		
		public SuggestFriendsAdapter(Context context, List<ZuoerUser> list, int pageIndex, int pageSize) {
			super();

			this.context = context;
			this.list = list;
			this.pageIndex = pageIndex;
			this.pageSize = pageSize;
			synGetImg = new SynGetImg(application);
		}

		public int getCount() {
			// Gives the size of this page's slice. With 10 users, page 0 gets 10, clamped to 4.
			// Page 2 gets 10-8 = 2. Page 3 gets 10-12 = -2, clamped to 0.
			int count = list.size() - pageIndex * pageSize;

			if (count > pageSize) {
				count = pageSize;
			}
			// a page past the last user is empty
			if (count < 0) {
				count = 0;
			}

			return count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.zuoer_add_friend_userbox_grid_item, null);
				holder.userHead = (ImageView) convertView.findViewById(R.id.zuoer_add_friend_item_img);
				holder.userName = (TextView) convertView.findViewById(R.id.zuoer_add_friend_item_nickname);
				holder.userLocation = (TextView) convertView.findViewById(R.id.zuoer_add_friend_item_location);
				holder.songTitle = (TextView) convertView.findViewById(R.id.zuoer_add_friend_item_song);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Uses the same offset as the click listener, and getCount keeps position inside this
			// page's slice.
			ZuoerUser userBean = list.get(pageIndex * pageSize + position);
			//请确保每一项的tag唯一，图片回调按tag查找视图
			holder.userHead.setTag(userBean.avatar + ImageSize.SMALL_IMG);
			//先设置一张本地图片
			holder.userHead.setImageResource(R.drawable.user_default_head);
			if (userBean.avatar.equals(""))
				;
			else {
				ImageCallback callBack = new ImageCallback();
				// A live cached drawable is shown at once. Otherwise the image is left to
				// callBack, which looks the view up by this same key string.
				SoftReference<Drawable> localDrawable = synGetImg.getImagesync(
						userBean.avatar + ImageSize.SMALL_IMG, "", ImageSize.RECT_5,
						callBack);
				if (localDrawable != null
						&& localDrawable.get() != null) {
					holder.userHead.setImageDrawable(localDrawable.get());
				}
			}
			holder.userName.setText(userBean.name);
			//由省和市拼装location
			if (userBean.city.equals("") && userBean.province.equals("")) {
				holder.userLocation.setText("未知");
			} else if (userBean.province.equals(userBean.city)){
				holder.userLocation.setText(userBean.province);
			} else {
				holder.userLocation.setText(userBean.province + userBean.city);
			}
			if (!userBean.song_title.equals("")) {
				holder.songTitle.setText("我想听: " + userBean.song_title);
			} else {
				holder.songTitle.setText("");
			}

			return convertView;
		}

	}
	
	public class ImageCallback implements SynGetImg.CallBack {
		public void imageCallBack(final String imageString,
				final SoftReference<Drawable> imageDrawable) {

			// Walks the grids and stops at the first view carrying the key as its tag, so only one
			// item per key is updated. A view already recycled to another user has a new tag and
			// is not found.
			for (int i = 0; i < gridList.size(); i ++) {
				ImageView imageView = (ImageView) gridList.get(i)
				.findViewWithTag(imageString);
				if (imageView == null)
					continue;
				if (imageDrawable != null && imageDrawable.get() != null) {
					imageView.setImageDrawable(imageDrawable.get());
				}
				break;
			}
		}
	}
}
