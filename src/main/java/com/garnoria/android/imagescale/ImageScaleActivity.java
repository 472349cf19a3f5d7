/*
 * Shows one image full-screen and lets the user drag or pinch-zoom it. onCreate shows a progress
 * dialog and asks SynGetImg for the image at the "image_path" extra. The result comes back through
 * imageCallBack, which sizes the ZuoErImageView to the screen and bitmap, sets imageLoaded and
 * dismisses the dialog. onTouchEvent passes gestures to the view only after that flag is set, with
 * mode choosing between drag and zoom.
 */
package com.garnoria.android.imagescale;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.application.ZuoErApplication;
import com.garnoria.android.util.SynGetImg;
import com.garnoria.android.util.TOOLS;

import java.lang.ref.SoftReference;

public class ImageScaleActivity extends StatActivity implements SynGetImg.CallBack{
	ImageScaleActivity context = this;
	/**
	 * Gesture modes held in mode: NULL means no gesture, DRAG follows one finger and SCALE follows
	 * a two-finger pinch.
	 */
	private final static int NULL = 0;
	private final static int SCALE = 11;
	private final static int DRAG = 10;
	ZuoErImageView image;
	private int mode;
	private float mStartX;
	SynGetImg synGetImg;
	/**
	 * Read by onTouchEvent and set in imageCallBack whenever the callback brings a non-null
	 * drawable.
	 */
	private boolean imageLoaded = false;
	ProgressDialog progressDialog = null;
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		image = new ZuoErImageView(this);
		application =(ZuoErApplication)getApplication();
		String imagePath=getIntent().getStringExtra("image_path");
		setContentView(image);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在获取图片...");
		progressDialog.show();
	
		
		synGetImg = new SynGetImg(application);
		// SynGetImg is handed this activity as its CallBack, so the result is delivered to
		// imageCallBack.
		synGetImg.getImagesync(imagePath, "", NULL, this);
		
		
		

	}
	/**
	 * Assigned in onCreate before the SynGetImg that uses it is built.
	 */
	private ZuoErApplication application = null;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// touches are ignored until the image has been loaded
		if(!imageLoaded){
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {

		case MotionEvent.ACTION_DOWN:
			Log.i("lin", "down");
			// A first finger always starts a drag, even if a pinch came just before.
			mode = DRAG;
			mStartX = event.getRawX();
			image.init(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == SCALE) {
				image.zoom(event);
			}
			if (mode == DRAG) {
				image.drag(event);

				// Drag moves are consumed here and are not passed to super.
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			Log.i("lin", "down1");

			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			Log.i("lin", "up2");

			break;
		case MotionEvent.ACTION_POINTER_2_DOWN:
			Log.i("lin", "down2");
			// The second finger records the starting pinch distance and switches moves from drag
			// to zoom.
			image.getOldDist(event);
			mode = SCALE;
			break;
		case MotionEvent.ACTION_UP:
			Log.i("lin", "up");
			// Only a pinch resets mode to NULL. After a drag, mode stays DRAG until the next down
			// sets it again.
			if (mode == SCALE) {
				image.backScale();
				mode = NULL;
			} else if (mode == DRAG) {
				image.backDrag();
			}
			break;

		}

		return super.onTouchEvent(event);
	}

	private float calculate(float x1, float x2) {
		return x1 - x2;
	}
	@Override
	public void imageCallBack(String id, SoftReference<Drawable> drawable) {
		if (drawable!=null && drawable.get() != null) {
			Bitmap bitmap = ((BitmapDrawable) drawable.get()).getBitmap();
			if(bitmap != null){
				image.setScreenSize(this, getWindowManager().getDefaultDisplay().getWidth(), 
						getWindowManager().getDefaultDisplay().getHeight(), bitmap);
			}else{
				TOOLS.showMsg(context, "获取图片失败");
			}
			imageLoaded = true;
		} else {
			TOOLS.showMsg(context, "获取图片失败");
		}
		// Dismissed on every path, whether the load worked or failed.
		progressDialog.dismiss();
	}
}
