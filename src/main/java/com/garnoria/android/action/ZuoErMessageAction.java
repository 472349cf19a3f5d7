/*
 * Shows the signed-in user's message conversations in a list, loaded from MessageBll on every
 * resume and whenever a matching broadcast arrives. All reloads and row removals go through the
 * handler, so they run on the UI thread; background threads only post message codes back to it.
 * Rows whose sender profile is missing are held back while a GET_USERINFO request runs, and case
 * -204 stores the returned users and reloads. A long press records the row in index and opens a
 * confirm dialog. Confirming deletes the whole conversation and its voice files on a worker
 * thread, then case 3 drops that row.
 */
package com.garnoria.android.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.client.FormClient;
import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.browser.ZuoErWebAction;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.custom.widget.ChatListView;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.model.MessageModel;
import com.garnoria.android.thread.ZuoErThread;
import com.garnoria.android.util.ImageSize;
import com.garnoria.android.util.OPT;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 消息界面
 */
public class ZuoErMessageAction extends BaseActivity {

	private Button leftBtn, rightBtn;
	private ChatListView listview = null;
	ZuoErMessageAction context = this;
	ZuoErApplication application = null;
	private TextView title;
	/**
	 * Rows on screen; getData refills this same list in place, so the adapter never needs a new
	 * reference.
	 */
	private ArrayList<MessageModel> list;
	private MsgAdapter adapter;
	private LayoutInflater inflater;
	private View progressBox;
	private TextView progressText;
	private ImageView noMessageImg;

	/**
	 * One confirm dialog, built in init and reused for every long press.
	 */
	CustomDialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		application = (ZuoErApplication) getApplication();

		// Without a logged-in user the screen closes before init, so listview stays null;
		// onDestroy relies on that to skip unregistering.
		if (application == null || application.user == null) {
			finish();
		} else {
			setContentView(R.layout.zuoer_msg_list);
			init();
			listview.setCacheColorHint(0);
			// The spinner stays up until the first getData, posted from onResume, hides it.
			progressBox.setVisibility(View.VISIBLE);

			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.zuoer.android");
			// 注册广播
			registerReceiver(mBroadcastReceiver, myIntentFilter);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads every time the screen comes back, so read counts and conversations changed
		// elsewhere show.
		handler.sendEmptyMessage(2);
	}

	@Override
	protected void onDestroy() {
		// onCreate registers the receiver only on the branch that runs init()
		if (listview != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		super.onDestroy();
	}

	void init() {
		leftBtn = (Button) findViewById(R.id.zuoer_top_left_btn);
		rightBtn = (Button) findViewById(R.id.zuoer_top_right_btn);
		title = (TextView) findViewById(R.id.zuoer_top_center_txt);
		noMessageImg = (ImageView) findViewById(R.id.zuoer_msg_no_message);
		title.setText("消息");
		leftBtn.setVisibility(View.GONE);
		rightBtn.setVisibility(View.GONE);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The banner spans the screen width at a 0.56 height ratio, e.g. 1080 px wide gives (int)
		// 604.8 = 604 px high.
		ViewGroup.LayoutParams params = noMessageImg.getLayoutParams();
		params.width = dm.widthPixels;
		params.height = (int) (dm.widthPixels * 0.56);
		noMessageImg.setLayoutParams(params);
		inflater = getLayoutInflater();
		list = new ArrayList<MessageModel>();
		listview = (ChatListView) findViewById(R.id.zuoer_friend_msg_listview);
		adapter = new MsgAdapter();
		listview.setCacheColorHint(R.color.zuoer_listview_cache);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onItemLongClickListener);
		listview.setAdapter(adapter);

		dialog = new CustomDialog(context);
		dialog.setTitle("提示");
		dialog.setBtn1("确定", dialogClickListener);
		dialog.setBtn2("取消", dialogClickListener);
		dialog.setMessage("删除该消息?");
		progressBox = this.findViewById(R.id.zuoer_progress_box);
		progressText = (TextView) findViewById(R.id.zuoer_progress_box_text);
	}

