/*
 * ViewPager that never intercepts or handles a touch, so the pages' own views still get their
 * touches but a drag never moves the pager.
 */
package com.garnoria.android.custom.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for a form split over pages. Swiping is off, so the pages change only through
 * setCurrentItem, after the current page was checked.
 */
public class FormViewPage extends ViewPager {

	public FormViewPage(Context context) {
		super(context);
	}

	public FormViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Returning false hands every touch straight to the views of the current page, such as form
	 * fields.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}
}
