package com.garnoria.android.util;

import java.io.File;
import java.text.DecimalFormat;

/**
 *@ClassName: GetFileSize
 *@Package: com.garnoria.android.util
 */
public class GetFileSize {

	/**
	 * 目录下所有文件的总字节数(递归)
	 */
	public static long getFileSizes(File f) throws Exception {
		long size = 0;
		File[] list = f.listFiles();
		if (list == null) {
			return f.length();
		}
		for (int i = 0; i < list.length; i++) {
			if (list[i].isDirectory()) {
				size = size + getFileSizes(list[i]);
			} else {
				size = size + list[i].length();
			}
		}
		return size;
	}

	/**
	 * 转换文件大小 B K M G
	 */
	public static String FormatFileSize(long fileS) {
		DecimalFormat df = new DecimalFormat("0.00");
		String fileSizeString;
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}
}
