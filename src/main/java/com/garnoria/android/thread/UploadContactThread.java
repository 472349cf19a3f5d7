package com.garnoria.android.thread;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.bean.ContactBean;
import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.dal.ContactDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.util.HanziToPinyin;
import com.garnoria.android.util.ModelFactory;
import com.garnoria.android.util.OPT;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *@ClassName: UploadContactThread
 *@Package: com.garnoria.android.thread
 *
 * Reads the phone's contacts into the contactlist table, uploads their mobiles (action 216) and
 * marks the ones the server reports as registered; those users are also stored in the user table,
 * where the contact list looks them up when one is tapped. The callback is always called, with the
 * registered users, or an empty list when anything failed.
 */
public class UploadContactThread extends Thread {

	public interface UploadContactCallBack {
		void uploadContactCallBack(ArrayList<ZuoerUser> zuoerList);
	}

	private Context context;
	private ZuoErApplication application;
	private UploadContactCallBack callBack;

	public UploadContactThread(Context context, ZuoErApplication application,
			UploadContactCallBack callBack) {
		this.context = context;
		this.application = application;
		this.callBack = callBack;
	}

	@Override
	public void run() {
		ArrayList<ZuoerUser> zuoerList = new ArrayList<ZuoerUser>();
		ContactDal cDal = null;
		try {
			// 读取手机通讯录
			List<ContactBean> contactList = readContacts();

			cDal = new ContactDal(context);
			cDal.setContactAsDel();
			cDal.SynchronyContactData2DB(contactList);

			// 上传手机号
			JSONArray contacts = new JSONArray();
			for (int i = 0; i < contactList.size(); i++) {
				JSONObject contact = new JSONObject();
				contact.put("name", contactList.get(i).name);
				contact.put("mobile", contactList.get(i).mobile);
				contacts.put(contact);
			}
			JSONObject data = new JSONObject();
			data.put("username", application.user.username);
			data.put("password", application.user.password);
			data.put("contacts", contacts);

			JSONObject result = ZuoErThread.post(OPT.UPLOAD_CONTACT, data);
			if (result.optInt("status") == 1) {
				// 服务端返回已注册的联系人
				JSONArray users = result.optJSONArray("data");
				if (users != null) {
					for (int i = 0; i < users.length(); i++) {
						zuoerList.add(ModelFactory.jSON2ZuoerUser(users.getJSONObject(i)));
					}
				}
				cDal.setContactAsRegister(zuoerList);
				// 点击已注册的联系人时从本地用户表取其信息
				UserDal uDal = new UserDal(context);
				try {
					uDal.SynchronyData2DB(zuoerList, application.user.username);
				} finally {
					uDal.Close();
				}

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isUploadContact", true);
				editor.putLong("uploadContactTime", System.currentTimeMillis());
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cDal != null) {
				cDal.Close();
			}
			callBack.uploadContactCallBack(zuoerList);
		}
	}

	/**
	 * 读取手机通讯录中的姓名和号码
	 */
	private List<ContactBean> readContacts() {
		List<ContactBean> list = new ArrayList<ContactBean>();
		String[] projection = {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor cursor = context.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
				null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String number = cursor.getString(1);
				if (number == null) {
					continue;
				}
				// 去掉空格、横线等，以及国家码
				String mobile = number.replaceAll("[^0-9+]", "");
				if (mobile.startsWith("+86")) {
					mobile = mobile.substring(3);
				}
				if (mobile.equals("")) {
					continue;
				}
				String name = cursor.getString(0);
				if (name == null) {
					name = "";
				}
				ContactBean bean = new ContactBean();
				bean.name = name;
				bean.mobile = mobile;
				bean.sort_key = HanziToPinyin.cn2Spell(name);
				bean.isRegister = "0";
				bean.isFriend = "0";
				list.add(bean);
			}
			cursor.close();
		}
		return list;
	}
}
