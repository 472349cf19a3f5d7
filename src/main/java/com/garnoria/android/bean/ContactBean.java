/*
 * Plain holder of public String fields with no behaviour; the flags are text, so callers compare
 * strings such as "1" rather than booleans.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: ContactBean
 *@Package: com.garnoria.android.bean
 *
 * One phone contact, as the contactlist table stores it.
 */
public class ContactBean {
	public String name;// 联系人名字
	public String userName;// 造耳用户名(未注册为空)
	public String mobile;// 手机号
	public String sort_key;// 排序
	public String isRegister;// 是否是造耳用户 0 否 1 是
	public String isFriend;// 是否是好友
}
