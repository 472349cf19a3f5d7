/*
 * Moves and scales a bitmap through the image matrix for a full-screen viewer. setScreenSize must
 * run first, because it records the screen and bitmap sizes and the fitted scale. Each gesture
 * copies the matrix into savedMatrix when it starts, in init for a drag and getOldDist for a
 * pinch. Every move rebuilds from that copy, so offsets don't add up. backScale and backDrag then
 * correct the final matrix.
 */
package com.garnoria.android.imagescale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Full-screen image that the activity's touch handling moves and scales: init/drag move it with
 * one finger, getOldDist/zoom pinch it, and on lift backScale/backDrag bring it back between
 * the fitted size and MAX_SCALE times that, and back inside the screen.
 */
public class ZuoErImageView extends ImageView {
	/** Largest zoom, as a multiple of the size that fits the screen. */
	private static final float MAX_SCALE = 4f;

	private int screenW;
	private int screenH;
	private int bitmapW;
	private int bitmapH;
	/** Scale at which the whole bitmap fits the screen; also the smallest scale. */
	private float fitScale = 1f;

	private final Matrix matrix = new Matrix();
	/**
	 * The matrix as it was when the current gesture began; drag and zoom always start from it.
	 */
	private final Matrix savedMatrix = new Matrix();
	/**
	 * Screen coordinates from getRawX/getRawY.
	 */
	private float startX;
	private float startY;
	private float oldDist = 1f;
	private float midX;
	private float midY;

	public ZuoErImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap fitted and centred on a screen of the given size.
	 */
	public void setScreenSize(Context context, int screenW, int screenH, Bitmap bitmap) {
		this.screenW = screenW;
		this.screenH = screenH;
		bitmapW = bitmap.getWidth();
		bitmapH = bitmap.getHeight();
		setImageBitmap(bitmap);
		// Example: a 1080x1920 screen and a 2160x1080 bitmap give min(0.5, 1.78) = 0.5, so the
		// image is 1080x540 and is moved down by (1920 - 540) / 2 = 690.
		fitScale = Math.min((float) screenW / bitmapW, (float) screenH / bitmapH);
		matrix.reset();
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate((screenW - bitmapW * fitScale) / 2f,
				(screenH - bitmapH * fitScale) / 2f);
		setImageMatrix(matrix);
	}

	/**
	 * First finger down: a drag starts here.
	 */
	public void init(MotionEvent event) {
		startX = event.getRawX();
		startY = event.getRawY();
		// Without this copy, a drag would start from the matrix saved at the start of an earlier
		// gesture.
		savedMatrix.set(matrix);
	}

	/**
	 * One finger moves: the image follows it.
	 */
	public void drag(MotionEvent event) {
		matrix.set(savedMatrix);
		matrix.postTranslate(event.getRawX() - startX, event.getRawY() - startY);
		setImageMatrix(matrix);
	}

	/**
	 * Second finger down: a pinch starts at this distance between the fingers.
	 */
	public void getOldDist(MotionEvent event) {
		oldDist = spacing(event);
		// This middle is in view coordinates; zoom and backScale scale around it.
		midX = (event.getX(0) + event.getX(1)) / 2f;
		midY = (event.getY(0) + event.getY(1)) / 2f;
		savedMatrix.set(matrix);
	}

	/**
	 * Two fingers move: the image scales by the change of their distance, around their middle.
	 * With one finger left there is nothing to measure.
	 */
	public void zoom(MotionEvent event) {
		if (event.getPointerCount() < 2 || oldDist <= 0) {
			return;
		}
		float newDist = spacing(event);
		if (newDist <= 0) {
			return;
		}
		// Relative to the distance when the pinch began: fingers that go from 200 to 300 px apart
		// make the image 1.5 times the size it had then.
		float scale = newDist / oldDist;
		matrix.set(savedMatrix);
		matrix.postScale(scale, scale, midX, midY);
		setImageMatrix(matrix);
	}

	/**
	 * After a pinch: back to between the fitted size and MAX_SCALE times it, then inside the
	 * screen.
	 */
	public void backScale() {
		// Reading MSCALE_X is enough, since the matrix only ever gets uniform scales and
		// translations.
		float scale = currentScale();
		float target = scale;
		if (scale < fitScale) {
			target = fitScale;
		} else if (scale > fitScale * MAX_SCALE) {
			// Example: fitScale 0.5 caps the scale at 2, so a pinch left at 3 is scaled by 2/3
			// around the last pinch middle.
			target = fitScale * MAX_SCALE;
		}
		if (target != scale) {
			matrix.postScale(target / scale, target / scale, midX, midY);
			setImageMatrix(matrix);
		}
		backDrag();
	}

	/**
	 * After a drag: an image smaller than the screen is centred, a larger one is moved so that
	 * it covers the screen edge to edge.
	 */
	public void backDrag() {
		RectF rect = new RectF(0, 0, bitmapW, bitmapH);
		matrix.mapRect(rect);
		float dx = 0;
		float dy = 0;
		// Example: a 1080-wide image on a 1080 screen is centred; a 2000-wide one whose left edge
		// is at 50 moves 50 left so that its left edge meets the screen's.
		if (rect.width() <= screenW) {
			dx = (screenW - rect.width()) / 2f - rect.left;
		} else if (rect.left > 0) {
			dx = -rect.left;
		} else if (rect.right < screenW) {
			dx = screenW - rect.right;
		}
		if (rect.height() <= screenH) {
			dy = (screenH - rect.height()) / 2f - rect.top;
		} else if (rect.top > 0) {
			dy = -rect.top;
		} else if (rect.bottom < screenH) {
			dy = screenH - rect.bottom;
		}
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private float currentScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
