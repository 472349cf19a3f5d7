// Stand-in for the old UpYun Android form-API SDK (com.upyun.api): the form upload.
// It posts multipart/form-data (policy, signature, file) to the photo host's /upload endpoint
// (the app server stand-in) instead of UpYun's own form API.
package com.upyun.api;

import com.upyun.api.utils.UpYunException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Uploader {
	private static final String UPLOAD_URL = "http://img.photo-host.example/upload";
	private static final String LINE_END = "\r\n";
	private static final int TIMEOUT_MS = 30000;

	private Uploader() {
	}

	/**
	 * Uploads the local file; returns the stored path (the answer's "url"), or null on failure.
	 */
	public static String upload(String policy, String signature, String bucket,
			String localFilePath) throws UpYunException {
		if (policy == null || policy.length() == 0) {
			throw new UpYunException(10, "miss param policy");
		}
		if (signature == null || signature.length() == 0) {
			throw new UpYunException(10, "miss param signature");
		}
		if (bucket == null || bucket.length() == 0) {
			throw new UpYunException(10, "miss param bucket");
		}
		if (localFilePath == null || localFilePath.length() == 0) {
			throw new UpYunException(10, "miss param localFilePath");
		}
		File file = new File(localFilePath);
		String boundary = "----UpYunFormBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			// The bucket argument is only checked for being empty and is never sent, whereas
			// UpYun's form API posts to an address whose path is the bucket name.
			conn = (HttpURLConnection) new URL(UPLOAD_URL).openConnection();
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			writeField(out, boundary, "policy", policy);
			writeField(out, boundary, "signature", signature);
			out.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
			out.write(("Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
					+ "\"" + LINE_END).getBytes("UTF-8"));
			out.write(("Content-Type: application/octet-stream" + LINE_END + LINE_END).getBytes("UTF-8"));
			FileInputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			out.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			out.flush();
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			JSONObject answer = new JSONObject(readAll(conn.getInputStream()));
			if (answer.optInt("code") != 200) {
				return null;
			}
			return answer.optString("url", null);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static void writeField(DataOutputStream out, String boundary, String name, String value)
			throws IOException {
		out.write(("--" + boundary + LINE_END).getBytes("UTF-8"));
		out.write(("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END)
				.getBytes("UTF-8"));
		out.write(value.getBytes("UTF-8"));
		out.write(LINE_END.getBytes("UTF-8"));
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return bytes.toString("UTF-8");
	}
}
