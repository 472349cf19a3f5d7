/*
 * Reads and writes the SQLite message table, with many queries scoped to one local account through
 * the my_username column. Each instance opens a writable database in its constructor and keeps it
 * until Close. The static ClearMessageData and ClearMyMessageData work without an instance.
 * SynchronyData2DB stores incoming lists in one transaction under a lock shared by all instances,
 * and the readers map cursor rows, ordered newest first, into MessageModel lists. Deletion is
 * soft: rows get is_del=1 and the paged list queries skip them, while conversation history is read
 * by group_id and create_time.
 */
package com.garnoria.android.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.garnoria.android.model.MessageModel;

import java.util.ArrayList;
import java.util.List;

public class MessageDal {
	/**
	 * Static, so inserts from separate MessageDal objects are serialized in SynchronyData2DB; the
	 * zero-length array serves only as a monitor.
	 */
	public static final byte[] _writeLock = new byte[0];

	Context context;

	private DBHelper.DatabaseHelper dbHelper;

	private SQLiteDatabase db;

	public MessageDal(Context context) {
		dbHelper = new DBHelper.DatabaseHelper(context);
		// Opened once here and reused by every instance method until Close.
		db = dbHelper.getWritableDatabase();
	}

	public void Close() {
		try {
			// Closing the helper also closes the database opened in the constructor, so instance
			// methods must not run on this object afterwards; an SQLException from closing is
			// swallowed.
			dbHelper.close();
		} catch (SQLException e) {
			// Clsoe Dababase error
		}
	}

	/**
	 * True when any row has this id, including soft-deleted rows, since is_del is not tested.
	 */
	public boolean Exist(int id) {
		String where = "id=?";
		String[] args = { String.valueOf(id) };
		Cursor cursor = db.query("message", null, where, args, null, null, null);
		boolean dbExist = false;
		if (cursor != null && cursor.moveToNext())
			dbExist = true;
		cursor.close();
		return dbExist;
	}

	/**
	 * True only for a row with this id that is neither read nor soft-deleted.
	 */
	public boolean isUnread(int id) {
		String where = "id=? AND is_read=0 AND is_del=0";
		String[] args = { String.valueOf(id) };
		Cursor cursor = db.query("message", null, where, args, null, null, null);
		boolean dbExist = false;
		if (cursor != null && cursor.moveToNext())
			dbExist = true;
		cursor.close();
		return dbExist;
	}

	/**
	 * True once any type 1 message from from_username is stored for this account; soft-deleted
	 * rows still count.
	 */
	public boolean isReceiveSong(String my_username, String from_username) {
		String where = "my_username=? AND type=1 AND from_username=?";
		String[] args = { my_username, from_username };
		Cursor cursor = db.query("message", null, where, args, null, null, null);
		boolean dbExist = false;
		if (cursor != null && cursor.moveToNext())
			dbExist = true;
		cursor.close();
		return dbExist;
	}

	public void updateDuration(int id, String duration) {
		String[] args = { duration, String.valueOf(id) };
		db.execSQL("update message set duration=? where id=?",
				args);
	}

	public void MarkAsReadedByName(String from_username, String my_username) {
		// from_username is bound twice so both directions of the conversation with that user are
		// marked, limited to rows stored for my_username.
		String[] args = { from_username, from_username, my_username };
		db.execSQL(
				"update message set is_read=1 where (from_username=? OR to_username=?) AND my_username=?",
				args);
	}

	public void markAsReadedByGroupId(String id) {
		String[] args = { id };
		// Matches every row with this group_id, whatever its my_username.
		db.execSQL("update message set is_read=1 where group_id=?", args);
	}

	public void MarkAsReaded(int id) {
		String[] args = { String.valueOf(id) };
		db.execSQL("update message set is_read=1 where id=?", args);
	}

	public void deleteMessage(int id) {
		String[] args = { String.valueOf(id) };
		// Soft delete: the row stays with is_del=1, so Exist and getMessagesById still find it
		// while the paged lists skip it.
		db.execSQL("update message set is_del=1 where id=?", args);
	}

	public void deleteMessageGroup(String group_id) {
		String[] args = { group_id };
		// Soft-deletes the whole conversation for every account stored, since my_username is not
		// tested.
		db.execSQL("update message set is_del=1 where group_id=?", args);
	}

