/*
 * Serializable value object for one chat message as the app stores and shows it, including the
 * song-request fields a "song" message carries. Identity rests only on the integer id: equals and
 * hashCode both use it, so two models with the same id are equal whatever their other fields hold.
 * The getters for the two usernames, the content, the voice URL and the image URL return an empty
 * string instead of null. The other getters return the stored value as it is, so the duration,
 * creation time, want id, title, group id and sender info can be null.
 */
package com.garnoria.android.model;

import com.garnoria.android.bean.ZuoerUser;

import java.io.Serializable;

public class MessageModel implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized forms readable as long as the field layout
	 * stays compatible.
	 */
	private static final long serialVersionUID = 123L;
	//主键
	private int    _id;

	// 消息类型 1听  2录 3发文字 4发照片 5插件链接
	private int    _type;
	
	/**
	 * In ZuoErService this is either the existing group found for the sender or, for a new sender
	 * or any plugin message, the current time in milliseconds as a decimal string.
	 */
	private String _group_id;

	//谁的消息
	public String _with_user_id;
	
	// 来源用户名
	private String _from_username;

	// 接收消息的用户名
	private String _to_username;

	// 说的内容
	private String _content;

	// 是否阅读
	private boolean _is_read;
	
	// 是否我的好友
	private boolean _is_friend;
	
	// 时长
	private String _duration;

	// 发送时间
	private String _create_time;
	
	//想听所需字段
	private String _want_id;
	private String _title;
	private String _img_url;
	private int _msg_count;
	
	private ZuoerUser _from_user_info;
	
	public String _collect_id;

	private String _voice_url;

	/**
	 * Returning from finally means any exception thrown inside the try is discarded and the result
	 * so far is returned. The annotation only silences the compiler warning about this.
	 */
	@SuppressWarnings("finally")
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		try {

			if (o instanceof MessageModel) {
				MessageModel p = (MessageModel) o;
				// The ids are compared as decimal strings, which gives the same answer as
				// comparing the two ints.
				result = (String.valueOf(p.GetId())).equals(String.valueOf(this
						.GetId()));
			} else {
				// Object.equals compares identity. Here this is a MessageModel and o is not, so
				// the result is always false, including when o is null.
				result = super.equals(o);
			}
		} finally {
			return result;
		}
	}

	/** Follows equals: models with the same id hash alike. */
	@Override
	public int hashCode() {
		return GetId();
	}

	public void SetId(int id) {
		this._id = id;
	}

	public int GetId() {
		return this._id;
	}
	
	public void SetGroupId(String id) {
		this._group_id = id;
	}
	
	public String GetGroupId() {
		return this._group_id;
	}
	public void SetType(int type) {
		this._type = type;
	}

	public int GetType() {
		return this._type;
	}
	public void SetToUsername(String to_username) {
		this._to_username = to_username;
	}

	public String GetToUsername() {
		return this._to_username == null ? "" : this._to_username;
	}
	
	public void SetFromUsername(String from_username) {
		this._from_username = from_username;
	}

	public String GetFromUsername() {
		return this._from_username == null ? "" : this._from_username;
	}
	
	public void SetContent(String content) {
		this._content = content;
	}

	public String GetContent() {
		return this._content == null ? "" : this._content;
	}
	
	public void SetVoiceUrl(String voice_url) {
		this._voice_url = voice_url;
	}

	public String GetVoiceUrl() {
		return this._voice_url == null ? "" : this._voice_url;
	}
	
	public void SetIsRead(boolean is_read) {
		this._is_read = is_read;
	}

	public boolean GetIsRead() {
		return this._is_read;
	}
	
	public void SetIsFriend(boolean is_friend) {
		this._is_friend = is_friend;
	}

	public boolean GetIsFriend() {
		return this._is_friend;
	}
	
	public void SetDuration(String duration) {
		this._duration = duration;
	}

	public String GetDuration() {
		// Unlike the name and content getters, this returns null when no duration was set.
		return this._duration;
	}
	
	public void SetCreateTime(String create_time) {
		this._create_time = create_time;
	}

	public String GetCreateTime() {
		return this._create_time;
	}
	
	public void SetWantId(String want_id) {
		this._want_id = want_id;
	}

	public String GetWantId() {
		return this._want_id;
	}

	public void SetTitle(String title) {
		this._title = title;
	}

	public String GetTitle() {
		return this._title;
	}
	public void SetImgUrl(String img_url) {
		this._img_url = img_url;
	}

	public String GetImgUrl() {
		return this._img_url == null ? "" : this._img_url;
	}
	
	public void SetFromUserInfo(ZuoerUser user) {
		this._from_user_info = user;
	}

	public ZuoerUser GetFromUserInfo() {
		return this._from_user_info;
	}
	
	public void SetMsgCount(int msg_count) {
		this._msg_count = msg_count;
	}

	public int GetMsgCount() {
		return this._msg_count;
	}
	
}
