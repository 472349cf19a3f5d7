// Stand-in for the old UpYun Android form-API SDK (com.upyun.api): its error type.
package com.upyun.api.utils;

public class UpYunException extends Exception {
	private static final long serialVersionUID = 1L;

	public int code;

	public UpYunException(int code, String message) {
		super(message);
		this.code = code;
	}
}
