/*
 * Opens a MessageDal and a UserDal per instance and joins them: message reads fetch rows from
 * MessageDal, then setUserInfo asks UserDal for each row's other party, which otherParty picks.
 * Saves, counts, read marks and deletes go straight to MessageDal without that join.
 */
package com.garnoria.android.core;

import android.content.Context;

import com.garnoria.android.dal.MessageDal;
import com.garnoria.android.dal.UserDal;
import com.garnoria.android.model.MessageModel;

import java.util.List;

/**
 *@ClassName: MessageBll
 *@Package: com.garnoria.android.core
 *
 * Message business layer over MessageDal. Every message handed to a screen carries the other
 * party's user info (SetFromUserInfo): from_username, or to_username when the owner sent it; it
 * stays null when that user is not stored yet. close() must be called when done.
 */
public class MessageBll {
	private MessageDal messageDal;
	private UserDal userDal;

	public MessageBll(Context context) {
		messageDal = new MessageDal(context);
		userDal = new UserDal(context);
	}

	public void close() {
		messageDal.Close();
		userDal.Close();
	}

	/**
	 * 删除我的所有消息
	 */
	public static boolean ClearMyMessageData(Context context, String myUsername) {
		return MessageDal.ClearMyMessageData(context, myUsername);
	}

	/**
	 * 保存消息
	 */
	public void addMessages(List<MessageModel> list, String myUsername) {
		messageDal.SynchronyData2DB(list, myUsername);
	}

	/**
	 * 与某用户的会话ID，没有时返回null
	 */
	public String existGroup(String username, String myUsername) {
		return messageDal.ExistGroup(username, myUsername);
	}

	/**
	 * 陌生人发来的未读消息数
	 */
	public int getUnreadStrangerMessagesCount(String myUsername) {
		// The two unread counts differ only in the flag passed, 0 here for strangers and 1 for
		// friends.
		return messageDal.getUnreadMessageCount(myUsername, 0);
	}

	/**
	 * 好友发来的未读消息数
	 */
	public int getUnreadFriendMessagesCount(String myUsername) {
		return messageDal.getUnreadMessageCount(myUsername, 1);
	}

	/**
	 * 会话列表，每个会话一条，没有时返回null
	 */
	public List<MessageModel> getReceiveVoiceMessages(String myUsername,
			int pageIndex, int pageSize) {
		// Whatever the DAL returns, null included, is passed on; setUserInfo skips a null list.
		List<MessageModel> list = messageDal.getVoiceListByToByTypeIdByGroup(
				myUsername, pageIndex, pageSize);
		setUserInfo(list, myUsername);
		return list;
	}

	/**
	 * 与某用户之间的消息，没有时返回null
	 */
	public List<MessageModel> getReceiveVoiceMessagesByUserName(String username,
			String myUsername, int pageIndex, int pageSize) {
		List<MessageModel> list = messageDal.getVoiceListByFromByToByTypeName(
				username, myUsername, pageIndex, pageSize);
		setUserInfo(list, myUsername);
		return list;
	}

	/**
	 * 陌生人发来的歌，没有时返回null；pageIndex或pageSize为0时不分页
	 */
	public List<MessageModel> getReceiveSongMessages(String myUsername,
			int pageIndex, int pageSize) {
		// Pages are 1-based and become an offset,count limit; for example pageIndex 3 and pageSize
		// 20 give "40,20", skipping 40 rows and returning the next 20. A null limit returns every
		// match.
		String limit = null;
		if (pageIndex != 0 && pageSize != 0) {
			limit = String.valueOf((pageIndex - 1) * pageSize) + ","
					+ String.valueOf(pageSize);
		}
		// myUsername is bound to the ? placeholder through args rather than joined into the SQL
		// text.
		String where = "my_username=? AND type=1 AND is_friend=0 AND is_del=0";
		String[] args = { myUsername };
		List<MessageModel> list = messageDal.GetSongListByWhere(limit, where,
				args, null);
		// An empty result becomes null, so callers can test for null as the method comment
		// promises.
		if (list.size() <= 0) {
			return null;
		}
		setUserInfo(list, myUsername);
		return list;
	}

	/**
	 * 根据ID获取消息，没有时返回null
	 */
	public MessageModel getMessagesById(int id, String myUsername) {
		// Only a found model gets the profile lookup; an unknown id returns null without a UserDal
		// query.
		MessageModel model = messageDal.getMessagesById(id);
		if (model != null) {
			model.SetFromUserInfo(userDal.getUserByUsername(
					otherParty(model, myUsername), myUsername));
		}
		return model;
	}

	public void markAsReaded(int id) {
		messageDal.MarkAsReaded(id);
	}

	public void markAsReadedByName(String username, String myUsername) {
		messageDal.MarkAsReadedByName(username, myUsername);
	}

	public void deleteMessage(int id) {
		messageDal.deleteMessage(id);
	}

	public void deleteMessageGroup(String groupId) {
		messageDal.deleteMessageGroup(groupId);
	}

	/**
	 * 与某用户的消息都标记为好友消息
	 */
	public boolean setBeFriendMessages(String username, String myUsername) {
		return messageDal.setBeFriendMessages(username, myUsername);
	}

	/**
	 * Makes one getUserByUsername call per message, so a list of n messages costs n lookups; each
	 * lookup also passes myUsername.
	 */
	private void setUserInfo(List<MessageModel> list, String myUsername) {
		if (list == null) {
			return;
		}
		for (int i = 0; i < list.size(); i++) {
			MessageModel model = list.get(i);
			model.SetFromUserInfo(userDal.getUserByUsername(
					otherParty(model, myUsername), myUsername));
		}
	}

	/**
	 * Example: a message from "me" to "bob" with myUsername "me" gives "bob", and one from "bob"
	 * to "me" also gives "bob". myUsername must not be null, since equals is called on it.
	 */
	private static String otherParty(MessageModel model, String myUsername) {
		if (myUsername.equals(model.GetFromUsername())) {
			return model.GetToUsername();
		}
		return model.GetFromUsername();
	}
}
