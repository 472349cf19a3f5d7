/*
 * Stores, per owner, the users the app knows in the "user" table and tracks changes among friends.
 * SynchronyData2DB turns server users into rows. Then, under a static lock and in one transaction,
 * it compares each with its stored row, raises is_new_friend, is_update_song and
 * is_update_location for friends, and updates or inserts the row. hasUpdate reads those flags and
 * clearFriendUpdate resets them. Reads go through toUser, which needs every column. The
 * constructor opens a writable database shared by all instance methods until Close;
 * ClearMyUserData opens and closes its own.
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
 *@ClassName: UserDal
 *@Package: com.garnoria.android.dal
 *
 * Data access for the "user" table: the owner's own row (username == my_username), the friends
 * and every user that was looked up. A row is keyed by username and my_username; writes update
 * the row when it exists and insert it otherwise, so the table is never wiped.
 */
public class UserDal {

	/**
	 * One static lock for all instances, so batch writes from separate UserDal objects run one at
	 * a time.
	 */
	public static final byte[] _writeLock = new byte[0];
	Context context;
	private DBHelper.DatabaseHelper dbHelper;
	/**
	 * Opened once in the constructor; every instance method uses it, so none may run after Close.
	 */
	private SQLiteDatabase db;

	public UserDal(Context c) {
		this.context = c;
		dbHelper = new DBHelper.DatabaseHelper(c);
		this.db = this.dbHelper.getWritableDatabase();
	}

	/* 关闭当前数据库 */
	public void Close() {
		try {
			// Closing the helper closes that database; a failed close is ignored.
			dbHelper.close();
		} catch (SQLException localSQLException) {
			;
		}
	}

