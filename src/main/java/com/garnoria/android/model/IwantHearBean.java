/*
 * Plain public string fields describing one request to hear a song.
 */
package com.garnoria.android.model;

public class IwantHearBean {
	public String want_id;
	public String user_id;
	public String song_title;
	public String img;
	public String create_time;
	public String remark;

}
