/*
 * Plain holder of one tag as String fields: its id, text, creation time and owner.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: TagBean
 *@Package: com.garnoria.android.bean
 */
public class TagBean {
	public String tag_id;// 标签ID
	public String tag_text;// 标签内容
	public String create_time;// 创建时间
	public String user_id;// 用户ID
}
