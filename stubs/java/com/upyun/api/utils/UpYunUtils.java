// Stand-in for the old UpYun Android form-API SDK (com.upyun.api): policy and signature helpers.
package com.upyun.api.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class UpYunUtils {
	private UpYunUtils() {
	}

	/**
	 * Base64 of the JSON policy {"save-key", "expiration", "bucket"}.
	 */
	public static String makePolicy(String saveKey, long expiration, String bucket)
			throws UpYunException {
		if (saveKey == null || saveKey.length() == 0) {
			throw new UpYunException(10, "miss param saveKey");
		}
		if (expiration == 0) {
			throw new UpYunException(10, "miss param expiration");
		}
		if (bucket == null || bucket.length() == 0) {
			throw new UpYunException(10, "miss param bucket");
		}
		JSONObject obj = new JSONObject();
		try {
			obj.put("save-key", saveKey);
			obj.put("expiration", expiration);
			obj.put("bucket", bucket);
			return Base64.encodeToString(obj.toString().getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (JSONException e) {
			throw new UpYunException(11, "policy creation failed: " + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			throw new UpYunException(11, "policy creation failed: " + e.getMessage());
		}
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of source.
	 */
	public static String signature(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(source.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
