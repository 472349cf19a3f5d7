/*
 * Keeps the app's local SQLite data. The nested DatabaseHelper creates six tables (near, user,
 * message, contactlist, collectsong, defersong) the first time the file is opened, drops and
 * recreates two of them when the stored version differs, and offers static methods that each open
 * their own writable connection to empty one table or reset an autoincrement counter. The outer
 * DBHelper holds one helper and one connection: OpenDB must run before Insert, since only OpenDB
 * assigns db. Insert replaces a table's whole contents in one transaction, guarded by the shared
 * _writeLock. Close releases both objects.
 */
package com.garnoria.android.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

 /**
  * 数据库操作类
  * 
  * 
  */
 public class DBHelper {

	/**
	 * Log tag used by the creation messages in onCreate.
	 */
	private static final String TAG = "DBHelper";

	/**
	 * SQLiteOpenHelper subclass: the framework calls onCreate when the database file does not
	 * exist yet, and onUpgrade when the stored version is older than the one passed to the
	 * constructor.
	 */
	public static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * File name used by the one-argument and (Context, int) constructors, and so by every
		 * static clear method and by DBHelper.
		 */
		private static final String DB_NAME = "zuoer_db"; // 数据库的名称
		/**
		 * Raising this number makes onUpgrade run on the next open of an existing database, which
		 * empties near and collectsong.
		 */
		private static final int DB_VERSION = 14; // 数据库的版本号

		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		public DatabaseHelper(Context context, String name, int version) {
			super(context, name, null, version);
		}

		/**
		 * Opens the default file with a caller-chosen version, so a number other than the stored
		 * one triggers the version callbacks.
		 */
		public DatabaseHelper(Context context, int version) {
			this(context, DB_NAME, version);
		}

		public DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);

		}

		// onCreate主要用来创建表，一般在此执行创建表的sql语句
		public void onCreate(SQLiteDatabase db) {

			// Every create statement uses IF NOT EXISTS, so when onUpgrade calls onCreate again,
			// tables that still exist are left with their rows and old columns, and only the
			// dropped ones are rebuilt.
			CreateNearTable(db);// 附近朋友表
			CreateUserTable(db);// 联系人表
			Log.i(TAG, "创建User表成功");

			CreateMessageTable(db);// 消息表
			Log.i(TAG, "创建Message表成功");

			CreateContactListTable(db);// 联系人列表

			CreateCollectSongTable(db);// 收藏的歌曲表
			Log.i(TAG, "创建CollectSong表成功");

			CreateDeferSongTable(db);// 投过的歌曲表

		}

		/**
		 * 创建附近朋友表
		 * 
		 * @param db
		 */
		private void CreateNearTable(SQLiteDatabase db) {
			// The statement is built from fragments that each end in ", ". Only the last fragment
			// closes the column list, so a fragment added without its comma produces invalid SQL.
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS near(");
			sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");// 数据库唯一
			// id
			sql.append("user_id INT NOT NULL, ");// 用户ID
			sql.append("my_username NVARCHAR(50) NOT NULL, ");// 我的用户名
			sql.append("username NVARCHAR(50) NOT NULL, ");// 用户名
			sql.append("email NVARCHAR(50) DEFAULT (''), ");// 邮件地址
			sql.append("name NVARCHAR(50) DEFAULT (''), ");// 姓名
			sql.append("gender INT DEFAULT (0), ");// 性别 0=男 1=女 2=其它
			sql.append("birthday NVARCHAR(20) DEFAULT (''), ");// 生日
			sql.append("age NVARCHAR(20) DEFAULT (''), ");// 年龄
			sql.append("avatar NVARCHAR(200) DEFAULT (''), ");// 头像
			sql.append("province NVARCHAR(200) DEFAULT (''), ");// 省份
			sql.append("city NVARCHAR(200) DEFAULT (''), ");// 城市
			sql.append("status NVARCHAR(200) DEFAULT (''), ");// 状态
			sql.append("longitude NVARCHAR(200) DEFAULT (''), ");// 经度
			sql.append("latitude NVARCHAR(200) DEFAULT (''), ");// 纬度
			sql.append("reg_time NVARCHAR(20) DEFAULT (''), ");// 注册时间

			sql.append("song_title NVARCHAR(20) DEFAULT (''), ");// 歌名

			sql.append("img NVARCHAR(200) DEFAULT (''), ");// 图片
			sql.append("create_time NVARCHAR(20) DEFAULT (''), ");// 创建时间
			sql.append("want_id INT DEFAULT (0), ");// 梦想ID(歌曲ID)
			sql.append("remark NVARCHAR(200) DEFAULT (''), ");// 备注
			sql.append("is_friend NVARCHAR(20) DEFAULT (''), ");// 是否是好友
			sql.append("is_del INT DEFAULT (0),");// 是否删除

			sql.append("is_update_location INT DEFAULT (0), ");// 是否更新位置信息 0
			// 没有更新
			// 1 更新了

			sql.append("is_update_song INT DEFAULT (0), ");// 是否更新最新歌曲 0 没有更新 1 更新了

			sql.append("sort_key NVARCHAR(50) DEFAULT (''), ");// 排序
			// Closes the column list; a new column must go before this fragment.
			sql.append("receive_song_count NVARCHAR(50) DEFAULT (''))");// 收到歌数
			db.execSQL(sql.toString());
		}

		/**
		 * 创建投过的歌曲表
		 * 
		 * @param db
		 */
		private void CreateDeferSongTable(SQLiteDatabase db) {

			// Same column set as near; only the table name differs.
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS defersong(");
			sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");// 数据库唯一
			// id
			sql.append("user_id INT NOT NULL, ");// 用户ID
			sql.append("my_username NVARCHAR(50) NOT NULL, ");// 我的用户名
			sql.append("username NVARCHAR(50) NOT NULL, ");// 用户名
			sql.append("email NVARCHAR(50) DEFAULT (''), ");// 邮件地址
			sql.append("name NVARCHAR(50) DEFAULT (''), ");// 姓名
			sql.append("gender INT DEFAULT (0), ");// 性别 0=男 1=女 2=其它
			sql.append("birthday NVARCHAR(20) DEFAULT (''), ");// 生日
			sql.append("age NVARCHAR(20) DEFAULT (''), ");// 年龄
			sql.append("avatar NVARCHAR(200) DEFAULT (''), ");// 头像
			sql.append("province NVARCHAR(200) DEFAULT (''), ");// 省份
			sql.append("city NVARCHAR(200) DEFAULT (''), ");// 城市
			sql.append("status NVARCHAR(200) DEFAULT (''), ");// 状态
			sql.append("longitude NVARCHAR(200) DEFAULT (''), ");// 经度
			sql.append("latitude NVARCHAR(200) DEFAULT (''), ");// 纬度
			sql.append("reg_time NVARCHAR(20) DEFAULT (''), ");// 注册时间

			sql.append("song_title NVARCHAR(20) DEFAULT (''), ");// 歌名

			sql.append("img NVARCHAR(200) DEFAULT (''), ");// 图片
			sql.append("create_time NVARCHAR(20) DEFAULT (''), ");// 创建时间
			sql.append("want_id INT DEFAULT (0), ");// 梦想ID(歌曲ID)
			sql.append("remark NVARCHAR(200) DEFAULT (''), ");// 备注
			sql.append("is_friend NVARCHAR(20) DEFAULT (''), ");// 是否是好友
			sql.append("is_del INT DEFAULT (0),");// 是否删除

			sql.append("is_update_location INT DEFAULT (0), ");// 是否更新位置信息 0
			// 没有更新 1
			// 更新了

			sql.append("is_update_song INT DEFAULT (0), ");// 是否更新最新歌曲 0 没有更新 1 更新了

			sql.append("sort_key NVARCHAR(50) DEFAULT (''), ");// 排序
			sql.append("receive_song_count NVARCHAR(50) DEFAULT (''))");// 收到的歌数
			db.execSQL(sql.toString());

		}

		/**
		 * 创建联系人表
		 * 
		 * @param db
		 */
		private void CreateUserTable(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			// Unlike near and defersong, this table adds is_new_friend and makes sort_key NOT NULL
			// with no default, so every insert into user must supply sort_key or that row is
			// rejected.
			sql.append("CREATE TABLE IF NOT EXISTS user(");
			sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");// 数据库唯一ID
			sql.append("user_id INT NOT NULL, ");// 用户ID
			sql.append("my_username NVARCHAR(50) NOT NULL, ");// 我的用户名
			sql.append("username NVARCHAR(50) NOT NULL, ");// 用户名
			sql.append("email NVARCHAR(50) DEFAULT (''), ");// 邮件地址
			sql.append("name NVARCHAR(50) DEFAULT (''), ");// 姓名
			sql.append("gender INT DEFAULT (0), ");// 性别 0=男 1=女 2=其它
			sql.append("birthday NVARCHAR(20) DEFAULT (''), ");// 生日
			sql.append("age NVARCHAR(20) DEFAULT (''), ");// 年龄

			sql.append("avatar NVARCHAR(200) DEFAULT (''), ");// 头像

			sql.append("province NVARCHAR(200) DEFAULT (''), ");// 省份
			sql.append("city NVARCHAR(200) DEFAULT (''), ");// 城市
			sql.append("status NVARCHAR(200) DEFAULT (''), ");// 状态

			sql.append("longitude NVARCHAR(200) DEFAULT (''), ");// 经度
			sql.append("latitude NVARCHAR(200) DEFAULT (''), ");// 纬度
			sql.append("reg_time NVARCHAR(20) DEFAULT (''), ");// 注册时间

			sql.append("song_title NVARCHAR(20) DEFAULT (''), ");// 最新歌名

			sql.append("img NVARCHAR(200) DEFAULT (''), ");// 图片
			sql.append("create_time NVARCHAR(20) DEFAULT (''), ");// 创建时间
			sql.append("want_id INT DEFAULT (0), ");// 梦想ID(歌曲ID)
			sql.append("remark NVARCHAR(200) DEFAULT (''), ");// 备注
			sql.append("is_friend NVARCHAR(20) DEFAULT (''), ");// 是否是好友
			sql.append("is_del INT DEFAULT (0),");// 是否删除
			sql.append("is_update_location INT DEFAULT (0),");// 是否更新位置信息
			sql.append("is_update_song INT DEFAULT (0),");// 是否更新最新歌曲

			sql.append("is_new_friend INT DEFAULT (0),");// 是否是新朋友 0 不是 1 是

			sql.append("sort_key NVARCHAR(50) NOT NULL) ");// 排序
			db.execSQL(sql.toString());
		}

		/**
		 * 创建消息表
		 * 
		 * @param db
		 */
		private void CreateMessageTable(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS message(");
			sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");// 数据库唯一
			// id
			sql.append("group_id NVARCHAR(50) DEFAULT (0), ");// 群ID
			sql.append("my_username NVARCHAR(50) NOT NULL, ");// 我的用户名
			sql.append("type INT NOT NULL, ");// 消息类型 0=文字 1=语音
			sql.append("to_username NVARCHAR(50) NOT NULL, ");// 发给用户名
			sql.append("from_username NVARCHAR(50) NOT NULL, ");// 从用户名
			sql.append("content TEXT, ");// 消息内容
			// NOT NULL even though type 0 rows are text, so callers must supply some value, such
			// as an empty string, for every message.
			sql.append("voice_url NVARCHAR(200) NOT NULL, ");// 语音URL
			sql.append("want_id INT DEFAULT (0), ");// 梦想ID(歌曲ID)
			sql.append("is_read INT DEFAULT (0), ");// 是否读取
			sql.append("is_friend INT DEFAULT (0), ");// 是否是好友
			sql.append("duration NVARCHAR(50) DEFAULT (0), ");// 时长
			sql.append("create_time NVARCHAR(20) DEFAULT (''), ");// 创建时间
			sql.append("title NVARCHAR(20) DEFAULT (''), ");// 梦想名
			sql.append("img NVARCHAR(200) DEFAULT (''), ");// 梦想图片
			sql.append("is_del INT DEFAULT (0)) ");// 是否删除
			db.execSQL(sql.toString());
		}

		/**
		 * 收藏的歌曲表
		 * 
		 * @param db
		 */
		private void CreateCollectSongTable(SQLiteDatabase db) {
			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS collectsong(");
			sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");// 数据库唯一
			// id
			sql.append("collect_id NVARCHAR(50) NOT NULL, ");// 收藏歌的ID
			sql.append("message_id NVARCHAR(50) NOT NULL, ");// 消息ID
			sql.append("my_username NVARCHAR(50) NOT NULL, ");// 我的用户名
			sql.append("to_username NVARCHAR(50) DEFAULT (''), ");// 发给用户名
			sql.append("from_username NVARCHAR(50) NOT NULL, ");// 从用户名
			sql.append("content TEXT, ");// 消息内容
			sql.append("voice_url NVARCHAR(200) NOT NULL, ");// 语音URL
			sql.append("want_id INT DEFAULT (0), ");// 梦想ID(歌曲ID)
			sql.append("is_friend INT DEFAULT (0), ");// 是否是好友
			sql.append("duration NVARCHAR(50) DEFAULT (0), ");// 时长
			sql.append("create_time NVARCHAR(20) DEFAULT (''), ");// 创建时间
			sql.append("title NVARCHAR(20) DEFAULT (''), ");// 梦想名
			sql.append("img NVARCHAR(200) DEFAULT (''), ");// 梦想图片
			sql.append("is_del INT DEFAULT (0)) ");// 是否删除
			db.execSQL(sql.toString());
		}

		/**
		 * 创建联系人列表
		 * 
		 * @param db
		 */
		private void CreateContactListTable(SQLiteDatabase db) {

			StringBuilder sql = new StringBuilder();
			sql.append("CREATE TABLE IF NOT EXISTS contactlist(");
			sql.append("id INTEGER PRIMARY KEY AUTOINCREMENT, ");// 数据库唯一ID

			sql.append("name NVARCHAR(50) DEFAULT (''), ");// 联系人名字
			sql.append("username NVARCHAR(50) DEFAULT (''), ");// 联系人用户名(非注册联系人用户名为空)
			sql.append("mobile NVARCHAR(50) DEFAULT (''), ");// 联系人手机号
			sql.append("sort_key NVARCHAR(50) DEFAULT (''), ");// 排序
			sql.append("is_register NVARCHAR(50) DEFAULT (''), ");// 是否是造耳用户 0
			// 非 1 是 2
			// 已发送好友请求
			sql.append("is_friend NVARCHAR(50) DEFAULT (''), ");// 是否是好友
			sql.append("note NVARCHAR(50) DEFAULT ('')," );//备注
			// Unlike the INT is_del columns in the other tables, this one is text with the default
			// '0'.
			sql.append("is_del NVARCHAR(50) DEFAULT ('0')) ");//是否删除
			db.execSQL(sql.toString());
		}

		public void upgradeDatabaseToVersion(SQLiteDatabase db) {

		}
		
		

		// onUpgrade则是在数据库版本变化时，系统将会调用该方法，我们可以根据变化的不同的版本号做出相应的变化。
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// Dropping near and collectsong and then calling onCreate leaves those two tables
			// empty with the current schema. The other four are skipped by IF NOT EXISTS, so
			// column changes made to them here never reach databases created earlier.
			DropTable(db);
			onCreate(db);// 更新表
			// 升级数据库
			switch (oldVersion) {
			case 0:
				if (oldVersion > 1) {
					db.beginTransaction();
					try {
						upgradeDatabaseToVersion(db);
						db.setTransactionSuccessful();
					} catch (Throwable ex) {
						Log.e("Upgrade", ex.getMessage(), ex);
						break;
					} finally {
						db.endTransaction();
					}

					Log.e("User", "onUpgrade");
				}
				break;
			default:
				break;
			}
		}

		/**
		 * 删除附近朋友表和收藏的歌曲表
		 * 
		 * @param db
		 */
		private void DropTable(SQLiteDatabase db) {
			// 删除表（execSQL 每次只执行一条语句）
			db.execSQL("DROP TABLE IF EXISTS near;");
			db.execSQL("DROP TABLE IF EXISTS collectsong;");

		}

		/**
		 * 清空所有数据库数据
		 * 
		 * @param context
		 *            上下文
		 */
		public static void ClearAllData(Context context) {
			// Each clear method builds its own helper and connection and closes the connection
			// when done, so none of them relies on OpenDB.
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			// Two separate execSQL calls, because each call runs a single statement; message is
			// emptied before user.
			db.execSQL("DELETE FROM message;");
			db.execSQL("DELETE FROM user;");
			db.close();
		}

		/**
		 * 清空所有数据库消息表数据
		 * 
		 * @param context
		 *            上下文
		 */
		public static void ClearMessageData(Context context) {
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM message;");
			db.execSQL(sql.toString());
			db.close();
		}

		/**
		 * 清空所有数据库联系人表数据
		 * 
		 * @param context
		 *            上下文
		 */
		public static void ClearUserData(Context context) {
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM user;");
			db.execSQL(sql.toString());
			db.close();
		}

		/**
		 * 清空所有数据库附近朋友表数据
		 * 
		 * @param context
		 *            上下文
		 */
		public static void ClearNearData(Context context) {
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM near;");
			db.execSQL(sql.toString());
			db.close();
		}

		/**
		 * 清空所有数据库投过歌表数据
		 * 
		 * @param context
		 *            上下文
		 */
		public static void ClearDeferSongData(Context context) {
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM defersong;");
			db.execSQL(sql.toString());
			db.close();
		}

		/**
		 * 清空所有联系人数据
		 * 
		 * @param context
		 */
		public static void ClearContactData(Context context) {

			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM contactlist;");
			db.execSQL(sql.toString());
			db.close();

		}
		
		/**
		 * 清空所有数据库收藏歌表数据
		 * 
		 * @param context
		 *            上下文
		 */
		public static void ClearCollectSongData(Context context){
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();

			StringBuilder sql = new StringBuilder();
			sql.append("DELETE FROM collectsong;");
			db.execSQL(sql.toString());
			db.close();
		}

		/**
		 * 复位表
		 * 
		 * @param context
		 * @param tablename
		 */
		public static void RevertSeq(Context context, String tablename) {
			DatabaseHelper dh = new DatabaseHelper(context);
			SQLiteDatabase db = dh.getWritableDatabase();
			// sqlite_sequence keeps the highest AUTOINCREMENT id per table. After ClearNearData
			// followed by RevertSeq(context, "near"), the next row inserted into near gets id 1.
			// If the table still has rows, SQLite continues from its largest id instead. A table
			// that never had an insert has no sequence row, so the update changes nothing.
			String sql = "UPDATE sqlite_sequence SET seq=0 WHERE name=?";
			db.execSQL(sql, new Object[] { tablename });
			db.close();
		}

	}

	// 打开数据库的读写对象
	public void OpenDB(Context context) {
		// Replaces the helper made in the constructor and keeps a writable connection in db for
		// Insert.
		dh = new DatabaseHelper(context);
		db = dh.getWritableDatabase();
	}

	// 关闭数据库
	public void Close() {
		// Closing the helper closes the connection it opened; the null check covers a Close call
		// made without a prior OpenDB.
		dh.close();
		if (db != null)
			db.close();
	}

	// 数据库的写锁对象
	public static final byte[] _writeLock = new byte[0];

	/**
	 * 插入数据
	 * 
	 * @param insertValueSet
	 *            插入的数据集合
	 * @param tablename
	 *            要插入的表名
	 */
	public void Insert(List<ContentValues> insertValueSet, String tablename) {

		// Precondition: OpenDB has run, otherwise db is null. The lock stops two Insert calls from
		// interleaving their delete and insert steps on the shared write path.
		synchronized (_writeLock) {
			db.beginTransaction();
			try {
				// A null where clause deletes every row, so Insert replaces rather than appends.
				// For example, a list of 3 values against a table holding 10 rows leaves exactly
				// 3, and an empty list leaves the table empty.
				db.delete(tablename, null, null);

				int size = insertValueSet.size();
				for (int i = 0; i < size; i++) {

					ContentValues cv = insertValueSet.get(i); // 得到每一条记录
					// SQLiteDatabase.insert returns -1 instead of throwing when a row breaks a
					// constraint, such as a missing NOT NULL column. That row is skipped and the
					// rest still commit.
					db.insert(tablename, null, cv);
				}

				// Reached only if no exception was thrown above. An exception skips this call, so
				// endTransaction rolls back the delete as well and the old rows come back.
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

	}

	/**
	 * Assigned in the constructor and again in OpenDB.
	 */
	private DatabaseHelper dh;
	/**
	 * Null until OpenDB runs; shared by Insert and Close.
	 */
	private SQLiteDatabase db;

	/**
	 * Builds the helper only; no connection is opened until OpenDB.
	 */
	public DBHelper(Context context) {
		dh = new DatabaseHelper(context);
	}

}
