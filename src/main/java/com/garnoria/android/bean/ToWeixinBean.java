/*
 * Serializable holder of one event; the start and end times stay strings of seconds, so callers
 * must parse them before comparing.
 */
package com.garnoria.android.bean;

import java.io.Serializable;

/**
 *@ClassName: ToWeixinBean
 *@Package: com.garnoria.android.bean
 *
 * One "send a song to Weixin" event of the system config.
 */
public class ToWeixinBean implements Serializable {

	private static final long serialVersionUID = 1L;

	public int toWeixinId;// 活动ID
	public String toWeixinImg;// 活动图片
	public String startTime;// 开始时间(秒)
	public String endTime;// 结束时间(秒)
}
