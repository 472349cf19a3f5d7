/*
 * Thin wrapper around one AlertDialog.Builder, created in the constructor from the given Activity.
 * Each setter passes its argument straight to that builder. show builds a dialog from whatever was
 * set so far. The data field holds any object a caller wants to attach; the dialog itself never
 * reads it.
 */
package com.garnoria.android.custom.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

public class CustomDialog {
	Activity context = null;
	private Object data = null;// 对话框携带数据
	private AlertDialog.Builder dialog = null;
	public CustomDialog(Activity context) {
		this.context = context;
		init();
	}
	
	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}
	private void init() {
		this.dialog = new AlertDialog.Builder(context);
	}

	public void setCancleable(boolean flag) {
		this.dialog.setCancelable(flag);
	}
    public void setBtn1(CharSequence name,DialogInterface.OnClickListener onClickListener) {
    	this.dialog.setPositiveButton(name, onClickListener);
    }
	public void setBtn2(CharSequence name,DialogInterface.OnClickListener onClickListener) {
    	this.dialog.setNegativeButton(name, onClickListener);
    }
	public void setMessage(CharSequence message) {
		this.dialog.setMessage(message);
	}
	public void setMessage(int messageId) {
		this.dialog.setMessage(messageId);
	}
	public void setTitle(CharSequence title) {
		this.dialog.setTitle(title);
	}
	public void setTitle(int titleId) {
		this.dialog.setTitle(titleId);
	}
	public void setView(View view) {
		this.dialog.setView(view);
	}
	public void show() {
		// Each call builds and shows a new dialog from the builder's current settings.
		this.dialog.show();
	}
}
