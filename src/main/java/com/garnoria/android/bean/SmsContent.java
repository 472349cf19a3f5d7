/*
 * Queries a content provider for rows with _id, body and date, sorted by date descending, and
 * turns each row into an SmsInfo that keeps only the body. The activity supplies the content
 * resolver and the uri chooses which messages are read.
 */
package com.garnoria.android.bean;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 *@ClassName: SmsContent
 *@Package: com.garnoria.android.bean
 *
 * Reads the short messages under a content uri (the inbox), newest first.
 */
public class SmsContent {
	private Activity activity;
	private Uri uri;

	public SmsContent(Activity activity, Uri uri) {
		this.activity = activity;
		this.uri = uri;
	}

	/**
	 * 获取短信，最新的在前
	 */
	public List<SmsInfo> getSmsInfo() {
		List<SmsInfo> infos = new ArrayList<SmsInfo>();
		String[] projection = new String[] { "_id", "body", "date" };
		Cursor cursor = activity.getContentResolver().query(uri, projection,
				null, null, "date DESC");
		// A null cursor yields an empty list, so the method never returns null.
		if (cursor != null) {
			int bodyColumn = cursor.getColumnIndex("body");
			while (cursor.moveToNext()) {
				SmsInfo info = new SmsInfo();
				info.setSmsbody(cursor.getString(bodyColumn));
				infos.add(info);
			}
			cursor.close();
		}
		return infos;
	}
}
