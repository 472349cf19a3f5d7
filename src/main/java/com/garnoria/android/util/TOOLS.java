package com.garnoria.android.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 *@ClassName: TOOLS
 *@Package: com.garnoria.android.util
 *
 * Static helpers: toast, MD5, network check, time formatting and input checks. The time helpers
 * take epoch milliseconds (13 digits), epoch seconds (10 digits) or "yyyy-MM-dd HH:mm:ss"; any
 * other text is returned unchanged.
 */
public class TOOLS {

	private static final Pattern LEGAL_NAME = Pattern
			.compile("^[a-zA-Z0-9_\u4e00-\u9fa5]+$");
	/** 字母、数字和常见字符(可见的ASCII字符) */
	private static final Pattern LEGAL_PASSWORD = Pattern
			.compile("^[\\x21-\\x7e]+$");

	/**
	 * 显示提示信息
	 */
	public static void showMsg(Context context, String msg) {
		if (context instanceof Activity) {
			new ZuoerToast((Activity) context, msg).show();
		} else {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * MD5 加密，返回32位小写十六进制串
	 */
	public static String getMD5Str(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 网络是否可用，不显示任何提示
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 播放时间 毫秒 -> mm:ss
	 */
	public static String formatLongToTimeStr(long ms) {
		long seconds = ms / 1000;
		return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * 语音时长 毫秒 -> 5" 或 1'05"
	 */
	public static String formatDuring(long ms) {
		long seconds = ms / 1000;
		if (seconds < 1) {
			seconds = 1;
		}
		if (seconds < 60) {
			return seconds + "\"";
		}
		return seconds / 60 + "'" + String.format(Locale.US, "%02d", seconds % 60) + "\"";
	}

	/**
	 * 列表时间：刚刚、N分钟前、N小时前、N天前，再早显示日期
	 */
	public static String getDate(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		long diff = (System.currentTimeMillis() - date.getTime()) / 1000;
		if (diff < 60) {
			return "刚刚";
		}
		if (diff < 3600) {
			return diff / 60 + "分钟前";
		}
		if (diff < 86400) {
			return diff / 3600 + "小时前";
		}
		if (diff < 86400 * 30) {
			return diff / 86400 + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 短日期：今天显示 HH:mm，今年显示 MM-dd，否则 yyyy-MM-dd
	 */
	public static String getShortDate(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		if (isSameDay(date, new Date())) {
			return new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
		}
		if (isSameYear(date, new Date())) {
			return new SimpleDateFormat("MM-dd", Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
	}

	/**
	 * 聊天时间：今天 HH:mm，昨天 昨天 HH:mm，今年 MM-dd HH:mm，否则 yyyy-MM-dd HH:mm
	 */
	public static String getDetailTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		Date now = new Date();
		String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
		if (isSameDay(date, now)) {
			return hm;
		}
		if (isSameDay(date, new Date(now.getTime() - 86400000L))) {
			return "昨天 " + hm;
		}
		if (isSameYear(date, now)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(date);
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * 完整时间 yyyy-MM-dd HH:mm
	 */
	public static String getTime(String time) {
		Date date = parse(time);
		if (date == null) {
			return time;
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
	}

	/**
	 * 昵称只能包含中文、字母、数字、下划线
	 * 
	 * @return 合法时返回null，否则返回错误提示
	 */
	public static String isLegalName(String name) {
		if (name == null || !LEGAL_NAME.matcher(name).matches()) {
			return "只能包含中文、字母、数字、下划线";
		}
		return null;
	}

	/**
	 * 密码只能由字母、数字和常见字符组成
	 */
	public static boolean isLegalPassword(String password) {
		return password != null && LEGAL_PASSWORD.matcher(password).matches();
	}

	/**
	 * 把文件移到新位置，已存在的目标文件被替换
	 */
	public static void replaceFile(String src, String dst) {
		File srcFile = new File(src);
		File dstFile = new File(dst);
		if (dstFile.exists()) {
			dstFile.delete();
		}
		srcFile.renameTo(dstFile);
	}

	private static Date parse(String time) {
		if (time == null || time.equals("")) {
			return null;
		}
		try {
			long value = Long.parseLong(time.trim());
			// 10位及以下按秒处理
			if (time.trim().length() <= 10) {
				value = value * 1000;
			}
			return new Date(value);
		} catch (NumberFormatException e) {
		}
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).parse(time);
		} catch (ParseException e) {
			return null;
		}
	}

	private static boolean isSameDay(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR)
				&& ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
	}

	private static boolean isSameYear(Date a, Date b) {
		Calendar ca = Calendar.getInstance();
		ca.setTime(a);
		Calendar cb = Calendar.getInstance();
		cb.setTime(b);
		return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR);
	}
}
