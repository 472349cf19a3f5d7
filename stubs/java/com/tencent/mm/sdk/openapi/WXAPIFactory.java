// Stand-in for the old WeChat Open SDK (libammsdk.jar, com.tencent.mm.sdk).
// The handle it makes answers like a device with a current WeChat installed and accepts every
// request; the last request sent is kept in lastSentReq so that a test can read it.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	/** API level the stand-in WeChat reports (at least the timeline level 0x21020001). */
	public static final int SUPPORTED_API = 0x21020001;

	/** The request most recently passed to sendReq, or null. */
	public static volatile BaseReq lastSentReq = null;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return true;
			}

			@Override
			public int getWXAppSupportAPI() {
				return SUPPORTED_API;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				// No check is made here, whereas the SDK's sendReq returns false when the request
				// fails its checkArgs, for one a thumbData over 32 KB.
				lastSentReq = req;
				return true;
			}
		};
	}
}
