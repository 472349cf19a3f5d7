// Stand-in for the old WeChat Open SDK (libammsdk.jar, com.tencent.mm.sdk): shared message.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	/**
	 * The SDK's IMediaObject declares serialize, unserialize, type and checkArgs; this stub's
	 * interface declares none.
	 */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;
}
