/*
 * Caches a user's collected voice messages in the SQLite table collectsong and reads them back as
 * MessageModel objects. Rows belong to an owner through my_username and are hidden by setting
 * is_del to 1 instead of being removed, except by ClearMyCollectSongData. SynchronyData2DB writes
 * a downloaded batch, and the query methods filter on is_del=0. All list reads go through
 * GetSongListByWhere, which sorts newest first. One writable database handle is opened in the
 * constructor and shared by every instance method until Close.
 */
package com.garnoria.android.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.model.MessageModel;

import java.util.ArrayList;
import java.util.List;

public class CollectSongDal {
	Context context;
	/**
	 * Static, so batch writes from every CollectSongDal instance take turns on this one monitor.
	 * ContactDal has its own separate lock.
	 */
	public static final byte[] _writeLock = new byte[0];
	private DBHelper.DatabaseHelper dbHelper;
	private SQLiteDatabase db;

	public CollectSongDal(Context c) {
		this.context = c;
		dbHelper = new DBHelper.DatabaseHelper(this.context);
		// Opened once here, so the helper must not be closed before the last query on this
		// instance.
		db = dbHelper.getWritableDatabase();
	}

	/* 关闭当前数据库 */
	public void Close() {
		// A SQLException on close is swallowed, so Close never throws it.
		try {
			dbHelper.close();
		} catch (SQLException localSQLException) {
			;
		}
	}

	public boolean Exist(int id) {
		boolean flag = false;
		// Matches the local row id column, not message_id, and skips soft-deleted rows.
		String where = "is_del=0 AND id=?";
		String[] args = { String.valueOf(id) };
		Cursor cursor = db.query("collectsong", null, where, args, null, null,
				null);
		if (cursor != null)
			while (cursor.moveToNext()) {
				flag = true;
				break;
			}
		cursor.close();
		return flag;
	}

	public String getCollectIdByMsgId(String msgId) {
		String result = null;
		// The first row the cursor returns wins if several live rows share a message id; null
		// means no live row.
		String where = "is_del=0 AND message_id=?";
		String[] args = { msgId };
		Cursor cursor = db.query("collectsong", null, where, args, null, null,
				null);
		if (cursor != null)
			if (cursor.moveToFirst()) {
				result = cursor.getString(cursor.getColumnIndex("collect_id"));
			}
		cursor.close();
		return result;
	}

	public boolean ExistByCollectId(String collect_id) {
		boolean flag = false;
		// Unlike the other lookups this ignores is_del, so SynchronyData2DB updates a soft-deleted
		// row in place rather than inserting a second row with the same collect_id.
		String where = "collect_id=?";
		String[] args = { collect_id };
		Cursor cursor = db.query("collectsong", null, where, args, null, null,
				null);
		if (cursor != null)
			while (cursor.moveToNext()) {
				flag = true;
				break;
			}
		cursor.close();
		return flag;
	}

	public void deleteSong(String collect_id) {
		// Soft delete: the row stays, and Exist, getCollectIdByMsgId and the list queries stop
		// seeing it.
		String delSql = "update collectsong set is_del=1 where collect_id=?";
		String[] args = { collect_id };
		db.execSQL(delSql, args);
	}

