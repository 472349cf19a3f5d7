/*
 * Guides the user through three pages in a ViewPager. init inflates the pages, hands them to
 * ViewPagerAdapter and attaches one shared click listener to a button on each page. The first two
 * buttons move the pager to the next index and the third finishes the activity; swiping works
 * apart from the buttons.
 */
package com.garnoria.android.action;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.baidu.mobstat.StatActivity;
import com.garnoria.android.R;
import com.garnoria.android.adapter.ViewPagerAdapter;

import java.util.ArrayList;

/**
 *@ClassName: ZuoErGuide
 *@Package: com.garnoria.android.action
 *
 * 功能介绍 (opened from 关于左耳): three pages to swipe through. The button of each page goes to
 * the next one; the last one closes the tour.
 */
public class ZuoErGuide extends StatActivity {

	private ViewPager viewPager;
	private ArrayList<View> pageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		LayoutInflater inflater = getLayoutInflater();
		pageViews = new ArrayList<View>();
		// Adding order fixes the pager indexes 0 to 2 that the listener's setCurrentItem calls
		// use.
		pageViews.add(inflater.inflate(R.layout.guide1, null));
		pageViews.add(inflater.inflate(R.layout.guide2, null));
		pageViews.add(inflater.inflate(R.layout.guide3, null));

		ViewGroup main = (ViewGroup) inflater.inflate(R.layout.zuoer_guide, null);
		viewPager = (ViewPager) main.findViewById(R.id.guidePages);
		setContentView(main);
		viewPager.setAdapter(new ViewPagerAdapter(pageViews));

		// Buttons are looked up in each page view, not through the activity, because the pager
		// adds pages to the layout only when it shows them.
		pageViews.get(0).findViewById(R.id.zuoer_guide1_btn).setOnClickListener(listener);
		pageViews.get(1).findViewById(R.id.zuoer_guide2_btn).setOnClickListener(listener);
		pageViews.get(2).findViewById(R.id.zuoer_guide3_btn).setOnClickListener(listener);
	}

	private View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.zuoer_guide1_btn:
				viewPager.setCurrentItem(1);
				break;
			case R.id.zuoer_guide2_btn:
				viewPager.setCurrentItem(2);
				break;
			case R.id.zuoer_guide3_btn:
				finish();
				break;
			}
		}
	};
}
