// Stand-in for the old WeChat Open SDK (libammsdk.jar, com.tencent.mm.sdk): base of all requests.
package com.tencent.mm.sdk.openapi;

/**
 * The SDK's BaseReq also declares getType and checkArgs, which this stub lacks.
 */
public abstract class BaseReq {
	public String transaction;
}
