/*
 * Searches users by nickname and lists the results page by page. A tap on the search button resets
 * paging, clears the list and posts message 214 to the handler, which builds a JSON request from
 * the logged-in user's credentials, the nickname and, after the first page, a page number, then
 * starts a ZuoErThread with it. Replies come back through the same handler: -214 carries a page of
 * users plus page index and count, and 0 carries an error text. The adapter adds a footer row
 * while pages remain; tapping it posts 214 again, and tapping a user opens ZuoErSongAction.
 */
package com.garnoria.android.addfriend;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErSongAction;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.SynGetImg.CallBack;
import com.garnoria.android.util.TOOLS;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ZuoErAddFriendByNick extends StatActivity {
	
	private ZuoErAddFriendByNick context = this;
	/**
	 * -1 means no reply has arrived yet for the current nickname, so the next request omits the
	 * page field; after each reply it holds the index that reply reported.
	 */
	private int pageIndex = -1;
	/**
	 * Total pages from the last reply; compared with pageIndex it decides whether the adapter adds
	 * a footer row.
	 */
	private int pageCount = 0;
	/**
	 * True from a footer tap until a reply or an error arrives; while set, getView draws the
	 * footer as a spinner instead of the load-more text.
	 */
	private boolean isLoading = false;

	ZuoErApplication application;
	
	private ProgressDialog progressDialog;

	private TextView title;
	private Button rightBtn;
	private Button searchBtn;
	private ListView listView;
	private LinearLayout listContainer;
	private EditText nickEdit;

	private ArrayList<ZuoerUser> searchUserList;
	private UserListAdapter adapter;

	/**
	 * Trimmed nickname from the last search, so footer taps keep asking for the same query even if
	 * the text box has changed since.
	 */
	private String nick;

	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_add_friend_by_nick);
		
		application = (ZuoErApplication) getApplication(); 
		
		init();
		// A transparent cache color hint keeps the list from painting a solid background while it
		// scrolls.
		listView.setCacheColorHint(0);
	}

	private void init() {
		title = (TextView) findViewById(R.id.center_title);
		rightBtn = (Button) findViewById(R.id.top_right_btn);
		searchBtn = (Button) findViewById(R.id.by_nick_search_btn);
		nickEdit = (EditText) findViewById(R.id.by_nick_search_edit);
		listContainer = (LinearLayout) findViewById(R.id.zuoer_add_friend_by_nick_list_container);
		listView = (ListView) findViewById(R.id.zuoer_add_friend_by_nick_list);

		searchUserList = new ArrayList<ZuoerUser>();

		adapter = new UserListAdapter(context, searchUserList);

		listView.setAdapter(adapter);

		listView.setOnItemClickListener(onItemClickListener);

		title.setText("搜昵称");
		rightBtn.setVisibility(Button.GONE);
		searchBtn.setOnClickListener(listener);
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在搜索...");
	}

	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.by_nick_search_btn:
				searchUser();
				break;
			}
		}
	};
	

	protected void searchUser() {
		nick = nickEdit.getText().toString().trim();
		if (nick == null || nick.equals("")) {
			TOOLS.showMsg(context, "请输入要搜索的左耳昵称");
		} else {
			// Paging starts over, so the first request for this nickname goes out without a page
			// field.
			pageIndex = -1;
			pageCount = 0;
			progressDialog.show();
			// Removing every element of the list from itself empties it; the adapter shares this
			// list but is only redrawn when the reply arrives.
			searchUserList.removeAll(searchUserList);
			
			// The request is built in the handler, so the first search and footer taps take the
			// same path.
			Message msg = handler.obtainMessage();
			msg.what = 214;
			msg.sendToTarget();
		}
	}
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case -214:
					isLoading = false;
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// arg1 and arg2 become the current page and the page count; for example arg1 1
					// and arg2 3 give 1 < 3, so getCount adds a footer and the next tap asks for
					// page 2.
					pageIndex = msg.arg1;
					pageCount = msg.arg2;
					
					ArrayList<ZuoerUser> userList = (ArrayList<ZuoerUser>)msg.obj;
					// Pages are appended rather than replacing the list, so it grows with each
					// footer tap; a null or empty page hides the whole list area.
					if (userList != null && userList.size() > 0) {
						searchUserList.addAll(userList);
						listContainer.setVisibility(View.VISIBLE);
					} else {
						listContainer.setVisibility(View.GONE);
					}
					adapter.notifyDataSetChanged();
					break;
				case 0:
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					TOOLS.showMsg(context, (String) msg.obj);
					// After an error the footer leaves its loading state; the paging state stays,
					// so the next tap asks again for the page that failed.
					isLoading = false;
					adapter.notifyDataSetChanged();
					break;
				case 214:
					JSONObject requestData = new JSONObject();
					try {
						requestData.put("username", application.user.username);
						requestData.put("password", application.user.password);
						requestData.put("nick", nick);
						// A page is sent only once a reply has set pageIndex, as a string one past
						// it.
						if (pageIndex != -1) {
							requestData.put("page", pageIndex+1+"");
						}
					} catch (JSONException e) {
							e.printStackTrace();
					}
					// A new thread is started for each request and given this handler for its
					// reply.
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.SEARCH_USER;
					thread.data = requestData;
					thread.start();
					break;
				}
			}
		};
	};

	public void onBack(View v) {
		this.finish();
	}
	
	/**
	 * Child views of one row, stored as the row's tag so findViewById runs only when the row is
	 * first inflated.
	 */
	public static class ViewHolder {
		LinearLayout userInfoBox;
		ImageView img;
		TextView nickname;
		TextView location;
		TextView song;
		LinearLayout nextBox;
		LinearLayout loadingBox;
		TextView nextText;
	}

	public class UserListAdapter extends BaseAdapter {

		/**
		 * This is the activity's searchUserList itself, so the handler's changes show once
		 * notifyDataSetChanged is called.
		 */
		private ArrayList<ZuoerUser> tempList = null;

		private Activity context = null;
		SynGetImg synGetImg;

		public UserListAdapter(Activity context, ArrayList<ZuoerUser> tempList) {
			this.context = context;
			this.tempList = tempList;
			synGetImg = new SynGetImg(application);
		}

		public int getCount() {

			// one extra row for the "load more" footer while pages remain
			if (pageIndex < pageCount) {
				return tempList.size()+1;
			} else {
				return tempList.size();
			}
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(R.layout.zuoer_add_friend_by_nick_item, null);
				holder.userInfoBox = (LinearLayout) convertView.findViewById(R.id.zuoer_add_friend_by_nick_userinfo_box);
				holder.img = (ImageView) convertView.findViewById(R.id.zuoer_add_friend_by_nick_item_img);
				holder.nickname = (TextView) convertView.findViewById(R.id.zuoer_add_friend_by_nick_item_nickname);
				holder.location = (TextView) convertView.findViewById(R.id.zuoer_add_friend_by_nick_item_location);
				holder.song = (TextView) convertView.findViewById(R.id.zuoer_add_friend_by_nick_item_song);
				holder.nextBox = (LinearLayout) convertView.findViewById(R.id.zuoer_add_friend_by_nick_next_box);
				holder.loadingBox = (LinearLayout) convertView.findViewById(R.id.zuoer_add_friend_by_nick_loading_box);
				holder.nextText = (TextView) convertView.findViewById(R.id.zuoer_add_friend_by_nick_next_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Any position at or past the last user is the footer; it hides the user box and shows
			// the spinner or the load-more text according to isLoading.
			if (tempList.size() <= position) {
				holder.userInfoBox.setVisibility(LinearLayout.GONE);
				holder.nextBox.setVisibility(LinearLayout.VISIBLE);
				if (isLoading) {
					holder.loadingBox.setVisibility(LinearLayout.VISIBLE);
					holder.nextText.setVisibility(TextView.GONE);
				} else {
					holder.loadingBox.setVisibility(LinearLayout.GONE);
					holder.nextText.setVisibility(TextView.VISIBLE);
				}
				// The listener is set again on every bind, so it always acts on the views of the
				// row it was last bound to.
				ViewHolder clickHolder = holder;
				holder.nextText.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Setting isLoading keeps the spinner showing if the list redraws before
						// the reply arrives.
						isLoading = true;
						clickHolder.loadingBox.setVisibility(LinearLayout.VISIBLE);
						clickHolder.nextText.setVisibility(TextView.GONE);
						Message msg = handler.obtainMessage();
						msg.what = 214;
						msg.sendToTarget();
					}
				});
				// Footer rows return here because they have no user to bind.
				return convertView;
			} else {
				holder.userInfoBox.setVisibility(LinearLayout.VISIBLE);
				holder.nextBox.setVisibility(LinearLayout.GONE);
			}

			ZuoerUser bean = tempList.get(position);

			// With no province or city a fixed label is shown; equal values are shown once,
			// otherwise province and city are joined with no separator.
			if (bean.city.equals("") && bean.province.equals("") ) {
				holder.location.setText("未知");
			} else {
				if(bean.province.equals(bean.city))
				{
					holder.location.setText(bean.province);
				}else
				{
					holder.location.setText(bean.province + bean.city);
				}
				
			}
			holder.nickname.setText(bean.name);
			if (!bean.song_title.equals("")) {
				holder.song.setText("我想听: " + bean.song_title);
			} else {
				holder.song.setText("");
			}

			// The tag is the image key, so ImageCallback can find the view still bound to this
			// avatar; a recycled row gets a new tag, so a late image for its old user finds no
			// view.
			holder.img.setTag(bean.avatar + ImageSize.SMALL_IMG);
			// The default head goes in first so a recycled row does not keep the previous user's
			// picture while the new one loads.
			holder.img.setImageResource(R.drawable.user_default_head);
			if (!bean.avatar.equals("")) {
				ImageCallback callBack = new ImageCallback();
				SoftReference<Drawable> localDrawable = synGetImg.getImagesync(bean.avatar + ImageSize.SMALL_IMG, "", ImageSize.RECT_5, callBack);
				// A drawable returned at once is shown directly; otherwise only the callback can
				// set the picture.
				if (localDrawable != null  && localDrawable.get() != null) {
					holder.img.setImageDrawable(localDrawable.get());
				}
			}
			return convertView;
		}
	}
	
	public class ImageCallback implements CallBack {   		
		@Override
		public void imageCallBack(String key, SoftReference<Drawable> drawable) {
			// The row is found by the key set as its tag; if it has scrolled away or been rebound,
			// nothing matches and the image is dropped.
			ImageView image = (ImageView)listView.findViewWithTag(key);
			if (image != null && drawable != null && drawable.get() != null) {
				image.setImageDrawable(drawable.get());
			}
		}   
	}
	
	OnItemClickListener onItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The bounds check skips the footer row, whose position equals the list size.
			if (searchUserList != null && searchUserList.size() > 0 && position < searchUserList.size()) {
				Intent intent = new Intent();
				intent.putExtra("info", searchUserList.get(position));
				intent.setClass(context, ZuoErSongAction.class);
				startActivity(intent);
			}
		}
	};

}
