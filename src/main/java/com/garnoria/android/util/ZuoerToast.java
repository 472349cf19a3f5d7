/*
 * Shows a short message as a toast with a custom layout, centered vertically. The constructor
 * inflates the layout with the activity's inflater and sets the text. show() displays the toast,
 * and a background thread cancels it after about one second, sooner than LENGTH_SHORT would end
 * it.
 */
package com.garnoria.android.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garnoria.android.R;

public class ZuoerToast {
	private Toast toast;

	public ZuoerToast(Activity activity, String s) {

		toast = new Toast(activity.getApplicationContext()); // setting toast
		LayoutInflater layoutInflater = activity.getLayoutInflater();
		View v = layoutInflater.inflate(R.layout.zuoer_toast, null);
		TextView textView = (TextView) v.findViewById(R.id.zuoer_toast_content);
		textView.setText(s);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(v);
	}

	public void show() {
		toast.show();
		new Thread() {
			public void run() {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				toast.cancel();

			};

		}.start();

	}

}
