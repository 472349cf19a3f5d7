/*
 * Holds one message text behind a getter and setter; it stays null until set.
 */
package com.garnoria.android.bean;

/**
 *@ClassName: SmsInfo
 *@Package: com.garnoria.android.bean
 *
 * One short message read from the inbox.
 */
public class SmsInfo {
	private String smsbody;// 短信内容

	public String getSmsbody() {
		return smsbody;
	}

	public void setSmsbody(String smsbody) {
		this.smsbody = smsbody;
	}
}
