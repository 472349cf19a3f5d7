/*
 * Thin layer over UserDal. addFriend opens CollectSongDal and DeferSongDal only for that one call
 * and closes them at once, so only UserDal stays open until close().
 */
package com.garnoria.android.core;

import android.content.Context;

import com.garnoria.android.bean.ZuoerUser;
import com.garnoria.android.dal.CollectSongDal;
import com.garnoria.android.dal.DeferSongDal;
import com.garnoria.android.dal.UserDal;

import java.util.List;

/**
 *@ClassName: UserBll
 *@Package: com.garnoria.android.core
 *
 * User business layer over UserDal. close() must be called when done.
 */
public class UserBll {
	/**
	 * Kept so that addFriend can open the song DALs when it needs them.
	 */
	private Context context;
	private UserDal userDal;

	public UserBll(Context context) {
		this.context = context;
		this.userDal = new UserDal(context);
	}

	public void close() {
		userDal.Close();
	}

	/**
	 * 保存用户(更新已有的，插入新的)
	 */
	public void addUser(List<ZuoerUser> list, String myUsername) {
		userDal.SynchronyData2DB(list, myUsername);
	}

	/**
	 * 根据用户名获取用户，不存在时返回null
	 */
	public ZuoerUser getUserByName(String username, String myUsername) {
		return userDal.getUserByUsername(username, myUsername);
	}

	/**
	 * 加为好友：用户表、收藏的歌和投过歌的列表都标记为好友
	 */
	public boolean addFriend(String username, String myUsername) {
		// Only UserDal's result is returned; the two song updates run even when it is false, and
		// their outcomes are not reported.
		boolean result = userDal.addFriend(username, myUsername);

		CollectSongDal collectSongDal = new CollectSongDal(context);
		collectSongDal.setBeFriendSong(username, myUsername);
		collectSongDal.Close();

		DeferSongDal deferSongDal = new DeferSongDal(context);
		deferSongDal.addFriend(username, myUsername);
		deferSongDal.Close();
		return result;
	}

	/**
	 * 删除我的所有用户数据
	 */
	public static boolean ClearMyUserData(Context context, String myUsername) {
		return UserDal.ClearMyUserData(context, myUsername);
	}
}
