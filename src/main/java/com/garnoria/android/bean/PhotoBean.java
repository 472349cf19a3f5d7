/*
 * Plain holder of one photo as String fields: its id, address, creation time and owner.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: PhotoBean
 *@Package: com.garnoria.android.bean
 */
public class PhotoBean {
	public String photo_id;// 照片ID
	public String photo_url;// 照片地址
	public String create_time;// 创建时间
	public String user_id;// 用户ID
}