	public int getUnreadMessageCount(String to_username, int isFriend) {
		int Cnt = 0;
		String where = "to_username=? AND my_username=? AND is_friend=? AND is_read=0 AND is_del=0";
		String[] columns = { "id" };
		// to_username fills both the to_username and my_username placeholders, so only messages
		// addressed to the local account itself are counted.
		String[] args = { to_username, to_username, String.valueOf(isFriend) };
		Cursor cursor = db.query("message", columns, where, args, null, null,
				null);
		// The count is made by stepping through the returned ids one at a time; a cursor with no
		// rows gives 0.
		if (cursor != null && cursor.moveToFirst())
			do {
				Cnt++;
			} while (cursor.moveToNext());
		cursor.close();
		return Cnt;
	}

	public boolean setBeFriendMessages(String from_username, String my_username) {
		try {
			String[] args = { from_username, from_username, my_username };
			// Returns false only if execSQL throws; matching no rows still returns true.
			db.execSQL(
					"update message set is_friend=1 where (from_username=? OR to_username=?) AND my_username=?",
					args);
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	public boolean setUnBeFriendMessages(String from_username, String my_username) {
		try {
			String[] args = { from_username, from_username, my_username };
			// Same matching as setBeFriendMessages, clearing the flag instead.
			db.execSQL(
					"update message set is_friend=0 where (from_username=? OR to_username=?) AND my_username=?",
					args);
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	public int getAllMessagesCount(int to_user_name) {
		int Cnt = 0;
		String where = null;
		// Counts every row in the table, deleted or not and of any account, and reads the single
		// result back through its alias.
		String[] columns = { "count(id) as count" };
		String[] args = null;
		Cursor cursor = db.query("message", columns, where, args, null, null,
				null);
		if (cursor != null && cursor.moveToFirst())
			do {
				Cnt = cursor.getInt(cursor.getColumnIndex("count"));
			} while (cursor.moveToNext());
		cursor.close();
		return Cnt;
	}

	public MessageModel getMessagesById(int id) {
		String where = "id=?";
		String[] args = { String.valueOf(id) };
		List<MessageModel> message_list = GetMessageListByWhere(null, where, args,null);
		// Returns null when no row matches; a soft-deleted row is still returned.
		return message_list.size() > 0 ? message_list.get(0) : null;
	}

	public List<MessageModel> getMessageListByToByTypeIdByGroup(String to_username, int is_friend, int pageIndex, int pageSize) {
		// pageIndex is 1-based and the string is SQLite's "offset,count" form: pageIndex 3 with
		// pageSize 20 gives "40,20", rows 41 to 60.
		String limit = String.valueOf((pageIndex - 1) * pageSize) + ","
				+ String.valueOf(pageSize);
		String where = "my_username=? AND is_friend=? AND is_del=0";
		String[] args = { to_username, String.valueOf(is_friend) };
		List<MessageModel> message_list = GetMessageListByWhere(limit, where, args,null);
		// An empty page becomes null, so callers must test for null rather than an empty list.
		if (message_list.size() <= 0)
			message_list = null;
		return message_list;
	}

	// 得到与某用户之间未删除的消息
	public List<MessageModel> getVoiceListByFromByToByTypeName(String from_username, String to_username, int pageIndex, int pageSize) {
		String limit = null;
		// A zero pageIndex or pageSize leaves limit null, so every matching row is returned.
		if(pageIndex!=0 && pageSize!=0){
			limit = String.valueOf((pageIndex - 1) * pageSize) + ","
					+ String.valueOf(pageSize);
		}
		String where = "(from_username =? OR to_username=?) AND is_del=0 AND my_username=?";
		// from_username is bound twice for both directions; to_username fills the my_username
		// placeholder and so names the local account.
		String[] args = { from_username, from_username,to_username };
		List<MessageModel> message_list = GetVoiceListByWhere(limit, where, args,null);
		if (message_list.size() <= 0)
			message_list = null;
		return message_list;
	}
	
	// 分组时额外统计每组的未读消息数
		private List<MessageModel> GetVoiceListByWhere(String limit, String where, 
				String[] args, String group) {
			// Maps each row to a MessageModel; with group set it also runs one extra query per
			// returned row to fill the message count.
			List<MessageModel> message_list = new ArrayList<MessageModel>();

			String orderBy = "create_time DESC";
			// 若分组查询无结果，沿用上一条的时间
			String create_time = null;
			// With group set, SQLite collapses rows per group_id before applying limit, so limit
			// counts groups, not messages.
			Cursor cursor = db.query("message", null, where, args, group, null,
					orderBy, limit);
			
			if (cursor != null && cursor.moveToFirst())
				do {
					MessageModel entity = new MessageModel();
					entity.SetId(cursor.getInt(cursor.getColumnIndex("id")));
					entity.SetGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
					entity.SetType(cursor.getInt(cursor.getColumnIndex("type")));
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
					// Flags are read as text; only "1" gives true, any other value false.
					boolean isRead = cursor.getString(
							cursor.getColumnIndex("is_read")).equals("1") ? true
							: false;
					entity.SetIsRead(isRead);
					boolean isFriend = cursor.getString(
							cursor.getColumnIndex("is_friend")).equals("1") ? true
							: false;
					entity.SetIsFriend(isFriend);
					entity.SetDuration(cursor.getString(cursor.getColumnIndex("duration")));
					entity.SetTitle(cursor.getString(cursor.getColumnIndex("title")));
					entity.SetWantId(cursor.getString(cursor.getColumnIndex("want_id")));
					if(group!=null){
						// Counts the rows of this group_id whose is_read is "0", with no is_del or
						// my_username filter, over the whole group whatever page this is.
						Cursor c = db.query("message", null, "group_id=?", new String[]{entity.GetGroupId()}, null,
								null, orderBy, null);
						if (c != null && c.moveToFirst()){
							// create_time is declared outside the loop, which is why it carries
							// over: with three groups whose second count query is empty, the
							// second entry gets the first entry's create_time and no count is set.
							create_time = cursor.getString(cursor.getColumnIndex("create_time"));
							int count = 0;
							do{
								if(c.getString(
										c.getColumnIndex("is_read")).equals("0")){
									count++;
								}
							}while(c.moveToNext());
							entity.SetMsgCount(count);
						}
							c.close();
					}else{
						create_time = cursor.getString(cursor
								.getColumnIndex("create_time"));
					}
					
					entity.SetCreateTime(create_time);
					message_list.add(entity);
				} while (cursor.moveToNext());
			// The cursor is closed here only if it is still open.
			if (cursor != null && cursor.isClosed() == false)
				cursor.close();
			return message_list;
		}
		
	/**
	 * Same row mapping without per-group counting: every row becomes one MessageModel carrying its
	 * own create_time, and an empty result gives an empty list, not null.
	 */
	public List<MessageModel> GetMessageListByWhere(String limit, String where,
			String[] args, String group) {
		List<MessageModel> message_list = new ArrayList<MessageModel>();

		String orderBy = "create_time DESC";
		Cursor cursor = db.query("message", null, where, args, group, null,
				orderBy, limit);
		
		if (cursor != null && cursor.moveToFirst())
			do {
				MessageModel entity = new MessageModel();
				entity.SetId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.SetGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				entity.SetType(cursor.getInt(cursor.getColumnIndex("type")));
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
				boolean isRead = cursor.getString(
						cursor.getColumnIndex("is_read")).equals("1") ? true
						: false;
				entity.SetIsRead(isRead);
				boolean isFriend = cursor.getString(
						cursor.getColumnIndex("is_friend")).equals("1") ? true
						: false;
				entity.SetIsFriend(isFriend);
				entity.SetDuration(cursor.getString(cursor.getColumnIndex("duration")));
				String create_time = cursor.getString(cursor
						.getColumnIndex("create_time"));
				entity.SetCreateTime(create_time);
				entity.SetTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.SetWantId(cursor.getString(cursor.getColumnIndex("want_id")));
				message_list.add(entity);
			} while (cursor.moveToNext());
		if (cursor != null && cursor.isClosed() == false)
			cursor.close();
		return message_list;
	}
	
	/**
	 * Same mapping as GetMessageListByWhere, except that rows the account sent itself, where
	 * from_username equals my_username, are left out.
	 */
	public List<MessageModel> GetSongListByWhere(String limit, String where,
			String[] args, String group) {
		List<MessageModel> message_list = new ArrayList<MessageModel>();

		String orderBy = "create_time DESC";
		Cursor cursor = db.query("message", null, where, args, group, null,
				orderBy, limit);
		
		if (cursor != null && cursor.moveToFirst())
			do {
				// 跳过自己发出的消息
				if(cursor.getString(cursor
						.getColumnIndex("from_username")).equals(cursor.getString(cursor
								.getColumnIndex("my_username")))){
					// continue in a do-while jumps to the moveToNext() test, so a skipped row
					// still advances the cursor instead of looping on it.
					continue;
				}
				MessageModel entity = new MessageModel();
				entity.SetId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.SetGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				entity.SetType(cursor.getInt(cursor.getColumnIndex("type")));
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
				boolean isRead = cursor.getString(
						cursor.getColumnIndex("is_read")).equals("1") ? true
						: false;
				entity.SetIsRead(isRead);
				boolean isFriend = cursor.getString(
						cursor.getColumnIndex("is_friend")).equals("1") ? true
						: false;
				entity.SetIsFriend(isFriend);
				entity.SetDuration(cursor.getString(cursor.getColumnIndex("duration")));
				String create_time = cursor.getString(cursor
						.getColumnIndex("create_time"));
				entity.SetCreateTime(create_time);
				entity.SetTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.SetWantId(cursor.getString(cursor.getColumnIndex("want_id")));
				message_list.add(entity);
			} while (cursor.moveToNext());
		if (cursor != null && cursor.isClosed() == false)
			cursor.close();
		return message_list;
	}

	/**
	 * Null content, voice_url, img, title and want_id are stored as empty strings, while group_id,
	 * both usernames, create_time and duration are stored as given; every row gets the caller's
	 * my_username and is_del=0.
	 */
	public void SynchronyData2DB(List<MessageModel> messageList, String my_username) {
		int index = 0;
		List<ContentValues> DBEntityList = new ArrayList<ContentValues>();
		int len = messageList.size();
		for (index = 0; index < len; index++) {
			// Entity Map to DB Model
			ContentValues _db_entity = new ContentValues();
			_db_entity.put("type", messageList.get(index).GetType());
			_db_entity.put("group_id", messageList.get(index).GetGroupId());
			_db_entity.put("my_username", my_username);
			_db_entity.put("to_username", messageList.get(index)
					.GetToUsername());
			_db_entity.put("from_username", messageList.get(index)
					.GetFromUsername());
			_db_entity.put("content",
					messageList.get(index).GetContent() != null ? messageList
							.get(index).GetContent() : "");
			_db_entity
					.put("create_time", messageList.get(index).GetCreateTime());
			_db_entity
					.put("voice_url", messageList.get(index).GetVoiceUrl() != null ? messageList
							.get(index).GetVoiceUrl() : "");			
			_db_entity.put("img", messageList.get(index).GetImgUrl()!=null?messageList
					.get(index).GetImgUrl():"");
			_db_entity.put("is_read",
					(messageList.get(index).GetIsRead() ? 1 : 0));
			_db_entity.put("is_friend",
					(messageList.get(index).GetIsFriend() ? 1 : 0));
			_db_entity.put("title",
					messageList.get(index).GetTitle() != null ? messageList
							.get(index).GetTitle() : "");
			_db_entity.put("duration", messageList.get(index).GetDuration());
			_db_entity.put("want_id",
					messageList.get(index).GetWantId() != null ? messageList
							.get(index).GetWantId() : "");
			_db_entity.put("is_del", 0);
			DBEntityList.add(_db_entity);
		}

		// Rows are built before taking the lock, so only the inserts themselves are serialized.
		synchronized (_writeLock) {
			db.beginTransaction();
			try {
				index = 0;
				len = DBEntityList.size();
				for (index = 0; index < len; index++) {
					// insert returns -1 for a row it could not store; that row is only logged and
					// the remaining rows are still committed.
					if (db.insert("message", null, DBEntityList.get(index)) == -1) {
						Log.e("MessageDal", "SynchronyData2DB->insert:Error");
					} else {
						Log.e("MessageDal", "SynchronyData2DB->insert:Success");
					}
				}
				// Reached only if the loop finishes; an SQLException skips it, so endTransaction
				// rolls back every insert of this call.
				db.setTransactionSuccessful();
			} catch (SQLException err) {
				Log.e("MessageDal", "SynchronyData2DB.Error.SQLException");
				err.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}

	public static boolean ClearMessageData(Context context) {
		try {
			// Any exception from the helper's clear is turned into false.
			DBHelper.DatabaseHelper.ClearMessageData(context);
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	public static boolean ClearMyMessageData(Context context, String my_username) {
		try {
			// Uses its own helper and database rather than an instance's, and closes that database
			// after the delete; unlike the soft deletes, rows are removed.
			DBHelper.DatabaseHelper dbHelper = new DBHelper.DatabaseHelper(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			db.execSQL("delete from message where my_username=?",
					new Object[] { my_username });
			db.close();
			return true;
		} catch (Exception err) {
			return false;
		}
	}

	public String ExistGroup(String to_username, String myUserName) {
		String groupId = null;
		String where = "(from_username=? OR to_username=?) AND my_username=?";
		String[] args = { to_username, to_username, myUserName };
		// No ordering is given, so the group_id comes from whichever matching row SQLite returns
		// first; null when no row matches.
		Cursor cursor = db.query("message", null, where, args, null, null, null);
		if (cursor != null && cursor.moveToNext()){
			groupId = cursor.getString(cursor.getColumnIndex("group_id"));
		}			
		cursor.close();
		return groupId;
	}

	public List<MessageModel> getVoiceListByToByTypeIdByGroup(String to_username, int pageIndex, int pageSize) {
		List<MessageModel> message_list = null;
		String limit = null;
		if(pageIndex!=0 && pageSize!=0){
			// Limit counts conversations here: pageIndex 2 with pageSize 10 gives "10,10",
			// conversations 11 to 20.
			limit = String.valueOf((pageIndex - 1) * pageSize) + ","
					+ String.valueOf(pageSize);
		}
		// Only each group's newest row (the last inserted among equal times) is taken.
		String where = "my_username=? AND is_del=0 AND id=(SELECT m.id FROM message m"
				+ " WHERE m.group_id=message.group_id AND m.my_username=message.my_username"
				+ " AND m.is_del=0 ORDER BY m.create_time DESC, m.id DESC LIMIT 1)";
		// to_username fills the my_username placeholder, so it names the local account.
		String[] args = { to_username };
		// Yields one entry per group_id, the newest message of each, newest conversation first.
		String group = "group_id";
		message_list = GetVoiceListByWhere(limit, where, args,group);
		if (message_list.size() <= 0)
			message_list = null;
		return message_list;
	}

	public List<MessageModel> getMessagesByGroupByTime(String group_id,
			String create_time, int maxRows) {
		List<MessageModel> message_list = new ArrayList<MessageModel>();
		String group = null;
		String orderBy = "create_time DESC";
		String where = "group_id=? AND is_del=0";
		String[] args =  { group_id };
		// create_time works as a paging point: null or empty starts at the newest message,
		// otherwise only strictly older rows are read, so passing the oldest time shown so far
		// fetches the next batch.
		if(create_time!=null && !create_time.equals("")){
			where+=" AND create_time<?";
			args = new String[] { group_id, create_time };
		}
		// No SQL limit is set; the rows are trimmed to maxRows in the loop below.
		Cursor cursor = db.query("message", null, where, args, group, null,
				orderBy, null);
		
		if (cursor != null && cursor.moveToFirst())
			do {
				MessageModel entity = new MessageModel();
				entity.SetId(cursor.getInt(cursor.getColumnIndex("id")));
				entity.SetGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
				entity.SetType(cursor.getInt(cursor.getColumnIndex("type")));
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
				boolean isRead = cursor.getString(
						cursor.getColumnIndex("is_read")).equals("1") ? true
						: false;
				entity.SetIsRead(isRead);
				boolean isFriend = cursor.getString(
						cursor.getColumnIndex("is_friend")).equals("1") ? true
						: false;
				entity.SetIsFriend(isFriend);
				entity.SetDuration(cursor.getString(cursor.getColumnIndex("duration")));
				String createtime = cursor.getString(cursor
						.getColumnIndex("create_time"));
				entity.SetCreateTime(createtime);
				entity.SetTitle(cursor.getString(cursor.getColumnIndex("title")));
				entity.SetWantId(cursor.getString(cursor.getColumnIndex("want_id")));
				message_list.add(entity);
			} while (message_list.size()<maxRows && cursor.moveToNext());
		if (cursor != null && cursor.isClosed() == false)
			cursor.close();
		return message_list;
		
	}
}
