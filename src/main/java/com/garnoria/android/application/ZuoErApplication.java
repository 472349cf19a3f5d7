/*
 * Holds the app-wide state as public fields that other code reads and writes directly, and on
 * start builds the storage paths and reads the package version. onCreate derives every directory
 * from the external storage root and creates the missing ones, then copies versionCode and
 * versionName into static fields. isConnect only hands the network check to TOOLS.
 * MyGeneralListener logs the map engine's network and permission error codes.
 */
package com.garnoria.android.application;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.garnoria.android.bean.SystemDefaultConfigBean;
import com.garnoria.android.bean.UserBean;
import com.garnoria.android.service.ZuoErService;
import com.garnoria.android.util.TOOLS;

import java.io.File;

/**
 *@ClassName: ZuoErApplication
 *@Package: com.garnoria.android.application
 *
 * Process-wide state: the logged-in user, the server config, the cache directories, the last
 * location and the map engine.
 */
public class ZuoErApplication extends Application {

	private static final String TAG = "ZuoErApplication";

	/** 当前登录用户，null 表示未登录 */
	public UserBean user;
	/** 服务端下发的系统配置 */
	public SystemDefaultConfigBean systemDefaultConfigBean;

	/** 根目录 */
	public String path;
	/** 图片缓存目录 */
	public String imgPath;
	/** 语音目录(登录后按用户替换) */
	public String voicePath;
	/** 临时文件目录 */
	public String tempPath;
	/** 歌词目录 */
	public String lrcPath;

	/** 最近一次定位的经纬度，未定位时为"" */
	public String longitude = "";
	public String latitude = "";

	/** 百度地图 */
	public BMapManager mBMapMan = null;
	/** 百度地图授权Key */
	public String mStrKey = "ZUOER-MAP-KEY-PLACEHOLDER";

	/** 消息服务 */
	public ZuoErService localService;
	/** 本次启动已登录(自动登录、离线登录或手动登录) */
	public boolean tempLogin = false;

	/**
	 * Static, so they can be read without the Application instance; they keep 0 and null if the
	 * package lookup fails.
	 */
	public static int versionCode;
	public static String versionName;

	@Override
	public void onCreate() {
		super.onCreate();

		// Every other path hangs off this root, so it must be set first; for example a root of
		// /sdcard gives /sdcard/zuoer/img for images.
		path = Environment.getExternalStorageDirectory() + "/zuoer";
		imgPath = path + "/img";
		voicePath = path + "/voice";
		tempPath = path + "/temp";
		lrcPath = path + "/lrc";
		// mkdirs also creates missing parents, and directories that already exist are left alone.
		String[] dirs = { path, imgPath, voicePath, tempPath, lrcPath };
		for (String dir : dirs) {
			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}
		}

		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络是否连接，不显示任何提示，可在后台线程调用
	 */
	public boolean isConnect(Context context) {
		return TOOLS.isNetworkAvailable(context);
	}

	/**
	 * 百度地图引擎的网络和授权回调
	 */
	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			Log.e(TAG, "onGetNetworkState error is " + iError);
		}

		@Override
		public void onGetPermissionState(int iError) {
			Log.e(TAG, "onGetPermissionState error is " + iError);
		}
	}
}
