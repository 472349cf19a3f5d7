/*
 * Lists the song messages the logged-in user has received, read from MessageBll, for a screen
 * titled as stranger messages. getData rebuilds the shared list in place. Messages that already
 * carry sender info go into the list. For any message without sender info, getData marks it read
 * and starts a ZuoErThread that fetches that sender. When the handler gets a -204 message, its
 * list is written to the database through UserDal and getData runs again. Tapping a row opens
 * ZuoerHearSongAction. Long-pressing a row shows a confirmation dialog whose positive button
 * deletes that row's message.
 */
package com.garnoria.android.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garnoria.android.R;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.core.MessageBll;
import com.garnoria.android.custom.widget.CustomDialog;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.model.MessageModel;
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
 * 
 * 类 名: ZuoErStrangerMsgAction.java
 * 
 * 简 述: 陌生人消息
 * 
 */
public class ZuoErStrangerMsgAction extends Activity{
	/**
	 * The adapter reads the list field directly, so list must be filled before
	 * notifyDataSetChanged is called.
	 */
	private ZuoErStrangerMsgAction.MsgAdapter adapter;
	private LayoutInflater inflater;
	/** 消息存储arraylist  **/
	private ArrayList<MessageModel> list;
	private ListView listview = null;
	ZuoErStrangerMsgAction context = this;
	ZuoErApplication application = null;
	/** 标题 **/
	TextView title = null;
	MessageBll messageBll;
	/** 确认取消对话框 **/
	CustomDialog dialog = null;
	private Button leftBtn, rightBtn;
	private int index = -1;
	/**
	 * The no-argument Handler binds to the thread that builds the activity, which is the UI
	 * thread, so both cases here can touch views. Overriding dispatchMessage routes every message
	 * through this switch.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// With no connection the request in msg.obj is dropped and nothing is retried.
				if (application.isConnect(context)) {
					ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.GET_USERINFO;
					thread.data = (JSONObject) msg.obj;
					thread.start();
				}
				break;
				
			case -204:
				UserDal userDal = new UserDal(context);
				// The raw List's element type depends on what ZuoErThread posts with -204.
				userDal.SynchronyData2DB((List)msg.obj, application.user.username);
				userDal.Close();
				// Reloading lets messages whose sender info is now stored show up as rows.
				getData();
				break;
			}
		};
	};
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		application = (ZuoErApplication)getApplication();
		// The screen closes when no user is logged in, because getData needs
		// application.user.username.
		if(application==null||application.user==null){
			finish();
		}else{
			setContentView(R.layout.zuoer_msg_list);
			init();
		}
	}
	
	@Override
	public void onResume(){
		// init runs on every resume, on top of the call in onCreate. Views, adapter, list and
		// dialog are rebuilt and the data reloaded, so read states changed elsewhere are shown on
		// return.
		init();
		super.onResume();
	}
	
	void init(){
		leftBtn = (Button)findViewById(R.id.zuoer_top_left_btn);
		rightBtn = (Button)findViewById(R.id.zuoer_top_right_btn);
		title = (TextView)findViewById(R.id.zuoer_top_center_txt);
		rightBtn.setVisibility(View.GONE);
		title.setText("陌生人消息");
		inflater = getLayoutInflater();
		// The list is created before the adapter because getCount reads it.
		list = new ArrayList<MessageModel>();		
		listview = (ListView)findViewById(R.id.zuoer_friend_msg_listview);
		adapter = new ZuoErStrangerMsgAction.MsgAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(onItemClickListener);
		listview.setOnItemLongClickListener(onItemLongClickListener);
		getData();
		
		// Both buttons share dialogClickListener, which tells them apart by the which argument.
		dialog = new CustomDialog(context);
		dialog.setTitle("提示");
		dialog.setBtn1("确定", dialogClickListener);
		dialog.setBtn2("取消", dialogClickListener);
		dialog.setMessage("删除该歌曲?");
	}
	
	void getData(){
		if(list!=null&&list.size()>0){
			// removeAll empties the list but keeps the same instance the adapter reads.
			list.removeAll(list);
		}
		if(list==null){
			list = new ArrayList<MessageModel>();
		}
		messageBll = new MessageBll(getApplicationContext());
		List<MessageModel> messageList = messageBll.getReceiveSongMessages(application.user.username, 0, 0);
		if(messageList!=null&&messageList.size()>0){
			for(int i=0;i<messageList.size();i++){
				// Example: with three messages of which one has no sender info, list gets two rows
				// and one fetch thread starts. That message appears after the -204 reload.
				if(messageList.get(i).GetFromUserInfo()==null){
					messageBll.markAsReaded(messageList.get(i).GetId());
					JSONObject userJs = new JSONObject();
	    			try {
						userJs.put("username", application.user.username);
						userJs.put("password", application.user.password);
						userJs.put("search_username", messageList.get(i).GetFromUsername());
					} catch (JSONException e) {
						e.printStackTrace();
					}
	    			ZuoErThread thread = new ZuoErThread(handler);
					thread.action = OPT.GET_USERINFO;
					thread.data = userJs;
					thread.start();
				}else{
					list.add(messageList.get(i));
				}
			}
		}
		if(list!=null){
			adapter.notifyDataSetChanged();
		}
		// The MessageBll is closed only after the loop, because markAsReaded uses it inside the
		// loop.
		messageBll.close();
	}
	
	//返回
	public void onBack(View view) {
		finish();
	}
	
	/**
	 * Caches a row's child views in its tag, so recycled rows skip findViewById.
	 */
	static class FriendMsgHolder {
		ImageView img;
		TextView name, time, content, location, msgCount;
	}
	
