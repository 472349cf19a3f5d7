/*
 * Caches phone contacts in the SQLite table contactlist, keyed by mobile number, with string flags
 * "0" or "1" for registration, friendship and deletion. SynchronyContactData2DB upserts a contact
 * list and returns the entries that were new. setContactAsRegister fills in usernames for
 * registered numbers, and setContactAsDel marks every row deleted. Because sync writes is_del "0",
 * calling setContactAsDel and then syncing leaves is_del=1 only on numbers absent from the synced
 * list, which getDelContactList then returns. All reads map rows through GetContactListByWhere.
 */
package com.garnoria.android.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnoria.android.bean.ContactBean;
import com.garnoria.android.bean.ZuoerUser;

import java.util.ArrayList;
import java.util.List;

public class ContactDal {

	/**
	 * Static monitor shared by every ContactDal, making the transactional batch writes take turns.
	 */
	public static final byte[] _writeLock = new byte[0];
	Context context;
	private DBHelper.DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public ContactDal(Context c) {
		dbHelper = new DBHelper.DatabaseHelper(c);
		this.db = this.dbHelper.getWritableDatabase();
	}

	/*
	 * 打开数据库
	 */
	public void Open() {
		// Only re-obtains the writable database when db is already non-null.
		try {
			if (this.db != null)
				this.db = this.dbHelper.getWritableDatabase();
		} catch (SQLException localSQLException) {
		}
	}

	/* 关闭当前数据库 */
	public void Close() {
		try {
			dbHelper.close();
		} catch (SQLException localSQLException) {
			;
		}
	}
	
	/**
	 * Returns true when any row, deleted or not, has this mobile number.
	 */
	public boolean ExistByMobile(String mobile) {
		boolean flag = false;
		String where = "mobile=?";
		String[] args = new String[] { mobile };
		Cursor localCursor = this.db.query("contactlist", null, where, args, null, null, null);
		if (localCursor != null)
			while (localCursor.moveToNext()) {
				flag = true;
				break;
			}
		localCursor.close();
		return flag;
	}

	/**
	 * Runs the same registered, not-deleted query as getRegContact and likewise returns null
	 * instead of an empty list.
	 */
	public List<ContactBean> getContact() {
		String order = "sort_key ASC";
		String where = "is_register=? AND is_del=?";
		String[] args = new String[] { "1","0" };

		List<ContactBean> list = GetContactListByWhere(null, where, args,order);
		if (list != null && list.size() > 0)
			return list;
		else
			return null;
	}
	/* 获得通讯录中已注册的好友 */
	public List<ContactBean> getRegContact() {
		String order = "sort_key ASC";
		String where = "is_register=? AND is_del=?";
		String[] args = new String[] { "1","0" };

		List<ContactBean> list = GetContactListByWhere(null, where, args,order);
		if (list != null && list.size() > 0)
			return list;
		else
			return null;
	}
	/* 获得通讯录中未注册的好友 */
	public List<ContactBean> getUnRegContact() {
		// Unregistered but not deleted, in sort_key order. Null when none.
		String order = "sort_key ASC";
		String where = "is_register=? AND is_del=?";
		String[] args = new String[] { "0","0" };

		List<ContactBean> list = GetContactListByWhere(null, where, args,order);
		if (list != null && list.size() > 0)
			return list;
		else
			return null;
	}
	
	/* 获取所有标记成删除的手机联系人 */
	public List<ContactBean> getDelContactList() {
		// Ignores registration, so it returns both registered and unregistered deleted rows.
		String order = "sort_key ASC";
		String where = "is_del=?";
		String[] args = new String[] { "1" };

		List<ContactBean> list = GetContactListByWhere(null, where, args,order);
		if (list != null && list.size() > 0)
			return list;
		else
			return null;
	}