	public boolean setBeFriendSong(String friend_username, String user_name) {
		boolean flag = true;
		try {
			// Marks every song of this owner in which the given user is sender or recipient. Any
			// exception turns the result into false rather than propagating.
			String Sql = "update collectsong set is_friend=1 where (from_username=? OR to_username=?) AND my_username=?";
			String[] args = { friend_username, friend_username, user_name };
			db.execSQL(Sql, args);
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public boolean setUnBeFriendSong(String friend_username, String user_name) {
		boolean flag = true;
		try {
			String Sql = "update collectsong set is_friend=0 where (from_username=? OR to_username=?) AND my_username=?";
			String[] args = { friend_username, friend_username, user_name };
			db.execSQL(Sql, args);
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	/* 获取收藏语音总条数 */
	public int getAllSongCount(String my_username) {
		int count = 0;
		// Counts this owner's songs that are not deleted.
		String where = "is_del=0 AND my_username=?";
		// Aggregate query yielding one row, so the do-while body runs once.
		String[] colums = new String[] { "count(id) as count" };
		String[] args = { my_username };
		Cursor cursor = db.query("collectsong", colums, where, args, null, null,
				null);
		if (cursor != null)
			if (cursor.moveToFirst()) {
				do {
					count = cursor.getInt(cursor.getColumnIndex("count"));
				} while (cursor.moveToNext());
			}
		cursor.close();
		return count;
	}

	/* 获取语音信息 by id */
	public MessageModel getSongById(int message_id) {
		MessageModel model = null;
		// The filter is the row id, while the returned model's id comes from message_id, and
		// deleted rows are included.
		String where = "id=?";
		String[] args = { String.valueOf(message_id) };
		List<MessageModel> list = GetSongListByWhere(null, where, args, null);
		if (list.size() > 0) {
			model = list.get(0);
		}
		return model;
	}

	/* 获得全部收藏语音列表 */
	public List<MessageModel> getCollectSongList(String my_username) {
		// Returns null rather than an empty list when the owner has no live songs.
		List<MessageModel> list = null;
		String where = "is_del=0 AND my_username=?";
		String[] args = { my_username };
		list = GetSongListByWhere(null, where, args, null);
		if (list.size() > 0) {
			// One UserDal serves the whole loop and is closed afterwards, attaching sender details
			// to each model.
			UserDal user_dal = new UserDal(context);
			String from_username = "";
			ZuoerUser fromuser = null;
			for (int i = 0; i < list.size(); i++) {
				from_username = list.get(i).GetFromUsername();
				fromuser = user_dal.getUserByUsername(from_username,
						my_username);
				list.get(i).SetFromUserInfo(fromuser);
			}
			user_dal.Close();
		} else {
			list = null;
		}
		return list;
	}

	/* 获得俩个用户之间的收藏语音列表 */
	public List<MessageModel> getVoiceListByFromByToByTypeName(
			String from_username, String to_username, int pageIndex, int pageSize) {
		List<MessageModel> list = null;
		String limit = null;
		// A zero in either argument turns paging off and returns every matching row.
		if (pageIndex == 0 || pageSize == 0)
			limit = null;
		else {
			// Builds SQLite's offset,count form: pageIndex 3 and pageSize 20 give "40,20",
			// skipping 40 rows and returning 20.
			limit = new StringBuilder(String.valueOf((pageIndex - 1) * pageSize))
					.toString()
					+ "," + String.valueOf(pageSize);
		}
		String where = "(from_username =? OR to_username=?) AND is_del=0 AND my_username=?";
		// The first argument fills both username slots, and to_username is bound to my_username.
		String[] args = { from_username, from_username, to_username };

		list = GetSongListByWhere(limit, where, args, null);
		if (list.size() <= 0) {
			list = null;
		}
		return list;
	}

	/* 根据条件获取语音信息 */
	public List<MessageModel> GetSongListByWhere(String limit, String where,
			String[] args, String group) {
		MessageModel entity = null;
		boolean flag = false;
		List<MessageModel> message_list = new ArrayList<MessageModel>();
		// Newest first, so callers taking the first element get the latest song.
		String orderBy = "create_time DESC";
		Cursor cursor = db.query("collectsong", null, where, args, group,
				null, orderBy, limit);

		if (cursor != null)
			if (cursor.moveToFirst()) {
				do {
					entity = new MessageModel();
					entity.SetId(cursor.getInt(cursor
							.getColumnIndex("message_id")));
					entity._collect_id = cursor.getString(cursor
							.getColumnIndex("collect_id"));
					entity.SetToUsername(cursor.getString(cursor
							.getColumnIndex("to_username")));
					entity.SetFromUsername(cursor.getString(cursor
							.getColumnIndex("from_username")));
					entity.SetImgUrl(cursor.getString(cursor
							.getColumnIndex("img")));
					entity.SetContent(cursor.getString(cursor
							.getColumnIndex("content")));
					entity.SetVoiceUrl(cursor.getString(cursor
							.getColumnIndex("voice_url")));
					// Only the exact string "1" counts as a friend. Any other stored value gives
					// false.
					flag = cursor.getString(cursor.getColumnIndex("is_friend"))
							.equals("1") ? true : false;
					entity.SetIsFriend(flag);
					entity.SetDuration(cursor.getString(cursor
							.getColumnIndex("duration")));
					String create_time = cursor.getString(cursor
							.getColumnIndex("create_time"));
					entity.SetCreateTime(create_time);

					entity.SetTitle(cursor.getString(cursor
							.getColumnIndex("title")));
					entity.SetWantId(cursor.getString(cursor
							.getColumnIndex("want_id")));

					message_list.add(entity);

				} while (cursor.moveToNext());
			}
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		return message_list;
	}

	/* 同步收藏的语音到缓存 */
	public void SynchronyData2DB(List<MessageModel> list, String my_username) {
		// All ContentValues are built before the lock is taken, keeping the locked section to
		// database work only.
		List<ContentValues> cv = new ArrayList<ContentValues>();
		for (int i = 0, len = list.size(); i < len; i++) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("my_username", my_username);
			contentValues.put("collect_id", list.get(i)._collect_id);
			contentValues.put("message_id", list.get(i).GetId());
			// to_username is left out when null or empty, so an update keeps the stored value and
			// an insert gets the column default.
			if (list.get(i).GetToUsername() != null
					&& !list.get(i).GetToUsername().equals(""))
				contentValues.put("to_username", list.get(i).GetToUsername());

			contentValues.put("from_username", list.get(i).GetFromUsername());
			String content = "";
			if (list.get(i).GetContent() != null)
				content = list.get(i).GetContent();
			contentValues.put("content", content);
			contentValues.put("create_time", list.get(i).GetCreateTime());
			String voice_url = "";
			if (list.get(i).GetVoiceUrl() != null)
				voice_url = list.get(i).GetVoiceUrl();
			contentValues.put("voice_url", voice_url);
			String imgurl = "";
			if (list.get(i).GetImgUrl() != null)
				imgurl = list.get(i).GetImgUrl();
			contentValues.put("img", imgurl);
			int is_friend = 0;
			if (list.get(i).GetIsFriend())
				is_friend = 1;
			contentValues.put("is_friend", is_friend);

			String title = "";
			if (list.get(i).GetTitle() != null)
				title = list.get(i).GetTitle();
			contentValues.put("title", title);
			contentValues.put("duration", list.get(i).GetDuration());

			String want_id = "";
			if (list.get(i).GetWantId() != null)
				want_id = list.get(i).GetWantId();
			contentValues.put("want_id", want_id);

			// Forces each synced row live again, reviving a song that was soft-deleted locally.
			contentValues.put("is_del", 0);

			cv.add(contentValues);
		}
		// The whole batch runs in one transaction, so a SQLException leaves
		// setTransactionSuccessful unreached and endTransaction rolls back every row of the batch.
		synchronized (_writeLock) {
			db.beginTransaction();
			long index = -1;
			try {
				for (int i = 0, len = cv.size(); i < len; i++) {
					if (ExistByCollectId(cv.get(i).getAsString("collect_id"))) {
						db.update("collectsong", cv.get(i), "collect_id=?",
								new String[] { cv.get(i).getAsString(
										"collect_id") });
					} else {
						index = db.insert("collectsong", null, cv.get(i));
						// insert reports failure by returning -1 rather than throwing, so a failed
						// row is only logged and the loop goes on.
						if (index == -1)
							Log.e("CollectSongDal",
									"SynchronyData2DB->insert:Error");
						else
							Log.e("CollectSongDal",
									"SynchronyData2DB->insert:Success");
					}
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// The exception is logged and not rethrown, so callers cannot tell a rolled-back
				// sync from a successful one.
				Log.e("collectsong", "SynchronyData2DB.Error.SQLException");
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}

	public static boolean ClearCollectSongData(Context context) {
		boolean flag = false;
		try {
			// Any exception from the helper's clear routine becomes a false return.
			DBHelper.DatabaseHelper.ClearCollectSongData(context);
			flag = true;

		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public static boolean ClearMyCollectSongData(Context context,
			String username) {
		boolean flag = true;
		try {

			// Uses its own helper and connection, so it works without a CollectSongDal instance.
			DBHelper.DatabaseHelper dbHelper = new DBHelper.DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			// A hard delete of every row for this owner, soft-deleted ones included.
			db.execSQL("delete from collectsong where my_username=?",
					new Object[] { username });
			db.close();
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
}
