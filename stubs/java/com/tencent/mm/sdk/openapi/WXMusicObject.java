// Stand-in for the old WeChat Open SDK (libammsdk.jar, com.tencent.mm.sdk): music share object.
package com.tencent.mm.sdk.openapi;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
}
