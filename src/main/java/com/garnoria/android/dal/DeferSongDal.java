/*
 * Stores and reads rows of the local SQLite table defersong, where each row is a user tied to the
 * signed-in account through my_username. The constructor opens a writable handle through the
 * helper, and every query and update below runs on that one handle. The sync method turns
 * ZuoerUser objects into ContentValues, replacing null text with defaults. It then inserts, in one
 * transaction under a static lock, only rows whose want_id is not yet stored for that account.
 * Reads map cursor rows back through toZuoerUser, and the friend and delete updates run only after
 * an existence check.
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
 *@ClassName: DeferSongDal
 *@Package: com.garnoria.android.dal
 */
public class DeferSongDal {
	/**
	 * The helper that owns the database; Close goes through it, and Open asks it for a writable
	 * handle again.
	 */
	private DBHelper.DatabaseHelper dbHelper;
	Context context;

	public DeferSongDal(Context context) {
		this.dbHelper = new DBHelper.DatabaseHelper(context);
		this.db = this.dbHelper.getWritableDatabase();
	}

	private SQLiteDatabase db;

	/**
	 * Static, so sync writes from different DeferSongDal instances take turns; the zero-length
	 * array serves only as a monitor.
	 */
	public final static byte[] _writeLock = new byte[0];

	/**
	 * 打开数据库
	 */
	public void Open() {
		try {
			// Reopens only when db is already set, which the constructor ensures; an SQLException
			// here is swallowed and db keeps its previous value.
			if (this.db != null) {
				this.db = dbHelper.getWritableDatabase();
			}
		} catch (SQLException ex) {
		}
	}

	/**
	 * 关闭数据库
	 */
	public void Close() {
		try {
			this.dbHelper.close();
		} catch (SQLException ex) {
		}
	}

