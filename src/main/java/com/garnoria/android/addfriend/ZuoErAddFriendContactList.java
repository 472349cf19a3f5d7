/*
 * Shows the phone's contacts split into app users and others, and opens an app user's song page or
 * an SMS invite for anyone else. On start it reads stored preferences: if contacts were uploaded
 * within the last day it reads them straight from the local contact store, otherwise an
 * UploadContactThread runs first and its callback starts the same read. The read runs on a plain
 * thread that fills two lists and posts a message, and the handler merges them, registered
 * contacts first, into the one list the adapter shows.
 */
package com.garnoria.android.addfriend;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.action.ZuoErSongAction;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ContactBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.core.UserBll;
import com.garnoria.android.custom.widget.ChatListView;
import com.garnoria.android.dal.ContactDal;
import com.garnoria.android.thread.UploadContactThread;
import com.garnoria.android.thread.UploadContactThread.UploadContactCallBack;
import com.garnoria.android.util.TOOLS;

import java.util.ArrayList;
import java.util.List;

public class ZuoErAddFriendContactList extends StatActivity {

	ZuoErApplication application;
	/**
	 * Seconds in one day; an upload younger than this is reused instead of being sent again.
	 */
	public static final long UPLOAD_CONTACT_MAX_DURATION = 86400;	
	
	private ZuoErAddFriendContactList context = this;
	
	private ProgressDialog progressDialog = null;
	
	private TextView title;
	private Button rightBtn;
	
	private ChatListView listView;
	
	private ContactAdapter adapter;
	
	private List<ZuoerUser> mRegisterContactList;  //表示用户通讯录提交到服务端后返回的通讯录列表
	
