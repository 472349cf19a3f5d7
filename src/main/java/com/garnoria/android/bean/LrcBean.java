/*
 * Plain holder of the artist, song title and lyric file address.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: LrcBean
 *@Package: com.garnoria.android.bean
 */
public class LrcBean {
	public String artist;// 歌手
	public String lrcUrl;// 歌词地址
	public String song;// 歌名
}
