/*
 * Adds the password and the bind flags to ZuoerUser, together with a copy method.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: UserBean
 *@Package: com.garnoria.android.bean
 *
 * The logged-in user (application.user): a ZuoerUser plus the password and the bind flags.
 */
public class UserBean extends ZuoerUser implements Cloneable {

	private static final long serialVersionUID = 1L;

	public String password;// 密码
	public String is_bind_qq;// 是否绑定QQ 0 否 1 是
	public String is_bind_sina;// 是否绑定新浪微博
	public String is_bind_renren;// 是否绑定人人
	public String is_bind_douban;// 是否绑定豆瓣

	/**
	 * Field-by-field copy through Object.clone; as every field is a String, the copy shares no
	 * mutable state. Implementing Cloneable makes the catch unreachable, hence the AssertionError.
	 */
	@Override
	public UserBean clone() {
		try {
			return (UserBean) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