	/**
	 * Set by the background read and only read on the UI thread after the completion message
	 * arrives.
	 */
	private List<ContactBean> mRegContactList;
	private List<ContactBean> mUnRegContactList;
	/**
	 * The only list the adapter holds; it is refilled in place and never replaced.
	 */
	private List<ContactBean> mContactList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuoer_add_friend_contact_list);
		
		application = (ZuoErApplication) getApplication();
		init();
		
		getContactList();
		
	}

	private void init() {
		title = (TextView) findViewById(R.id.center_title);
		rightBtn = (Button) findViewById(R.id.top_right_btn);
		listView = (ChatListView) findViewById(R.id.zuoer_add_friend_contact_list);
		
		title.setText("手机通讯录");
		rightBtn.setVisibility(Button.GONE);
		
		mContactList = new ArrayList<ContactBean>();
		
		adapter = new ContactAdapter(mContactList);
		listView.setOnItemClickListener(listener);
		listView.setAdapter(adapter);
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("正在加载联系人列表...");
	}
	
	// 获取本地通讯录
	public void getContactList() {
		// The dialog stays up through upload and read and is dismissed only by the completion
		// message.
		progressDialog.show();
		// 判断是否需要上传本地通讯录
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isUploadContact = pref.getBoolean("isUploadContact", false);
		long uploadTime = pref.getLong("uploadContactTime", 0);
		// Age of the last upload in seconds; with no stored time it counts from 0 and is far over
		// a day. For example, with the flag set, an upload 7200 seconds old skips uploading, while
		// one 90000 seconds old uploads again.
		long duration = (System.currentTimeMillis() - uploadTime) / 1000;
		if (isUploadContact && duration <= UPLOAD_CONTACT_MAX_DURATION) {
			getZuoerContacta();
		} else {
			// 上传本地通讯录
			UContactCallBack uploadContactCallBack = new UContactCallBack();
			UploadContactThread uploadContactThread = new UploadContactThread(
					context, application, uploadContactCallBack);
			uploadContactThread.start();
		}
	}

	class UContactCallBack implements UploadContactCallBack {

		@Override
		public void uploadContactCallBack(ArrayList<ZuoerUser> zuoerList) {
			// The server's list is kept, but the rows shown come from the local contact store read
			// next.
			mRegisterContactList = zuoerList;
			getZuoerContacta();
		}

	}
	
	final private int loadingContactComplite = 1;
	
	/**
	 * dispatchMessage is overridden, so every message sent to this handler goes straight to the
	 * switch.
	 */
	Handler handler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case loadingContactComplite :
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// The adapter holds this same list, so it is cleared and refilled here on the UI
				// thread rather than replaced; registered contacts go before unregistered ones.
				mContactList.clear();
				
				if (mRegContactList != null && mRegContactList.size() > 0) {
					mContactList.addAll(mRegContactList);
				}
				if (mUnRegContactList != null && mUnRegContactList.size() > 0) {
					mContactList.addAll(mUnRegContactList);
				}
				// An empty merged list after loading is reported as a failure instead of being
				// left blank.
				if (mContactList != null && mContactList.size() > 0) {
					adapter.notifyDataSetChanged();
					listView.setCacheColorHint(0);
				} else {
					TOOLS.showMsg(context, "加载联系人列表失败");
				}
				break;
			default : break;
			}
		}
	};
	
	private void getZuoerContacta() {
		new Thread(new Runnable(){
			@Override
			public void run(){
				// The store is opened and closed inside this thread, and both lists are set before
				// the message is sent, so the handler sees them complete.
				ContactDal cDal = new ContactDal(context);
				
				mRegContactList = cDal.getRegContact();
				mUnRegContactList = cDal.getUnRegContact();
				
				cDal.Close();
				
				handler.sendEmptyMessage(loadingContactComplite);
			}
			
		}).start();
	}
	
	public void onBack(View v) {
		this.finish();
	}
	
	OnItemClickListener listener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int position, long id) {
			if (position >= 0 && position < mContactList.size()) {
				// A non-empty userName marks an app user, who is looked up as a full user for the
				// song page; any other contact gets an invite.
				if (mContactList.get(position).userName != null && !mContactList.get(position).userName.equals("")) {
					UserBll uBll = new UserBll(context);
					// The lookup takes the contact's user name and the logged-in user's name; a
					// null result shows a retry message.
					ZuoerUser userBean = uBll.getUserByName(mContactList.get(position).userName, application.user.username);
					uBll.close();
					if (userBean != null) {
						Intent intent = new Intent();
						intent.setClass(context, ZuoErSongAction.class);
						intent.putExtra("info", userBean);
						startActivity(intent);
					} else {
						TOOLS.showMsg(context, "获取信息失败，请重试");
					}
				} else {
					inviteContact(mContactList.get(position).mobile);
				}
			}
		}
	};
	
	protected void inviteContact(String mobile) {
		// smsto: opens an SMS screen addressed to this number, with the invite text as the body.
		Uri uri = Uri.parse("smsto:" + mobile);
	    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
	    it.putExtra("sms_body", getResources().getString(R.string.invite_content));
	    startActivity(it);
	}
	
	class ContactAdapter extends BaseAdapter implements SectionIndexer {
		
		private List<ContactBean> contactList;
		
		public ContactAdapter(List<ContactBean> contactList) {
			this.contactList = contactList;
		}

		@Override
		public int getCount() {
			return contactList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.zuoer_add_friend_contact_list_item, null);
			}
			TextView name = (TextView)convertView.findViewById(R.id.zuoer_add_friend_contact_item_name);
			TextView addBtn = (TextView)convertView.findViewById(R.id.zuoer_add_friend_contact_item_add);
			// Contacts without a name show their mobile number instead.
			if (contactList.get(position).name != null && !contactList.get(position).name.equals("")) {
				name.setText(contactList.get(position).name);
			} else {
				name.setText(contactList.get(position).mobile);
			}
			// isRegister "1" gets the add label; any other value gets the invite label.
			if (contactList.get(position).isRegister.equals("1")) {
				addBtn.setText("添加");
			} else {
				addBtn.setText("邀请");
			}
			return convertView;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public int getPositionForSection(int section) {
			// '#' section maps to the top of the list
			if (section == 35) {
				return 0;
			}
			// Otherwise it returns one past the index of the first contact whose upper-cased
			// sort_key starts with the section's character; for example section 66 ('B') with the
			// first B contact at index 4 returns 5, and no match returns -1.
			for (int i = 0; i < getCount(); i++) {
				ContactBean contactBean = contactList.get(i);
				if (contactBean.sort_key != null && !contactBean.sort_key.equals("")) {
					String sortKey = contactBean.sort_key;
					char first = sortKey.toUpperCase().charAt(0);
					if (first == section) {
						return i + 1;
					}
				}
			}
			return -1;
		}
		
	}
}
