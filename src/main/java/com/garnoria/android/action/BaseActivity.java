/*
 * Gives every screen that extends it a bottom popup menu, toggled by the Menu key, and an exit
 * confirmation dialog; onCreate builds both once. The popup's exit button opens the dialog, and
 * choosing yes ends the whole process. The Back key closes the popup if it is open. Otherwise it
 * sends the user to the home screen, using a separate launcher route on some device models, and
 * never finishes the activity.
 */
package com.garnoria.android.action;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.custom.widget.CustomDialog;

/**
 * 统计base
 */
public class BaseActivity extends StatActivity {

	public static final int ITEM1 = 2;

	PopupWindow pop;
	CustomDialog dialog;
	TextView exitBtn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDialog();
	}

	/**
	 * Must run before onBackPressed or onKeyDown, since both read pop; onCreate ensures this. The
	 * popup spans the full screen width.
	 */
	private void initDialog() {
		dialog = new CustomDialog(this);
		dialog.setData(true);
		dialog.setMessage("是否退出左耳?");
		dialog.setTitle("提示");
		dialog.setBtn1("是", onClickListener);
		dialog.setBtn2("否", onClickListener);

		View view = getLayoutInflater().inflate(R.layout.menu, null);
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pop = new PopupWindow(this);
		pop.setAnimationStyle(R.style.AnimBottom);
		pop.setWidth(dm.widthPixels);
		pop.setHeight(getResources().getDimensionPixelOffset(R.dimen.togglen_w));
		pop.setContentView(view);
		pop.setOutsideTouchable(true);
		exitBtn = (TextView) view.findViewById(R.id.exit_btn);
		// The popup is dismissed as the dialog opens, so the two are never shown together.
		exitBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				dialog.show();
				pop.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {

		if(pop.isShowing()){
			pop.dismiss();
		}else if (notSupportKeyCodeBack())
		{
			try {
				Intent mHomeIntent = new Intent("android.intent.action.MAIN", null);
				mHomeIntent.putExtra("GOHOME", "GOHOME");
				mHomeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				mHomeIntent.setClassName("com.android.launcher", "com.android.launcher.HomeScreen");
				startActivity(mHomeIntent);
			} catch (ActivityNotFoundException e) {
				// This branch is only reached while the popup is closed, so a failed launcher
				// start always opens the bottom menu instead.
				if(!pop.isShowing()){
					pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
				}else{
					pop.dismiss();
				}
				e.printStackTrace();
			}
		}else{
			goHomeScreen();
		}
	}

	/**
	 * Starts the home activity in a new task; this activity stays on its stack rather than
	 * finishing.
	 */
	private void goHomeScreen() {
		Intent i = new Intent(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addCategory(Intent.CATEGORY_HOME);
		startActivity(i);
	}

	// 这些机型上返回键回到桌面需特殊处理
	private boolean notSupportKeyCodeBack() {
		return "3GW100".equals(Build.MODEL) ||
				"3GW101".equals(Build.MODEL) ||
				"3GC101".equals(Build.MODEL) ||
				"qsd8250_surf".equals(Build.MODEL) ||
				"lenovo".equals(Build.MANUFACTURER);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if(!pop.isShowing()){
				pop.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}else{
				pop.dismiss();
			}
			// Returning true consumes the Menu key, so the system menu does not also open.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			if(which == DialogInterface.BUTTON_POSITIVE)
			{
				// The yes button ends the process outright rather than finishing only this
				// activity.
				System.exit(0);
			}
			dialog.dismiss();
		}
	};
}