	/**
	 * 检测数据库中是否存在username信息
	 *
	 * @param username
	 */
	public boolean Exist(String username, String my_username) {
		boolean result = false;

		// True when at least one row matches both the user and the owning account, so duplicate
		// rows still give true.
		String where = "username=? AND my_username=?";
		String[] whereValue = { username, my_username };
		Cursor cursor = db.query("defersong", null, where, whereValue, null,
				null, null);
		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * Same check as Exist but keyed on want_id; the sync uses it to skip rows already stored, and
	 * delSongByWantId uses it to decide its return value.
	 */
	public boolean ExistByWantId(String wantId,String my_username) {
		boolean result = false;

		String where = "want_id=? AND my_username=?";
		String[] whereValue = { wantId,my_username };
		Cursor cursor = db.query("defersong", null, where, whereValue, null,
				null, null);

		if (cursor != null && cursor.moveToNext()) {
			result = true;
		}
		cursor.close();
		return result;
	}

	/**
	 * 获取点歌列表
	 */
	public List<ZuoerUser>  getDeferSong(String myUserName) {
		List<ZuoerUser>  user_list = null;
		// Rows with is_del set are hidden, and the newest create_time comes first.
		String where = "my_username=? AND is_del=0";
		String[] arg = { myUserName };
		String orderBy = "create_time DESC";
		user_list =  GetDeferSongListByWhere(null, where, arg, orderBy);
		// An empty result is turned into null, so callers must test for null rather than for an
		// empty list.
		if(user_list==null || user_list.size()<=0){
			user_list = null;
		}
		return user_list;
	}

	/**
	 * 根据条件获取被想听列表
	 */
	public List<ZuoerUser> GetDeferSongListByWhere(String limit, String where,
			String[] arg, String orderBy) {
		// Never null here: no match gives an empty list, and a null limit means no limit.
		List<ZuoerUser> list = new ArrayList<ZuoerUser>();
		Cursor cursor = db.query("defersong", null, where, arg, null, null,
				orderBy, limit);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					list.add(toZuoerUser(cursor));
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * One row of defersong (or near, which has the same columns) as a ZuoerUser.
	 */
	static ZuoerUser toZuoerUser(Cursor cursor) {
		ZuoerUser entity = new ZuoerUser();
		// user_id and gender are stored as integers and read back as decimal strings, e.g. a
		// stored 5 becomes "5".
		entity.user_id = String.valueOf(cursor.getInt(cursor
				.getColumnIndex("user_id")));
		entity.username = cursor.getString(cursor
				.getColumnIndex("username"));
		entity.email = cursor.getString(cursor
				.getColumnIndex("email"));
		entity.name = cursor
				.getString(cursor.getColumnIndex("name"));
		entity.gender = String
				.valueOf(cursor.getInt(cursor
						.getColumnIndex("gender")));
		entity.birthday = cursor.getString(cursor
				.getColumnIndex("birthday"));
		entity.age = cursor
				.getString(cursor.getColumnIndex("age"));
		entity.province = cursor.getString(cursor
				.getColumnIndex("province"));
		entity.city = cursor.getString(cursor
				.getColumnIndex("city"));
		entity.status = cursor.getString(cursor
				.getColumnIndex("status"));
		entity.avatar = cursor.getString(cursor
				.getColumnIndex("avatar"));
		entity.longitude = cursor.getString(cursor
				.getColumnIndex("longitude"));
		entity.latitude = cursor.getString(cursor
				.getColumnIndex("latitude"));
		entity.reg_time = cursor.getString(cursor
				.getColumnIndex("reg_time"));
		entity.song_title = cursor.getString(cursor
				.getColumnIndex("song_title"));
		entity.remark = cursor.getString(cursor
				.getColumnIndex("remark"));
		entity.is_friend = cursor.getString(cursor
				.getColumnIndex("is_friend"));
		entity.img = cursor.getString(cursor.getColumnIndex("img"));
		entity.create_time = cursor.getString(cursor
				.getColumnIndex("create_time"));
		entity.sort_key = cursor.getString(cursor
				.getColumnIndex("sort_key"));
		// The table column receive_song_count fills the bean field receive_song_num.
		entity.receive_song_num = cursor.getString(cursor
				.getColumnIndex("receive_song_count"));

		entity.want_id = cursor.getString(cursor
				.getColumnIndex("want_id"));// 正在听id
		entity.is_update_location = cursor.getString(cursor
				.getColumnIndex("is_update_location"));
		entity.is_update_song = cursor.getString(cursor
				.getColumnIndex("is_update_song"));
		return entity;
	}

	/**
	 * 同步数据到数据库
	 */
	public void SynchronyDeferSongData2DB(List<ZuoerUser> userList,
			String my_username) {
		// All rows are built before the lock is taken, so only the existence checks and inserts
		// hold it.
		List<ContentValues> values = new ArrayList<ContentValues>();

		for (int i = 0, len = userList.size(); i < len; i++) {
			ContentValues value = new ContentValues();

			// user_id must parse as an integer; a null or non-numeric value throws
			// NumberFormatException before anything is written.
			value.put("user_id", Integer.parseInt(userList.get(i).user_id));
			value.put("my_username", my_username);
			value.put("username", userList.get(i).username);
			String email = "";
			if (userList.get(i).email != null) {
				email = userList.get(i).email;
			}
			value.put("email", email);
			String name = "";
			if (userList.get(i).name != null) {
				name = userList.get(i).name;
			}
			value.put("name", name);// 名字

			// The sort key is derived from the name after its null-to-empty step, so a null name
			// still yields a key.
			value.put("sort_key", HanziToPinyin.cn2Spell(name));

			String receive_song_count = "";
			if (userList.get(i).receive_song_num != null) {
				receive_song_count = userList.get(i).receive_song_num;
			}
			value.put("receive_song_count", receive_song_count);

			// A missing gender becomes 0, but a present one must be numeric or parsing throws.
			int gender = 0;
			if (userList.get(i).gender != null) {
				gender = Integer.parseInt(userList.get(i).gender);
			}
			value.put("gender", gender);
			// birthday and age skip the null-to-empty step, so they may be stored as null.
			value.put("birthday", userList.get(i).birthday);
			value.put("age", userList.get(i).age);
			String avatar = "";
			if (userList.get(i).avatar != null) {
				avatar = userList.get(i).avatar;
			}
			value.put("avatar", avatar);
			String img = "";
			if (userList.get(i).img != null) {
				img = userList.get(i).img;
			}
			value.put("img", img);
			String province = "";
			if (userList.get(i).province != null) {
				province = userList.get(i).province;
			}
			value.put("province", province);
			String city = "";
			if (userList.get(i).city != null) {
				city = userList.get(i).city;
			}
			value.put("city", city);
			String song_title = "";
			if (userList.get(i).song_title != null) {
				song_title = userList.get(i).song_title;
			}
			value.put("song_title", song_title);
			String status = "";
			if (userList.get(i).status != null) {
				status = userList.get(i).status;
			}
			value.put("status", status);
			String remark = "";
			if (userList.get(i).remark != null) {
				remark = userList.get(i).remark;
			}
			value.put("remark", remark);

			String longitude = "";
			if (userList.get(i).longitude != null) {
				longitude = userList.get(i).longitude;
			}
			value.put("longitude", longitude);

			String latitude = "";
			if (userList.get(i).latitude != null) {
				latitude = userList.get(i).latitude;
			}
			value.put("latitude", latitude);
			String create_time = "";
			if (userList.get(i).create_time != null) {
				create_time = userList.get(i).create_time;
			}
			value.put("create_time", create_time);
			// A null want_id is stored as empty, so after one such row is stored, later rows
			// without a want_id for the same account are skipped as duplicates.
			String want_id = "";
			if (userList.get(i).want_id != null) {
				want_id = userList.get(i).want_id;
			}
			value.put("want_id", want_id);

			// is_friend defaults to "0", unlike the other text fields, which default to empty.
			String is_friend = "0";
			if (userList.get(i).is_friend != null) {
				is_friend = userList.get(i).is_friend;
			}
			value.put("is_friend", is_friend);

			String reg_time = "";
			if (userList.get(i).reg_time != null) {
				reg_time = userList.get(i).reg_time;
			}
			value.put("reg_time", reg_time);
			// New rows start undeleted, so getDeferSong lists them.
			value.put("is_del", 0);

			values.add(value);
		}

		synchronized (_writeLock) {
			// Each insert is preceded by ExistByWantId on the same handle inside the open
			// transaction. So a want_id repeated in the list, e.g. two entries with "7", is
			// inserted once: the second check sees the first insert. If an exception skips
			// setTransactionSuccessful, endTransaction rolls back every insert from this call.
			db.beginTransaction();
			try {
				for (int i = 0, len = values.size(); i < len; i++) {
					if (!ExistByWantId(values.get(i).getAsString("want_id"),my_username)) {
						db.insert("defersong", null, values.get(i));
					}
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * 清空点歌表
	 * 
	 * @param context
	 */
	public static boolean ClearDeferSongData(Context context) {
		boolean result = false;
		try {
			// Any exception gives false instead of propagating.
			DBHelper.DatabaseHelper.ClearDeferSongData(context);
			result = true;
		} catch (Exception ex) {
		}
		return result;
	}

	/**
	 * 添加好友
	 * 
	 * @param username
	 */
	public boolean addFriend(String username, String myUserName) {
		boolean result = true;
		// Returns false and changes nothing when no row matches the pair; otherwise every matching
		// row gets is_friend 1.
		if (Exist(username, myUserName)) {
			String sql = "update defersong set is_friend=1 where username=? AND my_username=?";
			String[] args = { username, myUserName };
			db.execSQL(sql, args);

		} else {
			result = false;
		}
		return result;
	}

	/**
	 * 解除朋友关系
	 * 
	 * @param username
	 */
	public boolean delFriend(String username, String myUserName) {
		boolean result = true;
		// Mirrors addFriend, setting is_friend to 0 on every matching row.
		if (Exist(username, myUserName)) {
			String sql = "update defersong set is_friend=0 where username=? AND my_username=?";
			String[] args = { username, myUserName };
			db.execSQL(sql, args);
		} else {
			result = false;
		}
		return result;
	}

	public boolean delSongByWantId(String id, String my_username) {
		boolean result = true;
		// Deletes matching rows outright rather than setting is_del; returns false when none
		// existed.
		if (ExistByWantId(id,my_username)) {
			String sql = "delete from defersong where want_id=? AND my_username=?";
			String[] args = {id,my_username};
			db.execSQL(sql, args);
		} else {
			result = false;
		}
		return result;
	}
}