	/**
	 * 检测数据库中是否存在username信息
	 */
	public boolean Exist(String username, String my_username) {
		// Any row for the pair counts, even one whose is_del is not 0; addFriend relies on this
		// check.
		boolean result = false;
		String where = "username=? AND my_username=?";
		String[] whereValue = { username, my_username };
		Cursor cursor = db.query("user", null, where, whereValue, null, null,
				null);
		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * 是否是好友
	 */
	public boolean isFriend(String username, String my_username) {
		boolean result = false;
		String where = "username=? AND my_username=? AND is_friend=? AND is_del=0";
		// Unlike getFriendList, this does not leave out the owner's own row, so the owner's
		// username gives true when that row holds is_friend 1.
		String[] whereValue = { username, my_username, "1" };
		Cursor cursor = db.query("user", null, where, whereValue, null, null,
				null);
		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * 好友中是否有新朋友或换了想听的歌
	 */
	public boolean hasUpdate(String my_username) {
		boolean result = false;
		String where = "my_username=? AND username<>? AND is_friend=? AND is_del=0 AND (is_new_friend=1 OR is_update_song=1)";
		String[] whereValue = { my_username, my_username, "1" };
		// Only the id column is fetched, because only whether a row exists matters;
		// is_update_location is not checked here.
		Cursor cursor = db.query("user", new String[] { "id" }, where,
				whereValue, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * 根据用户名获取用户信息，不存在时返回null
	 */
	public ZuoerUser getUserByUsername(String username, String my_username) {
		ZuoerUser entity = null;
		String where = "username=? AND my_username=? AND is_del=0";
		String[] whereValue = { username, my_username };
		Cursor cursor = db.query("user", null, where, whereValue, null, null,
				null);
		// Takes the first matching row; a missing or deleted user gives null.
		if (cursor != null && cursor.moveToFirst()) {
			entity = toUser(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return entity;
	}

	/**
	 * 我的好友列表(不含自己)，按sort_key排序
	 */
	public List<ZuoerUser> getFriendList(String my_username) {
		List<ZuoerUser> list = new ArrayList<ZuoerUser>();
		String where = "my_username=? AND username<>? AND is_friend=? AND is_del=0";
		String[] whereValue = { my_username, my_username, "1" };
		Cursor cursor = db.query("user", null, where, whereValue, null, null,
				"sort_key ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				list.add(toUser(cursor));
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * 清除新朋友和更新标记
	 */
	public void clearFriendUpdate(String my_username) {
		// Resets the flags on every row of the owner, friends or not, including
		// is_update_location, which hasUpdate does not read.
		String sql = "update user set is_new_friend=0, is_update_song=0, is_update_location=0 where my_username=?";
		String[] args = { my_username };
		db.execSQL(sql, args);
	}

	/**
	 * 同步数据到数据库：已有的用户更新，没有的插入。
	 * 第一次存为好友的标记为新朋友，好友换了想听的歌或位置时标记为有更新。
	 */
	public void SynchronyData2DB(List<ZuoerUser> userList, String my_username) {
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
			value.put("name", name);
			value.put("sort_key", HanziToPinyin.cn2Spell(name));
			int gender = 0;
			if (user.gender != null) {
				gender = Integer.parseInt(user.gender);
			}
			value.put("gender", gender);
			value.put("email", notNull(user.email));
			value.put("birthday", notNull(user.birthday));
			value.put("age", notNull(user.age));
			value.put("avatar", notNull(user.avatar));
			value.put("province", notNull(user.province));
			value.put("city", notNull(user.city));
			value.put("status", notNull(user.status));
			value.put("longitude", notNull(user.longitude));
			value.put("latitude", notNull(user.latitude));
			value.put("reg_time", notNull(user.reg_time));
			value.put("song_title", notNull(user.song_title));
			value.put("img", notNull(user.img));
			value.put("create_time", notNull(user.create_time));
			// Every text column goes through notNull, so the equals calls in the loop below are
			// never made on null.
			value.put("want_id", notNull(user.want_id));
			value.put("remark", notNull(user.remark));
			// Any is_friend value other than "1" counts as not a friend in the loop below.
			String is_friend = "0";
			if (user.is_friend != null) {
				is_friend = user.is_friend;
			}
			value.put("is_friend", is_friend);
			value.put("is_del", 0);
			values.add(value);
		}

		// The lock and the transaction cover each read, compare and write, so two syncs can't both
		// insert the same username or lose each other's flags.
		synchronized (_writeLock) {
			db.beginTransaction();
			try {
				for (int i = 0, len = values.size(); i < len; i++) {
					ContentValues value = values.get(i);
					String username = value.getAsString("username");
					// The owner's own row never counts as a friend.
					boolean friend = "1".equals(value.getAsString("is_friend"))
							&& !username.equals(my_username);
					String where = "username=? AND my_username=?";
					String[] args = { username, my_username };
					// The columns come back in this order, which the getString indexes 0 to 4
					// below depend on.
					Cursor cursor = db.query("user", new String[] { "song_title",
							"want_id", "longitude", "latitude", "is_friend" }, where,
							args, null, null, null);
					boolean exist = cursor != null && cursor.moveToFirst();
					if (exist) {
						if (friend) {
							// is_new_friend is raised when the stored row was not yet a friend,
							// for example a user looked up earlier who is now in the friend list.
							if (!"1".equals(cursor.getString(4))) {
								value.put("is_new_friend", 1);
							}
							// Example: stored song_title "A" and want_id "7", new values "A" and
							// "8": the want_id differs, so is_update_song becomes 1. A null stored
							// value never matches, so it also raises the flag.
							if (!value.getAsString("song_title").equals(cursor.getString(0))
									|| !value.getAsString("want_id").equals(cursor.getString(1))) {
								value.put("is_update_song", 1);
							}
							// Coordinates are compared as text, so "1.50" against "1.5" counts as
							// a move.
							if (!value.getAsString("longitude").equals(cursor.getString(2))
									|| !value.getAsString("latitude").equals(cursor.getString(3))) {
								value.put("is_update_location", 1);
							}
						}
						cursor.close();
						// Flags are only ever added to value, never set to 0, so an update keeps
						// any raised flag until clearFriendUpdate; is_friend itself is overwritten
						// with the server's value.
						db.update("user", value, where, args);
					} else {
						if (cursor != null) {
							cursor.close();
						}
						if (friend) {
							// A user first stored as a friend is new at once; a user who is not a
							// friend gets no flags.
							value.put("is_new_friend", 1);
						}
						db.insert("user", null, value);
					}
				}
				// Reached only if nothing threw; otherwise endTransaction rolls back the whole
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
		// Sets is_friend only; is_new_friend is not raised, so hasUpdate does not report this
		// friend.
		if (Exist(username, myUserName)) {
			String sql = "update user set is_friend=1 where username=? AND my_username=?";
			String[] args = { username, myUserName };
			db.execSQL(sql, args);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 删除我的所有用户数据
	 */
	public static boolean ClearMyUserData(Context context, String my_username) {
		try {
			// Static, so it needs no instance: it opens its own helper and database, and any
			// exception, including one on opening, gives false.
			DBHelper.DatabaseHelper dbHelper = new DBHelper.DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			// Rows are deleted outright rather than marked with is_del.
			db.execSQL("delete from user where my_username=?",
					new Object[] { my_username });
			db.close();
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	/**
	 * Needs a cursor that holds every column, as from the queries here with a null projection; the
	 * flag columns are read as text.
	 */
	private static ZuoerUser toUser(Cursor cursor) {
		ZuoerUser entity = new ZuoerUser();
		// user_id and gender are stored as numbers by the sync, so they are read as int and turned
		// back into text.
		entity.user_id = String.valueOf(cursor.getInt(cursor
				.getColumnIndex("user_id")));
		entity.username = cursor.getString(cursor
				.getColumnIndex("username"));
		entity.email = cursor.getString(cursor.getColumnIndex("email"));
		entity.name = cursor.getString(cursor.getColumnIndex("name"));
		entity.gender = String.valueOf(cursor.getInt(cursor
				.getColumnIndex("gender")));
		entity.birthday = cursor.getString(cursor
				.getColumnIndex("birthday"));
		entity.age = cursor.getString(cursor.getColumnIndex("age"));
		entity.province = cursor.getString(cursor
				.getColumnIndex("province"));
		entity.city = cursor.getString(cursor.getColumnIndex("city"));
		entity.status = cursor.getString(cursor.getColumnIndex("status"));
		entity.avatar = cursor.getString(cursor.getColumnIndex("avatar"));
		entity.longitude = cursor.getString(cursor
				.getColumnIndex("longitude"));
		entity.latitude = cursor.getString(cursor
				.getColumnIndex("latitude"));
		entity.reg_time = cursor.getString(cursor
				.getColumnIndex("reg_time"));
		entity.song_title = cursor.getString(cursor
				.getColumnIndex("song_title"));
		entity.remark = cursor.getString(cursor.getColumnIndex("remark"));
		entity.is_friend = cursor.getString(cursor
				.getColumnIndex("is_friend"));
		entity.img = cursor.getString(cursor.getColumnIndex("img"));
		entity.create_time = cursor.getString(cursor
				.getColumnIndex("create_time"));
		entity.sort_key = cursor.getString(cursor
				.getColumnIndex("sort_key"));
		entity.want_id = cursor.getString(cursor
				.getColumnIndex("want_id"));
		entity.is_update_location = cursor.getString(cursor
				.getColumnIndex("is_update_location"));
		entity.is_update_song = cursor.getString(cursor
				.getColumnIndex("is_update_song"));
		entity.is_new_friend = cursor.getString(cursor
				.getColumnIndex("is_new_friend"));
		return entity;
	}

	/**
	 * Maps null to "" so that every stored text column is set.
	 */
	private static String notNull(String s) {
		return s == null ? "" : s;
	}
}
