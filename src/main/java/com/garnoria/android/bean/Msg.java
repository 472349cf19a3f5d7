/*
 * Public fields with no logic; from, type and duration use the coded values given beside them,
 * while date and duration stay strings of milliseconds.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: Msg
 *@Package: com.garnoria.android.bean
 *
 * One row of the chat screen.
 */
public class Msg {
	public int id;// message表的ID
	public String from;// "IN" 收到的 "OUT" 发出的
	public int type;// 1 歌 2 语音 3 文字 4 图片
	public String msg;// 文字内容或歌名
	public String duration;// 时长(毫秒)，"-1" 空消息
	public String voicePath;// 语音文件
	public String imgPath;// 图片
	public String date;// 时间(毫秒)
	public boolean showPBar;// 是否显示进度条
	public ZuoerUser user;// 消息所属用户
}