	/* 根据条件获取通讯录 */
	public List<ContactBean> GetContactListByWhere(String limit, String where,
			String[] args, String orderBy) {
		// Never returns null itself. The wrappers above convert an empty result to null.
		ContactBean entity = null;
		List<ContactBean> contact_list = new ArrayList<ContactBean>();
		Cursor cursor = db.query("contactlist", null, where, args, null, null,
				orderBy, limit);
		if (cursor != null)
			if (cursor.moveToFirst()) {
				do {
					entity = new ContactBean();
					entity.name = cursor
							.getString(cursor.getColumnIndex("name"));
					entity.userName = cursor.getString(cursor
								.getColumnIndex("username"));
					entity.mobile = cursor.getString(cursor
							.getColumnIndex("mobile"));
					entity.sort_key = cursor.getString(cursor
							.getColumnIndex("sort_key"));
					entity.isRegister = cursor.getString(cursor
							.getColumnIndex("is_register"));
					entity.isFriend = cursor.getString(cursor
							.getColumnIndex("is_friend"));
					contact_list.add(entity);
				} while (cursor.moveToNext());
			}
		cursor.close();
		return contact_list;
	}
	
	/* 同步通讯录数据到缓存，返回新增的联系人 */
	public List<ContactBean> SynchronyContactData2DB(List<ContactBean> contact_list) {
		// A bean lands here when its mobile had no row, before its insert runs, so one whose
		// insert returns -1 is still returned.
		List<ContactBean> addContactList = new ArrayList<ContactBean>();
		List<ContentValues> cv = new ArrayList<ContentValues>();
		for (int i = 0, len = contact_list.size(); i < len; i++) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("name", contact_list.get(i).name);
			contentValues.put("mobile", contact_list.get(i).mobile);
			contentValues.put("sort_key", contact_list.get(i).sort_key);
			String userName = "";
			if (contact_list.get(i).userName != null)
				userName = contact_list.get(i).userName;
			contentValues.put("username", userName);
			// Missing flags default to "0". Since an update writes every listed column, a bean
			// with null isRegister resets a row registered earlier to "0".
			String isfriend = "0";
			if (contact_list.get(i).isFriend !=null)
				isfriend = contact_list.get(i).isFriend;
			contentValues.put("is_friend", isfriend);
			String isregister = "0";
			if (contact_list.get(i).isRegister != null)
				isregister = contact_list.get(i).isRegister;
			contentValues.put("is_register", isregister);
			contentValues.put("is_del", "0");
			cv.add(contentValues);
		}
		synchronized (_writeLock) {
			db.beginTransaction();
			long index = -1;
			try {
				for (int i = 0, len = cv.size(); i < len; i++) {
					// The check runs on the transaction's own connection, so a mobile repeated
					// later in the same input sees the first insert and is updated instead.
					if (ExistByMobile(cv.get(i).getAsString("mobile"))) {
						db.update("contactlist", cv.get(i), "mobile=?",
								new String[] { cv.get(i).getAsString("mobile") });
					} else {
						addContactList.add(contact_list.get(i));
						index = db.insert("contactlist", null, cv.get(i));
						if (index == -1)
							Log.e("ContactDal",
									"SynchronyData2DB->insert:Error");
						else
							Log.e("ContactDal",
									"SynchronyData2DB->insert:Success");
					}
				}
				// There is no catch: an exception rolls the whole batch back in finally and then
				// reaches the caller.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			return addContactList;
		}
	}

	public void setContactAsRegister(List<ZuoerUser> list) {
		// A null or empty list does nothing and takes no lock.
		if (list != null && list.size() > 0) {
			synchronized (_writeLock) {
				db.beginTransaction();
				try {
					for (int i = 0, len = list.size(); i < len; i++) {
						// Matches by mobile. A number with no cached row changes nothing and
						// raises no error.
						String SQL = "update contactlist set is_register=1, username=? where mobile=?";
						String[] args = new String[] { list.get(i).username,
								list.get(i).mobile };
						db.execSQL(SQL, args);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		}
	}

	public void setContactAsDel() {
		// Marks every cached contact deleted at once, regardless of owner or state.
		String SQL = "update contactlist set is_del=1";
		db.execSQL(SQL);
	}
	
	

	/**
	 * Static; any exception from the helper's clear routine becomes false.
	 */
	public static boolean ClearContactData(Context context) {
		boolean flag = false;
		try{
			DBHelper.DatabaseHelper.ClearContactData(context);
			flag = true;
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

}