	/**
	 * Created on the activity's main thread, so every case below runs there, including codes
	 * posted from worker threads.
	 */
	Handler handler = new Handler() {
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				application.isConnect(context);
				break;
			case 2:
				getData();
				break;
			// msg.obj must be a List<ZuoerUser>; the users are written to the local store under
			// the current username, then the list is rebuilt so held-back rows can now appear.
			case -204:
				UserDal userDal = new UserDal(context);
				userDal.SynchronyData2DB((List<ZuoerUser>) msg.obj,
						application.user.username);
				userDal.Close();
				getData();
				break;
			// Posted by deleteMessageByGroup when its thread finishes; removes the row at index,
			// which must still be the one confirmed, then resets index to -1 so a new long press
			// is needed.
			case 3:
				progressBox.setVisibility(View.GONE);
				list.remove(index);
				adapter.notifyDataSetChanged();
				index = -1;
				break;
			}
		}
	};

	/**
	 * Rebuilds list from the local store. Rows with sender info are shown; each other row is
	 * marked read and starts its own user-info request, so three such rows start three threads.
	 * The empty-state image shows only when nothing was added.
	 */
	void getData() {

		if (list != null && list.size() > 0) {
			list.removeAll(list);
		}
		if (list == null) {
			list = new ArrayList<MessageModel>();
		}
		// 取出聊天对象
		MessageBll messageBll = new MessageBll(getApplicationContext());

		List<MessageModel> messageList = messageBll.getReceiveVoiceMessages(
				application.user.username, 0, 0);
		// 与谁聊天
		if (messageList != null && messageList.size() > 0) {
			for (int i = 0; i < messageList.size(); i++) {
				if (messageList.get(i).GetFromUserInfo() == null) {
					messageBll.markAsReaded(messageList.get(i).GetId());
					String search_username = messageList.get(i)
							.GetFromUsername();
					// The other party is the sender unless the sender is the current user, in
					// which case it is the recipient.
					if (search_username.equals(application.user.username)) {
						search_username = messageList.get(i).GetToUsername();
					}
					JSONObject userJs = new JSONObject();
					try {
						userJs.put("username", application.user.username);
						userJs.put("password", application.user.password);
						userJs.put("search_username", search_username);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.GET_USERINFO;
					thread.data = userJs;
					thread.start();

				} else {
					list.add(messageList.get(i));
				}
			}
		}
		adapter.notifyDataSetChanged();
		if (list != null && list.size() > 0) {
			noMessageImg.setVisibility(View.GONE);
		} else {
			noMessageImg.setVisibility(View.VISIBLE);
		}
		messageBll.close();
		progressBox.setVisibility(View.GONE);
	}

	protected void deleteMessageByGroup(int index) {
		// The row is taken here, on the UI thread, as a resume or broadcast may refill the list
		// while the thread runs.
		final MessageModel item = list.get(index);
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessageBll bll = new MessageBll(context);
				// 查找聊天消息
				String fromUserName = item.GetFromUsername();
				// Same other-party rule as getData, so the conversation is looked up by the
				// contact's name.
				if (application.user.username.equals(fromUserName)) {
					fromUserName = item.GetToUsername();
				}
				List<MessageModel> templist = bll.getReceiveVoiceMessagesByUserName(
						fromUserName, application.user.username, 0, 0);
				// 取出声音文件地址并删除
				if (templist != null && templist.size() > 0) {
					for (int i = 0; i < templist.size(); i++) {
						String voiceUrl = templist.get(i).GetVoiceUrl();
						if (voiceUrl != null && !voiceUrl.equals("")) {
							File voiceFile = new File(voiceUrl);
							// A voice path that doesn't exist as given is tried as the cached file
							// named by its MD5 under voicePath; if neither exists the entry is
							// skipped.
							if (!voiceFile.exists()) {
								voiceFile = new File(application.voicePath
										+ "/" + TOOLS.getMD5Str(voiceUrl));
								if (!voiceFile.exists()) {
									continue;
								}
							}
							voiceFile.delete();
						}
					}
				}
				// Database rows are removed only after their files, then code 3 updates the UI.
				bll.deleteMessageGroup(item.GetGroupId());
				bll.close();
				handler.sendEmptyMessage(3);
			}
		}).start();
	}

	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			MessageBll bll = new MessageBll(context);
			ZuoerUser info = list.get(arg2).GetFromUserInfo();
			// 设置已读
			bll.markAsReadedByName(info.username, application.user.username);
			Intent intent = new Intent();
			// 类型5为链接消息
			if (list.get(arg2).GetType() == 5) {
				intent.setClass(context, ZuoErWebAction.class);
				Bundle linkBundle = new Bundle();
				linkBundle.putString("title", list.get(arg2).GetContent());
				// For link messages the URL travels in the image-URL field and the title in the
				// content field.
				linkBundle.putString("url", list.get(arg2).GetImgUrl());
				intent.putExtra("link", linkBundle);
			} else {
				intent.setClass(context, FormClient.class);
				Bundle bundle = new Bundle();
				// The chat screen receives the contact's ZuoerUser, serialized under "info" inside
				// a bundle that is itself stored as "info".
				bundle.putSerializable("info", info);
				intent.putExtra("info", bundle);
			}

			startActivity(intent);
			bll.close();
		}
	};

	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
				int arg2, long arg3) {
			dialog.show();
			// Position is shifted down by one before indexing list, e.g. a press at position 3
			// marks list row 2; position 0 gives -1, which the confirm handler ignores.
			index = arg2 - 1;
			return true;
		}
	};

	private int index = -1;
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			// Only the first button (确定) deletes; 取消 just closes the dialog.
			if (whichButton == DialogInterface.BUTTON1 && index != -1) {
				progressText.setText("正在删除...");
				progressBox.setVisibility(View.VISIBLE);
				deleteMessageByGroup(index);
			}
		}
	};

	/**
	 * Adapter over list; it also receives async avatar loads through imageCallBack.
	 */
	public class MsgAdapter extends BaseAdapter implements SynGetImg.CallBack {
		public SynGetImg synGetImg = new SynGetImg(application);

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FriendMsgHolder holder;
			// Each row view is inflated once and its children are cached in a FriendMsgHolder tag
			// for reuse.
			if (convertView == null) {
				holder = new FriendMsgHolder();
				convertView = inflater.inflate(R.layout.zuoer_msg_item, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.zuoer_friend_msg_img);
				holder.name = (TextView) convertView
						.findViewById(R.id.zuoer_friend_msg_name);
				holder.time = (TextView) convertView
						.findViewById(R.id.zuoer_friend_msg_time);
				holder.content = (TextView) convertView
						.findViewById(R.id.zuoer_friend_msg_content);
				holder.location = (TextView) convertView
						.findViewById(R.id.zuoer_friend_msg_location);
				holder.msgCount = (TextView) convertView
						.findViewById(R.id.zuoer_friend_msgcount);
				holder.friendIco = (ImageView) convertView
						.findViewById(R.id.zuoer_message_friend_ico);

				convertView.setTag(holder);
			} else {
				holder = (FriendMsgHolder) convertView.getTag();
			}

			MessageModel bean = list.get(position);

			if (bean.GetFromUserInfo() == null) {
				holder.name.setText(bean.GetFromUsername());
			} else {
				// The default head is set first so a recycled row never shows the previous
				// contact's avatar, and the tag lets imageCallBack find this view later by the
				// same key.
				holder.img.setImageResource(R.drawable.user_default_head);
				holder.img.setTag(bean.GetFromUserInfo().avatar
						+ ImageSize.SMALL_IMG);

				SoftReference<Drawable> localDrawable = synGetImg.getImagesync(
						bean.GetFromUserInfo().avatar + ImageSize.SMALL_IMG, "",
						ImageSize.RECT_5, this);
				// A drawable that is available now, and still held by its soft reference, is shown
				// at once.
				if (localDrawable != null && localDrawable.get() != null) {
					holder.img.setImageDrawable(localDrawable.get());
				}
				holder.name.setText(bean.GetFromUserInfo().name);
			}

			if (bean.GetIsFriend()) {
				holder.friendIco.setVisibility(View.VISIBLE);
			} else {
				holder.friendIco.setVisibility(View.GONE);
			}
			holder.time.setText(TOOLS.getDate(bean.GetCreateTime()));
			holder.content.setText(bean.GetContent() + "");
			// The unread badge appears only for a positive count.
			if (bean.GetMsgCount() > 0) {
				holder.msgCount.setVisibility(View.VISIBLE);
				holder.msgCount.setText(bean.GetMsgCount() + "");
			} else {
				holder.msgCount.setVisibility(View.GONE);
			}
			// Empty city and province show 未知; equal values show once, e.g. both 上海 gives 上海;
			// otherwise province then city, e.g. 广东 and 深圳 give 广东深圳.
			if (bean.GetFromUserInfo().city.equals("")
					&& bean.GetFromUserInfo().province.equals("")) {
				holder.location.setText("未知");
			} else {
				if (bean.GetFromUserInfo().province
						.equals(bean.GetFromUserInfo().city)) {
					holder.location.setText(bean.GetFromUserInfo().province);
				} else {
					holder.location.setText(bean.GetFromUserInfo().province
							+ bean.GetFromUserInfo().city);
				}
			}

			return convertView;
		}

		@Override
		public void imageCallBack(String id, SoftReference<Drawable> drawable) {
			// Finds the row by the avatar key set in getView; a row that is scrolled off or reused
			// for another contact has a different tag, so nothing is set.
			ImageView imageView = (ImageView) listview.findViewWithTag(id);
			if (imageView != null && drawable != null && drawable.get() != null) {
				imageView.setImageDrawable(drawable.get());
			}
		}
	}

	static class FriendMsgHolder {
		ImageView img, friendIco;
		TextView name, time, content, location, msgCount;
	}

	/**
	 * 广播接收者
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// 收到刷新通知时重新加载消息列表
			int type = intent.getIntExtra("type", 0);
			// Only type 1 with action 1 reloads, through handler code 2 so the reload runs on the
			// main thread; every other broadcast is ignored.
			switch (type) {
			case 1:
				int action = intent.getIntExtra("action", 0);
				if (action == 1) {
					handler.sendEmptyMessage(2);
				}
				break;
			default:
				break;
			}

		}
	};
}
