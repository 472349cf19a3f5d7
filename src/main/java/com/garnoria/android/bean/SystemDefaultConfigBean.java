/*
 * Serializable, as are the nested ShareParam and ToWeixinBean types, so the whole config with its
 * share data and events can be serialized in one piece.
 */
package com.garnoria.android.bean;

import java.io.Serializable;
import java.util.List;

/**
 *@ClassName: SystemDefaultConfigBean
 *@Package: com.garnoria.android.bean
 *
 * The config the server sends with login and registration.
 */
public class SystemDefaultConfigBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public String defaultPicture;// 默认图片
	public ShareParam shareParam;// 分享参数
	public int eventId;// 活动ID
	public List<ToWeixinBean> toWeixinList;// 送歌到微信活动
}
