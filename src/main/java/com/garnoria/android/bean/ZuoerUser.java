/*
 * Holds one user only as public String fields, even for ids, ages, coordinates and counts, so
 * numeric use means parsing by the caller. Because fields are matched to keys by name, renaming a
 * field breaks that copy unless the key changes too. A key the server does not send leaves its
 * field null, and the yes/no flags use "1" for yes.
 */
package com.garnoria.android.bean;

import java.io.Serializable;

/**
 *@ClassName: ZuoerUser
 *@Package: com.garnoria.android.bean
 *
 * A user as the server sends it and as the user, near and defersong tables store it. The field
 * names are the JSON keys, because ModelFactory copies each key into the public String field of
 * the same name.
 */
public class ZuoerUser implements Serializable {

	private static final long serialVersionUID = 1L;

	public String user_id;// 用户ID
	public String username;// 用户名
	public String email;// 邮件地址
	public String name;// 昵称
	public String gender;// 性别
	public String birthday;// 生日
	public String age;// 年龄
	public String province;// 省份
	public String city;// 城市
	public String status;// 状态
	public String avatar;// 头像
	public String longitude;// 经度
	public String latitude;// 纬度
	public String reg_time;// 注册时间
	public String song_title;// 想听的歌名
	public String img;// 图片
	public String create_time;// 创建时间
	public String want_id;// 想听ID
	public String remark;// 备注
	public String is_friend;// 是否是好友 1 是
	public String sort_key;// 排序
	public String is_update_location;// 是否更新了位置 1 是
	public String is_update_song;// 是否更新了歌曲 1 是
	public String is_new_friend;// 是否是新朋友 1 是
	public String receive_song_num;// 收到的歌数
	public String mobile;// 手机号
	public String is_red;// 1 红色昵称
}
