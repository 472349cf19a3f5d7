/*
 * Returns the current time as a string of epoch milliseconds.
 */
package com.welvelix.client.util;

/**
 *@ClassName: TimeRender
 *@Package: com.welvelix.client.util
 */
public class TimeRender {

	/**
	 * 当前时间，毫秒数字串(聊天列表按它比较和格式化)
	 */
	public static String getDate() {
		return String.valueOf(System.currentTimeMillis());
	}
}
