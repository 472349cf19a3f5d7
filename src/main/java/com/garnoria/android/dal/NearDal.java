/*
 * Caches the near list per owner in the "near" table. SynchronyNearData2DB turns users into rows
 * first. Then, under a static lock and in one transaction, it updates the row with the same
 * want_id or inserts a new one. getNear reads the owner's rows back newest first through
 * DeferSongDal.toZuoerUser, and addFriend marks rows by username. The constructor opens a writable
 * database that every method shares, so Close must come last.
 */
package com.garnoria.android.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.util.HanziToPinyin;

import java.util.ArrayList;
import java.util.List;

/**
 *@ClassName: NearDal
 *@Package: com.garnoria.android.dal
 *
 * Local cache of the near list ("near" table, the same layout as defersong). Every query and
 * write is scoped to my_username; entries are keyed by want_id.
 */
public class NearDal {
	private DBHelper.DatabaseHelper dbHelper;
	Context context;
	/**
	 * Opened once in the constructor and used by every method until Close.
	 */
	private SQLiteDatabase db;

	/**
	 * Static, so the check-then-write in SynchronyNearData2DB is serialized across every instance.
	 */
	public final static byte[] _writeLock = new byte[0];

	public NearDal(Context context) {
		this.dbHelper = new DBHelper.DatabaseHelper(context);
		this.db = this.dbHelper.getWritableDatabase();
	}

	/**
	 * 关闭数据库
	 */
	public void Close() {
		try {
			// Closing the helper closes the shared database, so this instance can't be used
			// afterwards; a failed close is ignored.
			this.dbHelper.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * Matches rows with any is_del value, so a row marked deleted still counts as present.
	 */
	private boolean Exist(String username, String my_username) {
		boolean result = false;
		String where = "username=? AND my_username=?";
		String[] whereValue = { username, my_username };
		Cursor cursor = db.query("near", null, where, whereValue, null, null,
				null);
		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Lets the sync choose between update and insert; like Exist, it ignores is_del.
	 */
	private boolean ExistByWantId(String wantId, String my_username) {
		boolean result = false;
		String where = "want_id=? AND my_username=?";
		String[] whereValue = { wantId, my_username };
		Cursor cursor = db.query("near", null, where, whereValue, null, null,
				null);
		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * 获取缓存的附近列表，最新的在前
	 * 
	 * @param gender
	 *            性别过滤，null、""或"2"表示全部
	 * @param limit
	 *            最多条数，null表示全部
	 * @return 没有缓存时返回空列表
	 */
	public List<ZuoerUser> getNear(String myUserName, String gender, String limit) {
		// Rows marked deleted are never returned; rows written by the sync always carry is_del 0.
		String where = "my_username=? AND is_del=0";
		String[] arg = { myUserName };
		if (gender != null && !gender.equals("") && !gender.equals("2")) {
			where += " AND gender=?";
			arg = new String[] { myUserName, gender };
		}
		String orderBy = "create_time DESC";
		List<ZuoerUser> list = new ArrayList<ZuoerUser>();
		// limit is passed as the SQL LIMIT text, for example "20"; null returns every row.
		Cursor cursor = db.query("near", null, where, arg, null, null, orderBy,
				limit);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Reads the row with the defersong mapper, which works because both tables
					// share one column layout.
					list.add(DeferSongDal.toZuoerUser(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 同步数据到数据库：同一want_id已缓存时更新，否则插入
	 */
	public void SynchronyNearData2DB(List<ZuoerUser> userList, String my_username) {
		List<ContentValues> values = new ArrayList<ContentValues>();

		// All rows are converted before the lock is taken. A user_id that is null or not numeric
		// makes Integer.parseInt throw here, so nothing from this list is written.
		for (int i = 0, len = userList.size(); i < len; i++) {
			ZuoerUser user = userList.get(i);
			ContentValues value = new ContentValues();
			value.put("user_id", Integer.parseInt(user.user_id));
			value.put("my_username", my_username);
			value.put("username", user.username);
			String name = notNull(user.name);
			value.put("name", name);// 名字
			// sort_key is the spelled-out stored name from HanziToPinyin.
			value.put("sort_key", HanziToPinyin.cn2Spell(name));
			value.put("receive_song_count", notNull(user.receive_song_num));
			int gender = 0;
			if (user.gender != null) {
				// gender must be numeric when present; when absent it is stored as 0.
				gender = Integer.parseInt(user.gender);
			}
			value.put("gender", gender);
			value.put("email", notNull(user.email));
			value.put("birthday", notNull(user.birthday));
			value.put("age", notNull(user.age));
			value.put("avatar", notNull(user.avatar));
			value.put("img", notNull(user.img));
			value.put("province", notNull(user.province));
			value.put("city", notNull(user.city));
			value.put("song_title", notNull(user.song_title));
			value.put("status", notNull(user.status));
			value.put("remark", notNull(user.remark));
			value.put("longitude", notNull(user.longitude));
			value.put("latitude", notNull(user.latitude));
			value.put("create_time", notNull(user.create_time));
			value.put("want_id", notNull(user.want_id));
			// is_friend keeps the server's text, or "0" when it is missing.
			String is_friend = "0";
			if (user.is_friend != null) {
				is_friend = user.is_friend;
			}
			value.put("is_friend", is_friend);
			value.put("reg_time", notNull(user.reg_time));
			value.put("is_del", 0);
			values.add(value);
		}

		// Holding the lock across the check and the write keeps two threads from both inserting
		// the same want_id.
		synchronized (_writeLock) {
			db.beginTransaction();
			try {
				for (int i = 0, len = values.size(); i < len; i++) {
					String wantId = values.get(i).getAsString("want_id");
					// A later entry with the same want_id, in this batch or a later one, updates
					// the existing row instead of adding another.
					if (ExistByWantId(wantId, my_username)) {
						db.update("near", values.get(i), "want_id=? AND my_username=?",
								new String[] { wantId, my_username });
					} else {
						db.insert("near", null, values.get(i));
					}
				}
				// Reached only when no write threw; otherwise endTransaction rolls back the whole
				// batch.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 添加好友，没有该用户时返回false
	 */
	public boolean addFriend(String username, String myUserName) {
		boolean result = true;
		// Runs without the write lock, and sets is_friend on every row of that username for the
		// owner.
		if (Exist(username, myUserName)) {
			String sql = "update near set is_friend=1 where username=? AND my_username=?";
			String[] args = { username, myUserName };
			db.execSQL(sql, args);
		} else {
			result = false;
		}
		return result;
	}

	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
