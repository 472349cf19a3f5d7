/*
 * Holds public static image-size suffix strings, each starting with '!', and integer size
 * constants; none are final, so any code can reassign them at runtime.
 */
package com.garnoria.android.util;

/**
 * 
 * @Description: 图片尺寸设置
 * 
 */
public class ImageSize {
	public static String SMALL_IMG = "!96x96" ;
	public static String MIDDLE_IMG = "!120x120";
	public static String BIG_IMG = "!480x480";
	
	public static String SELF_IMG = "!self";
	public static String XN140 = "!140xn";
	
	public static String BACKGROUND = "!480x480";

	public static int RECT_5 = 6;// 6dp
	public static int RECT_CIRCLE = 48;
	
	public static int CHAT_IMG_HEIGHT = 140;//聊天界面的图片高度
}
