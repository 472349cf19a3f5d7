// Stand-in for the bundled "android-wheel" date picker (com.su.wheelview): one wheel of numbers.
// It shows the numbers min..max around the current one, moves by vertical drag, fling or a tap
// above/below the centre, and tells its listeners the old and new item index.
package com.su.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.ArrayList;
import java.util.List;

public class WheelView extends View {
	/** Items shown at once; the middle one is the current item. */
	private static final int VISIBLE_ITEMS = 5;
	/** How far a fling carries, in seconds of its start velocity. */
	private static final float FLING_FACTOR = 0.15f;

	private int mMinValue = 0;
	private int mMaxValue = 0;
	private int mCurrentItem = 0;
	private String mLabel = "";
	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint mItemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLinePaint = new Paint();

	private float mLastY;
	private float mDownY;
	private float mOffset = 0;
	private boolean mMoved = false;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;

	public WheelView(Context context) {
		super(context);
		initialize();
	}

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public WheelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	private void initialize() {
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		mItemPaint.setTextSize(textSize);
		mItemPaint.setColor(Color.GRAY);
		mItemPaint.setTextAlign(Paint.Align.CENTER);
		mCenterPaint.setTextSize(textSize * 1.1f);
		mCenterPaint.setColor(Color.BLACK);
		mCenterPaint.setFakeBoldText(true);
		mCenterPaint.setTextAlign(Paint.Align.CENTER);
		mLinePaint.setColor(Color.LTGRAY);
		mLinePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	/**
	 * Sets the numbers the wheel offers; the current item is kept inside the new range.
	 */
	public void setRange(int minValue, int maxValue) {
		mMinValue = minValue;
		mMaxValue = maxValue;
		setCurrentItem(mCurrentItem);
		invalidate();
	}

	/** Text drawn after the current number, for example "年". */
	public void setLabel(String label) {
		mLabel = label == null ? "" : label;
		invalidate();
	}

	public int getItemsCount() {
		return mMaxValue - mMinValue + 1;
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	/** The number of the current item. */
	public int getCurrentValue() {
		return mMinValue + mCurrentItem;
	}

	public void setCurrentValue(int value) {
		setCurrentItem(value - mMinValue);
	}

	/**
	 * Selects an item (clamped to the range) and notifies the listeners when it changed.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (index >= count) {
			index = count - 1;
		}
		if (index < 0) {
			index = 0;
		}
		if (index != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = index;
			invalidate();
			notifyChangingListeners(old, index);
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	protected void notifyChangingListeners(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : new ArrayList<OnWheelChangedListener>(mChangingListeners)) {
			listener.onChanged(this, oldValue, newValue);
		}
	}

	private int itemHeight() {
		int h = getHeight() / VISIBLE_ITEMS;
		return h > 0 ? h : 1;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Paint.FontMetrics fm = mCenterPaint.getFontMetrics();
		int wantedItem = (int) ((fm.descent - fm.ascent) * 1.8f);
		int wantedHeight = wantedItem * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		int wantedWidth = (int) mCenterPaint.measureText("0000" + mLabel) + getPaddingLeft()
				+ getPaddingRight() + wantedItem;
		setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
				resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int itemHeight = itemHeight();
		float centerX = getWidth() / 2f;
		float centerY = getHeight() / 2f;
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = mCurrentItem + i;
			if (index < 0 || index >= getItemsCount()) {
				continue;
			}
			float y = centerY + i * itemHeight + mOffset;
			Paint paint = i == 0 ? mCenterPaint : mItemPaint;
			String text = String.valueOf(mMinValue + index);
			if (i == 0) {
				text = text + mLabel;
			}
			Paint.FontMetrics fm = paint.getFontMetrics();
			canvas.drawText(text, centerX, y - (fm.ascent + fm.descent) / 2f, paint);
		}
		canvas.drawLine(0, centerY - itemHeight / 2f, getWidth(), centerY - itemHeight / 2f, mLinePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, mLinePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() <= 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		int itemHeight = itemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			mDownY = event.getY();
			mLastY = mDownY;
			mOffset = 0;
			mMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getY() - mDownY) > mTouchSlop) {
				mMoved = true;
			}
			if (mMoved) {
				mOffset += event.getY() - mLastY;
				// Dragging down by a whole item shows the previous number, up the next one.
				while (mOffset >= itemHeight && mCurrentItem > 0) {
					mOffset -= itemHeight;
					setCurrentItem(mCurrentItem - 1);
				}
				while (mOffset <= -itemHeight && mCurrentItem < getItemsCount() - 1) {
					mOffset += itemHeight;
					setCurrentItem(mCurrentItem + 1);
				}
				invalidate();
			}
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (mMoved) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getYVelocity();
				int steps = Math.round((mOffset + velocity * FLING_FACTOR) / itemHeight);
				mOffset = 0;
				setCurrentItem(mCurrentItem - steps);
			} else {
				// A tap above the centre row goes back one number, below it forward one.
				float centerY = getHeight() / 2f;
				if (event.getY() < centerY - itemHeight / 2f) {
					setCurrentItem(mCurrentItem - 1);
				} else if (event.getY() > centerY + itemHeight / 2f) {
					setCurrentItem(mCurrentItem + 1);
				}
			}
			invalidate();
			releaseVelocityTracker();
			break;
		case MotionEvent.ACTION_CANCEL:
			mOffset = 0;
			invalidate();
			releaseVelocityTracker();
			break;
		default:
			break;
		}
		return true;
	}

	private void releaseVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
