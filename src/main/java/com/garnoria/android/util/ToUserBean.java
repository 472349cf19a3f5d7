/*
 * Builds a new UserBean by assigning 24 same-named fields one at a time from the given ZuoerUser.
 * UserBean fields outside this list keep their defaults, and a null argument throws
 * NullPointerException.
 */
package com.garnoria.android.util;

import com.garnoria.android.bean.UserBean;
import com.garnoria.android.bean.ZuoerUser;

public class ToUserBean {
	
	public static UserBean toUserBean(ZuoerUser zUser) {
		UserBean uBean = new UserBean();
		uBean.age = zUser.age;
		uBean.avatar= zUser.avatar;
		uBean. birthday= zUser.birthday;
		uBean. city= zUser.city;
		uBean. create_time= zUser.create_time;
		uBean. email= zUser.email;
		uBean. gender= zUser.gender;
		uBean. img= zUser.img;
		uBean. is_friend= zUser.is_friend;
		uBean. is_new_friend= zUser.is_new_friend;
		uBean. is_update_location= zUser.is_update_location ;
		uBean. is_update_song= zUser.is_update_song ;
		uBean. latitude= zUser.latitude;
		uBean. longitude= zUser.longitude ;
		uBean. name= zUser.name;
		uBean. province= zUser.province;
		uBean. reg_time= zUser.reg_time ;
		uBean. remark= zUser.remark;
		uBean. song_title= zUser.song_title;
		uBean. sort_key= zUser.sort_key;
		uBean. status= zUser.status;
		uBean. user_id= zUser.user_id;
		uBean.username = zUser.username;
		uBean.want_id = zUser.want_id;
		

		return uBean;
		
	}

}