	public class MsgAdapter extends BaseAdapter implements SynGetImg.CallBack {
		/**
		 * One SynGetImg serves all rows of this adapter. It is built from the application when the
		 * adapter is built.
		 */
		public SynGetImg synGetImg = new SynGetImg(application);
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ZuoErStrangerMsgAction.FriendMsgHolder holder;
			if(convertView==null){
				holder = new ZuoErStrangerMsgAction.FriendMsgHolder();
				convertView = inflater
						.inflate(R.layout.zuoer_msg_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.zuoer_friend_msg_img);
				holder.name=(TextView) convertView.findViewById(R.id.zuoer_friend_msg_name);
				holder.time = (TextView) convertView.findViewById(R.id.zuoer_friend_msg_time);
				holder.content=(TextView) convertView.findViewById(R.id.zuoer_friend_msg_content);
				holder.location=(TextView) convertView.findViewById(R.id.zuoer_friend_msg_location);
				holder.msgCount=(TextView) convertView.findViewById(R.id.zuoer_friend_msgcount);
				convertView.setTag(holder);
			}else{
				holder = (FriendMsgHolder)convertView.getTag();
			}
			MessageModel bean = list.get(position);
			
			holder.name.setText(bean.GetFromUserInfo().name);
			// The default head is set first, so a recycled row never keeps the previous user's
			// avatar while a new one loads.
			holder.img.setImageResource(R.drawable.user_default_head);
			// imageCallBack finds the row with findViewWithTag, so this tag must match the TAG
			// that SynGetImg passes back. The position suffix keeps tags distinct for rows that
			// share an avatar.
			holder.img.setTag(bean.GetFromUserInfo().avatar + ImageSize.SMALL_IMG+position);
			SoftReference<Drawable>  localDrawable = synGetImg.getImagesync(bean.GetFromUserInfo().avatar + ImageSize.SMALL_IMG, position+"", ImageSize.RECT_5, this);
			// A live cached drawable is shown at once. Otherwise the default stays until
			// imageCallBack delivers one.
			if(localDrawable!=null&&localDrawable.get()!=null){
				holder.img.setImageDrawable(localDrawable.get());
			}
			holder.time.setText(TOOLS.getDate(bean.GetCreateTime()));
			holder.content.setText("给你唱的歌:"+bean.GetTitle());
			// Each unread message shows a badge of "1".
			if(!bean.GetIsRead()){
				holder.msgCount.setVisibility(View.VISIBLE);
				holder.msgCount.setText("1");
			}else{
				holder.msgCount.setVisibility(View.GONE);
			}
			// Example: province "广东" and city "广州" show "在广东广州". Equal strings show the province
			// alone. Both empty shows "未知".
			if(bean.GetFromUserInfo().city.equals("")&&bean.GetFromUserInfo().province.equals("")){
				holder.location.setText("未知");
			}else{
				if(bean.GetFromUserInfo().province.equals(bean.GetFromUserInfo().city)){
					holder.location.setText(bean.GetFromUserInfo().province);
				}else{
					holder.location.setText("在"+bean.GetFromUserInfo().province+bean.GetFromUserInfo().city);
				}
			}
			return convertView;
		}

		@Override
		public void imageCallBack(String TAG, SoftReference<Drawable> drawable) {
			// If the row has scrolled away or been reused with another tag, no view is found and
			// the drawable is dropped.
			ImageView imageView = (ImageView) listview.findViewWithTag(TAG);
			if(imageView!=null&&drawable!=null&&drawable.get()!=null){
				imageView.setImageDrawable(drawable.get());
			}	
		}
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			MessageModel model = list.get(position);
			// The message is marked read in memory and in the database. The next resume reloads it
			// either way.
			model.SetIsRead(true);
			Intent intent = new Intent();
			intent.setClass(context, ZuoerHearSongAction.class);
			Bundle bundle = new Bundle();
			bundle.putSerializable("info", model);
			// The model is nested in a Bundle that is itself stored under "info", and the
			// receiving screen must unpack both layers.
			intent.putExtra("info", bundle);
			startActivity(intent);
			MessageBll bll = new MessageBll(context);
			bll.markAsReaded(model.GetId());
			bll.close();
		}
	};
	
	/* 长按删除 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// The dialog is non-blocking, so the target row is recorded in index for
			// dialogClickListener to use.
			dialog.show();
			index = position - 1;
			return true;
		}
	};
	
	/** 删除对话框处理 **/
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only the positive button acts here. Any other button does nothing in this listener.
			if(which==DialogInterface.BUTTON_POSITIVE){
				MessageBll bll = new MessageBll(context);
				bll.deleteMessage(list.get(index).GetId());
				bll.close();
				if(index!=-1){
					// The row is removed from the database and then from the in-memory list, so
					// the view updates without a reload.
					list.remove(index);
					adapter.notifyDataSetChanged();
					index = -1;
				}
			}
		}
	};
}
